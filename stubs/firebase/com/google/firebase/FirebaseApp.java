// Stand-in for Firebase's FirebaseApp: the real SDK needs Google Play services and Google's push
// server, which this host lacks. It keeps the apps initialized in this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    /** Sets up the default app; a second default app throws. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        FirebaseApp app = new FirebaseApp(options);
        APPS.add(app);
        return app;
    }
}
