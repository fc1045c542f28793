/*
 * Wraps the app's account and device endpoints: social-media login with or without a password,
 * push-token update, app-status check and photo or bank-in upload. Each request method fills an
 * ETKeyValuePairList and posts it with a private request code. didConnectionFinished switches on
 * that code, parses the reply's "resultDict" and turns it into one delegate callback.
 * didConnectionFailed maps the same codes to failure callbacks, but first sends token errors to
 * didTokenError. The isUpdatingDeviceToken flag is shared between the token request and both
 * completion paths, and a login reply also rewrites the stored member profile.
 */
package com.telroren.app.request.webView.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    // 로그인 상태
    public static final int Login_Status_Fail = 0;
    public static final int Login_Status_Success = 1;

    // 로그인 error state
    public static final int Login_Error_State_Invalid_Email = 1;
    public static final int Login_Error_State_Invalid_Provider = 2;
    public static final int Login_Error_State_Missing_Fields = 3;
    public static final int Login_Error_State_Email_Exist = 4;
    public static final int Login_Error_State_Model_Error = 5;

    // 푸시토큰 업데이트 상태
    public static final int Update_Device_Token_Fail = 0;
    public static final int Update_Device_Token_Success = 1;

    // 사진 업로드
    public static final int Upload_Phtoto_Fail = 0;
    public static final int Upload_Phtoto_Success = 1;

    // 앱 상태 타입
    public static final int App_Status_Ready = 0;
    /**
     * Error is numbered 4, after the update states, and only didConnectionFailed produces it; a
     * parsed reply yields Ready, Maintenance, ForceUpdate or CanUpdate.
     */
    public static final int App_Status_Error = 4;
    public static final int App_Status_Maintenance = 1;
    public static final int App_Status_ForceUpdate = 2;
    public static final int App_Status_CanUpdate = 3;

    /**
     * Private request codes; the completion callbacks read them back from
     * ETUrlConnection.connectionType to route each reply, so they must stay distinct.
     */
    private final static int kRequestSocialMediaLogin = 1;
    private final static int kRequestUpdateDeviceToken = 2;
    private final static int kRequestAppStatus = 3;

    private final static int kDoUploadPhoto = 4;

    private WebViewRequest.WebViewRequestDelegate _delegate;
    /**
     * Set when a token update is posted and cleared when that request finishes or fails, so repeat
     * calls made while one is in flight are dropped.
     */
    private boolean isUpdatingDeviceToken = false;

    /**
     * Used for the package name and version in login parameters, and for clearing and saving
     * member data when a login reply arrives.
     */
    private Context mContext;

    public interface WebViewRequestDelegate {
        void didRequestSocialMediaLogin(WebViewRequest connect, int result, boolean reg, TokenInfo tokenInfo, int errorState, String errorMessage);
        void didRequestUpdateDeviceToken(WebViewRequest connect, int result);
        void didRequestAppStatus(WebViewRequest connect, int status, String message);
        void didUploadPhoto(WebViewRequest connect, int result, String path, int approvalStatus);
        void didTokenError(boolean needReLogin);
    }

    public WebViewRequest (WebViewRequest.WebViewRequestDelegate delegate, Context context) {
        this._delegate = delegate;
        this.mContext = context;
    }

    public void requestSocialMediaLogin(String accessToken, String email, String birth, String gender, String location, int provider) {

        // Any provider other than Facebook or LINE still posts, with an empty Provider value.
        String providerString = "";
        switch (provider) {
            case AccountHelper.Type_Login_Facebook: providerString = "Facebook"; break;
            case AccountHelper.Type_Login_Line: providerString = "LINE"; break;
            default: break;
        }

        ETKeyValuePairList param = new ETKeyValuePairList();
        param.add("ExternalAccessToken", accessToken);
        param.add("Provider", providerString);
        param.add("ByNewApp", mContext.getPackageName().equalsIgnoreCase("PackageName"));
        param.add("AppVersion", DeviceInfo.getVersionName(mContext));

        // Optional fields are sent only when non-empty; every argument must be non-null, or
        // length() throws.
        if(email.length() > 0) {
            param.add("email", email);
        }

        if(gender.length() > 0) {
            param.add("gender", gender);
        }

        if(birth.length() > 0) {
            param.add("birthday", birth);
        }

        if(location.length() > 0) {
            param.add("location", location);
        }

        String actionURL = AppGlobal.Server_Api + "/api/Account/ExternalLogin";
        postRequest(actionURL, param, WebViewRequest.kRequestSocialMediaLogin);
    }

    /**
     * Uses the same endpoint and request code as requestSocialMediaLogin, so its reply goes
     * through the same login branch; the password takes the place of the profile fields.
     */
    public void requestSocialMediaLoginWithPassword(String accessToken, String log_password, int provider) {

        String providerString = "";
        switch (provider) {
            case AccountHelper.Type_Login_Facebook: providerString = "Facebook"; break;
            case AccountHelper.Type_Login_Line: providerString = "LINE"; break;
            default: break;
        }

        ETKeyValuePairList param = new ETKeyValuePairList();
        param.add("ExternalAccessToken", accessToken);
        param.add("Provider", providerString);
        param.add("ByNewApp", mContext.getPackageName().equalsIgnoreCase("PackageName"));
        param.add("AppVersion", DeviceInfo.getVersionName(mContext));

        if(log_password.length() > 0) {
            param.add("password", log_password);
        }

        String actionURL = AppGlobal.Server_Api + "/api/Account/ExternalLogin";
        postRequest(actionURL, param, WebViewRequest.kRequestSocialMediaLogin);
    }

    public void requestUpdateDeviceToken(String deviceToken, Context context) {
        Log.e("request", "requestUpdateDeviceToken:" + isUpdatingDeviceToken);

        // Returns early only when an update is in flight and the token is non-null, so a null
        // deviceToken always posts.
        if(isUpdatingDeviceToken == true && deviceToken != null) {
            return;
        }

        isUpdatingDeviceToken = true;

        ETKeyValuePairList param = new ETKeyValuePairList();

        // memberPkey is sent only when LoginUserPkey is non-empty.
        if(AppGlobal.LoginUserPkey.length() > 0) {
            param.add("memberPkey", AppGlobal.LoginUserPkey);
        }

        param.add("deviceToken", deviceToken);
        param.add("versionCode", DeviceInfo.getVersionCode(context));
        param.add("versionName", DeviceInfo.getVersionName(context));
        param.add("vendorID", DeviceInfo.getVentorID());
        param.add("osType", "Android");
        param.add("osVersion", DeviceInfo.getDeviceOSVersion());
        param.add("deviceModel", DeviceInfo.getDeviceName());

        String actionURL = AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken";
        postRequest(actionURL, param, WebViewRequest.kRequestUpdateDeviceToken);
    }

    public void requestAppStatus(String appVersion, String packageName) {
        Log.e("requestAppStatus", "AppVersion=" + appVersion + "&PackageName=" + packageName);
        ETKeyValuePairList param = new ETKeyValuePairList();
        param.add("AppVersion", appVersion);
        param.add("AppBundle", packageName);

        String actionURL = AppGlobal.Server_Api + "/api/General/AppStatus";
        postRequest(actionURL, param, WebViewRequest.kRequestAppStatus);
    }

    /**
     * Only the exact, case-sensitive type "bankin" selects the bank-in endpoint; every other value
     * uploads to the photo endpoint. This is the only request here posted with
     * postRequestWithAuth.
     */
    public void doUploadPhoto(Object uploadFile, String type) {
        Log.e("doUploadPhoto", "start");
        ETKeyValuePairList param = new ETKeyValuePairList();
        param.add("uploadfile", uploadFile);

        String actionURL = AppGlobal.Server_Api;
        if(type.equals("bankin")) {
            actionURL += "/api/bankIn/Add";
        } else {
            actionURL += "/api/photo/Add";
        }

        postRequestWithAuth(actionURL, param, WebViewRequest.kDoUploadPhoto);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject result) {
        // The request code given to postRequest or postRequestWithAuth comes back as
        // connectionType and selects the parsing branch.
        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        switch (urlConnection.connectionType) {
            case WebViewRequest.kRequestSocialMediaLogin: {
                try {
                    JSONObject resultDict = result.getJSONObject("resultDict");

                    // result defaults to -1 when absent. message is required, and if it is missing
                    // the catch below reports a failed login with a null token.
                    int resultCode = resultDict.optInt("result", -1);
                    String errorMessage = resultDict.getString("message");
                    int errorState = resultDict.optInt("errorState", 0);

                    JSONArray locationList = resultDict.optJSONArray("locationList");
                    JSONArray genderList = resultDict.optJSONArray("genderList");

                    // Localized location and gender choices from the reply are registered before
                    // the profile is rebuilt.
                    if(locationList != null)
                        AppBuildInType.SharedBuildType().addLocalizedSelection(locationList);

                    if(genderList != null)
                        AppBuildInType.SharedBuildType().addLocalizedSelection(genderList);

                    // 회원정보 갱신
                    String email = resultDict.optString("email", "");
                    String gender = resultDict.optString("genderKey", "");
                    String birthday = resultDict.optString("birthday", "");
                    String location = resultDict.optString("locationKey", "");

                    // 기존 개인정보 삭제
                    AppGlobal.clearMemberData(mContext);

                    Member member = new Member();
                    if (email.trim().length() > 0)
                        member.mEmail = email;

                    if (gender.trim().length() > 0)
                        member.mGender = gender;

                    if (birthday.trim().length() > 0)
                        member.mBirthday = birthday;

                    if (location.trim().length() > 0)
                        member.mLocationKey = location;

                    Member.SaveProfile(mContext, member);

                    // 토큰정보 세팅
                    boolean reg = false;
                    // An empty TokenInfo and reg=false go to the delegate whenever resultCode is
                    // not 1.
                    TokenInfo tokenInfo = new TokenInfo();

                    if (resultCode == 1) {
                        // required keys; a missing one fails the login
                        resultDict.getString("pkey");
                        resultDict.getString("access_token");
                        tokenInfo.mAccessToken = resultDict.getString("access_token");
                        tokenInfo.mTokenType = resultDict.getString("token_type");
                        tokenInfo.mAccessToken_expires = resultDict.getString("expires_in");
                        tokenInfo.mRefreshToken = resultDict.getString("refresh_token");
                        reg = resultDict.getBoolean("reg");
                    }

                    // resultCode is passed through unchanged, so the delegate can receive -1 or
                    // any other server code, not just the two status constants.
                    _delegate.didRequestSocialMediaLogin(this, resultCode, reg, tokenInfo, errorState, errorMessage);
                } catch (JSONException e) {
                    // Any missing required key, including the token keys read after the profile
                    // has already been saved, ends here with Login_Status_Fail and a null token.
                    _delegate.didRequestSocialMediaLogin(this, WebViewRequest.Login_Status_Fail, false, null, 0, "");
                }

                break;
            }
            case WebViewRequest.kRequestUpdateDeviceToken: {
                // Starts as Fail so that a parse exception still produces a failure callback.
                int tokenResult = WebViewRequest.Update_Device_Token_Fail;

                try {
                    JSONObject resultDict = result.getJSONObject("resultDict");
                    // org.json coerces values in getString, so both "1" and the number 1 count as
                    // success.
                    String tokenResultString = resultDict.getString("result");
                    // message is read only to require its presence; if it is missing, the
                    // exception leaves tokenResult at Fail.
                    resultDict.getString("message");

                    if(tokenResultString.equals("1"))
                        tokenResult = WebViewRequest.Update_Device_Token_Success;
                    else
                        tokenResult = WebViewRequest.Update_Device_Token_Fail;
                } catch (JSONException e) {
                    // malformed response is reported as a failure
                }
                _delegate.didRequestUpdateDeviceToken(this, tokenResult);
                // The flag is cleared after the callback, so a requestUpdateDeviceToken issued
                // from inside didRequestUpdateDeviceToken still sees it set and is dropped unless
                // its token is null.
                isUpdatingDeviceToken = false;
                break;
            }
            case WebViewRequest.kRequestAppStatus: {
                String appStatusMessage = "";

                // Ready is the default, so a reply without "resultDict" or with a result other
                // than "1" reports Ready.
                int app_status = WebViewRequest.App_Status_Ready;
                try {
                    JSONObject resultDict = result.getJSONObject("resultDict");

                    String appStatusResult = resultDict.optString("result", "");
                    String message = resultDict.optString("message", "");

                    appStatusMessage = message;

                    String forceUpdateString = resultDict.optString("forceUpdate", "");
                    String maintenanceString = resultDict.optString("maintenance", "");

                    // forceUpdate takes precedence over maintenance. For example, result "1" with
                    // forceUpdate "1" gives ForceUpdate, forceUpdate "2" gives CanUpdate, and
                    // forceUpdate "0" with maintenance "true" gives Maintenance.
                    if(appStatusResult.equals("1")) {
                        if(forceUpdateString.equals("1") == true) {
                            app_status = WebViewRequest.App_Status_ForceUpdate;
                        } else if(forceUpdateString.equals("2") == true) {
                            app_status = WebViewRequest.App_Status_CanUpdate;
                        } else if(maintenanceString.equals("false") == false) {
                            app_status = WebViewRequest.App_Status_Maintenance;
                        }
                    }
                } catch (JSONException e) {
                    app_status = WebViewRequest.App_Status_Ready;
                }
                Log.e("appStatusMessage", "appStatusMessage:" + appStatusMessage);
                _delegate.didRequestAppStatus(this, app_status, appStatusMessage);
                break;
            }

            case WebViewRequest.kDoUploadPhoto: {
                // Defaults of Fail, approval 0 and an empty message are what the delegate receives
                // when parsing fails.
                int resultVal = WebViewRequest.Upload_Phtoto_Fail;
                int approvalStatus = 0;
                String message = "";

                try {
                    JSONObject resultDict = result.getJSONObject("resultDict");
                    String _result = resultDict.getString("result");
                    message = resultDict.getString("message");
                    // approvalStatus is optional with a default of 0, while result and message are
                    // required.
                    approvalStatus = resultDict.optInt("approvalStatus", 0);

                    if(_result.equals("1"))
                        resultVal = WebViewRequest.Upload_Phtoto_Success;
                    else
                        resultVal = WebViewRequest.Upload_Phtoto_Fail;
                } catch (JSONException e) {
                    // malformed response is reported as a failure
                }

                // The server message goes in the delegate's string argument.
                _delegate.didUploadPhoto(this, resultVal, message, approvalStatus);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap result) {

    }

    public void receiveResponse(JSONObject response, int connectionType) {

    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Token errors are checked before the request code and return immediately, so no
        // per-request failure callback follows; needReLogin is true only for TokenMissing.
        if (errorType == ETConnection.ConnectionErrorType.TokenMissing || errorType == ETConnection.ConnectionErrorType.TokenRefreshError) {
            _delegate.didTokenError(errorType == ETConnection.ConnectionErrorType.TokenMissing);
            return;
        }

        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        switch (urlConnection.connectionType) {
            case WebViewRequest.kRequestSocialMediaLogin:
                _delegate.didRequestSocialMediaLogin(this, WebViewRequest.Login_Status_Fail, false, null, 0, "");
                break;
            case WebViewRequest.kRequestUpdateDeviceToken:
                // Here the flag is cleared before the callback, so a retry issued from inside
                // didRequestUpdateDeviceToken is posted.
                isUpdatingDeviceToken = false;
                _delegate.didRequestUpdateDeviceToken(this, WebViewRequest.Update_Device_Token_Fail);
                break;
            case WebViewRequest.kDoUploadPhoto: {
                // A failed upload reports an empty message and approval status 0.
                _delegate.didUploadPhoto(this, WebViewRequest.Upload_Phtoto_Fail, "", 0);
                break;
            }
            case WebViewRequest.kRequestAppStatus: {
                // App status failures are reported with the error status and an empty message.
                _delegate.didRequestAppStatus(this, WebViewRequest.App_Status_Error, "");
                break;
            }
            default:
                break;
        }
    }
}
