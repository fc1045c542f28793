/*
 * Holds app-wide static state and helpers: the logged-in member and its key, one private
 * SharedPreferences file with a cached editor, the double-back-press exit, global alert dialogs
 * and connection error messages. The member is cached in a static field and restored on demand
 * from a saved profile, then from an application-held object, and last as a bare Member carrying
 * only the key from preferences. LoadMemberProfile rebuilds login state and Logout tears it down,
 * clearing the token, loaders, preferences and the cached member. Alerts are shown on the
 * application's current activity, retried until one exists, and kept in a static list so they can
 * all be dismissed together. Error text ends with fixed numeric codes for the request class and
 * the calling object, so a reported message shows where a failure came from.
 */
package com.telroren.app.content.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.GiveScoreActivity;
import com.telroren.app.content.activity.bottomview.MainContentActivity;
import com.telroren.app.content.activity.bottomview.MainContentAdapter;
import com.telroren.app.content.activity.browserecord.BrowseRecordAdapter;
import com.telroren.app.content.activity.browserecord.BrowseRecordFragment;
import com.telroren.app.content.activity.chat.ChatDetailActivity;
import com.telroren.app.content.activity.chat.ChatDetailAdapter;
import com.telroren.app.content.activity.chat.ChatDetailFragment;
import com.telroren.app.content.activity.chat.ChatMemberListAdapter;
import com.telroren.app.content.activity.chat.ChatMemberListFragment;
import com.telroren.app.content.activity.chat.ChatRecommendActivity;
import com.telroren.app.content.activity.faq.FAQActivity;
import com.telroren.app.content.activity.faq.FAQAdapter;
import com.telroren.app.content.activity.faq.FAQAnsActivity;
import com.telroren.app.content.activity.main.AboutUsActivity;
import com.telroren.app.content.activity.main.ForgotPasswordActivity;
import com.telroren.app.content.activity.main.LandingActivity;
import com.telroren.app.content.activity.main.LoginActivity;
import com.telroren.app.content.activity.main.SignupActivity;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.activity.main.TermsActivity;
import com.telroren.app.content.activity.managephoto.CropPhotoActivity;
import com.telroren.app.content.activity.managephoto.MemberPhotoAdapter;
import com.telroren.app.content.activity.managephoto.MemberPhotoFragment;
import com.telroren.app.content.activity.managephoto.UploadPhotoActivity;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListActivity;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListAdapter;
import com.telroren.app.content.activity.matchedMember.ChatMatchedMemberListFragment;
import com.telroren.app.content.activity.memberprofile.MemberProfileActivity;
import com.telroren.app.content.activity.memberprofile.SelfProfileActivity;
import com.telroren.app.content.activity.memberprofile.edit.CalendarActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.telroren.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.telroren.app.content.activity.memberprofile.edit.LoverCriteriaActivity;
import com.telroren.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.telroren.app.content.activity.memberprofile.edit.TypeAdapter;
import com.telroren.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.telroren.app.content.activity.payment.CancelRecurringActivity;
import com.telroren.app.content.activity.payment.PaymentPlanActivity;
import com.telroren.app.content.activity.payment.PaymentPlanAdapter;
import com.telroren.app.content.activity.setting.NotificationSettingActivity;
import com.telroren.app.content.activity.setting.OtherSettingActivity;
import com.telroren.app.content.activity.setting.PaymentAdapter;
import com.telroren.app.content.activity.setting.PaymentRecordListActivity;
import com.telroren.app.content.activity.setting.RemoveAccPopupActivity;
import com.telroren.app.content.activity.setting.SettingActivity;
import com.telroren.app.content.activity.setting.SettingFragment;
import com.telroren.app.content.activity.userbcchat.UserBCChatActivity;
import com.telroren.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.telroren.app.content.activity.yesno.YesNoFragment;
import com.telroren.app.content.activity.yesno.YesNoGridAdapter;
import com.telroren.app.content.activity.yesno.YesNoSelectFragment;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.helper.BadgeReloadHelper;
import com.telroren.app.content.helper.ChatDetailStorageHelper;
import com.telroren.app.content.helper.DeepLinkHelper;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.content.helper.MemberHelper;
import com.telroren.app.content.helper.WebPromptHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.payment.PayDollarActivity;
import com.telroren.app.framework.Localization.LocalizationHelper;
import com.telroren.app.framework.alertview.weDateAlertView;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.facebook.FacebookSDKHelper;
import com.telroren.app.framework.other.BuildInType;
import com.telroren.app.request.AccountRequest;
import com.telroren.app.request.BankinRequest;
import com.telroren.app.request.BlogLikeRequest;
import com.telroren.app.request.BlogRequest;
import com.telroren.app.request.BookMarkRequest;
import com.telroren.app.request.ChatRequest;
import com.telroren.app.request.ContactInfoRequest;
import com.telroren.app.request.DataLoader;
import com.telroren.app.request.DeviceRequest;
import com.telroren.app.request.EDMRequest;
import com.telroren.app.request.FAQRequest;
import com.telroren.app.request.GeneralRequest;
import com.telroren.app.request.GiveScoreRequest;
import com.telroren.app.request.GroupedApiRequest;
import com.telroren.app.request.MemberRequest;
import com.telroren.app.request.NoticeRequest;
import com.telroren.app.request.PayDollarRequest;
import com.telroren.app.request.PaymentRequest;
import com.telroren.app.request.PhotoRequest;
import com.telroren.app.request.ReportUserRequest;
import com.telroren.app.request.UnreadCountRequest;
import com.telroren.app.request.UserBCChatRequest;
import com.telroren.app.request.UserCommentRequest;
import com.telroren.app.request.WebPromptRequest;
import com.telroren.app.request.YesNoRequest;
import com.telroren.app.request.webView.request.TestRequest;
import com.telroren.app.request.webView.request.WebViewRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except compareVersionNames, which needs an instance; the methods that
 * create a Handler must run on a thread with a Looper, normally the main thread.
 */
