package com.telroren.app.framework.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receives the install referrer that Google Play broadcasts after an install from a campaign
 * link (action com.android.vending.INSTALL_REFERRER), keeps it for the requests that report it,
 * and tags the app's key events with that campaign.
 */
public class MyCampaignTrackingReceiver extends BroadcastReceiver {

    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private static final String kPrefs_Campaign = "CampaignTracking";
    private static final String kPrefs_Referrer = "referrer";

    // Campaign fields copied from the referrer into each event, as "utm_x" -> "x".
    private static final String[] kCampaignFields = {"source", "medium", "campaign", "term", "content"};

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // Play sends the query string url-encoded, e.g. utm_source%3Dgoogle%26utm_medium%3Dcpc.
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        context.getSharedPreferences(kPrefs_Campaign, Context.MODE_PRIVATE)
                .edit()
                .putString(kPrefs_Referrer, referrer)
                .apply();
    }

    /**
     * The referrer stored at install, e.g. "utm_source=google&utm_medium=cpc", or null when the
     * app was not installed from a campaign link (or the broadcast has not come yet).
     */
    public static String getReferrerString(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(kPrefs_Campaign, Context.MODE_PRIVATE);
        String referrer = prefs.getString(kPrefs_Referrer, null);
        return TextUtils.isEmpty(referrer) ? null : referrer;
    }

    /**
     * Logs eventName as "Campaign_<eventName>" with the install campaign's fields, so the event
     * can be credited to the campaign. Installs without a campaign referrer send nothing here;
     * the plain event is logged by the caller.
     */
    public static void sendCampaignTrackingEvent(Context context, String eventName) {
        String referrer = getReferrerString(context);
        if (referrer == null || TextUtils.isEmpty(eventName)) {
            return;
        }

        Bundle params = new Bundle();
        Uri uri = Uri.parse("campaign://install?" + referrer);
        for (String field : kCampaignFields) {
            String value = null;
            try {
                value = uri.getQueryParameter("utm_" + field);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(value)) {
                params.putString(field, limit(value));
            }
        }
        params.putString("referrer", limit(referrer));

        FirebaseAnalytics.getInstance(context).logEvent("Campaign_" + eventName, params);
    }

    // Analytics parameter values are capped at 100 characters.
    private static String limit(String value) {
        return value.length() > 100 ? value.substring(0, 100) : value;
    }
}
