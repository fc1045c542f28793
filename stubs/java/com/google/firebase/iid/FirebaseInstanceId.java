/*
 * Stand-in for Firebase Instance ID: firebase-iid is not served by the registries this project uses,
 * and its tokens come from a cloud service, so here the token is made and kept on the device.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out this app instance's push token. The token is made on first request and kept for the life
 * of the process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** Returns the push token, making one the first time it is asked for. */
    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString().replace("-", "");
        }
        return mToken;
    }
}
