package com.telroren.app.framework.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telroren.app.framework.Global.DeviceInfo;

/**
 * Keeps the push registration token (FCM) that is sent to the server with the login and the
 * device update. The token comes from FirebaseInstanceId; the last one seen is saved with the app
 * version it was issued to, so it is still known while Firebase has not answered yet after a
 * restart, and dropped after an app update.
 */
public class PlayServiceHelper {

    private static final String TAG = "PlayServiceHelper";

    private static final String kPrefs_PlayService = "PlayServiceHelper";
    private static final String kPrefs_RegistrationID = "registrationID";
    private static final String kPrefs_AppVersion = "appVersion";

    private static Context sContext;

    /**
     * Called once when the application starts: keeps the application context and asks Firebase
     * for the token, so it is usually ready when the splash screen needs it.
     */
    public static void initHelper(Context context) {
        if (context == null) {
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        loadGCMRegistrationID(sContext);
    }

    /**
     * The current registration token, or null while none has been issued yet (callers retry).
     * A new token from Firebase replaces the saved one.
     */
    public static String loadGCMRegistrationID(Context context) {
        if (context == null) {
            context = sContext;
        }
        if (context == null) {
            return null;
        }

        String token = getTokenFromFirebase();
        if (!TextUtils.isEmpty(token)) {
            storeRegistrationID(context, token);
            return token;
        }

        return getStoredRegistrationID(context);
    }

    private static String getTokenFromFirebase() {
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            if (instanceId != null) {
                return instanceId.getToken();
            }
        } catch (RuntimeException e) {
            // Firebase not set up on this device (no Play services, no configuration).
            Log.w(TAG, "No FCM token: " + e);
        }
        return null;
    }

    private static String getStoredRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(kPrefs_PlayService, Context.MODE_PRIVATE);
        String registrationID = prefs.getString(kPrefs_RegistrationID, "");
        if (TextUtils.isEmpty(registrationID)) {
            return null;
        }
        // A token saved by another app version may no longer be valid: wait for a fresh one.
        int savedVersion = prefs.getInt(kPrefs_AppVersion, Integer.MIN_VALUE);
        if (savedVersion != DeviceInfo.getVersionCode(context)) {
            return null;
        }
        return registrationID;
    }

    private static void storeRegistrationID(Context context, String registrationID) {
        SharedPreferences prefs = context.getSharedPreferences(kPrefs_PlayService, Context.MODE_PRIVATE);
        int appVersion = DeviceInfo.getVersionCode(context);
        if (registrationID.equals(prefs.getString(kPrefs_RegistrationID, ""))
                && prefs.getInt(kPrefs_AppVersion, Integer.MIN_VALUE) == appVersion) {
            return;
        }
        prefs.edit()
                .putString(kPrefs_RegistrationID, registrationID)
                .putInt(kPrefs_AppVersion, appVersion)
                .apply();
    }
}
