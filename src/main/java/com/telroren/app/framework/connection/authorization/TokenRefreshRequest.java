/*
 * Exchanges a refresh token for a new access token and reports the outcome to a single delegate.
 * doRefreshToken posts the refresh token, with grant_type "refresh_token", to the endpoint set in
 * TokenHelper. The reply handlers turn the response into a TokenInfo or an error code. Invalid
 * tells the delegate the refresh token is unusable, while Error marks a failure that TokenHelper
 * may retry.
 */
package com.telroren.app.framework.connection.authorization;

import android.graphics.Bitmap;

import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import org.json.JSONObject;

public class TokenRefreshRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    public static final int TokenRefreshRequestType_RefreshToken = 0;

    public static final int TokeRefreshRequestError_Error = 0;
    public static final int TokenRefreshRequestError_Invalid = 1;

    public Delegate mDelegate;

    public TokenRefreshRequest() {

    }

    public void doRefreshToken(TokenInfo tokenInfo) {
        // A missing, empty or "n/a" refresh token fails as Invalid without a network call.
        if (tokenInfo.mRefreshToken == null || tokenInfo.mRefreshToken.length() == 0 || tokenInfo.mRefreshToken.equalsIgnoreCase("n/a")) {
            mDelegate.didTokenRefreshFail(TokenRefreshRequestError_Invalid);
            return;
        }

        ETKeyValuePairList postData = new ETKeyValuePairList();
        // These form fields follow the OAuth 2 refresh-token grant.
        postData.add("refresh_token", tokenInfo.mRefreshToken);
        postData.add("grant_type", "refresh_token");

        String apiLink = TokenHelper.AppRefreshTokenAPIPage;
        postRequest(apiLink, postData, TokenRefreshRequestType_RefreshToken);
    }

    //Reply handlers
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        int apiType = ((ETUrlConnection) connection).connectionType;

        // Only replies of type 0 are handled; any other type gets no callback.
        if (apiType == TokenRefreshRequestType_RefreshToken) {
            // Any exception here, including one from a null reply, skips the return and falls
            // through to the Error report below.
            try {
                //Valid
                if (jsonObject.has("access_token")) {
                    // The token is built from the reply, so its create date is the parse time. Its
                    // refresh token becomes the reply's refresh_token, or null if the reply has
                    // none.
                    TokenInfo tokenInfo = new TokenInfo(jsonObject);
                    mDelegate.didTokenRefreshFinish(tokenInfo);
                } else if (jsonObject.has("error")) {
                    //Error
                    int errorType = TokenRefreshRequestError_Invalid;
                    // An "error" key is treated as a rejected refresh token, which TokenHelper
                    // does not retry.
                    mDelegate.didTokenRefreshFail(errorType);
                } else {
                    //Another
                    mDelegate.didTokenRefreshFail(TokeRefreshRequestError_Error);
                }

                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Error
            mDelegate.didTokenRefreshFail(TokeRefreshRequestError_Error);
        }
    }

    /**
     * Image replies are ignored.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap image) {}

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Transport failures count as the retryable Error.
        mDelegate.didTokenRefreshFail(TokeRefreshRequestError_Error);
    }

    //Delegate
    public interface Delegate {
        void didTokenRefreshFinish(TokenInfo tokenInfo);

        void didTokenRefreshFail(int error);
    }
}
