/*
 * Stand-in for Firebase Cloud Messaging's service base class: firebase-messaging is not served by the
 * registries this project uses. Messages come from a cloud service on a real device; here a message is
 * delivered by starting the service with the messaging event and the data as string extras.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service the app subclasses to receive push messages. Starting it with {@link #ACTION_MESSAGING_EVENT}
 * turns the intent's extras into a {@link RemoteMessage} (extra {@link #EXTRA_FROM} is the sender, every
 * other extra is data) and calls {@link #onMessageReceived(RemoteMessage)} on the service's own worker
 * thread, one message at a time.
 */
public class FirebaseMessagingService extends Service {

    /** Action of the intent that carries a push message. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Extra naming the sender of the message. */
    public static final String EXTRA_FROM = "from";

    private ExecutorService mExecutor;

    /** Called on a worker thread for each message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        final RemoteMessage message = toMessage(intent.getExtras());
        synchronized (this) {
            if (mExecutor == null) {
                mExecutor = Executors.newSingleThreadExecutor();
            }
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        onMessageReceived(message);
                    } finally {
                        stopSelfResult(startId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (mExecutor != null) {
                mExecutor.shutdown();
                mExecutor = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static RemoteMessage toMessage(Bundle extras) {
        String from = null;
        Map<String, String> data = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (EXTRA_FROM.equals(key)) {
                    from = value == null ? null : value.toString();
                } else if (value != null) {
                    data.put(key, value.toString());
                }
            }
        }
        return new RemoteMessage(from, data);
    }
}
