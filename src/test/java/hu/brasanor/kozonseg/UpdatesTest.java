/*
 * Robolectric tests of the update flow behind the row's fifth button. Each test serves a release
 * folder over HTTPS through ReleaseServer, signs the installed app, then drives MainActivity
 * through setup, pause and resume, dialog choices and installer status broadcasts. Assertions read
 * the button label, toasts, started intents and the cached APK. Start.settle runs the main looper,
 * waits for AppUpdates' worker, then runs what it posted, so every check has finished before
 * anything is asserted.
 */
package hu.brasanor.kozonseg;

import static android.content.pm.PackageInstaller.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;

    @Before
    public void serveTheUpdate() throws Exception {
        // The install state outlives activities, as in the app's process; each test is a new one.
        ReflectionHelpers.setStaticField(AppUpdates.class, "installing", false);
        // A pending confirmation left by an earlier test would otherwise change the button's
        // label.
        ReflectionHelpers.setStaticField(AppUpdates.class, "confirmation", null);
        // The server starts once per JVM, and serve only points "/" at this test's folder.
        ReleaseServer.serve(folder.getRoot().toPath());
        // Version code 2 counts as newer than the installed app, since code 1 reports no update.
        release("app.apk", 2, "2.0", null);
        Start.signInstalledApp();
        // Only built, not set up: tests change package manager state before start() runs onCreate.
        controller = Robolectric.buildActivity(MainActivity.class);
        // Robolectric keeps the user's answer on unknown sources from test to test.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** Serves the build-time APK as release code; a null hash stands for the APK's own. */
    private void release(String apk, long code, String name, String hash) throws Exception {
        // Every release is copied to the same served name, so only one APK is served at a time.
        Path served = Files.copy(ReleaseServer.HOST.resolve(apk), folder.getRoot().toPath().resolve("audience.apk"),
            StandardCopyOption.REPLACE_EXISTING);
        if (hash == null) {
            // Lower-case hex of the SHA-256 digest, 64 characters.
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(served)));
        }
        // The whole metadata file is rewritten each time, with the name inserted unescaped.
        Files.writeString(metadata(), String.format(
            "{\"versionCode\": %d, \"versionName\": \"%s\", \"sha256\": \"%s\"}", code, name, hash));
    }

    private Path metadata() {
        return folder.getRoot().toPath().resolve("audience-release.json");
    }

    private String label() {
        return AppTest.button(controller.get(), 4).getText().toString();
    }

    private void start() throws Exception {
        // setup runs onCreate and onResume, which starts the automatic check that settle then
        // waits for.
        controller.setup();
        Start.settle();
        // The notification permission's request is no concern here.
        shadowOf(controller.get()).clearNextStartedActivities();
    }

    private void resume() throws Exception {
        // Passes through onPause and onResume; a resume checks again only once 15 minutes have
        // passed since the last check.
        controller.pause().resume();
        Start.settle();
    }

    /** Taps the update button, then the dialog's button with this label. */
    private void choose(String label) throws Exception {
        AppTest.button(controller.get(), 4).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive and neutral buttons are searched; if the label is absent, orElseThrow
        // fails the test.
        Stream.of(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL).map(dialog::getButton)
            .filter(button -> label.contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        Start.settle();
    }

    private void status(int status) {
        controller.get().sendBroadcast(new Intent(controller.get(), AppUpdates.InstallStatus.class)
            .putExtra(EXTRA_STATUS, status));
        // Idling the main looper delivers the broadcast to InstallStatus.
        shadowOf(controller.get().getMainLooper()).idle();
    }

    @Test
    public void resumeFindsTheUpdateAtMostEveryFifteenMinutes() throws Exception {
        start();
        assertEquals("Új verzió · 2.0", label());
        // The downloaded APK is kept in the cache as app-update.apk.
        assertTrue(new File(controller.get().getCacheDir(), "app-update.apk").isFile());
        // Dropped to code 1 right after the first check. A resume right away still offers 2.0, and
        // only after 15 minutes does the recheck clear the offer.
        release("app.apk", 1, "1.0", null);
        resume();
        assertEquals("Új verzió · 2.0", label());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        resume();
        assertEquals("Frissítések", label());
    }

    @Test
    public void installWaitsForTheUsersConfirmation() throws Exception {
        // Allowed before start, so choosing install goes straight to the installer.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        choose("Telepítés");
        // Delivers the session's STATUS_PENDING_USER_ACTION answer, which turns the label into the
        // confirmation request.
        shadowOf(controller.get().getMainLooper()).idle();
        assertEquals("Frissítés jóváhagyása", label());
        // A tap while confirmation is pending opens the system's confirm screen and brings the
        // version label back.
        AppTest.button(controller.get(), 4).performClick();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL,
            shadowOf(controller.get().getApplication()).getNextStartedActivity().getAction());
        assertEquals("Új verzió · 2.0", label());
    }

    @Test
    public void manualCheckTellsWhatItFoundAndKeepsNoRejectedApk() throws Exception {
        release("app.apk", 1, "1.0", null);
        start();
        choose("Keresés most");
        assertEquals("A legfrissebb verzió van telepítve.", ShadowToast.getTextOfLatestToast());
        // Each row is APK, version name and hash, where null means the APK's own hash. Every row
        // must fail the check and leave no cached APK.
        String[][] rejected = {{"app.apk", "2.0", "0".repeat(64)}, {"other.apk", "2.0", null},
            {"unsigned.apk", "2.0", null}, {"app.apk", "2.0-beta", null}};
        for (String[] release : rejected) {
            release(release[0], 2, release[1], release[2]);
            checkFails(String.join(" ", release));
        }
        release("app.apk", 2, "2.0", null);
        // 4096 trailing spaces keep the JSON valid, so only its size can reject it.
        Files.writeString(metadata(), " ".repeat(4096), StandardOpenOption.APPEND);
        checkFails("metadata over 4096 bytes");
        Files.delete(metadata());
        checkFails("no metadata");
    }

    private void checkFails(String release) throws Exception {
        ShadowToast.reset();
        choose("Keresés most");
        assertEquals(release, "A frissítést most nem sikerült ellenőrizni.", ShadowToast.getTextOfLatestToast());
        // A rejected release must leave no file in the cache.
        assertFalse(release, new File(controller.get().getCacheDir(), "app-update.apk").exists());
    }

    @Test
    public void installFailureShowsAToastAndAnAbortNone() throws Exception {
        start();
        // An aborted install shows no toast, while STATUS_FAILURE shows one.
        status(PackageInstaller.STATUS_FAILURE_ABORTED);
        assertEquals(0, ShadowToast.shownToastCount());
        status(PackageInstaller.STATUS_FAILURE);
        assertEquals("A frissítés telepítése nem sikerült.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installGoesOnOnlyWhenUnknownSourcesAreAllowed() throws Exception {
        start();
        // With unknown sources not allowed, turning auto-install on opens the settings screen for
        // that permission.
        choose("Automatikus telepítés be");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(controller.get().getApplication()).getNextStartedActivity().getAction());
        resume();
        // Still not allowed, so the resume starts nothing and the offer stays.
        assertNull(shadowOf(controller.get().getApplication()).getNextStartedActivity());
        assertEquals("Új verzió · 2.0", label());
        choose("Telepítés");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(controller.get().getApplication()).getNextStartedActivity().getAction());
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // Once allowed, the resume goes on with the install up to the confirmation.
        resume();
        assertEquals("Frissítés jóváhagyása", label());
    }

    @Test
    public void autoInstallDoesNotRetryAnAttemptedVersion() throws Exception {
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        choose("Automatikus telepítés be");
        assertEquals("Frissítés jóváhagyása", label());
        // An aborted confirmation puts the offer back, and 15 minutes later the recheck finds the
        // same version but does not start installing it again.
        status(PackageInstaller.STATUS_FAILURE_ABORTED);
        assertEquals("Új verzió · 2.0", label());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        resume();
        assertEquals("Új verzió · 2.0", label());
    }
}
