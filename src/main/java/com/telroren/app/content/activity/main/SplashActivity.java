/*
 * Runs the launch sequence before any other screen. It records which push notification opened the
 * app and looks for a Facebook deferred deep link. It then waits up to about five seconds for a
 * GCM token and runs a numbered chain of steps: app status, API domains, culture, an auto-login
 * token check, and finally start-up. Each request's delegate callback advances the chain by
 * calling doNextRequest(true), while error alerts offer a retry that reruns the current step. The
 * last step either leaves a deep link to take over or tries auto-login, and on failure it opens
 * the landing page and lets onStop finish this activity.
 */
package com.telroren.app.content.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.facebook.applinks.AppLinkData;
import com.telroren.app.BuildConfig;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.DeepLinkHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.Localization.LocalizationHelper;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.gcm.PlayServiceHelper;
import com.telroren.app.request.GeneralRequest;
import com.telroren.app.request.GroupedApiRequest;
import com.telroren.app.request.NotificationAccessLogRequest;

public class SplashActivity extends Activity implements AccountHelper.AccountHelperDelegate, GeneralRequest.GeneralRequestDelegate, GroupedApiRequest.Delegate, NotificationAccessLogRequest.Delegate {

    private GeneralRequest mGeneralRequest;
    /**
     * An intent extra key; when it is present, step 3 skips the server auto-login check and moves
     * straight on to start-up.
     */
    public static final String kFlag_isLogout = "kFlag_isLogout";
    private GroupedApiRequest mGroupedApiRequest;
    private NotificationAccessLogRequest mNotificationAccessLogRequest;
    /**
     * Milliseconds spent waiting for a GCM token so far, raised by 250 on each retry.
     */
    private float mGetGCMCount = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ivIcon = (ImageView)findViewById(R.id.ivIcon);

        ProgressBar v = (ProgressBar)findViewById(R.id.landing_progress);
        Drawable d = v.getIndeterminateDrawable();
        if (d != null) {
            // mutate gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            d = d.mutate();
            DrawableCompat.setTint(d, getResources().getColor(R.color.colorPrimary));
            v.setIndeterminateDrawable(d);
        }

        mGeneralRequest = new GeneralRequest(SplashActivity.this);
        mGeneralRequest.mDelegate = SplashActivity.this;

        mGroupedApiRequest = new GroupedApiRequest(SplashActivity.this);
        mGroupedApiRequest.mDelegate = SplashActivity.this;

        mNotificationAccessLogRequest = new NotificationAccessLogRequest(SplashActivity.this);
        mNotificationAccessLogRequest.mDelegate = SplashActivity.this;

        // A launch from a notification is logged through Add. Chat and BrowseRecord launches also
        // set global flags that other screens can read.
        String notificationType = getNotificationType();
        if(!notificationType.isEmpty()){
            mNotificationAccessLogRequest.Add(notificationType);
            if(notificationType.equals("Chat")){
                AppGlobal.isChatNotificationReceived = true;
            }
            if(notificationType.equals("BrowseRecord")){
                AppGlobal.isBrowseNotificationReceived = true;
            }
        }

