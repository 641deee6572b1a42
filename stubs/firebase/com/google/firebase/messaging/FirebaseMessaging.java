// Stand-in for Firebase Cloud Messaging: the real SDK needs Google Play services and Google's push
// server, which this host lacks. It keeps the auto-init flag and the topics this app is subscribed
// to, as the push server would; a subscription succeeds at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseMessaging {
    private static final Map<FirebaseApp, FirebaseMessaging> INSTANCES = new IdentityHashMap<>();

    private final Set<String> topics = new TreeSet<>();
    private boolean autoInit = true;

    /** The messaging of the default app; throws when no app is initialized. */
    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps(null).isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return INSTANCES.computeIfAbsent(FirebaseApp.getApps(null).get(0),
            app -> new FirebaseMessaging());
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    public synchronized boolean isAutoInitEnabled() {
        return autoInit;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return new Task<>(null);
    }

    /** What the push server holds for this app: the topics it is subscribed to. */
    public synchronized Set<String> subscribedTopics() {
        return new TreeSet<>(topics);
    }
}
