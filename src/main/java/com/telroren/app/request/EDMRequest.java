/*
 * Sends three account calls to the server, validating a supplied user token, confirming an email
 * address and resetting a password, and hands each result to a delegate. Each request method posts
 * a form tagged with its type code, and the connection layer answers through didConnectionFinished
 * or didConnectionFailed, which use that code to choose the delegate callback. requestEDMToken
 * also replaces the static TokenHelper.Selected_TokenInfo before posting with authorization, so it
 * changes state that other code reading that field sees. A success must carry result "1" plus a
 * non-empty access token and refresh token, which are wrapped in a new TokenInfo for the callback.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EDMRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Type codes carried on the connection and matched in didConnectionFinished; callers can
     * compare them with the requestType given to didEDMRequest_Error.
     */
    public static final int EDMRequestType_GetEDMToken = 1;
    public static final int EDMRequestType_ConfirmEmail = 2;
    public static final int EDMRequestType_ResetPassword = 3;

    /**
     * The three success callbacks have empty defaults, so an implementer overrides only those it
     * needs; only the error callback must be written.
     */
    public interface Delegate {

        default void didEDMRequest_GetEDMTokenFinished(String message, TokenInfo tokenInfo) {
        }

        default void didEDMRequest_ConfirmEmailFinished(String message, TokenInfo tokenInfo) {
        }

        default void didEDMRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {
        }

        public void didEDMRequest_Error(EDMRequest sender, int requestType, String errorMessage,
                                        ETConnection.ConnectionErrorType errorType, int connectionErrorCode);
    }

    public Delegate mDelegate;
    private boolean mIsUpdatingToken = false;
    private String mUpdatingMemberPkey = "";
    private Context mContext;

    public EDMRequest(Context context) {
        mContext = context;
    }

    public void requestEDMToken(String token, String mailUserKey) {
        // The given token becomes the current token for the validation call
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.mAccessToken = token;
        tokenInfo.mTokenType = "Bearer";
        // The expiry "7200" and refresh token "N/A" are fixed placeholders for the supplied token;
        // the expiry lies past TokenHelper's one-hour refresh margin, so no refresh is tried.
        tokenInfo.mAccessToken_expires = "7200";
        tokenInfo.mRefreshToken = "N/A";
        // The token set here stays in the static TokenHelper field after this method returns, so
        // it is shared with any other code that reads it.
        TokenHelper.Selected_TokenInfo = tokenInfo;

        ETKeyValuePairList keyvaluePairList = new ETKeyValuePairList();
        keyvaluePairList.add("userKey", mailUserKey);
        keyvaluePairList.add("needNewAccessToken", "true");
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/ValidateUserToken",
                keyvaluePairList,
                EDMRequestType_GetEDMToken);
    }

    /**
     * Email confirmation goes out without authorization but uses the same success rule as the
     * token call, so its reply must also include a token pair to count as success.
     */
    public void requestConfirmEmail(String email, String confirmCode) {
        ETKeyValuePairList keyvaluePairList = new ETKeyValuePairList();
        keyvaluePairList.add("Email", email);
        keyvaluePairList.add("code", confirmCode);
        keyvaluePairList.add("isWebView", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/ConfirmEmail",
                keyvaluePairList,
                EDMRequestType_ConfirmEmail);
    }

    /**
     * Password reset follows the same rule: without a non-empty access and refresh token in the
     * reply, the delegate gets an error instead of the reset callback.
     */
    public void requestResetPassword(String email, String confirmCode, String newPassword) {
        ETKeyValuePairList keyvaluePairList = new ETKeyValuePairList();
        keyvaluePairList.add("Email", email);
        keyvaluePairList.add("code", confirmCode);
        keyvaluePairList.add("Password", newPassword);
        keyvaluePairList.add("isWebView", "false");
        postRequest(AppGlobal.Server_Api + "/api/Account/ResetPassword",
                keyvaluePairList,
                EDMRequestType_ResetPassword);
    }

    @Override
    public void didConnectionFinished(ETConnection eTConnection, JSONObject responseObject) {
        int requestType = ((ETUrlConnection) eTConnection).connectionType;
        // Default message, replaced by the server's message, possibly empty, as soon as resultDict
        // is read.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if (responseObject.has("resultDict")) {
                JSONObject resultDict = responseObject
                        .getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                // result is compared as text, so a numeric 1 in the reply also matches.
                if (result.equals("1")) {
                    // All four token fields are copied as strings, and a missing field becomes an
                    // empty string.
                    TokenInfo tokenInfo = new TokenInfo();
                    tokenInfo.mAccessToken = resultDict.optString("access_token", "");
                    tokenInfo.mTokenType = resultDict.optString("token_type", "");
                    tokenInfo.mAccessToken_expires = resultDict.optString("expires_in", "");
                    tokenInfo.mRefreshToken = resultDict.optString("refresh_token", "");

                    // A reply with result 1 but an empty access or refresh token falls to the
                    // DataReturnZero error below with the server's message; for example,
                    // access_token "abc" with no refresh_token reports an error.
                    if (tokenInfo.mAccessToken.length() != 0 &&
                            tokenInfo.mRefreshToken.length() != 0) {
                        // With no delegate the parsed token is discarded and the method returns
                        // without taking the error path either.
                        if (mDelegate == null) {
                            return;
                        }
                        switch (((ETUrlConnection) eTConnection).connectionType) {
                            case EDMRequestType_GetEDMToken: {
                                mDelegate.didEDMRequest_GetEDMTokenFinished(message, tokenInfo);
                                break;
                            }
                            case EDMRequestType_ConfirmEmail: {
                                mDelegate.didEDMRequest_ConfirmEmailFinished(message, tokenInfo);
                                break;
                            }
                            case EDMRequestType_ResetPassword: {
                                mDelegate.didEDMRequest_ResetPasswordFinished(message, tokenInfo);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Returning here skips the shared error report below, including for an
                        // unknown type code.
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Covers a missing resultDict, a result other than 1, a missing token and a JSON error
        // alike, all as DataReturnZero.
        if (mDelegate != null) {
            mDelegate.didEDMRequest_Error(this,
                    requestType, message, ETConnection.ConnectionErrorType.DataReturnZero, eTConnection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection eTConnection, ETConnection.ConnectionErrorType eTErrorType) {
        // Transport failures keep the connection's error type and use the localized failure text.
        int requestType = ((ETUrlConnection) eTConnection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didEDMRequest_Error(this,
                    requestType, message, eTErrorType, eTConnection.connectionResponseCode);
        }
    }
}
