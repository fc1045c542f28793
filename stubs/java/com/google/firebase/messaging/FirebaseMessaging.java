/*
 * Stand-in for Firebase Cloud Messaging's topic API: firebase-messaging is not served by the
 * registries this project uses, and topics live in a cloud service, so here the subscribed topics are
 * kept in memory.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the set of topics this app instance subscribed to during the process.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /** Subscribes to a topic; subscribing again to the same topic changes nothing. */
    public synchronized void subscribeToTopic(String topic) {
        if (topic == null || topic.isEmpty()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        if (mTopics.add(topic)) {
            Log.i(TAG, "subscribed to topic " + topic);
        }
    }
}
