/*
 * Adds a self-update flow to an activity: a button opens a dialog, a background check downloads
 * release metadata and an APK over HTTPS, and the APK is checked against its expected SHA-256 hash
 * and against the installed app's package name, version code and signing certificates before a
 * PackageInstaller session installs it. Network, hashing and install work all run on one shared
 * single-thread executor, and results return through runOnUiThread. The static fields installing,
 * confirmation and visible are shared between instances and the InstallStatus receiver, which
 * reports a session result to the instance that last resumed. The owner calls addControls first,
 * then resume and pause from the activity lifecycle.
 */
package hu.brasanor.kozonseg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppUpdates {
    /**
     * The 32 MiB cap applies to the download copy, to the session write and to the size check in
     * verify.
     */
    private static final int MAX_APK_BYTES = 32 * 1024 * 1024;
    /**
     * Preference key holding the version code of the last install attempt, so offerUpdate does not
     * auto-install a failed or declined version again on every resume.
     */
    private static final String ATTEMPTED_VERSION = "attemptedVersion";

    /**
     * Receives the broadcast PendingIntent that commit hands to session.commit and copies the
     * session result into the shared static state.
     */
    public static final class InstallStatus extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra is treated as a failure.
            int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
            // Any result ends the running install, which lets check and install proceed again.
            installing = false;
            // When the system needs the user to approve, it supplies the approval activity in
            // EXTRA_INTENT, and that intent is kept until showSettings launches it. Any other
            // status clears an older one.
            confirmation = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT)
                : null;
            // With no resumed instance, the result stays only in the static fields, and resume
            // later refreshes the label from them.
            AppUpdates current = visible.get();
            if (current == null) return;
            current.updateLabel();
            // Success and a user abort show no message, and every other status reports failure.
            if (confirmation != null) current.toast("A frissítés jóváhagyásra vár.");
            else if (status != PackageInstaller.STATUS_SUCCESS &&
                status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                current.toast("A frissítés telepítése nem sikerült.");
            }
        }
    }

    private static final String AUTO_INSTALL = "autoInstall";
    /**
     * One thread runs checks and installs in order, so a download and a session write never
     * overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so the receiver does not keep a finished activity's instance alive.
     */
    private static WeakReference<AppUpdates> visible = new WeakReference<>(null);
    private static boolean installing;
    private static Intent confirmation;

    /**
     * A release whose metadata passed validation. fetchRelease returns one only after verify has
     * accepted the APK in the cache.
     */
    private static final class Release {
        final long code;
        final String name;
        final String hash;
        final File apk;

        Release(long code, String name, String hash, File apk) {
            this.code = code;
            this.name = name;
            this.hash = hash;
            this.apk = apk;
        }
    }

    private final Activity activity;
    private final SharedPreferences preferences;
    private Button button;
    /**
     * The verified release newer than the installed app, or null. Only a successful check replaces
     * it.
     */
    private Release ready;
    private boolean resumed;
    /**
     * Set before the unknown-sources settings screen opens, so that resume knows the user is
     * coming back from it.
     */
    private boolean requestedPermission;
    private boolean checking;
    /**
     * The elapsedRealtime at which the last check started. The value -1 lets the first automatic
     * check run at once.
     */
    private long checkedAt = -1;

    AppUpdates(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * Must run before resume, because updateLabel writes to button without a null check.
     */
    void addControls(LinearLayout row) {
        button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setTextColor(0xffa6dd9b);
        button.setText("Frissítések");
        button.setOnClickListener((view) -> showSettings());
        row.addView(button);
    }

    void resume() {
        resumed = true;
        visible = new WeakReference<>(this);
        // A pending approval blocks both checks and installs, so only the label is refreshed.
        if (confirmation != null) {
            updateLabel();
            return;
        }
        // On return from the permission screen, the ready release is installed if permission was
        // granted. No check runs on this resume.
        if (requestedPermission) {
            requestedPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls() && ready != null) install();
            return;
        }
        // Otherwise a release found earlier may be auto-installed, and then a throttled automatic
        // check starts.
        offerUpdate();
        check(false);
    }

    void pause() {
        resumed = false;
        // Clears only its own registration, so pausing an older instance does not hide a newer
        // one.
        if (visible.get() == this) visible.clear();
    }

    private void showSettings() {
        // A pending approval takes priority: the tap launches the approval screen once and clears
        // it, so the next tap opens the dialog.
        if (confirmation != null) {
            Intent pending = confirmation;
            confirmation = null;
            activity.startActivity(pending);
            updateLabel();
            return;
        }
        boolean auto = preferences.getBoolean(AUTO_INSTALL, false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("Alkalmazásfrissítés");
        dialog.setMessage(ready == null
            ? "Az app megnyitáskor frissítést keres. Automatikus telepítés: " +
                (auto ? "bekapcsolva." : "kikapcsolva.")
            : "A(z) " + ready.name + " verzió telepíthető. Automatikus telepítés: " +
                (auto ? "bekapcsolva." : "kikapcsolva."))
            .setNeutralButton(auto ? "Automatikus telepítés ki" : "Automatikus telepítés be",
                (prompt, which) -> {
                    preferences.edit().putBoolean(AUTO_INSTALL, !auto).apply();
                    // Turning auto-install on first asks for install permission if needed.
                    // Otherwise it installs the ready release, or runs a manual check whose result
                    // offerUpdate can install. Turning it off only stores the flag.
                    if (!auto) {
                        if (!activity.getPackageManager().canRequestPackageInstalls()) {
                            requestPermission();
                        } else if (ready != null) {
                            install();
                        } else check(true);
                    }
                })
            .setNegativeButton("Bezárás", null);
        if (ready == null) dialog.setPositiveButton("Keresés most", (prompt, which) -> check(true));
        else dialog.setPositiveButton("Telepítés", (prompt, which) -> install());
        dialog.show();
    }

    private void check(boolean manual) {
        long now = SystemClock.elapsedRealtime();
        // Skipped while an install runs, a check is in flight or approval is pending.
        if (installing || checking || confirmation != null) return;
        // Automatic checks wait 900000 ms (15 minutes) after the last start. For example, a resume
        // 10 minutes after a check does nothing, while a manual check always proceeds.
        if (!manual && checkedAt >= 0 && now - checkedAt < 15 * 60 * 1000) return;
        checking = true;
        checkedAt = now;
        Context context = activity.getApplicationContext();
        WORKER.execute(() -> {
            Release release;
            boolean failed;
            try {
                release = fetchRelease(context);
                failed = false;
            } catch (Exception e) {
                release = null;
                failed = true;
            }
            Release fetched = release;
            boolean checkFailed = failed;
            activity.runOnUiThread(() -> {
                checking = false;
                if (activity.isDestroyed()) return;
                // A failed check keeps the earlier release. A successful one may set ready to null
                // when the server version is not newer.
                if (!checkFailed) ready = fetched;
                updateLabel();
                if (manual && ready == null && resumed) toast(checkFailed
                    ? "A frissítést most nem sikerült ellenőrizni."
                    : "A legfrissebb verzió van telepítve.");
                // A manual check that finds an update while auto-install is off opens the dialog
                // for the user to choose. The return skips offerUpdate.
                if (manual && ready != null && resumed &&
                    !preferences.getBoolean(AUTO_INSTALL, false)) {
                    showSettings();
                    return;
                }
                offerUpdate();
            });
        });
    }

    private void offerUpdate() {
        // Auto-install needs all of these conditions. Since install records the code in
        // ATTEMPTED_VERSION first, the same version code is never auto-installed twice.
        if (resumed && ready != null && !installing &&
            preferences.getBoolean(AUTO_INSTALL, false) &&
            activity.getPackageManager().canRequestPackageInstalls() &&
            preferences.getLong(ATTEMPTED_VERSION, 0) != ready.code) {
            install();
        }
    }

    private void updateLabel() {
        // Label priority: pending approval, then an available version, then the default text.
        button.setText(confirmation != null ? "Frissítés jóváhagyása" :
            ready == null ? "Frissítések" : "Új verzió · " + ready.name);
    }

    private void requestPermission() {
        try {
            // Set before startActivity and reset when no settings screen exists, so resume only
            // reacts to a real return from settings.
            requestedPermission = true;
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            requestedPermission = false;
            toast("A telepítési engedély ezen a készüléken nem érhető el.");
        }
    }

    private void install() {
        Release release = ready;
        if (release == null || installing || confirmation != null) return;
        // Without permission, install opens the settings screen instead. resume calls install
        // again once permission is granted.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            requestPermission();
            return;
        }
        // Set on the UI thread before the work is queued, so a second tap cannot queue another
        // commit. InstallStatus or the failure path below clears it.
        installing = true;
        // Recorded before the attempt, so a failure stops automatic retries of this version. The
        // dialog's install button still works, because install does not read this key.
        preferences.edit().putLong(ATTEMPTED_VERSION, release.code).apply();
        Context context = activity.getApplicationContext();
        // Read now and passed to the worker. It selects whether Android 12 and later may install
        // without prompting.
        boolean auto = preferences.getBoolean(AUTO_INSTALL, false);
        WORKER.execute(() -> {
            try {
                commit(context, release, auto);
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    installing = false;
                    if (resumed) toast("A frissítés telepítése nem sikerült.");
                });
            }
        });
    }

    /**
     * Checks the cached APK again right before streaming it into a session. setAppPackageName
     * limits the session to this app. Even with USER_ACTION_NOT_REQUIRED the system may still
     * report pending user action, which InstallStatus stores.
     */
    private static void commit(Context context, Release release, boolean auto) throws Exception {
        verify(context, release);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parameters.setRequireUserAction(auto
                ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own broadcast PendingIntent.
        int sessionId = installer.createSession(parameters);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = Files.newInputStream(release.apk.toPath());
                 OutputStream output = session.openWrite("base.apk", 0, release.apk.length())) {
                copy(input, output, MAX_APK_BYTES);
                session.fsync(output);
            }
            // The write streams must be closed before the session is committed.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(PendingIntent.getBroadcast(context, sessionId,
                new Intent(context, InstallStatus.class), flags).getIntentSender());
        } catch (Exception e) {
            // Any failure abandons the session before the exception is rethrown to install's
            // handler.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    /**
     * Returns null when the server's versionCode is not above the installed one. It throws on any
     * network, format or verification problem, and otherwise returns a release whose cached APK
     * has been verified.
     */
    private static Release fetchRelease(Context context) throws Exception {
        HttpsURLConnection metadata = connect("audience-release.json");
        JSONObject release;
        try (InputStream input = metadata.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Metadata is limited to 4096 bytes, and a larger body throws.
            copy(input, output, 4096);
            release = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            metadata.disconnect();
        }
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long code = release.getLong("versionCode");
        // The version is compared before the name and hash are validated, so an older release
        // returns null even when those fields are malformed.
        if (code <= version(installed)) return null;
        String name = release.getString("versionName");
        String hash = release.getString("sha256");
        if (!name.matches("[0-9]+(?:\\.[0-9]+){1,3}") || !hash.matches("[a-f0-9]{64}") ||
            code > Integer.MAX_VALUE) {
            throw new IOException("Invalid release metadata");
        }
        // A fixed file name, so each download overwrites the previous one.
        File apk = new File(context.getCacheDir(), "app-update.apk");
        Release candidate = new Release(code, name, hash, apk);
        // Reuse a previously downloaded APK if it still verifies.
        try {
            // A stale or partial file fails verify here and is deleted before the new download.
            verify(context, candidate);
            return candidate;
        } catch (Exception ignored) {
            Files.deleteIfExists(apk.toPath());
        }
        // The version code in the query gives each version its own URL.
        HttpsURLConnection download = connect("audience.apk?v=" + code);
        try {
            try (InputStream input = download.getInputStream();
                 OutputStream output = new FileOutputStream(apk)) {
                copy(input, output, MAX_APK_BYTES);
            }
            verify(context, candidate);
            return candidate;
        } catch (Exception e) {
            // Any copy or verify failure deletes the file, so the next check starts without it.
            Files.deleteIfExists(apk.toPath());
            throw e;
        } finally {
            download.disconnect();
        }
    }

    /**
     * With redirects off, any response other than 200, including a 3xx, throws. getResponseCode
     * sends the request, so the returned connection is already open. Connect and read each time
     * out after 5 s.
     */
    private static HttpsURLConnection connect(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL("https://updates.example/" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Release unavailable");
        }
        return connection;
    }

    /**
     * Bytes are counted before they are written, so output never receives more than maxBytes. For
     * example, with a 4096 limit, a single 5000-byte read throws before anything is written.
     */
    private static void copy(InputStream input, OutputStream output, int maxBytes)
        throws IOException {
        byte[] buffer = new byte[16384];
        int total = 0;
        int size;
        while ((size = input.read(buffer)) != -1) {
            total += size;
            if (total > maxBytes) throw new IOException("File too large");
            output.write(buffer, 0, size);
        }
    }

    /**
     * Before Android P only the int versionCode exists, and getLongVersionCode is used from P
     * onward.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Arrays.equals on the results means signer count and order must both match.
     */
    @SuppressWarnings("deprecation")
    private static Signature[] signers(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.signingInfo.getApkContentsSigners() : info.signatures;
    }

    private static void verify(Context context, Release release) throws Exception {
        // The order of checks is: the file exists within the cap, then the SHA-256 matches, then
        // the archive parses with this package name, the exact metadata version code, a version
        // strictly newer than the installed one, and equal signers.
        if (!release.apk.isFile() || release.apk.length() > MAX_APK_BYTES) {
            throw new IOException("Missing APK");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(release.apk.toPath())) {
            byte[] buffer = new byte[16384];
            int size;
            while ((size = input.read(buffer)) != -1) digest.update(buffer, 0, size);
        }
        // Each byte becomes two lowercase hex digits. Masking after the shift handles negative
        // bytes: -1 (0xff) gives 15 and 15, so "ff". Thirty-two bytes make 64 characters.
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            actual.append(Character.forDigit((value >> 4) & 15, 16))
                .append(Character.forDigit(value & 15, 16));
        }
        if (!release.hash.contentEquals(actual)) throw new IOException("APK hash mismatch");
        PackageManager packages = context.getPackageManager();
        int signingFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packages.getPackageArchiveInfo(
            release.apk.getPath(), signingFlag);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), signingFlag);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) ||
            version(candidate) != release.code || version(candidate) <= version(installed) ||
            !Arrays.equals(signers(installed), signers(candidate))) {
            throw new IOException("APK is not a signed update for this app");
        }
    }

    /**
     * Uses the activity as context. Callers check resumed first where a message should only appear
     * while visible.
     */
    private void toast(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }
}
