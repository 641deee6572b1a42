// The start: plays the device's part around the app under Robolectric, its host here. The release
// stand-in serves the build-time update and the installed app is signed with the app's key; it
// starts MainActivity, waits for the automatic update check and prints what the screen shows.
package hu.brasanor.kozonseg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(String[] arguments) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part of "this app was installed signed with the app's key". */
    static void signInstalledApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SigningInfo signing = new SigningInfo();
        Shadow.<ShadowSigningInfo>extract(signing).setSignatures(new Signature[] {
            new Signature(Files.readAllBytes(ReleaseServer.HOST.resolve("app.cer")))});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .signingInfo = signing;
    }

    /** Runs the main thread's queue, waits for the app's worker thread, then runs what it queued. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ExecutorService worker = ReflectionHelpers.getStaticField(AppUpdates.class, "WORKER");
        worker.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void show() throws Exception {
        ReleaseServer.serve(ReleaseServer.HOST.resolve("www"));
        signInstalledApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewGroup layout = activity.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) layout.getChildAt(0);
        ViewGroup row = (ViewGroup) screen.getChildAt(0);
        WebView web = (WebView) screen.getChildAt(1);
        String address = shadowOf(web).getLastLoadedUrl();
        // The WebView's engine, which this host lacks, reports the page start.
        shadowOf(web).getWebViewClient().onPageStarted(web, address, null);
        System.out.println("Address: " + address);
        StringBuilder buttons = new StringBuilder("Buttons:");
        for (int index = 0; index < row.getChildCount(); index++) {
            Button button = (Button) row.getChildAt(index);
            buttons.append(index == 0 ? " " : " | ").append(button.getCurrentTextColor() == 0xffffc857
                ? "[" + button.getText() + "]" : button.getText());
        }
        System.out.println(buttons);
        activity.getSystemService(NotificationManager.class).getNotificationChannels().forEach(channel ->
            System.out.println("Channel: " + channel.getId() + " (" + channel.getName() + ")"));
        System.out.println("Topics: " + FirebaseMessaging.getInstance().subscribedTopics());
    }
}
