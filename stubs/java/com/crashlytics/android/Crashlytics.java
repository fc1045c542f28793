/*
 * Stand-in for the Crashlytics (Fabric) crash-reporting SDK: no registry serves it, so the calls the
 * app makes are kept and written to the device log instead of being sent to a crash service.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash reporting that goes to the log: breadcrumbs with {@link #log(String)}, caught exceptions
 * with {@link #logException(Throwable)}.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a breadcrumb message. */
    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /** Records a caught exception with its stack trace. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
