/*
 * Application subclass that does process-wide setup in onCreate and uses activity lifecycle
 * callbacks to decide when the app as a whole comes to or leaves the foreground. A resume runs
 * didApplicationOnResumed when it counts as a return. A state save by the tracked activity, or its
 * stop while finishing, runs didApplicationOnPaused. mCurrentActivity and mIsForeground carry this
 * state between callbacks. The class also handles callbacks from its member and chat requests and
 * from general and account requests. It turns their replies into popups, profile saves, a restart
 * at the splash screen, or forced re-login checks.
 */
package com.telroren.app.content;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telroren.app.R;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.global.AppNotificationSetting;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.BadgeReloadHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.WebPromptHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.UserBCChat;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.Localization.LocalizationHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.AppExceptionLogHelper;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.facebook.FacebookSDKHelper;
import com.telroren.app.framework.gcm.PlayServiceHelper;
import com.telroren.app.framework.gcm.shortcutbadger.ShortcutBadger;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.DeviceRequest;
import com.telroren.app.request.GeneralRequest;
import com.telroren.app.request.MemberRequest;
import com.telroren.app.request.UserBCChatRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks ,
        DeviceRequest.Delegate, GeneralRequest.GeneralRequestDelegate, AccountRequest.Delegate , MemberRequest.Delegate, UserBCChatRequest.Delegate,
        GeneralRequest.GeneralRequestAppStyleDelegate{

    /**
     * The most recently resumed activity. It is cleared only when that same activity is destroyed,
     * so it can still point at a stopped activity while the app is in the background.
     */
    public Activity             mCurrentActivity;
    public DeviceRequest        mDeviceRequest;
    /**
     * Set true on every resume. Set false when the tracked activity saves its state, or stops
     * while finishing. The resume check reads it to detect a return from the background.
     */
    public boolean              mIsForeground;
    /**
     * Stays false until the first didApplicationOnResumed, so the reopen step there is skipped on
     * the first resume after launch.
     */
    public boolean mIsAppLoaded = false;
    private Tracker             mTracker;
    private static MyApplication sMyApplication;
    /**
     * In-memory only and created lazily by either accessor, so its contents last only as long as
     * the process.
     */
    private Map<String, Object> mSavedObject;

    private MemberRequest mMemberRequest;

    private UserBCChatRequest mUserBCChatRequest;

    /**
     * Synchronized so concurrent first calls share one tracker. The tracker is built from the XML
     * config on first use, with advertising-id collection turned on.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true) ;
        }
        return mTracker;
    }

    /**
     * A repeated key overwrites the earlier value. A null value is stored like any other.
     */
    public void saveObject(String objectKey, Object value){
        if (mSavedObject == null){
            mSavedObject = new HashMap<>();
        }
        mSavedObject.put(objectKey,value);
    }

    /**
     * Returns null both for a key that was never saved and for a key saved with a null value.
     */
    public Object getObject(String objectKey){
        if (mSavedObject == null){
            mSavedObject = new HashMap<>();
        }
        if (mSavedObject.containsKey(objectKey)){
            return mSavedObject.get(objectKey);
        }
        return null;
    }

    /**
     * Casts the application context, so it throws ClassCastException if the context belongs to a
     * different Application class.
     */
    public static MyApplication getApplication(Context context) {
        return (MyApplication)context.getApplicationContext();
    }

    /**
     * Returns the instance recorded in onCreate, or null if onCreate has not run yet.
     */
    public static MyApplication getApplication() {
        return sMyApplication;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // From here this class receives its own activity callbacks, which drive the foreground
        // tracking below.
        registerActivityLifecycleCallbacks(this);

        PlayServiceHelper.initHelper(this);

        WebPromptHelper.SharedHelper(this);
        // The token helper is given the login endpoint, built from the server base address.
        TokenHelper.sharedHelper().init(getApplicationContext(), AppGlobal.Server_Api + "/api/Login");

        mDeviceRequest = new DeviceRequest(this);
        mDeviceRequest.mDelegate = this;

        mMemberRequest = new MemberRequest( this );
        mMemberRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;

        // Reset so the first resume is treated as a fresh launch and skips the reopen step.
        mIsAppLoaded = false;

        sMyApplication = this;

        AppExceptionLogHelper.SharedHelper().setContext(this);
        AppExceptionLogHelper.SharedHelper().loadAppExceptionLog();
        AppPixel.LogInstall(this);
        // Copies the app version, package name and device identifiers into static fields of
        // ETUrlConnection, together with this application as its context.
        ETUrlConnection.sAppVersion = DeviceInfo.getVersionName(this);
        ETUrlConnection.sAppBuildVersion = DeviceInfo.getVersionCode(this);
        ETUrlConnection.sAppPackageName = getPackageName();
        ETUrlConnection.sDeviceVendorID = DeviceInfo.getVentorID();
        ETUrlConnection.sDeviceOSVersion = DeviceInfo.getDeviceOSVersion();
        ETUrlConnection.sDeviceMedel = DeviceInfo.getDeviceName();
        ETUrlConnection.sAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ETUrlConnection.sContext = this;
    }

    public boolean isForeground() {
        return mIsForeground;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume hands the newly resumed activity to the shared helpers, so they work against
        // the screen that is now visible.
        AppNotificationSetting.onActivityResume();

        WebPromptHelper.SharedHelper(this);
        WebPromptHelper.setActivityContext(activity);
        AccountHelper.SharedHelper(this).setPushViewActivity(activity);
        YesNoHelper.getSharedHelper(this).setCurrentActivity( activity );

        // A first launch, a return of the same activity, or any resume after the app went to the
        // background counts as the app coming back
        if ( mCurrentActivity == null || mCurrentActivity == activity || !mIsForeground ) {
            // Example: launching activity A fires this because mCurrentActivity is null. When A
            // then opens B, B resumes while the app is foreground and tracked as A, so nothing
            // fires.
            didApplicationOnResumed(activity);
        }

        // These fields must be updated only after the check above, because the check reads their
        // previous values.
        mCurrentActivity = activity;

        mIsForeground = true;
        // Clears the launcher badge count on each resume. A failure is only logged and does not
        // stop the resume.
        try {
            ShortcutBadger.setBadge(getApplicationContext() ,0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Polls once a second on the looper of the calling thread until an id is stored, then sends
     * it. Both a null id and the text "Null" in any case count as missing.
     */
    public void doUpdateDeviceToken() {
        String registrationID = PlayServiceHelper.loadGCMRegistrationID(getApplicationContext());
        // Retry every second until the registration id is available
        if ( "Null".equalsIgnoreCase(registrationID) || registrationID == null ) {
            Handler handler = new Handler( );
            handler.postDelayed( new Runnable( ) {
                @Override
                public void run() {
                    doUpdateDeviceToken();
                }
            } , 1000 );
            return;
        }

        mDeviceRequest.UpdateDeviceToken(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()) , getApplicationContext());
    }


    @Override
    public void onActivityPaused(Activity activity) {

    }


    @Override
    public void onActivityStopped(Activity activity) {
        // A tracked activity that finishes without saving state also takes the app to the background
        if (mCurrentActivity == activity && activity.isFinishing() && mIsForeground) {
            // mIsForeground guards this call. If a state save already paused the app, the stop
            // that follows does not pause it a second time.
            didApplicationOnPaused(activity);
            mIsForeground = false;
        }
    }

    // Saving the current activity's state is taken as the app going to the background
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Unlike the stop path, this runs whether or not the activity is finishing.
        if (mCurrentActivity == activity) {
            didApplicationOnPaused(activity);
            mIsForeground = false;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // With the reference cleared, the next resume counts as a fresh entry through the null
        // check.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }


    /**
     * Runs on every return to the foreground. Login activity is refreshed and the account reopened
     * only after the first resume, and only while the start-block status is empty.
     */
    public void didApplicationOnResumed(Activity activity) {
        LocalizationHelper.updateLocalized(activity);
        FacebookSDKHelper.activateApp(getApplicationContext());

        if ( (mIsAppLoaded) == true && AppGlobal.getSharedAppStatus(this, AppGlobal.AppStatus_StartBlockUseTime).isEmpty() ) {
            AccountHelper.SharedHelper(this).updateLoginDataActive();
            AccountHelper.SharedHelper(this).doReopen();
        }

        // Set after the check, so only the first call skips the reopen step.
        mIsAppLoaded = true;
    }

    public void didApplicationOnPaused(Activity activity) {
        // Stops badge reloads and flushes pending yes/no answers before the app leaves, then marks
        // the login inactive.
        BadgeReloadHelper.sStopReloadBadge = true;
        YesNoHelper.getSharedHelper(this).sendYesNoListImmediately();
        FacebookSDKHelper.disactivateApp(getApplicationContext());
        AccountHelper.SharedHelper(this).updateLoginDataInActive();
    }

    @Override
    public void didDeviceRequest_UpdateDeviceTokenFinished(DeviceRequest deviceRequest, String deviceToken) {

    }


    @Override
    public void didDeviceRequest_Error(DeviceRequest deviceRequest, int requestType,  String errorMessage, ETConnection.ConnectionErrorType errorType, int statusCode) {

    }



    @Override
    public void didRequestGetRegisterPageFinished(GeneralRequest generalRequest, boolean isSuccess ,boolean isUseGoogle) {

    }



    @Override
    public void didGeneralRequestAppStyle_Error(GeneralRequest generalRequest, int requestType, String errorMessage, ETConnection.ConnectionErrorType errorType, int statusCode) {

    }

    @Override
    public void didGeneralRequest_Error(GeneralRequest generalRequest, int requestType, String errorMessage, ETConnection.ConnectionErrorType errorType, int statusCode) {

    }

    @Override
    public void didRequestUseWebViewOrNativeFinished(GeneralRequest generalRequest, boolean isUseWebView) {
        // Example: stored false and the server says true, so true is saved and the app restarts at
        // SplashActivity, finishing the current screen. Both false means native stays and the
        // account is reopened. Both true does nothing.
        SharedPreferences sharedPreferences = getSharedPreferences("weDate", MODE_PRIVATE);
        boolean usedWeb = sharedPreferences.getBoolean("IsUseWebApp" ,false);
        // Switching between web and native restarts from the splash screen
        if ( usedWeb != isUseWebView ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("IsUseWebApp" ,isUseWebView);
            editor.apply();

            Intent intent = new Intent( this , SplashActivity.class);
            // With no tracked activity, the new mode is saved but no restart happens.
            if ( mCurrentActivity != null ) {
                mCurrentActivity.startActivity(intent);
                mCurrentActivity.finish();
            }
        } else if ( !isUseWebView ) {
            AccountHelper.SharedHelper(this).updateLoginDataActive();
            AccountHelper.SharedHelper(this).doReopen();
        }
    }

    @Override
    public void didRequestAppStatus(GeneralRequest generalRequest, int app_appStatus, String app_Message, String app_Store_URL) {
        // Skipped when no activity is tracked, because the status check needs a window context.
        if ( mCurrentActivity != null ) {
            GeneralHelper.isPassAppStatusChecking(mCurrentActivity.getWindow().getContext(), app_appStatus, app_Message, app_Store_URL);
        }
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String email, TokenInfo tokenInfo) {

    }


    @Override
    public void didAccountRequest_Error(AccountRequest accountRequest, int connectionType, String errorMessage, ETConnection.ConnectionErrorType errorType, int statusCode) {

    }


    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String lastActionTimeString, boolean isNeedEventCheck, int isInfoIncomplete) {
        // The promote type comes back through didMemberRequest_ShowDailyPromoteFinished below.
        if (isNeedEventCheck){
            mMemberRequest.showDailyPromote();
        }

        // Merges the returned profile into the current member and saves it. Nothing is saved when
        // no member is loaded.
        if (AppGlobal.mMember() != null) {
            AppGlobal.mMember().setProfileInfo(member , 1);

            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
        }
    }

    @Override
    public void didMemberRequest_Error(MemberRequest memberRequest, int reqType, String errorMessage, ETConnection.ConnectionErrorType errorType, int statusCode) {
        // Errors are dropped when no activity is tracked. Otherwise the status code and error type
        // decide whether a forced re-login is shown.
        if ( mCurrentActivity == null ) {
            return;
        }
        GeneralHelper.isForceReLogin(mCurrentActivity.getWindow().getContext(),errorType ,statusCode);
    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(int promoteType, ArrayList<Member> promoteMemberList) {
        // Without a tracked activity there is nothing to show a popup on, so the promote is
        // dropped.
        if ( mCurrentActivity == null ) {
            return;
        }
        // The server picks which popup to show
        switch (promoteType) {
            case AppBuildInType.POPUP_UPLOAD_PHOTO_REMINDER:

                YesNoHelper.getSharedHelper(mCurrentActivity).showPopUpWithType(mCurrentActivity,
                        AppBuildInType.POPUP_UPLOAD_PHOTO_REMINDER);

                break;
            case AppBuildInType.POPUP_FILLIN_PROFILE_REMINDER:

                GeneralHelper.showContactFillInPopUp(mCurrentActivity);

                break;

            case AppBuildInType.POPUP_EMAIL_CONFIRMATION_REMINDER:

                GeneralHelper.showEmailConfirmationPopIp(mCurrentActivity);

                break;

            case AppBuildInType.POPUP_USERBCCHAT:

                // The chat popup needs its content first. It opens later in
                // didUserBCChatRequest_FillContentPopUpFinished.
                mUserBCChatRequest.fillContentPopUp(String.valueOf(UserBCChat.FROM_DAILY_PROMOTE));

                break;

            // Unknown promote types are ignored.
            default:
                break;
        }
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest delegator, int requestType, String errorMsg, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int statusCode) {
        if ( mCurrentActivity == null ) {
            return;
        }
        GeneralHelper.isForceReLogin(mCurrentActivity.getWindow().getContext(), errorType, statusCode);
    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat userBCChat, boolean notShowSelectMessage, boolean isSuccess) {
        // A failed fill, or a missing activity, shows nothing.
        if (isSuccess && mCurrentActivity != null){
            Intent userBCChatIntent = new Intent(this, UserBCChatMsgPopupActivity.class);
            userBCChatIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            userBCChatIntent.putExtra("comeFrom", String.valueOf(UserBCChat.FROM_DAILY_PROMOTE));

            // All extras are passed as strings, so the flag arrives as "true" or "false".
            userBCChatIntent.putExtra("notShowSelectMessage", String.valueOf(notShowSelectMessage));
            // A missing message or template, or one equal to the text "null", is sent as an empty
            // string. A missing approval status is instead sent as the text "null".
            userBCChatIntent.putExtra("customMessage", userBCChat != null && userBCChat.mCustomMessage != null && !userBCChat.mCustomMessage.equals("null") ? userBCChat.mCustomMessage : "");
            userBCChatIntent.putExtra("templateKey", userBCChat != null && userBCChat.mTemplateKey != null && !userBCChat.mTemplateKey.equals("null") ? userBCChat.mTemplateKey : "");
            userBCChatIntent.putExtra("approvalStatus", userBCChat != null && userBCChat.mApprovalStatus != null ? userBCChat.mApprovalStatus : "null");

            // Started from the activity rather than from the application, which would require
            // FLAG_ACTIVITY_NEW_TASK.
            mCurrentActivity.startActivity(userBCChatIntent);
            mCurrentActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
        }

    }
}
