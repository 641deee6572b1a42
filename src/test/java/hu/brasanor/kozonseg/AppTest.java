/*
 * Robolectric tests of MainActivity, reached through its view tree. They cover the layout and
 * button labels, which URLs the WebView keeps and which it hands to other apps, loading a page by
 * button and highlighting the current one, push setup (notification channels, a single permission
 * request, the topic and auto-init following the notification switch), and Firebase refusing a
 * package with no client entry. Each test builds a fresh activity after emptying FirebaseApp's
 * static list.
 */
package hu.brasanor.kozonseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;

    /**
     * Child 0 of the content frame is the vertical layout MainActivity sets; inside it, child 0 is
     * the button row and child 1 is the WebView.
     */
    static ViewGroup screen(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The index counts every view in the row, so index 4 is the first control AppUpdates adds.
     */
    static Button button(Activity activity, int index) {
        return (Button) ((ViewGroup) screen(activity).getChildAt(0)).getChildAt(index);
    }

    @Before
    public void start() {
        // Firebase's apps live as long as the process; each test is a new one.
        ReflectionHelpers.<List<?>>getStaticField(FirebaseApp.class, "APPS").clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsTheSiteUnderTheRow() {
        // Before any click, the WebView holds the site's start page.
        assertEquals(SitePolicy.SITE, shadowOf((WebView) screen(activity).getChildAt(1)).getLastLoadedUrl());
        List<String> labels = new ArrayList<>();
        // Four section labels plus the update button, which shows its idle label here.
        for (int index = 0; index < 5; index++) labels.add(button(activity, index).getText().toString());
        assertEquals(List.of("Főoldal", "Versenyek", "Eredmények", "Bolt", "Frissítések"), labels);
    }

    @Test
    public void keepsOnlyAudiencePagesOfTheSiteInside() {
        WebView web = (WebView) screen(activity).getChildAt(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Drops anything started during setup, so the null check after the loop sees only what
        // shouldOverrideUrlLoading started.
        shadowOf(activity).clearNextStartedActivities();
        // The www host counts as the site, and the administrator path is not treated as an
        // organizer page.
        for (String inside : new String[] {"https://fishing-contest.example/versenyek",
                "https://www.fishing-contest.example/administrator"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(web, inside));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Each URL must leave the WebView: another host, plain http, an explicit port, user info,
        // a path whose dot segments resolve to /Admin, and an API admin path. Each must start one
        // ACTION_VIEW carrying the URL unchanged.
        for (String outside : new String[] {"https://other.example/", "http://fishing-contest.example/",
                "https://fishing-contest.example:8443/", "https://user@fishing-contest.example/",
                "https://fishing-contest.example/x/../Admin", "https://fishing-contest.example/api/admin/users"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(web, outside));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
    }

    @Test
    public void sectionButtonsLoadTheirPageAndTheCurrentOneIsMarked() {
        WebView web = (WebView) screen(activity).getChildAt(1);
        String[] pages = {SitePolicy.SITE, SitePolicy.SITE + "versenyek", SitePolicy.SITE + "eredmenyek", SitePolicy.SHOP};
        for (int index = 0; index < pages.length; index++) {
            button(activity, index).performClick();
            assertEquals(pages[index], shadowOf(web).getLastLoadedUrl());
        }
        // Expected section per URL: a fragment on results maps to 3, a sub-path of contests to 1,
        // an unknown path to 2, and administrator to 0.
        Map<String, Integer> sections = Map.of(
            "https://fishing-contest.example/eredmenyek#zeusz-product-strip", 3,
            "https://fishing-contest.example/versenyek/2026", 1,
            "https://fishing-contest.example/archivum", 2,
            "https://fishing-contest.example/administrator", 0);
        sections.forEach((url, section) -> {
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            // Compares against a button known to be unmarked instead of fixed colours. For
            // example, section 3 uses button 0, and then only button 3 may differ from it.
            int other = button(activity, (section + 1) % 4).getCurrentTextColor();
            for (int index = 0; index < 4; index++) {
                assertEquals(url, index == section, button(activity, index).getCurrentTextColor() != other);
            }
        });
    }

    @Test
    public void prepareCreatesBothChannelsAndAsksForNotificationsOnce() {
        // prepare, called in onCreate, has already initialized a Firebase app.
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(PushRegistration.CHANNEL));
        assertNotNull(notifications.getNotificationChannel(PushRegistration.FEATURED_CHANNEL));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PushRegistration.PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A second activity in the same process must not request the permission again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void syncFollowsTheNotificationSwitch() {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // After setup and resume, sync has left exactly one topic and auto-init on.
        assertEquals(Set.of("brasanor_public_v1"), messaging.subscribedTopics());
        assertTrue(messaging.isAutoInitEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Empty result arrays are enough, because the handler checks only the request code.
        activity.onRequestPermissionsResult(PushRegistration.PERMISSION, new String[0], new int[0]);
        assertEquals(Set.of(), messaging.subscribedTopics());
        assertFalse(messaging.isAutoInitEnabled());
    }

    @Test
    public void firebaseNeedsAClientEntryForThisPackage() {
        // Emptied again because the activity built in start already initialized an app.
        ReflectionHelpers.<List<?>>getStaticField(FirebaseApp.class, "APPS").clear();
        // A context whose package name differs from the app's, so initialize must return false and
        // add no FirebaseApp.
        Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "hu.brasanor.masik";
            }
        };
        assertFalse(PushRegistration.initialize(other));
        assertTrue(FirebaseApp.getApps(other).isEmpty());
    }
}
