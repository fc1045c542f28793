/*
 * Sends app analytics events to Firebase Analytics, the Google Analytics tracker owned by the
 * application, a campaign tracking receiver and the Facebook App Events logger. Each public method
 * fans one user action out to several of these sinks under fixed event names. LogFacebookEvent is
 * the shared Facebook path. It records every event it logs in a private preferences file, so that
 * events flagged as once-only are sent a single time until the app's data is cleared.
 */
package com.telroren.app.framework.Pixel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telroren.app.content.MyApplication;
import com.telroren.app.framework.gcm.MyCampaignTrackingReceiver;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class AppPixel {

    /**
     * Sets the screen name on the application's default tracker before sending the screen view
     * hit, so the hit is attributed to that screen.
     */
    public static void setScreenName(Context context, String name) {
        MyApplication application = MyApplication.getApplication(context);
        application.getDefaultTracker().setScreenName(name);
        application.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Log install of app
    public static void LogInstall(Context context){
        // OpenApp is sent to Facebook with onlyOnce true, so repeated calls reach Facebook only
        // the first time, while Firebase and campaign tracking receive every call.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("first_open_2", params);

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "OpenApp");
        LogFacebookEvent(context,"OpenApp", true);
    }

    // Log when app has finished registration.
    public static void LogSignUp(Context context){
        // Log by Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);

        // Report conversion to Google AdWords.
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(), "YOUR_CONVERSION_ID",  "YOUR_CONVERSION_LABEL", "0.00", true);
        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "SignUp");

        // Three Facebook events are logged for one sign-up, each on every call since onlyOnce is
        // false.
        LogFacebookEvent(context, "SignUp", false);
        LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, false);
        LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, false);
    }

    /**
     * The first matching period substring wins, checked in the order 1mth, 3mth, 6mth, 12mth. For
     * example, "pro_3mth" logs the standard completed-tutorial event and then "GooglePay_3mths". A
     * code with no match still logs the bare "GooglePay_" event.
     */
    public static void LogProductByPeriod_GooglePay(Context context, String passProductCode){
        String code = "GooglePay_";
        if (passProductCode.contains("1mth")){
            code += "1mth";
            LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_SEARCHED, false);
        }else if (passProductCode.contains("3mth")){
            code += "3mths";
            LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, false);
        }else if (passProductCode.contains("6mth")){
            code += "6mths";
            LogFacebookEvent(context, "FindLocation", false);
        }else if (passProductCode.contains("12mth")){
            code += "12mths";
            LogFacebookEvent(context, AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, false);
        }
        LogFacebookEvent(context, code, false);
    }

    /**
     * Same matching as the Google Pay variant, with its own Facebook event per period, followed by
     * "PayDollar_" plus the period suffix.
     */
    public static void LogProductByPeriod_PayDollar(Context context, String passProductCode){
        String code = "PayDollar_";
        if (passProductCode.contains("1mth")){
            code += "1mth";
            LogFacebookEvent(context, "Donate", false);
        }else if (passProductCode.contains("3mth")){
            code += "3mths";
            LogFacebookEvent(context, "Schedule", false);
        }else if (passProductCode.contains("6mth")){
            code += "6mths";
            LogFacebookEvent(context, "CustomizeProduct", false);
        }else if (passProductCode.contains("12mth")){
            code += "12mths";
            LogFacebookEvent(context, "Contact", false);
        }
        LogFacebookEvent(context, code, false);
    }

    public static void LogGooglePlayPurchase(Context context){
        // Log by Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("GooglePlay_purchase", params);
        // Log by Campaign
        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "GooglePlay_purchase");

        // Log by Facebook
        LogFacebookEvent(context, "GooglePlay_purchase", false);
        // Besides the named event, a purchase with the fixed value 1.00 is logged in the currency
        // of Locale.TRADITIONAL_CHINESE (zh_TW), independent of the product.
        final AppEventsLogger logger = AppEventsLogger.newLogger(context);
        BigDecimal purchaseDecimal = BigDecimal.valueOf(1.00);
        final Currency currency = Currency.getInstance(Locale.TRADITIONAL_CHINESE);
        logger.logPurchase(purchaseDecimal, currency);

    }

    public static void LogPaydollar(Context context){
        // Log by Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("PayDollar_Purchases", params);
        // Log by Campaign
        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "PayDollar_Purchase");

        // Log by Facebook
        LogFacebookEvent(context, "PayDollar_Purchase", false);
        // Logs the same fixed 1.00 purchase in the zh_TW currency as the other purchase methods.
        final AppEventsLogger logger = AppEventsLogger.newLogger(context);
        BigDecimal purchaseDecimal = BigDecimal.valueOf(1.00);
        final Currency currency = Currency.getInstance(Locale.TRADITIONAL_CHINESE);
        logger.logPurchase(purchaseDecimal, currency);
    }

    public static void LogBankInPurchase(Context context){
        // Log by Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        // One event name, BankIn_Purchases, is used for Firebase, campaign tracking and Facebook
        // alike.
        mFirebaseAnalytics.logEvent("BankIn_Purchases", params);
        // Log by Campaign
        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "BankIn_Purchases");

        // Log by Facebook
        LogFacebookEvent(context, "BankIn_Purchases", false);
        final AppEventsLogger logger = AppEventsLogger.newLogger(context);
        BigDecimal purchaseDecimal = BigDecimal.valueOf(1.00);
        final Currency currency = Currency.getInstance(Locale.TRADITIONAL_CHINESE);
        logger.logPurchase(purchaseDecimal, currency);
    }


    /**
     * The flag for eventName is written after every logged event, whether or not onlyOnce is set.
     * As a result, an event first logged with onlyOnce false is later skipped when logged with
     * onlyOnce true. onlyOnce must not be null, since it is unboxed in the condition.
     */
    public static void LogFacebookEvent(Context context, String eventName, Boolean onlyOnce){
        SharedPreferences sharedPrefs = context.getSharedPreferences("FacebookAppEventsLogger", Context.MODE_PRIVATE);
        // Events flagged onlyOnce are skipped once they have been logged before
        if (!onlyOnce || !sharedPrefs.getBoolean(eventName, false)){
            FacebookSdk.sdkInitialize(context);
            final AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent(eventName);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(eventName, true);
            editor.apply();
        }

    }
}
