/*
 * Sends the app's startup and device calls to the server API and turns each JSON reply into a
 * callback on one of two listener interfaces. Each request method builds a key/value list, posts
 * it to a path under AppGlobal.Server_Api and tags the post with a request-type constant. That tag
 * comes back as connectionType, and didConnectionFinished switches on it to read the shared
 * resultDict envelope. A reply counts as successful only when resultDict.result is "1"; otherwise,
 * or when parsing throws, control falls to a second switch that reports a DataReturnZero error.
 * Register-page and WebView-or-native replies go to mAppStyleDelegate, the rest to mDelegate, and
 * device-token posts are gated by a flag that each reply or failure clears.
 */
package com.telroren.app.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.telroren.app.R;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.other.BuildInType;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Receives results for the device-token, status, type, culture and domain calls; only the
     * error callback is abstract, so an implementer can override just the results it needs.
     */
    public interface GeneralRequestDelegate {

        /**
         * 取得App目前的ViewType和Version資訊
         */

        default void didRequestAppStatus(GeneralRequest request, int app_appStatus,
                                        String app_Message, String app_Store_URL) {
        }


        /**
         * Declared to throw JSONException; an exception thrown here is caught in
         * didConnectionFinished and turns the successful reply into a didGeneralRequest_Error call
         * for kRequestAppType.
         */
        default void didRequestAppType(GeneralRequest request, BuildInType mBuildInType) throws JSONException {
        }

        /**
         * 請求更新DeviceToken結果
         */

        default void didRequestUpdateDeviceToken(
                GeneralRequest request, int code) {
        }

        /**
         * 請求APP語系回傳結果
         */

        default void didRequestAppCulture(GeneralRequest request, String code) {
        }

        /**
         * Called with DataReturnZero for status, type, culture and domain replies whose result is
         * not "1" or whose JSON fails to parse, and from didConnectionFailed with the transport's
         * error type for every request except the two app-style ones.
         */
        void didGeneralRequest_Error(GeneralRequest request,
                                     int request_ResponseCode, String message,
                                     ETConnection.ConnectionErrorType errorType, int connection_ResponseCode);

        /**
         * 請求APPDomain回傳結果
         */

        default void didRequestAppDomain(GeneralRequest request, String apiurl, String webViewURL) {
        }

    }

    /**
     * App開啟畫面的風格
     */
    public static final String App_Style_WebView = "webview";
    /**
     * App_Style_Native is the fallback when the reply has no "app" key; only a case-insensitive
     * match on App_Style_WebView yields the web style.
     */
    public static final String App_Style_Native = "native";

    /**
     * Page names the server may return, compared case-insensitively; "Full" and any unrecognised
     * value both map to isSimple false and isFBOnly false.
     */
    public static final String App_RegisterPage_Full = "Full";
    public static final String App_RegisterPage_Simple = "Simple";
    public static final String App_RegisterPage_FBOnlyFull = "FBOnlyFull";
    public static final String App_RegisterPage_FBOnlySimple = "FBOnlySimple";

    /**
     * app status
     */
    public static final int App_Status_Ready = 0;
    public static final int App_Status_ForceUpdate = 1; //強制更新
    public static final int App_Status_CanUpdate = 2; //非強制更新
    public static final int App_Status_Maintenance = 3; //維護更新
    /**
     * App_Status_Error is only the starting value in the AppStatus branch and is always replaced
     * before the delegate is called.
     */
    public static final int App_Status_Error = 4; //未知的錯誤

    public static final int App_Status_CannotUseApp = 5; //不能使用

    /**
     * request type
     */
    public static final int kRequestAppStatus = 3;

    /**
     * Request-type tags sent with each post and matched against connectionType in both callbacks;
     * they share one number space with the private constants 1 and 2 further down.
     */
    public static final int kRequestAppType = 4;

    public static final int kReqesutAppCulture = 5;

    public static final int kRequestGetUnreadCount = 5;

    public static final int kRequestUseWebViewOrNative = 6;

    public static final int kRequestGetRegisterPage = 7;

    public static final int kRequestGetAppDomain = 8;

    /**
     * Set while a device-token update is outstanding and cleared when its reply or failure
     * arrives.
     */
    private boolean isUpdatingDeviceToken = false;

    /**
     * Values passed as the code argument of didRequestUpdateDeviceToken; didConnectionFailed
     * passes the literal 0, which matches Update_Device_Token_Fail.
     */
    public static final int Update_Device_Token_Fail = 0;
    public static final int Update_Device_Token_Success = 1;

    /**
     * Used only to load the Connection_Fail_Message string that serves as the default error text.
     */
    private Context mContext;
    public GeneralRequestDelegate mDelegate;
    public GeneralRequestAppStyleDelegate mAppStyleDelegate;
    private static final int kRequestUpdateDeviceToken = 2;
    private static final int kRequestFacebookLogin = 1;

    public GeneralRequest(Context context) {
        mContext = context;

    }

    /**
     * Firebase or Google token id
     *
     * @param deviceToken
     */
    public void requestUpdateDeviceToken(String deviceToken, Context context) {
        // A non-null token is dropped while an update is in flight; a null token skips this check
        // and always posts, setting the flag again.
        if (isUpdatingDeviceToken && deviceToken != null)
            return;
        isUpdatingDeviceToken = true;
        ETKeyValuePairList pairList = new ETKeyValuePairList();

        // memberPkey is sent only when the stored login key is non-empty; otherwise the token is
        // sent without a member.
        if (AppGlobal.LoginUserPkey.length() > 0)
            pairList.add("memberPkey", AppGlobal.LoginUserPkey);
        pairList.add("deviceToken", deviceToken);
        pairList.add("versionCode",
                Integer.valueOf(DeviceInfo.getVersionCode(context)));
        pairList.add("versionName", DeviceInfo.getVersionName(context));
        pairList.add("vendorID", DeviceInfo.getVentorID());
        pairList.add("osType", "Android");
        pairList.add("osVersion", DeviceInfo.getDeviceOSVersion());
        pairList.add("deviceModel", DeviceInfo.getDeviceName());


        String apiUrlString = AppGlobal.Server_Api
                + "/api/Device/UpdateUserDeviceToken";
        // Its reply is handled in the first case of didConnectionFinished, which also clears the
        // in-flight flag.
        this.postRequest(apiUrlString, pairList, kRequestUpdateDeviceToken);
    }

    public void requestAppStatus() {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        String apiUrlString = AppGlobal.Server_Api + "/api/General/AppStatus";
        this.postRequest(apiUrlString, pairList, kRequestAppStatus);
    }

    public void requestAppType() {
        requestAppType("", false);
    }

    public void requestAppType(String language, boolean isFB) {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        // An empty language omits the Localization field from the body.
        if (language.isEmpty() == false) {
            pairList.add("Localization", language);
        }

        // isFB only chooses the authenticated post; the endpoint and the tag are the same either
        // way.
        if (isFB == false)
            postRequest(AppGlobal.Server_Api + "/api/General/AppTypeList", pairList,
                    kRequestAppType);
        else
            postRequestWithAuth(AppGlobal.Server_Api + "/api/General/AppTypeList",
                    pairList, kRequestAppType);
    }

    public void requestAppCulture(String cultureType) {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("Culture", cultureType);

        // The authenticated post is used whenever a token is selected, so the call is made both
        // with and without one.
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(AppGlobal.Server_Api + "/api/General/GetCulture",
                    pairList, kReqesutAppCulture);
        } else {
            postRequest(AppGlobal.Server_Api + "/api/General/GetCulture", pairList,
                    kReqesutAppCulture);
        }

    }

    /**
     * 用來判斷 native 或 web
     *
     * @param deviceToken
     */
    public void requestUseWebViewOrNative(String deviceToken) {
        ETKeyValuePairList pairList = new ETKeyValuePairList();

        pairList.add("deviceToken", deviceToken);

        // The reply is handled by mAppStyleDelegate, not mDelegate.
        postRequest(AppGlobal.Server_Api + "/api/General/UseWebViewOrNative",
                pairList, kRequestUseWebViewOrNative);

    }

    /***
     * 用來判斷註冊畫面要簡化或完整
     *
     * @param deviceToken
     */
    public void requestGetRegisterPage(String deviceToken) {
        ETKeyValuePairList pairList = new ETKeyValuePairList();

        pairList.add("deviceToken", deviceToken);
        postRequest(AppGlobal.Server_Api + "/api/General/GetRegisterPage",
                pairList, kRequestGetRegisterPage);
    }

    /***
     * 用來取得server的domain
     */
    public void requestGetAppDomain() {
        ETKeyValuePairList pairList = new ETKeyValuePairList();

        // Sends an empty body; the reply's apiurl and webViewURL are handed to
        // didRequestAppDomain.
        postRequest(AppGlobal.Server_Api + "/api/General/GetAppURL",
                pairList, kRequestGetAppDomain);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int request = urlConnection.connectionType;
        // Default error text; most branches overwrite it with the server's message, which becomes
        // "" when the reply has no message key, since optString defaults to "".
        String app_Message = mContext.getResources().getString(
                R.string.Connection_Fail_Message);

        String app_Store_Url = "";
        String forceUpdate = "";
        TokenInfo mTokenInfo = new TokenInfo();
        String result = "";
        String apiUrl = "";
        String webViewUrl = "";
        String culture = "0";
        String page = "";

        // A JSONException from any getJSONObject or getString below, or from didRequestAppType,
        // skips to the error switch with whatever app_Message was read so far.
        try {
            switch (request) {
                case kRequestUpdateDeviceToken:
                    // Starts as failure, and the inner try keeps a malformed reply out of the
                    // outer catch, so the delegate always gets a code and the flag is always
                    // cleared; a result of "2", for example, yields Update_Device_Token_Fail.
                    result = "0";
                    try {
                        JSONObject updateDeviceTokenjson = json
                                .getJSONObject("resultDict");
                        String tokenResult = updateDeviceTokenjson.getString("result");
                        app_Message = updateDeviceTokenjson.getString("message");
                        result = tokenResult.equals("1") ? "1" : "0";
                    } catch (JSONException e) {
                    }

                    int isSuccess = result.equals("1") ? Update_Device_Token_Success
                            : Update_Device_Token_Fail;
                    if (mDelegate != null) {
                        mDelegate
                                .didRequestUpdateDeviceToken(GeneralRequest.this, isSuccess);
                    }
                    isUpdatingDeviceToken = false;

                    // The break leads to the error switch, which has no case for this tag, so no
                    // error callback follows.
                    break;

                case kRequestAppStatus:
                    JSONObject appstatusjsonObject = json
                            .getJSONObject("resultDict");
                    result = appstatusjsonObject.optString("result", "");
                    app_Message = appstatusjsonObject.optString("message", "");
                    forceUpdate = appstatusjsonObject.optString("forceUpdate",
                            "");
                    app_Store_Url = appstatusjsonObject.optString(
                            "forceUpdateURL", "");
                    boolean isMaintenance = appstatusjsonObject.optBoolean("maintenance", false);

                    // Status is chosen in priority order: maintenance beats forceUpdate, then "1"
                    // means forced, "2" optional and anything else ready; maintenance true with
                    // forceUpdate "1" gives App_Status_Maintenance (3).
                    if (result != null && result.equals("1")) {
                        int resultStatus = App_Status_Error;
                        if (isMaintenance) {
                            resultStatus = App_Status_Maintenance;
                        } else if (forceUpdate.equals("1")) {
                            resultStatus = App_Status_ForceUpdate;
                        } else if (forceUpdate.equals("2")) {
                            resultStatus = App_Status_CanUpdate;
                        } else {
                            resultStatus = App_Status_Ready;
                        }

                        if (mDelegate != null) {
                            mDelegate.didRequestAppStatus(GeneralRequest.this,
                                    resultStatus, app_Message, app_Store_Url);
                        }

                        return;
                    }
                    // Reached when result is not "1"; the error switch then reports the server
                    // message.
                    break;

                case kRequestAppType:
                    JSONObject jsonObjectAppType = json
                            .getJSONObject("resultDict");
                    result = jsonObjectAppType.optString("result", "");
                    app_Message = jsonObjectAppType.optString("message", "");

                    if (result != null && result.equals("1")) {
                        // The raw resultDict is stored through AccountHelper before the delegate
                        // is called, and the delegate receives the shared AppBuildInType rather
                        // than the JSON.
                        AccountHelper.updateAppType(jsonObjectAppType);
                        if (mDelegate != null) {
                            mDelegate.didRequestAppType(GeneralRequest.this,
                                    AppBuildInType.SharedBuildType());
                        }

                        return;
                    }
                    break;

                case kReqesutAppCulture:
                    JSONObject jsonObjectCulture = json
                            .getJSONObject("resultDict");
                    result = jsonObjectCulture.optString("result", "");
                    app_Message = jsonObjectCulture.optString("message", "");
                    // getString throws when "culture" is absent, which sends even a reply whose
                    // result is "1" to the error path.
                    culture = jsonObjectCulture.getString("culture");

                    if (result != null && result.equals("1")) {

                        if (mDelegate != null) {
                            mDelegate.didRequestAppCulture(GeneralRequest.this,
                                    culture);
                        }

                        return;
                    }

                    break;

                case kRequestUseWebViewOrNative:
                    JSONObject jsonKRequestUseWebViewOrNative = json
                            .getJSONObject("resultDict");
                    result = jsonKRequestUseWebViewOrNative.optString("result",
                            "");
                    app_Message = jsonKRequestUseWebViewOrNative.optString(
                            "message", "");
                    String appType = jsonKRequestUseWebViewOrNative.optString(
                            "app", App_Style_Native);

                    // isWebAppStyle is true only for "webview" in any case: "WebView" gives true,
                    // while "native" or a missing key gives false.
                    if (result != null && result.equals("1")) {
                        if (mAppStyleDelegate != null) {
                            mAppStyleDelegate
                                    .didRequestUseWebViewOrNativeFinished(
                                            GeneralRequest.this,
                                            App_Style_WebView
                                                    .equalsIgnoreCase(appType));
                        }

                        return;
                    }
                    break;

                case kRequestGetAppDomain:
                    JSONObject jsonkRequestGetAppDomain = json
                            .getJSONObject("resultDict");
                    result = jsonkRequestGetAppDomain.optString("result", "");
                    app_Message = jsonkRequestGetAppDomain.optString("message", "");
                    // Both URLs are required; a missing key throws before result is checked, so
                    // the reply is reported as an error.
                    apiUrl = jsonkRequestGetAppDomain.getString("apiurl");
                    webViewUrl = jsonkRequestGetAppDomain.getString("webViewURL");
                    if (result != null && result.equals("1")) {
                        if (mDelegate != null) {
                            mDelegate.didRequestAppDomain(GeneralRequest.this,apiUrl,webViewUrl);
                        }

                        return;
                    }
                    break;

                case kRequestGetRegisterPage:
                    JSONObject jsonKRequestGetRegisterPage = json
                            .getJSONObject("resultDict");
                    result = jsonKRequestGetRegisterPage.optString("result", "");
                    app_Message = jsonKRequestGetRegisterPage.optString(
                            "message", "");
                    page = jsonKRequestGetRegisterPage.optString("page",
                            App_RegisterPage_Full);
                    if (result != null && result.equals("1")) {
                        if (mAppStyleDelegate != null) {
                            boolean isSimple = false;
                            boolean isFBOnly = false;
                            // FBOnlyFull gives isSimple false and isFBOnly true, FBOnlySimple
                            // gives both true, Simple gives isSimple true and isFBOnly false, and
                            // Full or anything else gives both false.
                            if (page
                                    .equalsIgnoreCase(App_RegisterPage_FBOnlyFull)) {
                                isSimple = false;
                                isFBOnly = true;
                            } else if (page
                                    .equalsIgnoreCase(App_RegisterPage_FBOnlySimple)) {
                                isSimple = true;
                                isFBOnly = true;
                            } else if (page
                                    .equalsIgnoreCase(App_RegisterPage_Simple)) {
                                isSimple = true;
                                isFBOnly = false;
                            } else
                                isSimple = false;

                            mAppStyleDelegate.didRequestGetRegisterPageFinished(
                                    GeneralRequest.this, isSimple, isFBOnly);
                        }

                        return;
                    }
                    break;
            }
        } catch (JSONException e) {
        }

        // 出現API回傳錯誤的狀況
        switch (request) {
            // App-style tags report to mAppStyleDelegate and the others to mDelegate; the
            // device-token tag falls to default, since its branch has already reported, and
            // DataReturnZero stands for both a non-"1" result and a parse failure.
            case kRequestUseWebViewOrNative:
            case kRequestGetRegisterPage:
                if (mAppStyleDelegate != null) {
                    mAppStyleDelegate.didGeneralRequestAppStyle_Error(
                            GeneralRequest.this, request,
                            app_Message,
                            ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            case kRequestAppStatus:
            case kRequestAppType:
            case kReqesutAppCulture:
            case kRequestGetAppDomain:
                if (mDelegate != null) {
                    mDelegate.didGeneralRequest_Error(GeneralRequest.this,
                            request, app_Message,
                            ETConnection.ConnectionErrorType.DataReturnZero,
                            connection.connectionResponseCode);
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void didConnectionFailed(ETConnection connection,
                                    ETConnection.ConnectionErrorType errorType) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int request = urlConnection.connectionType;

        String app_Message = mContext.getResources().getString(
                R.string.Connection_Fail_Message);

        // Transport failures: the two app-style tags go only to mAppStyleDelegate, every other tag
        // to didGeneralRequest_Error with the real error type.
        if (request != kRequestUseWebViewOrNative && request != kRequestGetRegisterPage) {
            // For a device-token post the flag is cleared and the delegate first gets
            // didRequestUpdateDeviceToken with 0, then also the general error callback below.
            if (urlConnection.connectionType == kRequestUpdateDeviceToken) {
                isUpdatingDeviceToken = false;
                if (mDelegate != null) {
                    mDelegate.didRequestUpdateDeviceToken(this, 0);
                }
            }
            if (mDelegate != null) {
                mDelegate.didGeneralRequest_Error(GeneralRequest.this, request,
                        app_Message, errorType, connection.connectionResponseCode);
            }
        } else {
            if (mAppStyleDelegate != null) {
                mAppStyleDelegate.didGeneralRequestAppStyle_Error(
                        GeneralRequest.this, request,
                        mContext.getResources().getString(
                                R.string.Connection_Fail_Message), errorType, connection.connectionResponseCode);
            }
        }
    }

    /**
     * Image results are ignored by this class.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {

    }

    /**
     * Listener for the register-page and WebView-or-native calls; all three methods are abstract,
     * so an implementer must handle both results and errors.
     */
    public interface GeneralRequestAppStyleDelegate {

        void didRequestUseWebViewOrNativeFinished(GeneralRequest request,
                                                  boolean isWebAppStyle);

        void didRequestGetRegisterPageFinished(GeneralRequest request,
                                               boolean isSimple, boolean isFBOnly);

        /**
         * Gets DataReturnZero for bad replies, and the transport's error type with the
         * Connection_Fail_Message text for failed connections.
         */
        void didGeneralRequestAppStyle_Error(GeneralRequest request,
                                             int requestType, String message,
                                             ETConnection.ConnectionErrorType errorType,
                                             int responseCode);

    }
}