@SuppressWarnings("deprecation")
public class AppGlobal {

    public static BuildInType mBuildInType;
    /**
     * Held as one comma-separated string rather than a list, so an entry must not contain a comma
     * and any spacing is kept exactly as written.
     */
    public static String mSkuList = "com.telroren.app01.vip.1mtest,com.telroren.app01.vip.3mtest,com.telroren.app01.vip.6mtest";

    /*TelroRen Section*/
    public static String Support_Email_HK = "support@datingapp.example";

    /**
     * Base for relative photo paths in getPhotoUrl; it has no trailing slash because getPhotoUrl
     * inserts one.
     */
    public static String Server_App = "https://www.datingapp.example";
    public static String Server_Api = "https://androidapi.datingapp.example";


    /**
     * Key under which setMember and clearMemberData store the member in the application object,
     * and under which mMember looks it up as its second fallback.
     */
    public static String Flag_ApplicationMember = "Flag_ApplicationMember";
    public static String AppStatus_ReConnectInterval = "Reconnect_Interval";
    public static String AppStatus_StartBlockUseTime = "Block_Time";
    public static String AdminPhotoForMale = "/images/AdminPhotoForMale.png";
    public static String AdminPhotoForFemale = "/images/AdminPhotoForFemale.png";

    public static int showPopUpType = 0;


    //self
    public static String LoginUserPkey = "";
    public static boolean isMemberLogged = false;
    public static boolean isChatNotificationReceived = false;
    public static boolean isBrowseNotificationReceived = false;
    public static Member sMember = null;// if null, mMember() restores it
    /**
     * Never returns null. It tries the cached field, then Member.loadProfile, then the object
     * saved by setMember, and last builds an empty Member whose only set field is mPkey, taken
     * from the "userKey" preference ("" if none is stored). Each step logs a Crashlytics
     * breadcrumb, so a crash report shows which sources were missing. Whichever source succeeds is
     * cached in sMember, so later calls return at once.
     */
    public static Member mMember() {
        MyApplication application = MyApplication.getApplication();
        if (sMember == null) {
            Crashlytics.log("EmptyMemberObject - StaticValueNull");
            sMember = Member.loadProfile(application);
        }

        if (sMember == null) {
            Crashlytics.log("EmptyMemberObject - ApplicationObjectNull");
            sMember = (Member) MyApplication.getApplication().getObject(Flag_ApplicationMember);
        }

        if (sMember == null) {
            Crashlytics.log("EmptyMemberObject - SharedPreferenceValueNull");
            sMember = new Member();
            // This call opens the preferences file if no earlier call has done so, using the
            // application context.
            sMember.mPkey = AppGlobal.getSharedLoginUserPkey(MyApplication.getApplication());
            Crashlytics.log("EmptyMemberObject - SharedPreferencePkeyException");
        }
        return sMember;
    }
    /**
     * Updates the static cache and the application-held copy together; the profile read by
     * Member.loadProfile is not written by this method.
     */
    public static void setMember(Member member) {
        AppGlobal.sMember = member;
        MyApplication.getApplication().saveObject(Flag_ApplicationMember, member);
    }

