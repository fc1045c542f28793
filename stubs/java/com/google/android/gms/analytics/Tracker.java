/*
 * Stand-in for Google Analytics' tracker (play-services-analytics): play-services-analytics-impl is
 * not served by the registries this project uses, and it reports to a cloud service, so each hit is
 * written to the device log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sends hits for one tracking id. The screen name set last is added to every later hit.
 */
public class Tracker {

    private static final String TAG = "GoogleAnalytics";
    private static final String PARAM_SCREEN_NAME = "&cd";

    private final String mTrackingId;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Sends one hit, with the current screen name added. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>();
        if (mScreenName != null) {
            hit.put(PARAM_SCREEN_NAME, mScreenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(TAG, "hit tid=" + mTrackingId + " adid=" + mAdvertisingIdCollection + " " + hit);
    }
}
