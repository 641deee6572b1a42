/*
 * Sets up Firebase Cloud Messaging from a bundled assets JSON, registers two notification
 * channels, asks for the notification permission at most once, and keeps a topic subscription in
 * step with whether notifications are enabled. Both prepare and sync call initialize first and do
 * nothing more when no configuration matches this package. Subscription state is shared through
 * the "push-state" preferences key "subscribed", which is written only after Firebase reports
 * success. PERMISSION is the request code passed to requestPermissions, for matching in the
 * permission result.
 */
package hu.brasanor.kozonseg;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushRegistration {
    static final String CHANNEL = "brasanor_updates";
    static final String FEATURED_CHANNEL = "brasanor_featured";
    static final int PERMISSION = 211;

    private static final String TAG = "BrasaNorPush";
    private static final String TOPIC = "brasanor_public_v1";

    private PushRegistration() {}

    /** Builds the Firebase options from the bundled google-services.json entry for this package. */
    static boolean initialize(Context context) {
        // Returning early when any FirebaseApp already exists lets prepare and sync both call this
        // repeatedly without initializing twice.
        if (!FirebaseApp.getApps(context).isEmpty()) return true;
        try (InputStream input = context.getAssets().open("google-services.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int length;
            while ((length = input.read(chunk)) != -1) output.write(chunk, 0, length);
            JSONObject service = new JSONObject(
                    new String(output.toByteArray(), StandardCharsets.UTF_8));
            JSONObject project = service.getJSONObject("project_info");
            JSONArray clients = service.getJSONArray("client");
            // Only the client whose package_name equals this app's package is used; if none match,
            // the loop ends and false is returned.
            for (int index = 0; index < clients.length(); index++) {
                JSONObject client = clients.getJSONObject(index);
                JSONObject clientInfo = client.getJSONObject("client_info");
                String packageName = clientInfo
                        .getJSONObject("android_client_info")
                        .getString("package_name");
                if (!context.getPackageName().equals(packageName)) continue;
                // Takes the first api_key entry; an empty array throws and is handled by the catch
                // below.
                FirebaseOptions options =
                        new FirebaseOptions.Builder()
                                .setProjectId(project.getString("project_id"))
                                .setGcmSenderId(project.getString("project_number"))
                                .setApplicationId(clientInfo.getString("mobilesdk_app_id"))
                                .setApiKey(client.getJSONArray("api_key").getJSONObject(0)
                                        .getString("current_key"))
                                .build();
                FirebaseApp.initializeApp(context, options);
                return true;
            }
        } catch (Exception ignored) {
            // A missing asset, malformed JSON or absent key all end here and yield false, so
            // callers skip push setup.
            Log.d(TAG, "Firebase configuration unavailable.");
        }
        return false;
    }

    static void prepare(Activity activity) {
        if (!initialize(activity)) return;
        createChannels(activity.getSystemService(NotificationManager.class));
        // Before Android 13 this runtime permission does not exist, so no prompt is needed; the
        // method also stops when it is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The flag lives in this activity's own preferences and is set before requesting, so a
        // user who denies is not asked again.
        if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("pushPrompted", false)) return;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("pushPrompted", true).apply();
        activity.requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
    }

    static void createChannels(NotificationManager manager) {
        // Creating a channel whose ID already exists keeps the user's settings, so this can run on
        // every prepare.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "PecaMánia versenyek és hírek", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel featured = new NotificationChannel(
                FEATURED_CHANNEL, "Kiemelt PecaMánia értesítések", NotificationManager.IMPORTANCE_HIGH);
        featured.enableVibration(true);
        manager.createNotificationChannel(featured);
    }

    static void sync(Context context) {
        if (!initialize(context)) return;
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // The system-level notification switch drives both auto-init and the topic subscription.
        boolean allowed = notifications.areNotificationsEnabled();
        messaging.setAutoInitEnabled(allowed);
        if (allowed) {
            // Subscribes on every sync while allowed; the flag is recorded only in the success
            // listener.
            messaging.subscribeToTopic(TOPIC)
                    .addOnSuccessListener(ignored -> setSubscribed(context, true));
        } else if (context.getSharedPreferences("push-state", Context.MODE_PRIVATE)
                .getBoolean("subscribed", false)) {
            // Unsubscribes only after a recorded successful subscribe; if this task fails the flag
            // stays true and the next sync tries again.
            messaging.unsubscribeFromTopic(TOPIC)
                    .addOnSuccessListener(ignored -> setSubscribed(context, false));
        }
    }

    /**
     * Stores the last confirmed subscription state that sync reads to decide whether to
     * unsubscribe.
     */
    private static void setSubscribed(Context context, boolean value) {
        context.getSharedPreferences("push-state", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("subscribed", value)
                .apply();
    }
}
