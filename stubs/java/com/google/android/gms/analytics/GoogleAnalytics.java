/*
 * Stand-in for Google Analytics (play-services-analytics): play-services-analytics-impl is not served
 * by the registries this project uses, and it reports to a cloud service, so trackers here write their
 * hits to the device log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Makes trackers from a tracker configuration xml (its {@code <string name="ga_trackingId">} gives the
 * tracking id, either as text or as a {@code @string/...} reference).
 */
public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static final String KEY_TRACKING_ID = "ga_trackingId";
    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** Makes a tracker configured by the given xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(readTrackingId(configResId));
    }

    private String readTrackingId(int configResId) {
        Resources res = mContext.getResources();
        XmlResourceParser parser = null;
        try {
            parser = res.getXml(configResId);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && KEY_TRACKING_ID.equals(parser.getAttributeValue(null, "name"))) {
                    return resolve(res, parser.nextText());
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "Tracker configuration could not be read", e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }

    private String resolve(Resources res, String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.startsWith("@")) {
            int id = res.getIdentifier(value.substring(1), null, mContext.getPackageName());
            return id == 0 ? null : res.getString(id);
        }
        return value;
    }
}
