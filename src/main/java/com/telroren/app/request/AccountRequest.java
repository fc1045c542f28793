/*
 * Builds account form requests such as sign-up, login, password and email changes, log-off and
 * account deletion, and posts them to the server API through the inherited postRequest or
 * postRequestWithAuth. Each request is tagged with one of the type constants below. The
 * ETConnectionListener methods read that type back from the ETUrlConnection and use it to choose a
 * Delegate callback. Most successful replies wrap a resultDict whose result is "1". Login instead
 * returns a bare token object. Every other outcome ends in didAccountRequest_Error, except failed
 * log-off transports.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.Pixel.AppPixel;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends ConnectionBase implements ETConnection.ETConnectionListener{
    /**
     * Request type codes that are sent with each post and matched again in didConnectionFinished
     * and didConnectionFailed to route the reply. They need only be distinct within this class.
     */
    public final static int AccountRequestType_SignUp             = 1;
    public final static int AccountRequestType_Login              = 2;
    public final static int AccountRequestType_UpdateLoginRecord  = 3;
    public final static int AccountRequestType_ForgetPassword     = 4;
    public final static int AccountRequestType_ChangePassword     = 5;
    public final static int AccountRequestType_ChangeEmail        = 6;
    public final static int AccountRequestType_ResendEmailConfirmation    = 7;
    public final static int AccountRequestType_ResetPassword      = 8;
    public final static int AccountRequestType_Logoff             = 9;
    public final static int AccountRequestType_RemoveAcc          = 10;

    /**
     * Used to load the localized fallback failure message and passed to AppPixel when a bank-in
     * approval is logged.
     */
    private Context mContext;
    /**
     * Receives all results. The success paths call it without a null check, so it must be assigned
     * before a successful reply arrives.
     */
    public Delegate mDelegate;

    public AccountRequest(Context context){
        mContext = context;
    }

    /**
     * Posted without auth. The keys are sent exactly as spelled here, including the capitalized
     * Location, and ByNewApp is always "false".
     */
    public void doSignUp(Member member) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("email"      , member.mEmail);
        params.add("password"   , member.mPassword);
        params.add("displayName", member.mName);
        params.add("gender"     , member.mGender);
        params.add("birthday"   , member.mBirthday);
        params.add("Location"   , member.mLocation);
        params.add("ByNewApp"   , "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/SignUp", params, AccountRequestType_SignUp);
    }

    /**
     * Posted without auth as a password grant. Its reply is the only one parsed outside
     * resultDict, as a top-level object holding access_token or error fields.
     */
    public void doLogin(String email, String password) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("username", email);
        params.add("password", password);
        params.add("grant_type", "password");
        postRequest(AppGlobal.Server_Api + "/api/Login", params, AccountRequestType_Login);
    }

    public void doLogin(Member member) {
        doLogin(member.mEmail, member.mPassword);
    }

    public void doUpdateLoginRecord() {
        doUpdateLoginRecord(false);
    }

    /**
     * Posted with auth. The flag is sent as the text "true" or "false", and the reply may carry
     * member data and promotion flags.
     */
    public void doUpdateLoginRecord(boolean isAutoLogin) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("isAutoLogin", String.valueOf(isAutoLogin));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/Login", params, AccountRequestType_UpdateLoginRecord);
    }

    public void doForgotPassword(String email) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("email", email);
        postRequest(AppGlobal.Server_Api + "/api/Account/ForgotPassword", params, AccountRequestType_ForgetPassword);
    }

    /**
     * 修改密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    public void doChangePassword(String oldPassword, String newPassword) {
        // Unlike doForgotPassword and doResetPassword, which post without auth, this change goes
        // through postRequestWithAuth.
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("oldPassword", oldPassword);
        params.add("newPassword", newPassword);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ChangePassword", params, AccountRequestType_ChangePassword);
    }

    /**
     * 更改邮箱
     *
     * @param email 新邮箱
     */
    public void doChangeEmail(String email) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("Email", email);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ChangeEmail", params, AccountRequestType_ChangeEmail);
    }

    /**
     * 重新发送邮箱验证码
     */
    public void doResendEmailConfirmation(){
        // The empty string makes the overload below omit the Email parameter, so only the bare
        // authenticated request is sent.
        doResendEmailConfirmation("");
    }

    /**
     * 重新发送邮箱验证码
     */
    public void doResendEmailConfirmation(String email){
        ETKeyValuePairList params = new ETKeyValuePairList();
        // A null email throws NullPointerException here. Callers should pass "" to mean no
        // address.
        if(!email.isEmpty()){
            params.add("Email", email);
        }
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ResendEmailConfirmationCode", params, AccountRequestType_ResendEmailConfirmation);
    }

    /**
     * Posted without auth, with isWebView fixed to "false". A successful reply is turned into a
     * TokenInfo for the delegate.
     */
    public void doResetPassword(String email, String newPassword, String code) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("Email", email);
        params.add("Password", newPassword);
        params.add("code", code);
        params.add("isWebView", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/ResetPassword", params, AccountRequestType_ResetPassword);
    }

    /**
     * If the transport fails, didConnectionFailed returns before any callback, so the caller hears
     * nothing for this type.
     */
    public void doLogoff(String refreshToken) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("refreshToken", refreshToken);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/LogOff", params, AccountRequestType_Logoff);
    }

    public void doRemoveAcc() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        // Sends an empty parameter list. Only the auth on the request is posted.
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/Delete", params, AccountRequestType_RemoveAcc);
    }

    @Override
    public void didConnectionFinished(ETConnection connectionBase, JSONObject jsonData) {
        // The cast assumes every connection delivered to this listener is an ETUrlConnection. Any
        // other type throws ClassCastException.
        int connectionType= ((ETUrlConnection)connectionBase).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if(jsonData.has("resultDict")){
                JSONObject resultDict = jsonData.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                // The result is compared as a string. For example, "0" or a missing result skips
                // the switch and reaches the error callback below with the server's message.
                if (result.equals("1")) {
                    // Each case returns, so a "1" result never reaches the error callback. Login
                    // and Logoff have no case and end in the default, so a successful resultDict
                    // reply for them triggers no callback.
                    switch (connectionType){
                        case AccountRequestType_SignUp: {
                            mDelegate.didAccountRequest_SignUpFinished(message);
                        }return;
                        case AccountRequestType_UpdateLoginRecord: {
                            Member rwMember = null;
                            // When memberData is absent, rwMember stays null and is still passed
                            // to the delegate.
                            if(resultDict.has("memberData")){
                                JSONArray dataJSONArray = resultDict.optJSONArray("memberData");
                                JSONObject memberData;
                                // memberData may arrive as an array, of which only the first
                                // element is used, or as a single object. An empty array gives
                                // null to the Member constructor.
                                if(dataJSONArray == null){
                                    memberData = resultDict.optJSONObject("memberData");
                                }else{
                                    memberData = dataJSONArray.optJSONObject(0);
                                }

                                rwMember = new Member(memberData);
                            }
                            // Pixel事件 [Bankin_Purchase]
                            if( resultDict.optBoolean("hasNewBankInApproved", false)) {
                                // This runs only when the flag is present and true. A missing flag
                                // reads as false.
                                AppPixel.LogBankInPurchase(mContext);
                            }

                            // [是否顯示每日優惠]
                            boolean showDailyPromote = resultDict.optBoolean("showDailyPromote", false);
                            // [左右側彈窗開啟]
                            int showPopUpType = resultDict.optInt("showPopUpType", 0);
                            // If the reply omits them, showDailyPromote arrives as false and
                            // showPopUpType as 0.
                            mDelegate.didAccountRequest_UpdateLoginRecordFinished(rwMember, message, showDailyPromote, showPopUpType);
                        }return;
                        case AccountRequestType_ForgetPassword: {
                            mDelegate.didAccountRequest_ForgetPasswordFinished(message);
                        }return;
                        case AccountRequestType_ChangePassword: {
                            mDelegate.didAccountRequest_ChangePasswordFinished(message);
                        }return;
                        case AccountRequestType_ChangeEmail:
                        case AccountRequestType_ResendEmailConfirmation:
                        case AccountRequestType_ResetPassword: {
                            // These three types share the token parsing. Missing fields become "",
                            // and a numeric expires_in such as 3600 is read as the text "3600".
                            TokenInfo tokenInfo = new TokenInfo();
                            tokenInfo.mAccessToken = resultDict.optString("access_token", "");
                            tokenInfo.mTokenType = resultDict.optString("token_type", "");
                            tokenInfo.mAccessToken_expires = resultDict.optString("expires_in", "");
                            tokenInfo.mRefreshToken = resultDict.optString("refresh_token", "");
                            if( connectionType == AccountRequestType_ChangeEmail){
                                mDelegate.didAccountRequest_ChangeEmailFinished(message, tokenInfo);
                            }else if(connectionType == AccountRequestType_ResetPassword){
                                mDelegate.didAccountRequest_ResetPasswordFinished(message, tokenInfo);
                            }else{
                                mDelegate.didAccountRequest_ResendEmailConfirmationFinished(message, tokenInfo);
                            }
                        }return;
                        case AccountRequestType_RemoveAcc: {
                            mDelegate.didAccountRequest_RemoveAccFinished(message);
                        }return;
                        // An unknown type with a "1" result returns silently.
                        default:
                            return;
                    }
                }
            }else{
                // A top-level access_token is only treated as success for Login. For any other
                // type the switch breaks, and the error callback fires with the fallback message.
                if(jsonData.has("access_token")) {
                    switch (connectionType) {
                        case AccountRequestType_Login: {
                            TokenInfo tokenInfo = new TokenInfo();
                            tokenInfo.mAccessToken = jsonData.optString("access_token", "");
                            tokenInfo.mTokenType = jsonData.optString("token_type", "");
                            tokenInfo.mAccessToken_expires = jsonData.optString("expires_in", "");
                            tokenInfo.mRefreshToken = jsonData.optString("refresh_token", "");
                            mDelegate.didAccountRequest_LoginFinished(tokenInfo);
                        }return;
                        default:
                            break;
                    }
                }else if(jsonData.has("error_description")){
                    switch (connectionType){
                        case AccountRequestType_Login: {
                            message = jsonData.optString("error_description", "");
                        }break;
                        default:
                            break;
                    }
                }else if(jsonData.has("error")){
                    switch(connectionType){
                        case AccountRequestType_Login: {
                            message = jsonData.optString("error", "");
                        }break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every non-success reply lands here with DataReturnZero. That separates a reply the
        // server rejected from the transport errors passed through didConnectionFailed.
        if(mDelegate != null){
            mDelegate.didAccountRequest_Error(this, connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connectionBase.connectionResponseCode);
        }
    }

    // region -----ETConnectionListener -----

    @Override
    public void didConnectionFailed(ETConnection connectionBase, ETConnection.ConnectionErrorType errorType) {
        int connectionType = ((ETUrlConnection)connectionBase).connectionType;
        // Log-off transport failures are swallowed without notifying the delegate.
        if(connectionType == AccountRequestType_Logoff){
            return;
        }

        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if(mDelegate != null){
            mDelegate.didAccountRequest_Error(this, connectionType, message, errorType, connectionBase.connectionResponseCode);
        }
    }

    // endregion

    // region -----Delegate-----

    public interface Delegate {
        /**
         * This is the only abstract method. The success callbacks default to no-ops, so a delegate
         * overrides only the ones it needs.
         */
        void didAccountRequest_Error(AccountRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);

        default void didAccountRequest_SignUpFinished(String message) {}
        default void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {}
        default void didAccountRequest_UpdateLoginRecordFinished(Member member, String message, boolean showDailyPromote, int showPopUpType) {}
        default void didAccountRequest_ForgetPasswordFinished(String message) {}
        default void didAccountRequest_ChangePasswordFinished(String message) {}
        default void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {}
        default void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {}
        default void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {}
        default void didAccountRequest_RemoveAccFinished(String message) {}
    }

    // endregion
}
