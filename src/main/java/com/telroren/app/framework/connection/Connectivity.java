package com.telroren.app.framework.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network before a request is sent. Safe to call from a
 * worker thread; needs the ACCESS_NETWORK_STATE permission.
 */
public class Connectivity {

    /**
     * True when the active network is connected (or connecting). A null context, a missing
     * service or a refused permission all count as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }
}