    /**
     * The equality check only skips a redundant assignment; LoginUserPkey starts as "" and Logout
     * resets it to "".
     */
    public static void setLoginUserPkey(String pkey) {
        if (LoginUserPkey.equals(pkey)) {
            return;
        }
        LoginUserPkey = pkey;
    }

    /**
     * Opened lazily from whatever context is passed first, then reused by every later call, so all
     * reads and writes here go to the single private file "weDate".
     */
    private static SharedPreferences _mySharedPreference;
    /**
     * One editor is shared by every setter, and each setter commits right after its put, so no
     * edit is left uncommitted between calls.
     */
    private static SharedPreferences.Editor _myEditor;
    /**
     * Calls getSharedLoginUserPkey first, which both skips an unchanged write and opens
     * _mySharedPreference before edit() below; on a first call, doing the edit before that read
     * would find the preferences still null. commit() writes synchronously on the calling thread.
     */
    public static void setSharedLoginUserPkey(Context context, String pkey) {
        if (getSharedLoginUserPkey(context).equals(pkey)) {
            return;
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }
        _myEditor.putString("userKey", pkey);// 儲存從Preference
        _myEditor.commit();
    }
    /**
     * Returns "" when no key has been stored; the early-return checks in the setters compare
     * against this value.
     */
    public static String getSharedLoginUserPkey(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        return _mySharedPreference.getString("userKey", "");
    }
    /**
     * Returns null when "MemberProfile" is absent or empty. A stored value that is not valid JSON
     * throws JSONException out to the caller, such as LoadMemberProfile. No method here writes
     * that key.
     */
    public static Member getSharedLoginUser(Context context) throws JSONException {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        String payload = _mySharedPreference.getString("MemberProfile", "");
        if (payload.isEmpty()) {
            return null;
        }
        JSONObject profile = new JSONObject(payload);

        return new Member(profile);
    }

