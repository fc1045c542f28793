/*
 * Stand-in for Firebase Instance ID's service base class: firebase-iid is not served by the
 * registries this project uses. A push service lives in the cloud; this one only lets the app's
 * subclass run its onTokenRefresh when the service is started with the instance-id event.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the app subclasses to hear about token changes. Starting it with
 * {@link #ACTION_INSTANCE_ID_EVENT} calls {@link #onTokenRefresh()} on a worker thread, then the
 * service stops itself.
 */
public class FirebaseInstanceIdService extends Service {

    /** Action of the intent that tells the service the token changed. */
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** Called when the token has been made or changed. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onTokenRefresh();
                    } finally {
                        stopSelfResult(startId);
                    }
                }
            }, "FirebaseInstanceIdService").start();
        } else {
            stopSelfResult(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
