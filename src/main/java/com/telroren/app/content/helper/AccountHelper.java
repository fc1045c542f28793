/*
 * Coordinates sign-in for the app as one shared instance. It handles username/password, sign-up,
 * Facebook, LINE and token-based auto-login. Every route ends in doAfterLogin, which sends one
 * grouped request. Its response is split by section into mAfterLoginInfo, gated by
 * checkServerStatus, then applied in a fixed order by afterLoginAction. That step notifies the
 * delegate and opens either the profile editor or the main screen. A lighter reopen path refreshes
 * status when the app becomes active again, and logout restarts at the splash screen. Callers must
 * set the delegate and mPushViewActivity before starting a login, because alerts, SDK logins and
 * navigation all use that activity.
 */
package com.telroren.app.content.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.global.AppNotificationSetting;
import com.telroren.app.content.module.Blog;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Photo;
import com.telroren.app.framework.Localization.LocalizationHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.facebook.FacebookSDKHelper;
import com.telroren.app.framework.gcm.PlayServiceHelper;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.GroupedApiRequest;
import com.telroren.app.request.webView.request.WebViewRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountHelper implements AccountRequest.Delegate, GroupedApiRequest.Delegate, WebViewRequest.WebViewRequestDelegate, weDateAlertView.weDateAlertViewDelegate {
    /**
     * Created lazily by SharedHelper and kept for the life of the process, so login state and
     * flags carry across activities.
     */
    private static AccountHelper sAccountHelper;

    /**
     * Becomes true only in afterLoginAction, just before navigating, and false in doLogout;
     * doReopen does nothing while it is false.
     */
    private boolean mIsLogged;

    /**
     * Assigned only through SharedHelper; the constructor leaves it null, so an instance must be
     * obtained via SharedHelper before methods that read it run.
     */
    private Context mContext;
    /**
     * Receives the final success or failure of each login attempt; every callback path checks it
     * for null first.
     */
    public AccountHelperDelegate mDelegate;
    private AccountRequest mAccountRequest;
    private GroupedApiRequest mGroupedApiRequest;
    private WebViewRequest mWebViewRequest;
    /**
     * Email and password kept from doSignUp so didAccountRequest_SignUpFinished can log in with
     * them once sign-up succeeds.
     */
    private String mSignUpUsername;
    private String mSignUpPassword;
    private String mLoginUserName;
    private String mLoginPassword;
    /**
     * Access token from the last Facebook or LINE login; doSocialLoginAgain resends it with the
     * extra fields the user supplied.
     */
    private String mToken;
    /**
     * True after doSignUp or when a social login reports a new member; it routes afterLoginAction
     * to the profile editor and selects the retry dialog on after-login errors.
     */
    private boolean mIsRegister;
    /**
     * Activity used to show alerts and toasts, start SDK logins and start the next screen; most
     * login callbacks dereference it without a null check.
     */
    private Activity mPushViewActivity;
    private static LineApiClient lineApiClient;
    private static final String CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";
    public static final String Name_Social_Media_Facebook = "Facebook";
    public static final String Name_Social_Media_Line = "LINE";
    /**
     * Login type values stored in mLoginType and passed unchanged to requestSocialMediaLogin, so
     * the server learns which provider issued mToken.
     */
    public static final int Type_Login_Normal = 1;
    public static final int Type_Login_Facebook = 2;
    public static final int Type_Login_Line = 3;
    /**
     * Request code for the LINE login activity; the host activity's result is expected to be
     * handed to onLineActivityResult.
     */
    public static final int LINE_REQUEST_CODE = 1000;
    public int mLoginType;
    /**
     * Set by doLoginWithFacebook and cleared by callBackSuccess, callBackFailureWithoutAlert and
     * callBackFailureWithTitle, but not by callBackSocialLoginFailure.
     */
    public boolean mIsFacebookLoggingIn;
    /**
     * Records whether the current after-login request came from a stored token; on errors it
     * chooses the retry dialog and is passed back into the retry.
     */
    private boolean mIsAutoLogin;
    /**
     * Time in milliseconds when the app last went inactive; 0 means it has not yet, and
     * updateLoginDataActive then skips the refresh.
     */
    private long mReloadDate = 0;
    /**
     * When true, afterLoginAction applies the response but skips the delegate callback and
     * navigation, then resets itself; every username, Facebook and sign-up login clears it first.
     */
    public boolean mIsReloadData;
    /**
     * Copied from the login record in didAccountRequest_UpdateLoginRecordFinished for other
     * screens to read.
     */
    public static boolean sShowDailyPromote;
    /**
     * Prefine Key
     */
    public static String Type_appStatus = "appStatus";
    /**
     * Section names in the after-login response, also used as keys of mAfterLoginInfo.
     */
    public static String Type_getCulture = "getCulture";
    public static String Type_appLabelList = "appLabelList";
    public static String Type_appTypeList = "appTypeList";
    public static String Type_loginResult = "loginResult";
    public static String Type_showWebview = "showWebview";
    public static String Type_showDailyPromote = "showDailyPromote";
    public static String Type_getUnreadCount = "getUnreadCount";
    /**
     * Read as a boolean straight from the response and saved through AppGlobal; it is never stored
     * in mAfterLoginInfo.
     */
    public static String Type_isUseGridView = "useGridView";
    public static String Type_updateUserDeviceToken = "updateUserDeviceToken";

    /**
     * One-shot request to open the profile editor after the next login; afterLoginAction clears it
     * when it is used.
     */
    public boolean mIsRefirectProfile = false;

    public interface AccountHelperDelegate {
        void didLoginSuccess(AccountHelper accountHelper);

        void didLoginFailure(AccountHelper accountHelper);
        /**
         * Default is a no-op, so implementers may ignore it; it receives the social-login error
         * state for cases the user can correct.
         */
        default void didSocialLoginFailure(int failType){};
    }

    /**
     * Sections of the latest after-login or reopen response. A section absent from the response is
     * stored as null, and entries are removed as afterLoginAction consumes them.
     */
    private Map<String, JSONObject> mAfterLoginInfo;

    /**
     * Returns the single instance, creating it on first call with the given context.
     */
    public static AccountHelper SharedHelper(Context context){
        if (AccountHelper.sAccountHelper == null) {
            AccountHelper.sAccountHelper = new AccountHelper(context);
        }

        // A null context keeps the previously stored one, so callers without a context still get a
        // usable instance after a first call that supplied one.
        if (context != null) {
            AccountHelper.sAccountHelper.mContext = context;
        }

        return AccountHelper.sAccountHelper;
    }

    /**
     * Registers this object as delegate of the three request objects, so every network result
     * comes back through the callback methods below.
     */
    public AccountHelper(Context context) {
        mAccountRequest = new AccountRequest(context);
        mAccountRequest.mDelegate = this;
        mGroupedApiRequest = new GroupedApiRequest(context);
        mGroupedApiRequest.mDelegate = this;
        mWebViewRequest = new WebViewRequest(this, context);
        mAfterLoginInfo = new HashMap<>();
    }

    /**
     * Resets mIsRegister, so a fresh login screen never inherits a previous sign-up's routing to
     * the profile editor.
     */
    public void setDelegate(AccountHelperDelegate delegate, Activity pushViewActivity){
        this.mIsRegister = false;
        this.setDelegate(delegate);

        this.setPushViewActivity(pushViewActivity);
    }

    public void setDelegate(AccountHelperDelegate delegate){
        this.mDelegate = delegate;
    }

    public void setPushViewActivity(Activity pushViewActivity){
        this.mPushViewActivity = pushViewActivity;
    }

    public void pushToFirstPage(Activity activity) {
    }

    public void showPasswordInvalidView(String title,String subTitle,String subTitle2,String pageName){
    }

    /**
     * Any button other than index 1 returns true without looking at the entered text.
     */
    @Override
    public Boolean didWeDateAlertViewOnButtonClick(weDateAlertView dialog, int buttonPressedIndex) {
        if (buttonPressedIndex == 1){
            // The entered address must match this pattern: a local part made of alphanumeric runs
            // joined by single + - _ or . characters, then @, then dotted labels ending in an alphanumeric
            // suffix of 2 or more characters. Returning false keeps the dialog open for
            // correction.
            if(!Pattern.matches("^([0-9a-zA-Z]([\\+\\-_\\.][0-9a-zA-Z]+)*)+@(([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]*\\.)+[a-zA-Z0-9]{2,})$", dialog.getEditText(0).getText())) {
                // The error alert is a second dialog shown on mPushViewActivity, which must be
                // non-null here.
                weDateAlertView alert = new weDateAlertView(this.mPushViewActivity);
                alert.setTitle(this.mPushViewActivity.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title))
                        .addMessage(this.mPushViewActivity.getString(R.string.base_string_invalid_email))
                        .addButton(this.mPushViewActivity.getString(R.string.LandingActivity_FacebookReg_Confirm), null)
                        .show(this.mPushViewActivity);
                return false;
            }
        }
        return true;
    }

    /**
     * Needs mToken and mLoginType from an earlier Facebook or LINE login. The answer arrives in
     * didRequestSocialMediaLogin, like the first attempt.
     */
    public void doSocialLoginAgain(String email, String username, String gender, String birthday){
        mWebViewRequest.requestSocialMediaLogin(AccountHelper.this.mToken, email, username, gender, birthday, mLoginType);
    }

    /**
     * The outcome arrives in didAccountRequest_LoginFinished on success or didAccountRequest_Error
     * on failure.
     */
    public void doLoginWithUsername(String username, String password){
        this.mLoginType = Type_Login_Normal;
        this.mLoginUserName = username;
        this.mLoginPassword = password;

        // Clearing the reload flag guarantees afterLoginAction will notify the delegate and
        // navigate once this login completes.
        mIsReloadData = false;

        this.mAccountRequest.doLogin(username, password);
    }

    /**
     * Starts the Facebook SDK login with the listed read permissions; the result reaches
     * facebookCallBack only if the host forwards activity results to onFacebookActivityResult.
     */
    public void doLoginWithFacebook(){
        this.mLoginType = Type_Login_Facebook;
        mIsFacebookLoggingIn = true;
        mIsReloadData = false;

        FacebookSDKHelper.sdkInitialize(mPushViewActivity);
        // Any existing Facebook session is logged out first, so the SDK shows its login instead of
        // silently reusing an old account.
        FacebookSDKHelper.logoutApp(mPushViewActivity);
        mCallbackManager = FacebookSDKHelper.loginApp(mPushViewActivity, Arrays.asList("email", "user_birthday", "user_photos", "user_gender"), facebookCallBack);
    }


    /**
     * Launches the LINE login screen for a result; the token is obtained later in
     * onLineActivityResult.
     */
    public void doLoginWithLine(){
        this.mLoginType = Type_Login_Line;
        Intent loginIntent = LineLoginApi.getLoginIntent(mPushViewActivity, CHANNEL_ID);
        mPushViewActivity.startActivityForResult(loginIntent, LINE_REQUEST_CODE);
    }

    /**
     * Builds the new member from the form values. Success continues in
     * didAccountRequest_SignUpFinished, which logs in with the stored email and password.
     */
    public void doSignUp(String email, String password, String name, String gender, String birthday){
        this.mIsRegister = true;
        mIsReloadData = false;
        this.mSignUpUsername = email;
        this.mSignUpPassword = password;

        Member member = new Member();
        member.mEmail = email;
        member.mPassword = password;
        member.mName = name;
        member.mBirthday = birthday;
        member.mGender = gender;

        this.mAccountRequest.doSignUp(member);
    }

    /**
     * Returns false when no token is selected, so the caller can show the login screen. Otherwise
     * it starts the after-login request in auto-login mode and returns true.
     */
    public boolean doAutoLogin(){
        if(TokenHelper.Selected_TokenInfo != null){
            doAfterLogin(true);
            return true;
        }

        return false;
    }

    public void doAfterLogin(){
        doAfterLogin(false);
    }

    /**
     * Reads the stored push registration id and sends it with the grouped after-login request; the
     * response arrives in didGroupedApiRequestAfterLoginFinished or didGroupedApiRequestError.
     */
    public void doAfterLogin(boolean isAutoLogin) {
        mIsAutoLogin = isAutoLogin;
        String fcmToken = PlayServiceHelper.loadGCMRegistrationID(mContext);

        mGroupedApiRequest.requestAfterLoginWithDeviceToken(fcmToken, WebPromptHelper.WebPromptAction_Login, isAutoLogin);
    }

    /**
     * Prefers the activity set for this helper, falling back to the application's current
     * activity.
     */
    public void doLogout(){
        if(mPushViewActivity != null){
            doLogout(mPushViewActivity);
        }else{
            doLogout(MyApplication.getApplication().mCurrentActivity);
        }
    }

    /**
     * Picks a context for the splash intent: mPushViewActivity first, then the given activity,
     * then the application. The listing type is cleared and the logged flag dropped even when
     * AppGlobal.Logout returns false; only a true result clears notification settings and
     * restarts.
     */
    public void doLogout(Activity activity) {

        Context pushViewContext = mPushViewActivity;
        if(pushViewContext == null){
            if (activity != null) {
                pushViewContext = activity;
            } else if (MyApplication.getApplication() != null) {
                pushViewContext = MyApplication.getApplication();
            }
        }

        DataLoader.clearListingType();

        this.mIsLogged = false;

        if(AppGlobal.Logout(activity)){
            AppNotificationSetting.clearSharedPreferences();

            if(pushViewContext != null) {
                // NEW_TASK lets the intent start from the application context, and with CLEAR_TASK
                // it removes the existing activities so the splash screen is the only one left.
                Intent intentLogout = new Intent(pushViewContext, SplashActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentLogout.putExtra("kFlag_isLogout", true);

                // The given activity is finished after starting the splash screen so it does not
                // remain behind it.
                if (activity != null) {
                    activity.startActivity(intentLogout);
                    activity.finish();
                } else {
                    pushViewContext.startActivity(intentLogout);
                }
            }else{
                Crashlytics.log("Logout function error: Context is Null.");
            }
        }

    }

    /**
     * Runs only for a selected token and a completed login. Its result reaches
     * didGroupedApiRequestReopenFinished, and errors reschedule this method.
     */
    public void doReopen() {
        if(TokenHelper.Selected_TokenInfo != null && mIsLogged){
            String fcmToken = PlayServiceHelper.loadGCMRegistrationID(mContext);
            mGroupedApiRequest.doReOpenWithDeviceToken(fcmToken, WebPromptHelper.WebPromptAction_ReActive);
        }
    }

    /**
     * The new token is selected and saved after doLogout returns, so it is applied after whatever
     * doLogout changes.
     */
    public void switchAccount(Activity activity, TokenInfo tokenInfo){
        this.doLogout(activity);
        TokenHelper.Selected_TokenInfo = tokenInfo;
        TokenHelper.SaveSelectedToken(this.mContext);
    }

    /**
     * Called when the app becomes active; it compares the elapsed time against the
     * "updateLoginDetails" setting, default 1200 seconds.
     */
    public void updateLoginDataActive() {
        if (TokenHelper.Selected_TokenInfo != null) {
            if (mReloadDate == 0) {
                return;
            }

            // refresh the login record once the app has been inactive longer than the configured seconds
            int interval = AppBuildInType.SharedBuildType().getIntegerValue("updateLoginDetails", 1200);
            // Example with the default: inactive at t and active again at t+1500 s gives
            // (t-(t+1500000))/1000 = -1500 < -1200, so the record is refreshed; after 600 s the
            // value is -600 and nothing happens.
            if ((mReloadDate - System.currentTimeMillis()) / 1000 < -interval) {
                mAccountRequest.doUpdateLoginRecord(false);
            }
        }
    }

    /**
     * Saved as the reference time for the next updateLoginDataActive.
     */
    public void updateLoginDataInActive() {
        mReloadDate = System.currentTimeMillis();
    }

    /**
     * Account Request Delegate
     */

    private void callBackSuccess(){
        // The Facebook flag is cleared on every final outcome, success or failure.
        mIsFacebookLoggingIn = false;
        if(this.mDelegate != null){
            this.mDelegate.didLoginSuccess(this);
        }
    }

    /**
     * Reports failure immediately; with no delegate set the failure is silently dropped.
     */
    private void callBackFailureWithoutAlert(){
        mIsFacebookLoggingIn = false;
        if(this.mDelegate != null){
            this.mDelegate.didLoginFailure(this);
        }
    }

    /**
     * Shows the message first; the delegate hears of the failure only when the user taps the
     * button.
     */
    private void callBackFailureWithTitle(String title,String message,String button){
        mIsFacebookLoggingIn = false;
        new weDateAlertView(mPushViewActivity)
                .setTitle(title)
                .addMessage(message)
                .addButton(button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDelegate != null) {
                            mDelegate.didLoginFailure(AccountHelper.this);
                        }
                    }
                })
                .show(mPushViewActivity);
    }

    /**
     * Passes the server's error state so the delegate can collect the missing data and call
     * doSocialLoginAgain; mIsFacebookLoggingIn stays set here.
     */
    private void callBackSocialLoginFailure(int type){
        if(this.mDelegate != null){
            this.mDelegate.didSocialLoginFailure(type);
        }
    }

    @Override
    public void didAccountRequest_SignUpFinished(String message) {
        // Only an empty message continues. A failed sign-up produces no delegate callback
        // from this method.
        if(message.isEmpty()){
            // login
            this.doLoginWithUsername(mSignUpUsername, mSignUpPassword);

            // Logged once sign-up succeeds, before the follow-up login has finished.
            AppPixel.LogSignUp(mPushViewActivity);
        }
    }

    /**
     * The token is selected and saved before doAfterLogin, so the selection is in place when the
     * grouped request is sent.
     */
    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {
        TokenHelper.Selected_TokenInfo = tokenInfo;
        TokenHelper.SaveSelectedToken(mContext);

        doAfterLogin(false);
    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {

    }


    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {

    }

    /**
     * Also called directly by updateLoginRecord with the parsed member. It stores the member key
     * in preferences and in memory, then saves the profile. When a global member exists, the new
     * data is merged into it and the promotion and notification settings are stored. Finally the
     * current screen is given the daily-promote result.
     */
    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String key, boolean showDailyPromote, int showPopUpType) {
        AppGlobal.setSharedLoginUserPkey(mPushViewActivity, member.mPkey);
        AppGlobal.setLoginUserPkey(member.mPkey);

        AppGlobal.sMember = member;
        Member.SaveProfile(mPushViewActivity, member);

        if(AppGlobal.mMember() != null){
            AppGlobal.mMember().setProfileInfo(member, 1);
            // Password is nulled before saving, so the stored profile never holds it.
            AppGlobal.mMember().mPassword = null;
            Member.SaveProfile(mPushViewActivity, AppGlobal.mMember());

            sShowDailyPromote = showDailyPromote;
            AppGlobal.showPopUpType = showPopUpType;

            // Vibrate and sound flags are copied into the "weDate" preferences; apply writes them
            // asynchronously.
            SharedPreferences.Editor editor = mContext.getSharedPreferences("weDate", Context.MODE_PRIVATE).edit();
            editor.putBoolean("EnableNotificationVibrate", AppGlobal.mMember().mEnableNotificationVibrate);
            editor.putBoolean("EnableNotificationSound", AppGlobal.mMember().mEnableNotificationSound);
            editor.apply();
        }

        // On the main screen the daily promotion is checked at once; on the chat screen the popup
        // type is reset to 0 instead.
        if (MyApplication.getApplication().mCurrentActivity instanceof MainContentActivity) {
            MainContentActivity mainActivity = (MainContentActivity)MyApplication.getApplication().mCurrentActivity;
            mainActivity.checkDailyPromote();
        } else if (MyApplication.getApplication().mCurrentActivity instanceof UserBCChatActivity) {
            AppGlobal.showPopUpType = 0;
        }
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // Errors are shown only for request types 1 and 2. Other request types are ignored without calling back
        // the delegate.
        if(connectionType == AccountRequest.AccountRequestType_Login || connectionType == AccountRequest.AccountRequestType_SignUp){
            // The alert does not block: the delegate is told of the failure right after it is
            // shown, not when it is dismissed.
            AppGlobal.showAlertConfirmOnly(mContext, AppGlobal.showErrorMeesageWithType(mContext, message, errorType, this, request, connectionType, connectionResponseCode), null);
            callBackFailureWithoutAlert();
        }
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    /**
     * after login event
     */

    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean isSuccess, String errorMessage, JSONObject resultDict) {
        // A null result or a failed flag ends the attempt. A non-empty message goes through a
        // titled alert that notifies the delegate on tap; otherwise the delegate is notified at
        // once.
        if (resultDict == null || !isSuccess) {
            if(errorMessage != null && !errorMessage.isEmpty()) {
                String title = mPushViewActivity.getResources().getString(R.string.Activity_Msg_Alert_Title);
                String confirm = mPushViewActivity.getResources().getString(R.string.general_confirm);
                callBackFailureWithTitle(title,errorMessage,confirm);
            }
            else {
                callBackFailureWithoutAlert();
            }

            return ;
        }

        // A new map each time, so sections from an earlier response never leak into this one.
        mAfterLoginInfo = new HashMap<>();
        mAfterLoginInfo.put(Type_appStatus, getJSONObject(resultDict, Type_appStatus));
        mAfterLoginInfo.put(Type_getCulture, getJSONObject(resultDict, Type_getCulture));
        mAfterLoginInfo.put(Type_appLabelList, getJSONObject(resultDict, Type_appLabelList));
        mAfterLoginInfo.put(Type_appTypeList, getJSONObject(resultDict, Type_appTypeList));
        mAfterLoginInfo.put(Type_loginResult, getJSONObject(resultDict, Type_loginResult));
        mAfterLoginInfo.put(Type_showWebview, getJSONObject(resultDict, Type_showWebview));
        mAfterLoginInfo.put(Type_showDailyPromote, getJSONObject(resultDict, Type_showDailyPromote));
        mAfterLoginInfo.put(Type_getUnreadCount, getJSONObject(resultDict, Type_getUnreadCount));
        // Defaults to false when the response lacks the flag.
        AppGlobal.setIsUseGridView(mContext, resultDict.optBoolean(Type_isUseGridView, false));
        mAfterLoginInfo.put(Type_updateUserDeviceToken, getJSONObject(resultDict, Type_updateUserDeviceToken));

        // Registered before the status check so that, if a status alert is shown and cancelled,
        // the after-login steps still run through this listener.
        GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
            @Override
            public void didAppStatusAlertCancel() {
                afterLoginAction();
            }
        });

        // Badge reloading is paused while the server status is checked and resumed only when the
        // check passes.
        BadgeReloadHelper.sStopReloadBadge = true;
        if (checkServerStatus(getAfterLoginData(Type_appStatus)) == true)
        {
            BadgeReloadHelper.sStopReloadBadge = false;
            afterLoginAction();
        }
    }

    /**
     * Applies the sections in a fixed order, removing each once used. updateDailyPromoteRecord
     * runs after updateLoginRecord, so a successful promote record overrides the popup type set
     * from the login record.
     */
    private void afterLoginAction()
    {
        clearAfterLoginDataWithType(Type_appStatus);

        // Set Culture
        updateCulture(getAfterLoginData(Type_getCulture));
        clearAfterLoginDataWithType(Type_getCulture);

        // Update App Type
        updateAppType(getAfterLoginData(Type_appTypeList));
        clearAfterLoginDataWithType(Type_appTypeList);

        // Update Login Record
        updateLoginRecord(getAfterLoginData(Type_loginResult));
        clearAfterLoginDataWithType(Type_loginResult);

        // Update Daily Promote Record
        updateDailyPromoteRecord(getAfterLoginData(Type_showDailyPromote));
        clearAfterLoginDataWithType(Type_showDailyPromote);

        // Update Other
        updateOther();

        // Reload mode refreshes data silently and leaves the user on the current screen.
        if (mIsReloadData)
        {
            mIsReloadData = false;
        }
        else
        {
            callBackSuccess();

            Intent intent;
            // The profile editor opens for a new registration, a member locked into editing, or a
            // pending redirect; the member's data is handed over first. Everyone else goes to the
            // main content screen.
            if (mIsRegister || AppGlobal.mMember().mLockInEditProfile || mIsRefirectProfile){
                mIsRefirectProfile = false;
                SelfProfileActivity.setTempMemberData(AppGlobal.mMember());

                intent = new Intent(mPushViewActivity, SelfProfileActivity.class);
                intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                intent.putExtra("signup", true);
            }else{
                intent = new Intent(mPushViewActivity, MainContentActivity.class);
            }

            // Set before starting the next screen, so doReopen is allowed from here on.
            mIsLogged = true;

            mPushViewActivity.startActivity(intent);
        }
    }

    /**
     * Only a null result is treated as failure here; isSuccess is not checked.
     */
    @Override
    public void didGroupedApiRequestReopenFinished(boolean isSuccess, String errorMessage, JSONObject resultDict) {
        if (resultDict == null) {
            String title = mPushViewActivity.getResources().getString(R.string.Activity_Msg_Alert_Title);
            String confirm = mPushViewActivity.getResources().getString(R.string.general_confirm);
            callBackFailureWithTitle(title,errorMessage,confirm);

            return ;
        }

        // A reopen response carries just these three sections; the new map drops anything left
        // from the last after-login.
        mAfterLoginInfo = new HashMap<>();
        mAfterLoginInfo.put(Type_appStatus, getJSONObject(resultDict, Type_appStatus));
        mAfterLoginInfo.put(Type_showWebview, getJSONObject(resultDict, Type_showWebview));
        mAfterLoginInfo.put(Type_updateUserDeviceToken, getJSONObject(resultDict, Type_updateUserDeviceToken));

        GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
            @Override
            public void didAppStatusAlertCancel() {
                reopenAction();
            }
        });

        BadgeReloadHelper.sStopReloadBadge = true;
        if (checkServerStatus(getAfterLoginData(Type_appStatus)) == true)
        {
            BadgeReloadHelper.sStopReloadBadge = false;
            reopenAction();
        }
    }

    /**
     * Shows the reactivation prompt, filters the remaining sections, and reports success without
     * navigating anywhere.
     */
    private void reopenAction()
    {
        WebPromptHelper.SharedHelper(mContext);
        WebPromptHelper.showPromptViewWithAction(WebPromptHelper.WebPromptAction_ReActive);

        // Update Other
        updateOther();

        callBackSuccess();
    }

    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String message, Member ownUserProfile, Member targetUserProfile, Blog blog, ArrayList<Photo> photoList, Member matchUserProfile) {

    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String errorMessage, TokenInfo tokenInfo) {

    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest request, int callApiType, String errorMessage, ETConnection.ConnectionErrorType errorType, int httpResponseCode) {
        // Errors that GeneralHelper treats as a forced re-login get no handling here.
        if(!GeneralHelper.isForceReLogin(this.mPushViewActivity, errorType, httpResponseCode)) {
            // Call API type 1 is the after-login request. Registration and auto-login get a retry
            // option because no login screen remains to fall back on. Other logins just report the
            // failure.
            if (callApiType == GroupedApiRequest.GroupedApiRequestType_AfterLogin) {
                if (mIsRegister || mIsAutoLogin) {
                    AppGlobal.showAlertConfirmAndRetry(mPushViewActivity,
                            AppGlobal.showErrorMeesageWithType(mPushViewActivity, errorMessage, errorType, this, request, callApiType, httpResponseCode),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    callBackFailureWithoutAlert();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry repeats the request with the same auto-login flag
                                    // as the failed attempt.
                                    doAfterLogin(mIsAutoLogin);
                                }
                            });
                } else {
                    if(!GeneralHelper.isForceReLogin(this.mPushViewActivity, errorType, httpResponseCode)) {
                        AppGlobal.showAlertConfirmOnly(mPushViewActivity,
                                AppGlobal.showErrorMeesageWithType(mPushViewActivity, errorMessage, errorType, this, request, callApiType, httpResponseCode), null);
                        callBackFailureWithoutAlert();
                    }
                }
            } else if (callApiType == GroupedApiRequest.GroupedApiRequestType_Reopen) {
                // A failed reopen is retried after 5 seconds on the main looper. Since doReopen
                // sends nothing once logged out or without a token, the retries stop at logout.
                long time = 5000; // time in milliseconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doReopen();
                    }
                }, time);

            }
        }
    }

    /**
     * WebView Request Delegate
     */

    @Override
    public void didUploadPhoto(WebViewRequest request, int resultCode, String errorMessage, int photoId) {

    }

    /**
     * A resultCode of 1 is success: the token is stored, sign-up state is taken from isNewMember,
     * and the normal after-login sequence runs.
     */
    @Override
    public void didRequestSocialMediaLogin(WebViewRequest request, int resultCode, boolean isNewMember, TokenInfo tokenInfo, int errorState, String errorMessage) {
        if(resultCode == 1){
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(mPushViewActivity);

            mIsRegister = isNewMember;
            mIsAutoLogin = false;
            if(mIsRegister){
                AppPixel.LogSignUp(mPushViewActivity);
            }
            doAfterLogin();
        }else{
            switch (errorState) {
                // A model error shows the server's message and logs out of Facebook, whichever
                // provider was used.
                case WebViewRequest.Login_Error_State_Model_Error:
                        String title = mPushViewActivity.getResources().getString(R.string.login_fail_title);
                        AppGlobal.showAlertConfirmOnly(mPushViewActivity,title,errorMessage,null);
                        FacebookSDKHelper.logoutApp(mPushViewActivity);
                        callBackFailureWithoutAlert();
                    break;
                // These three states are left to the delegate, which can gather the missing data
                // and call doSocialLoginAgain.
                case WebViewRequest.Login_Error_State_Invalid_Email:
                case WebViewRequest.Login_Error_State_Missing_Fields:
                case WebViewRequest.Login_Error_State_Email_Exist:
                    callBackSocialLoginFailure(errorState);
                    break;
                // Any other state shows a generic toast, logs out of Facebook and fails the login.
                default:
                    Toast.makeText(mPushViewActivity, R.string.fb_unknown, Toast.LENGTH_LONG).show();
                    FacebookSDKHelper.logoutApp(mPushViewActivity);
                    callBackFailureWithoutAlert();
                    break;
            }
        }
    }

    @Override
    public void didRequestAppStatus(WebViewRequest request, int resultCode, String errorMessage) {

    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest request, int resultCode) {

    }

    @Override
    public void didTokenError(boolean isAutoReLogin) {

    }

    /**
     * optJSONObject returns null when the key is absent or not an object, so missing sections
     * become null entries; the catch also absorbs a null resultDict.
     */
    public JSONObject getJSONObject(JSONObject resultDict, String type) {
        JSONObject object = null;

        try {
            object = resultDict.optJSONObject(type);
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Wraps a stored section under the key "resultDict", for example {"result":"1"} becomes
     * {"resultDict":{"result":"1"}}; returns null when the section is absent.
     */
    public JSONObject getAfterLoginDataWithResultDict(String type) {
        JSONObject object = getAfterLoginData(type);
        JSONObject resultObject = null;

        if (object != null) {
            resultObject = new JSONObject();
            try {
                resultObject.put("resultDict", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultObject;
    }

    /**
     * Returns null both for a key never stored and for a key stored with a null section.
     */
    public JSONObject getAfterLoginData(String type) {
        if (mAfterLoginInfo.containsKey(type)) {
            return mAfterLoginInfo.get(type);
        }

        return null;
    }

    public void clearAfterLoginDataWithType(String type) {
        if (mAfterLoginInfo.containsKey(type)) {
            mAfterLoginInfo.remove(type);
        }
    }

    public void clearAfterLoginData() {
        mAfterLoginInfo.clear();
    }

    /**
     * Reduces the appStatus section to a type code, default 3, for
     * GeneralHelper.isPassAppStatusChecking. Only result "1" changes it: forceUpdate "1" gives 1,
     * canUseApp false gives 5, forceUpdate "2" gives 2, and maintenance "false" gives 0, checked
     * in that order. For example {"result":"1","forceUpdate":"0","maintenance":"false"} yields 0.
     * A null section throws inside the try, leaving type 3 and an empty message.
     */
    public boolean checkServerStatus(JSONObject appStatus) {
        boolean isSuccess = true;
        String message = "";
        int type = 3;
        String forceUpateURL = "";

        try {
            String result = appStatus.optString("result", "");
            message = appStatus.optString("message", "");
            String forceUpdateResult = appStatus.optString("forceUpdate", "");
            forceUpateURL = appStatus.optString("forceUpdateURL", "");
            String maintenanceResult = appStatus.optString("maintenance", "");

            boolean useAppResult = true;
            if (appStatus.optJSONObject("useAppRights") != null)
            {
                useAppResult = appStatus.optJSONObject("useAppRights").optBoolean("canUseApp", true);
            }

            String reConnectInterval = "0";
            if (appStatus.optJSONObject("useAppRights") != null)
            {
                reConnectInterval = appStatus.optJSONObject("useAppRights").optString("reConnectInterval", "0");
            }

            if(result.equals("1"))
            {
                if (forceUpdateResult.equals("1")) {
                    type = 1;
                } else if (useAppResult == false) {
                    // The block start is stored as a millisecond string together with the server's
                    // reconnect interval.
                    AppGlobal.setSharedAppStatus(mContext, AppGlobal.AppStatus_StartBlockUseTime, String.valueOf(System.currentTimeMillis()));
                    AppGlobal.setSharedAppStatus(mContext, AppGlobal.AppStatus_ReConnectInterval, reConnectInterval);
                    type = 5;
                } else if (forceUpdateResult.equals("2")) {
                    type = 2;
                } else if (maintenanceResult.equals("false")) {
                    type = 0;
                }
            }
        } catch (Exception e) {
        }
        
        Log.e("appStatusMessage","appStatusMessage:" + message);
        // The callers run their after-login or reopen action here only on true; on false the
        // listener they registered is their remaining route to it.
        isSuccess = GeneralHelper.isPassAppStatusChecking(mPushViewActivity, type, message, forceUpateURL);

        return isSuccess;
    }

    /**
     * The locale changes only when result is "1" and a delegate is set; a null section throws
     * inside the try and nothing changes.
     */
    public void updateCulture(JSONObject culture) {
        try {
            String result = culture.optString("result", "");
            String message = culture.optString("message", "");
            String value = culture.optString("culture", "");

            if (result.equals("1")) {
                if (mDelegate != null) {
                    // Language change
                    LocalizationHelper.setLocalization(mPushViewActivity, value);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * "localizedSelection" is required: getJSONArray throws when it is missing, and the catch then
     * skips every later section. The other sections are merged only when present.
     */
    public static void updateAppType(JSONObject type) {
        if (type == null) {
            return;
        }
        try {
            JSONArray localizedSelection = type.getJSONArray("localizedSelection");
            AppBuildInType.SharedBuildType().addLocalizedSelection(localizedSelection);

            if(type.has("timerInterval") == true){
                JSONObject jsonObject = type.getJSONObject("timerInterval");
                AppBuildInType.SharedBuildType().addOtherType(jsonObject);
            }

            if(type.has("sendYesNoCondition") == true){
                JSONObject jsonObject = type.getJSONObject("sendYesNoCondition");
                AppBuildInType.SharedBuildType().addOtherType(jsonObject);
            }

            if(type.has("retryData") == true){
                JSONObject jsonObject = type.getJSONObject("retryData");
                AppBuildInType.SharedBuildType().addOtherType(jsonObject);
            }

            if (type.has("notificationAlert") == true) {
                JSONObject jsonObject = type.getJSONObject("notificationAlert");
                AppBuildInType.SharedBuildType().addOtherType(jsonObject);
            }

            if (type.has("payDollarData") == true) {
                JSONObject jsonObject = type.getJSONObject("payDollarData");
                AppBuildInType.SharedBuildType().addOtherType(jsonObject);
            }
            String appPreLoadPage = type.optString("appPreLoadPage");
            // optString yields an empty string when absent, so this key is always written.
            AppBuildInType.SharedBuildType().addType("appPreLoadPage", appPreLoadPage);

            if (type.has("contactEmails") == true) {
                JSONObject jsonObject = type.getJSONObject("contactEmails");
                AppBuildInType.SharedBuildType().addOtherType(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "memberData" may be an array, whose first element is used, or a single object. Only result
     * "1" is applied, and a null record is absorbed by the catch.
     */
    public void updateLoginRecord(JSONObject record) {
        try {
            String result = record.optString("result", "");
            String message = record.optString("message", "");

            if (result.equals("1")) {
                Member member = null;

                if (record.has("memberData")) {
                    JSONArray tempArray = record.optJSONArray("memberData");
                    JSONObject tempObject;

                    if (tempArray == null) {
                        tempObject = record.optJSONObject("memberData");
                    } else {
                        tempObject = tempArray.optJSONObject(0);
                    }

                    member = new Member(tempObject);
                }
                if(record.optBoolean("hasNewBankInApproved")){
                    AppPixel.LogBankInPurchase(mContext);
                }
                // optInt gives 0 when "showPopUpType" is missing.
                didAccountRequest_UpdateLoginRecordFinished(member, message, record.optBoolean("showDailyPromote",false), record.optInt("showPopUpType"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * A successful promote record sets the popup type; other results and null records leave it
     * unchanged.
     */
    public void updateDailyPromoteRecord(JSONObject record){
        try {
            String result = record.optString("result", "");
            String message = record.optString("message", "");
            if (result.equals("1")) {
                AppGlobal.showPopUpType = record.optInt("showPopUpType");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps each listed section only if its result is "1"; for example {"result":"0"} is removed,
     * while null entries are left in place.
     */
    public void updateOther() {
        String removeUserDefaultKey[] = {
                Type_getUnreadCount,
                Type_showDailyPromote,
                Type_updateUserDeviceToken};

        for (String key : removeUserDefaultKey) {
            JSONObject getUnReadCount = getAfterLoginData(key);

            if (getUnReadCount != null) {
                String result = getUnReadCount.optString("result", "");

                if (!result.equals("1")) {
                    clearAfterLoginDataWithType(key);
                }
            }
        }
    }

    // Facebook
    private CallbackManager mCallbackManager;
    /**
     * A successful Facebook login sends its token with empty profile fields; cancel or error fails
     * the login without an alert.
     */
    private FacebookCallback facebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            mToken = loginResult.getAccessToken().getToken();
            mWebViewRequest.requestSocialMediaLogin(AccountHelper.this.mToken, "" , "", "", "", mLoginType);
        }

        @Override
        public void onCancel() {
            callBackFailureWithoutAlert();
        }

        @Override
        public void onError(FacebookException exception) {
            callBackFailureWithoutAlert();
            // The SDK's error message is shown after the delegate has already been told of the
            // failure.
            Toast.makeText(mPushViewActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Does nothing until doLoginWithFacebook has created the callback manager.
     */
    public void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.mCallbackManager != null) {
            this.mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A new client is built on every call and replaces the shared static one.
     */
    public void lineApiClientInitialize() {
        lineApiClient = new LineApiClientBuilder(mContext, CHANNEL_ID).build();
    }

    /**
     * The outcome is read from data alone; requestCode and resultCode are not checked. Success
     * fetches the current LINE token and sends it with empty profile fields, and any other outcome
     * fails the login.
     */
    public void onLineActivityResult(int requestCode, int resultCode, Intent data) {
        LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
        switch (loginResult.getResponseCode()) {
            case SUCCESS: {

                lineApiClientInitialize();
                LineApiResponse<LineAccessToken> lineAccessTokenResponse = lineApiClient.getCurrentAccessToken();
                LineAccessToken lineAccessToken = lineAccessTokenResponse.getResponseData();

                mToken = lineAccessToken.getAccessToken();
                mWebViewRequest.requestSocialMediaLogin(mToken,"","","","", mLoginType);
                break;
            }
            case CANCEL:
                Log.d("Line", "Login Cancel");
                callBackFailureWithoutAlert();
                break;
            default:
                Log.d("Line", "Login Fail");
                callBackFailureWithoutAlert();
                break;
        }
    }
}