    /**
     * Same order as setSharedLoginUserPkey: the read opens the preferences, then an equal value
     * skips the commit. Example: storing "5" under the "Block_Time" key twice commits only once.
     */
    public static void setSharedAppStatus(Context context, String type, String value) {
        if (getSharedAppStatus(context, type).equals(value)) {
            return;
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }
        _myEditor.putString(type, value);// 儲存從Preference
        _myEditor.commit();
    }
    /**
     * Any key may be passed; a missing key reads as "".
     */
    public static String getSharedAppStatus(Context context, String type) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        return _mySharedPreference.getString(type, "");
    }

    /**
     * Unlike the string setters there is no equality check, so every call commits even when the
     * value is unchanged.
     */
    public static void setIsUseGridView(Context context, boolean value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }
        _myEditor.putBoolean("useGridView", value);
        _myEditor.commit();
    }

    /**
     * Returns false until setIsUseGridView has stored a value.
     */
    public static boolean getIsUseGridView(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        return _mySharedPreference.getBoolean("useGridView", false);
    }

    /**
     * Opens the preferences itself and writes without comparing, so it works even as the first
     * preference call of the process.
     */
    public static void setFacebookDeferredDeepLink(Context context, String value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }
        _myEditor.putString("facebookDeferredDeepLink", value);
        _myEditor.commit();
    }

    /**
     * An empty result means no deferred link has been stored.
     */
    public static String getFacebookDeferredDeepLink(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("weDate", Context.MODE_PRIVATE);
        }

        return _mySharedPreference.getString("facebookDeferredDeepLink", "");
    }

    /*Close App Event*/
    private static boolean sCanCloseApp = false;
    /**
     * Length of the exit window in milliseconds.
     */
    private final static int CloseAppInterval = 3000;
    /**
     * Exit needs two calls within CloseAppInterval. The first shows a toast naming the app and
     * arms sCanCloseApp; a second call inside the window sends the user to the home screen and
     * finishes the passed activity. For example, calls at 0 ms and 2000 ms close, while calls at 0
     * ms and 3500 ms only show the toast twice. This code finishes only the passed activity. If
     * starting the home intent throws, the process is ended instead.
     */
    public static void closeApp(final Activity activity) {
        if (sCanCloseApp) {
            try {
                Intent startMain = new Intent();
                startMain.setAction(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(startMain);
                activity.finish();
            } catch (Exception e) {
                System.exit(0);
            }
        } else {
            sCanCloseApp = true;
            String appName = activity.getResources().getString(R.string.app_name);
            Toast.makeText(activity, activity.getResources().getString(R.string.base_string_close_app_hint, appName), Toast.LENGTH_SHORT).show();
            // Handler() binds to the calling thread's Looper. The reset timer is never cancelled,
            // so a later press does not extend the window past 3000 ms from the first.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    sCanCloseApp = false;
                }

            }, CloseAppInterval);
        }
    }

    /* #Toggle the soft keyboard */
    public static void HiddenSoftKeyboard(Activity activity) {
        // hideSoftInputFromWindow only hides the keyboard, so a hidden keyboard stays hidden.
        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the caller does not need to know which view has
        // focus.
        inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /* #Member Profile Helper */
    public static boolean LoadMemberProfile(Context context) throws JSONException {
        // The stored profile may be null; mMember() below then fills the gap from its fallbacks,
        // so the checks test its result rather than this raw value.
        sMember = getSharedLoginUser(context);
        // Rejects an empty key, which is what mMember's last fallback yields when no "userKey" is
        // stored, and also a key stored as the four-letter text "null".
        if (AppGlobal.mMember() == null || AppGlobal.mMember().mPkey.length() <= 0 || AppGlobal.mMember().mPkey.equals("null")) {
            return false;
        }

        // The key is recorded before the token check, so it stays set even when the method then
        // returns false for a missing or expired token.
        AppGlobal.setLoginUserPkey(mMember().mPkey);
        TokenHelper.LoadSelectedToken(context);
        if (TokenHelper.Selected_TokenInfo == null || TokenHelper.Selected_TokenInfo.isExpire()) {
            return false;
        }

        // The token is attached only on the success path; on a false return the member keeps
        // whatever mTokenInfo it already had.
        AppGlobal.mMember().mTokenInfo = TokenHelper.Selected_TokenInfo;
        return true;
    }

    /**
     * The refresh token is read for the server logoff before ClearSavedToken runs, so the request
     * is built while the token is still held. Local state is cleared whether or not a token
     * existed, and the method always returns true.
     */
    public static Boolean Logout(Context context) {
        MyApplication application = MyApplication.getApplication();
        if (TokenHelper.Selected_TokenInfo != null) {
            new AccountRequest(application).doLogoff(TokenHelper.Selected_TokenInfo.mRefreshToken);
        }

        LocalizationHelper.clearLocalized(application);
        DataLoader.SharedLoader(application).clearAllData();
        DataLoader.SharedLoader(application).clearAllDelegate();
        LoginUserPkey = "";
        // When no key was ever stored, the equality check inside skips the commit.
        AppGlobal.setSharedLoginUserPkey(application, "");
        TokenHelper.ClearSavedToken(application);
        FacebookSDKHelper.logoutApp(application);
        // Runs last; after it, mMember() falls through to a bare Member whose key is the now-empty
        // "userKey" value.
        clearMemberData(application);

        return true;
    }

    /**
     * Clears the saved profile, the application-held copy and the static cache. The "userKey"
     * preference is left unchanged, so mMember's last fallback can still return that key unless
     * Logout has emptied it.
     */
    public static void clearMemberData(Context context) {
        Member.clearProfile(context);
        MyApplication.getApplication().saveObject(AppGlobal.Flag_ApplicationMember, null);
        AppGlobal.sMember = null;
    }

    /**
     * A value that already contains "://" is returned unchanged. Anything else is joined to
     * Server_App with a slash, so "images/a.png" becomes Server_App + "/images/a.png". A null
     * argument throws NullPointerException.
     */
    public static String getPhotoUrl(String pictureUrl) {
        if (pictureUrl.contains("://")) {
            return pictureUrl;
        }
        return Server_App + "/" + pictureUrl;
    }

    /**
     * Compares dot-separated versions part by part as integers, so "2.10" against "2.9" gives 1,
     * where a plain string compare would order them the other way. Each part goes through
     * Integer.valueOf, so a part such as "1-beta", or an empty part from a string like "1..2",
     * throws NumberFormatException. Returns only -1, 0 or 1.
     */
    public int compareVersionNames(String version1, String version2) {

        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");

        int comparationResult = 0; // "equal" by default

        int minLength = Math.min(version1Array.length, version2Array.length); // to avoid IndexOutOfBounds

        for (int i = 0; i < minLength; i++) {
            Integer v1 = Integer.valueOf(version1Array[i]);
            Integer v2 = Integer.valueOf(version2Array[i]);

            if (v1 < v2) {
                // version1 < version2
                comparationResult = -1;
                break;
            } else if (v1 > v2) {
                // version1 > version2
                comparationResult = 1;
                break;
            }
        }

        // in case versions are equal by minLength and one of them has extra version parts
        // (e.g. 2.4.1.1 vs 2.4.1), the longer one (first one) wins
        if (comparationResult == 0 && version1Array.length != version2Array.length) {
            // Extra parts count even when they are zero: "1.0" against "1" gives 1, not 0.
            comparationResult = version1Array.length > version2Array.length ? 1 : -1;
        }

        return comparationResult;
    }

    /**
     * Holds alerts that have been shown and not yet dismissed: each one is added after show() and
     * removed by its own dismiss listener.
     */
    private static ArrayList<weDateAlertView> sDialogArray = new ArrayList<weDateAlertView>();
    /**
     * Shows only a Retry button wired to listener. Like every wrapper here, it starts the retry
     * count at 0 and shows the alert on the application's current activity.
     */
    static public void showAlertRetryOnly(Context context, String message , View.OnClickListener listener) {
        showAlert(message,false,null,true,listener,0);
    }
    /**
     * Confirm button only, with the default alert title.
     */
    static public void showAlertConfirmOnly(Context context, String message , View.OnClickListener listener) {
        showAlert(message,true,listener,false,null,0);
    }
    /**
     * Confirm button only, with a caller-supplied title; a null title still falls back to the
     * default.
     */
    static public void showAlertConfirmOnly(Context context, String title, String message , View.OnClickListener listener){
        showAlert(title, message,true,listener,false,null,0);
    }
    /**
     * Shows both buttons. Retry is added first, so it comes before Confirm in the alert's button
     * order.
     */
    static public void showAlertConfirmAndRetry(Context context, String message ,View.OnClickListener listener_confirm, View.OnClickListener listener_retry) {
        showAlert(message,true,listener_confirm,true,listener_retry,0);
    }
    /**
     * Passes a null title, which selects the default title resource.
     */
    static public void showAlert(final String message, final boolean isShowConfirmButton, final View.OnClickListener listener_confirm, final boolean isShowRetryButton, final View.OnClickListener listener_retry, final int tryCount) {
        showAlert(null  , message, isShowConfirmButton, listener_confirm, isShowRetryButton, listener_retry, tryCount);
    }
    static public void showAlert(final String title, final String message, final boolean isShowConfirmButton, final View.OnClickListener listener_confirm, final boolean isShowRetryButton, final View.OnClickListener listener_retry, final int tryCount)
    {
        // With neither button requested, nothing is shown and nothing is scheduled.
        if (!isShowConfirmButton && !isShowRetryButton) {
            return;
        }
        // Attempts 0 through 9 wait 500 ms each when no activity is usable. The call with tryCount
        // 10 therefore arrives after about five seconds and ends the process instead of showing
        // the alert.
        if (tryCount >= 10)
        {
            try
            {
                System.exit(0);
            }
            catch (Exception e) {
            }
        }
        else
        {
            // no usable activity yet: retry later
            if (MyApplication.getApplication() == null ||
                    MyApplication.getApplication().mCurrentActivity == null ||
                    MyApplication.getApplication().mCurrentActivity.isFinishing())
            {
                // Each retry reposts every argument unchanged except tryCount, which goes up by
                // one.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showAlert(title, message, isShowConfirmButton, listener_confirm, isShowRetryButton, listener_retry, tryCount+1);
                    }

                }, 500);
                return;
            }

            Activity activity = MyApplication.getApplication().mCurrentActivity;
            final weDateAlertView alertView = new weDateAlertView(activity);
            // A null title falls back to the generic alert title resource.
            String alertTitle = title == null ? activity.getResources().getString(R.string.Activity_Msg_Alert_Title) : title;

            alertView.setTitle(alertTitle);
            alertView.addMessage(message);

            if (isShowRetryButton) {
                alertView.addButton(R.string.general_retry, listener_retry);
            }

            if (isShowConfirmButton) {
                alertView.addButton(R.string.general_confirm, listener_confirm);
            }

            alertView.setCancelable(false);
            alertView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Recreates the list if it is null before removing, matching the guard in
                    // dismissAllGlobalDialog.
                    if (sDialogArray == null){
                        sDialogArray = new ArrayList<weDateAlertView>();
                    }
                    sDialogArray.remove(alertView);
                }});
            alertView.show(activity);
            // Added after show(), so the list only holds alerts that reached the screen; the
            // dismiss listener above takes each one back out.
            sDialogArray.add(alertView);

        }

    }

    static public void dismissAllGlobalDialog() {
        if (sDialogArray == null) {
            sDialogArray = new ArrayList<weDateAlertView>();
        }

        // Each dismiss() fires the alert's dismiss listener, which removes that alert from the
        // same list, so the loop walks a copy. The final clear() makes sure no entry is left behind.
        for (weDateAlertView alertView : new ArrayList<weDateAlertView>(sDialogArray)) {
            alertView.dismiss();
        }
        sDialogArray.clear();

    }

    /*
      1 : TestRequest
      2 : WebViewRequest
      3 : AccountRequest
      4 : BankinRequest
      5 : BlogLikeRequest
      6 : BlogRequest
      7 : BookMarkRequest
      8 : ChatRequest
      9 : ContactInfoRequest
      10 : DeviceRequest
      11 : EDMRequest
      12 : GeneralRequest
      13 : GiveScoreRequest
      14 : GroupedApiRequest
      15 : MemberRequest
      16 : NoticeRequest
      17 : PayDollarRequest
      18 : PaymentRequest
      19 : PhotoRequest
      20 : ReportUserRequest
      21 : UnreadCountRequest
      22 : UserBCChatRequest
      23 : UserCommentRequest
      24 : WebPromptRequest
      25 : YesNoRequest
      26 : FAQRequest
     */
    public static int getRequestErrorCode(ConnectionBase request) {
        // Matches the exact runtime class, so a subclass of a listed request gets -1, as does any
        // class not listed; a null request throws NullPointerException. Example: a ChatRequest
        // gives 8.
        if(request.getClass().equals(TestRequest.class)){ return 1; }
        else if(request.getClass().equals(WebViewRequest.class)){ return 2;}
        else if(request.getClass().equals(AccountRequest.class)){ return 3;}
        else if(request.getClass().equals(BankinRequest.class)){ return 4;}
        else if(request.getClass().equals(BlogLikeRequest.class)){ return 5;}
        else if(request.getClass().equals(BlogRequest.class)){ return 6;}
        else if(request.getClass().equals(BookMarkRequest.class)){ return 7;}
        else if(request.getClass().equals(ChatRequest.class)){ return 8;}
        else if(request.getClass().equals(ContactInfoRequest.class)){ return 9;}
        else if(request.getClass().equals(DeviceRequest.class)){ return 10;}
        else if(request.getClass().equals(EDMRequest.class)){ return 11;}
        else if(request.getClass().equals(GeneralRequest.class)){ return 12;}
        else if(request.getClass().equals(GiveScoreRequest.class)){ return 13;}
        else if(request.getClass().equals(GroupedApiRequest.class)){ return 14;}
        else if(request.getClass().equals(MemberRequest.class)){ return 15;}
        else if(request.getClass().equals(NoticeRequest.class)){ return 16;}
        else if(request.getClass().equals(PayDollarRequest.class)){ return 17;}
        else if(request.getClass().equals(PaymentRequest.class)){ return 18;}
        else if(request.getClass().equals(PhotoRequest.class)){ return 19;}
        else if(request.getClass().equals(ReportUserRequest.class)){ return 20;}
        else if(request.getClass().equals(UnreadCountRequest.class)){ return 21;}
        else if(request.getClass().equals(UserBCChatRequest.class)){ return 22;}
        else if(request.getClass().equals(UserCommentRequest.class)){ return 23;}
        else if(request.getClass().equals(WebPromptRequest.class)){ return 24;}
        else if(request.getClass().equals(YesNoRequest.class)){ return 25;}
        else if(request.getClass().equals(FAQRequest.class)){ return 26;}

        else{ return -1; }

    }

    /**
     * Returns a user-facing message followed by a trace suffix; the caller decides how to show it.
     */
    public static String showErrorMeesageWithType(
            Context context,
            String errorMsg,
            ETConnection.ConnectionErrorType mErrorType,
            Object activityObject, ConnectionBase request, int requestCode, int code) {
        // Empty-data results return the caller's errorMsg untouched, with no trace suffix.
        if (mErrorType == ETConnection.ConnectionErrorType.DataReturnZero) {
            return errorMsg; //empty data
        }
        String message;
        // NoNetwork is tested before the HTTP code, so an offline failure shows the network text
        // even when code is 401; any other error type with code 401 gets the expired-token text.
        if (mErrorType == ETConnection.ConnectionErrorType.NoNetwork){
            message = context.getResources().getString(R.string.NoNetwork_Error);
        } else if (code == 401) {
            message = context.getResources().getString(R.string.Expired_Token);

        } else if (mErrorType == ETConnection.ConnectionErrorType.JSONParseError) {
            message = context.getResources().getString(R.string.Connection_Fail_JsonError);
        } else if (mErrorType == ETConnection.ConnectionErrorType.TimeOut) {
            message = context.getResources().getString(R.string.Connection_Fail_Timeout);
        } else if (mErrorType == ETConnection.ConnectionErrorType.ErrorResponse) {
            message = context.getResources().getString(R.string.Connection_Fail_ErrorResponse);
        } else {
            message = context.getResources().getString(R.string.Connection_Fail_Message);
        }

        // Suffix fields, in order: connection-type code, caller code, request code, requestCode,
        // HTTP code. Example: ChatDetailActivity with a ChatRequest, requestCode 3 and code 500
        // ends in "(Error: T:16:8:3:500)", where T is ETConnection.getErrorCode's value for the
        // type. An unknown caller or request shows -1, and a null activityObject or request
        // throws.
        message = message + "\n" + "(Error: " + ETConnection.getErrorCode(mErrorType) + ":" + getActivityErrorCode(activityObject) + ":" + getRequestErrorCode(request) + ":" + requestCode + ":" + code + ")" ;
        return message;
    }

    /*activity error message code
      13 : CalendarActivity
      14 : ChangeEmailActivity
      15 : ChangePasswordActivity
      16 : ChatDetailActivity
      17 : ChatDetailAdapter
      18 : ChatDetailFragment
      19 : CropPhotoActivity
      20 : DeepLinkHelper
      21 : MainContentActivity
      25 : MainContentAdapter
      28 : ForgotPasswordActivity
      29 : GiveScoreActivity
      30 : LandingActivity
      31 : LoginActivity
      32 : LoverCriteriaActivity
      34 : MemberPhotoAdapter
      35 : MemberPhotoFragment
      36 : MemberProfileActivity
      40 : PayDollarActivity
      41 : PaymentAdapter
      42 : PaymentPlanActivity
      43 : PaymentPlanAdapter
      44 : PaymentRecordListActivity
      45 : ProfileTextEditActivity
      46 : SettingActivity
      47 : SettingFragment
      48 : SignupActivity
      49 : SplashActivity
      52 : TypeSelectionActivity
      53 : TypeAdapter
      54 : UploadPhotoActivity
      60 : AccountHelper
      61 : BadgeReloadHelper
      62 : ChatDetailStorageHelper
      64 : GeneralHelper
      65 : MemberHelper
      66 : WebPromptHelper
      67 : YesNoHelper
      68 : SelfProfileActivity
      69 : OtherSettingActivity
      70 : FAQActivity
      71 : FAQAdapter
      72 : FAQAnsActivity
      73 : UserBCChatActivity
      74 : BrowseRecordFragment
      75 : BrowseRecordAdapter
      76 : YesNoFragment
      77 : ChatMemberListFragment
      79 : ChatMemberListAdapter
      80 : YesNoSelectFragment
      81 : ChatMatchedMemberListFragment
      82 : ChatMatchedMemberListAdapter
      83 : ChatRecommendActivity
      84 : YesNoGridAdapter
      85 : ChatMatchedMemberListActivity
      86 : UserBCChatMsgPopupActivity
      87 : AboutUsActivity
      88 : CancelRecurringActivity
      89 : NotificationSettingActivity
      90 : TermsActivity
      91 : RemoveAccPopupActivity

     */
    public static int getActivityErrorCode(Object activity) {
        // Uses the same exact-class matching as getRequestErrorCode but accepts any Object, so
        // helpers, adapters and fragments have codes too. Numbers missing from the list above,
        // such as 22 or 50, are never returned. Example: a SettingFragment gives 47.
        if(activity.getClass().equals(CalendarActivity.class)){ return 13; }
        else if(activity.getClass().equals(ChangeEmailActivity.class)){ return 14; }
        else if(activity.getClass().equals(ChangePasswordActivity.class)){ return 15; }
        else if(activity.getClass().equals(ChatDetailActivity.class)){ return 16; }
        else if(activity.getClass().equals(ChatDetailAdapter.class)){ return 17; }
        else if(activity.getClass().equals(ChatDetailFragment.class)){ return 18; }
        else if(activity.getClass().equals(CropPhotoActivity.class)){ return 19; }
        else if(activity.getClass().equals(DeepLinkHelper.class)){ return 20; }
        else if(activity.getClass().equals(MainContentActivity.class)){ return 21; }
        else if(activity.getClass().equals(MainContentAdapter.class)){ return 25; }
        else if(activity.getClass().equals(ForgotPasswordActivity.class)){ return 28; }
        else if(activity.getClass().equals(GiveScoreActivity.class)){ return 29; }
        else if(activity.getClass().equals(LandingActivity.class)){ return 30; }
        else if(activity.getClass().equals(LoginActivity.class)){ return 31; }
        else if(activity.getClass().equals(LoverCriteriaActivity.class)){ return 32; }
        else if(activity.getClass().equals(MemberPhotoAdapter.class)){ return 34; }
        else if(activity.getClass().equals(MemberPhotoFragment.class)){ return 35; }
        else if(activity.getClass().equals(MemberProfileActivity.class)){ return 36; }
        else if(activity.getClass().equals(PayDollarActivity.class)){ return 40; }
        else if(activity.getClass().equals(PaymentAdapter.class)){ return 41; }
        else if(activity.getClass().equals(PaymentPlanActivity.class)){ return 42; }
        else if(activity.getClass().equals(PaymentPlanAdapter.class)){ return 43; }
        else if(activity.getClass().equals(PaymentRecordListActivity.class)){ return 44; }
        else if(activity.getClass().equals(ProfileTextEditActivity.class)){ return 45; }
        else if(activity.getClass().equals(SettingActivity.class)){ return 46; }
        else if(activity.getClass().equals(SettingFragment.class)){ return 47; }
        else if(activity.getClass().equals(SignupActivity.class)){ return 48; }
        else if(activity.getClass().equals(SplashActivity.class)){ return 49; }
        else if(activity.getClass().equals(TypeSelectionActivity.class)){ return 52; }
        else if(activity.getClass().equals(TypeAdapter.class)){ return 53; }
        else if(activity.getClass().equals(UploadPhotoActivity.class)){ return 54; }
        else if(activity.getClass().equals(AccountHelper.class)){ return 60; }
        else if(activity.getClass().equals(BadgeReloadHelper.class)){ return 61; }
        else if(activity.getClass().equals(ChatDetailStorageHelper.class)){ return 62; }
        else if(activity.getClass().equals(GeneralHelper.class)){ return 64; }
        else if(activity.getClass().equals(MemberHelper.class)){ return 65; }
        else if(activity.getClass().equals(WebPromptHelper.class)){ return 66; }
        else if(activity.getClass().equals(YesNoHelper.class)){ return 67; }
        else if(activity.getClass().equals(SelfProfileActivity.class)){ return 68; }
        else if(activity.getClass().equals(OtherSettingActivity.class)){ return 69; }
        else if(activity.getClass().equals(FAQActivity.class)){ return 70; }
        else if(activity.getClass().equals(FAQAdapter.class)){ return 71; }
        else if(activity.getClass().equals(FAQAnsActivity.class)){ return 72; }
        else if(activity.getClass().equals(UserBCChatActivity.class)){ return 73; }
        else if(activity.getClass().equals(BrowseRecordFragment.class)){ return 74; }
        else if(activity.getClass().equals(BrowseRecordAdapter.class)){ return 75; }
        else if(activity.getClass().equals(YesNoFragment.class)){ return 76; }
        else if(activity.getClass().equals(ChatMemberListFragment.class)){ return 77; }
        else if(activity.getClass().equals(ChatMemberListAdapter.class)){ return 79; }
        else if(activity.getClass().equals(YesNoSelectFragment.class)){ return 80; }
        else if(activity.getClass().equals(ChatMatchedMemberListFragment.class)){ return 81; }
        else if(activity.getClass().equals(ChatMatchedMemberListAdapter.class)){ return 82; }
        else if(activity.getClass().equals(ChatRecommendActivity.class)){ return 83; }
        else if(activity.getClass().equals(YesNoGridAdapter.class)){ return 84; }
        else if(activity.getClass().equals(ChatMatchedMemberListActivity.class)){ return 85; }
        else if(activity.getClass().equals(UserBCChatMsgPopupActivity.class)){ return 86; }
        else if(activity.getClass().equals(AboutUsActivity.class)){ return 87; }
        else if(activity.getClass().equals(CancelRecurringActivity.class)){ return 88; }
        else if(activity.getClass().equals(NotificationSettingActivity.class)){ return 89; }
        else if(activity.getClass().equals(TermsActivity.class)){ return 90; }
        else if(activity.getClass().equals(RemoveAccPopupActivity.class)){ return 91; }

        else{ return -1; }
    }

    /**
     * getIdentifier returns 0 when this package has no drawable with that bare resource name (no
     * file extension), and that 0 is replaced by defaultResourceID. Any exception during the
     * lookup also yields the default, so the caller always receives a usable id.
     */
    public static int getImageResourseID(Context context, String imageString, int defaultResourceID) {
        try {
            int resourceID = context.getResources().getIdentifier(imageString, "drawable", context.getPackageName());
            if (resourceID == 0) {
                return defaultResourceID;
            }

            return resourceID;

        } catch (Exception e) {
            return defaultResourceID;
        }
    }
}
