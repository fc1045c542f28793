package com.telroren.app.framework.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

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
    }
    public String getFCMToken(){
        return mFCMToken;
    }
}