        //fetch a deferred deep link from Facebook App Links
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if(appLinkData != null){
                            try {
                                // Any exception raised while reading the target URI is printed and
                                // sent to Crashlytics instead of being thrown.
                                String deepLink = appLinkData.getTargetUri().toString();
                                if(!TextUtils.isEmpty(deepLink)){
                                    Log.d("Deep Link", deepLink);
                                    AppGlobal.setFacebookDeferredDeepLink(SplashActivity.this, deepLink);

                                    // doUpdateDeviceToken is posted to the UI thread instead of
                                    // being called from the completion handler's thread.
                                    SplashActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyApplication.getApplication(SplashActivity.this).doUpdateDeviceToken();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }

                    }
                }
        );

    }
    /**
     * An explicit notificationType extra wins. Otherwise the boolean-style extras are tested in a
     * fixed order, and the first one present picks the type. Returns an empty string when none are
     * present.
     */
    private String getNotificationType(){

        //notificationType = 'Chat' || 'BrowseRecord' || 'YesNo' || 'UploadPhoto' || 'BlogLike'
        if(getIntent().hasExtra("notificationType")){
            return getIntent().getStringExtra("notificationType");
        }
        if(getIntent().hasExtra("isChatNotification")){
            return "Chat";
        }else if(getIntent().hasExtra("isBrowseNotification")){
            return "BrowseRecord";
        }else if (getIntent().hasExtra("isYesNoNotification")){
            return "YesNo";
        }else if (getIntent().hasExtra("isUploadNotification")){
            return "UploadPhoto";
        }else if (getIntent().hasExtra("isBlogLikeNotification")){
            return "BlogLike";
        }
        return "";
    }
    @Override
    public void onResume() {
        super.onResume();

        AppPixel.setScreenName(SplashActivity.this, "SplashScreen");

        // A chain that is already running is left to finish instead of starting a second one.
        if(mIsStartingApp){
            return;
        }
        mIsStartingApp = true;

        if(getIntent().hasExtra("isQuitApp")){
            // Only "true", after trimming and ignoring case, ends the process; any other value
            // starts the app as usual.
            String isQuitApp = getIntent().getStringExtra("isQuitApp").trim().toLowerCase();

            if(isQuitApp.equals("true")){
                System.exit(0);
            }else{
                StartAppWithGCMToken();
            }
        }else{
            StartAppWithGCMToken();
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes only once openLandingPage has set the flag. On the deep-link path,
        // or before the chain ends, it stays in the back stack.
        if(mShouldStop){
            finish();
        }

    }
    private boolean mShouldStop = false;
    /**
     * Guards onResume so that only one launch chain runs at a time; it is cleared when step 4
     * completes.
     */
    private boolean mIsStartingApp = false;

    public void StartAppWithGCMToken() {
        // Retry every 250 ms until a GCM token exists or 5000 ms have passed
        String gcmToken = PlayServiceHelper.loadGCMRegistrationID(this);
        // A literal "Null" and a real null both count as no token. The counter goes 250, 500 and
        // so on up to 5000, which gives 20 retries. After that the chain starts anyway with
        // whatever token is stored.
        if(("Null".equalsIgnoreCase(gcmToken) || gcmToken == null)){
            if(mGetGCMCount < 5000){
                mGetGCMCount = mGetGCMCount + 250;
                Handler postHandler = new Handler();
                postHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartAppWithGCMToken();
                    }
                }, 250);
                return;
            }
        }
        doRequestStep(0);
    }
    /**
     * -1 means no step is active; doNextRequest falls to the default case and does nothing.
     */
    private int mStartAppStep = -1;
    /**
     * Sets the step and runs it without advancing, so that step itself is the next request sent.
     */
    private void doRequestStep(int startAppStep) {
        mStartAppStep = startAppStep;
        doNextRequest(false);
    }

    /**
     * true advances to the next step before running it, which delegate callbacks use on success.
     * false reruns the current step, which the retry alerts use.
     */
    private void doNextRequest(boolean isPassOK) {
        if (isPassOK) {
            mStartAppStep++;
        }

        switch (mStartAppStep) {
            case 0:
                //Request App Status
                mGeneralRequest.requestAppStatus();
                break;
            case 1:
                //Request App Domain
                mGeneralRequest.requestGetAppDomain();
                break;
            case 2:
                //Request App Culture
                mGeneralRequest.requestAppCulture(LocalizationHelper.getCurrentAppLocale().toString());
                break;
            case 3:
                //If Don't need to check user token again
                if(getIntent().hasExtra(kFlag_isLogout)){
                    doNextRequest(true);
                }else{
                    //Request CheckAutoLogin
                    mGroupedApiRequest.doCheckAutoLogin(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()), getApplication());
                }
                break;
            case 4:
                //StartApp
                doStartApp();
                //start over to check
                mStartAppStep = 1;
                // Clearing the flag lets a later onResume run the whole chain again. That run
                // starts at step 0 through doRequestStep.
                mIsStartingApp = false;
                break;
            default:
                break;
        }
    }

    public void doStartApp() {
        //check deeplink
        if(DeepLinkHelper.SharedHelper(this).deepLinkCome(this, getIntent())){
            //wait for deeplink activity to finish
        }else{
            // The stored token is loaded before auto-login. If doAutoLogin returns false, the
            // landing page opens now. If it returns true, this activity waits for a delegate
            // callback, and only didLoginFailure opens the landing page.
            TokenHelper.LoadSelectedToken(this);
            AccountHelper.SharedHelper(SplashActivity.this).setDelegate(this, this);
            if (!AccountHelper.SharedHelper(SplashActivity.this).doAutoLogin()) {
                openLandingPage();
            }
        }
    }
    public void openLandingPage(){
        // Global dialogs are dismissed before the screen changes, so none stays open over the
        // landing page.
        AppGlobal.dismissAllGlobalDialog();
        Intent intent = new Intent(this, LandingActivity.class);
        startActivity(intent);
        // Marks the activity to be finished in onStop once the landing page covers it.
        mShouldStop = true;
    }
    @Override
    public void didLoginSuccess(AccountHelper accountHelper) {

    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        openLandingPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is ignored during the launch chain.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    private ImageView ivIcon;
    @Override
    public void didRequestAppStatus(final GeneralRequest generalRequest, int appStatus, String app_Message, final String app_Store_URL) {
        // If the status check fails, the chain stops here and the helper decides what the user
        // sees; skipping an optional update goes on with the chain.
        GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
            @Override
            public void didAppStatusAlertCancel() {
                doNextRequest(true);
            }
        });
        // A passing status advances to the domain request. A failing one leaves the chain stopped
        // unless the alert's cancel callback advances it.
        if(GeneralHelper.isPassAppStatusChecking(SplashActivity.this, appStatus, app_Message, app_Store_URL)){
            doNextRequest(true);
        }
    }

    @Override
    public void didRequestAppDomain(GeneralRequest generalRequest, String apiDomain, String appDomain) {

        // In the dev flavor the server's API domain is logged, then both domains are replaced by a
        // fixed address.
        if(BuildConfig.FLAVOR.equals("dev")){
            Log.d("Debug", "Setup Domain URL:" + apiDomain);
            apiDomain = "https://androidapi.example";
            appDomain = "https://androidapi.example";
        }

        // Both domains are kept globally for the requests that follow.
        AppGlobal.Server_Api = apiDomain;
        AppGlobal.Server_App = appDomain;
        doNextRequest(true);
    }

    @Override
    public void didRequestAppCulture(GeneralRequest generalRequest, String culture) {
        // The culture is applied before moving on, so the auto-login step and later screens run
        // under it.
        LocalizationHelper.setLocalization(SplashActivity.this, culture);
        doNextRequest(true);
    }

    @Override
    public void didNotificationAccessLogRequest_AddFinished(String notificationType) {
    }

    @Override
    public void didNotificationAccessLogRequest_Error(final NotificationAccessLogRequest notificationAccessLogRequest, final int requestType, final String message, int connectionResponseCode, int exceptionErrorCode, ETConnection.ConnectionErrorType errorStatus) {
    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String result, TokenInfo tokenInfo) {
        // A token already selected on the device is kept. The server's token is adopted and saved
        // only when none is loaded. The chain advances either way.
        if(TokenHelper.Selected_TokenInfo == null){
            if(tokenInfo != null) {
                TokenHelper.Selected_TokenInfo = tokenInfo;
                TokenHelper.SaveSelectedToken(getApplicationContext());
            }
        }
        doNextRequest(true);
    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest groupedApiRequest, final int requestType, final String message, final ETConnection.ConnectionErrorType errorStatus, final int exceptionErrorCode) {
        final Activity mActivity = SplashActivity.this;
        String errorMessgae = AppGlobal.showErrorMeesageWithType(mActivity, message, errorStatus, SplashActivity.this, groupedApiRequest, requestType, exceptionErrorCode);
        AppGlobal.showAlertRetryOnly(mActivity, errorMessgae, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the grouped request for the current step without advancing.
                doNextRequest(false);
            }
        });
    }

    @Override
    public void didGeneralRequest_Error(final GeneralRequest generalRequest, final int requestType, final String message, final ETConnection.ConnectionErrorType errorStatus, final int exceptionErrorCode) {
        // The retry alert is shown 250 ms after the error is reported. Its button reruns the same
        // general request step.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity mActivity = SplashActivity.this;
                String errorMessgae = AppGlobal.showErrorMeesageWithType(mActivity, message, errorStatus, SplashActivity.this, generalRequest, requestType, exceptionErrorCode);
                AppGlobal.showAlertRetryOnly(mActivity, errorMessgae, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doNextRequest(false);
                    }
                });
            }
        }, 250);
    }
}
