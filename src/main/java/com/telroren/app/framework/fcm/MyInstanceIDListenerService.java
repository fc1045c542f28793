package com.telroren.app.framework.fcm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telroren.app.content.MyApplication;

/**
 * Keeps the latest FCM token and the last created instance in static and instance fields for other
 * code to read.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    public static final String TAG="FCM Service";
    public static MyInstanceIDListenerService sMyInstanceIDListenerService = null;
    public MyInstanceIDListenerService(){
        sMyInstanceIDListenerService = this;
    }

    public String mFCMToken = null;

    @Override
    public void onTokenRefresh() {
        // Either value may be null until a token has been issued.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        mFCMToken = refreshedToken;
        // Subscribes again on every refresh, so a new token still receives "mytopic" messages.
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        // The server sends pushes to the token it knows, so the new one is uploaded (on the main
        // thread, where the device request and its retry handler run).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MyApplication.getApplication(MyInstanceIDListenerService.this).doUpdateDeviceToken();
            }
        });
    }
    public String getFCMToken(){
        return mFCMToken;
    }
}
