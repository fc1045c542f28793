/*
 * Holds the selected access token and gates authorized requests on its expiry.
 * checkTokenAndPostRequest either sends a request, queues it behind a token refresh, or cancels
 * it. The refresh result comes back through the Delegate callbacks: on success they save the new
 * token and start the queue, and on failure they retry and finally cancel it. The selected token
 * is static while the refresh state belongs to the instance. init must run first so that saves
 * have a context and refreshes have an endpoint.
 */
package com.telroren.app.framework.connection.authorization;

import android.content.Context;

import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ConnectionThread;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

public class TokenHelper implements TokenRefreshRequest.Delegate {
    public static TokenHelper SharedTokenHelper;
    public static TokenHelper sharedHelper() {
        if (SharedTokenHelper == null) {
            SharedTokenHelper = new TokenHelper();
        }

        return SharedTokenHelper;
    }

    private static final String SAVE_TOKEN_KEY = "Default";
    public static TokenInfo Selected_TokenInfo;

    /**
     * A refresh that fails five times with a retryable error gives up. An Invalid error gives up
     * at once.
     */
    private static final int REFRESH_RETRY_COUNT = 5;
    public static String AppRefreshTokenAPIPage = "";

    private Context mContext;
    private TokenRefreshRequest mTokenRefreshRequest;
    private boolean mIsRefreshing;
    private int mRetryCount;
    private ArrayList<RequestData> mRequestQueue;

    public TokenHelper() {
        mTokenRefreshRequest = new TokenRefreshRequest();
        mTokenRefreshRequest.mDelegate = this;
        mRequestQueue = new ArrayList<>();
    }

    public void init(Context context, String api) {
        // The application context is kept, so saving a token does not hold on to an activity.
        mContext = context.getApplicationContext();
        TokenHelper.AppRefreshTokenAPIPage = api;
    }
    
    public void checkTokenAndPostRequest(ConnectionBase request, ETConnection connection) {
        RequestData requestData = new RequestData(request, connection);
        // Example with expires_in 7200: at 4000 s after creation the token is not yet expired but
        // is within 3600 s of expiry. A refresh therefore starts, and the request still goes out
        // with the current token. At 8000 s the token has expired, so the request waits in the
        // queue for the new token.
        if (Selected_TokenInfo == null) {
            // With no token, the request is finished at once with TokenMissing and never reaches
            // the network.
            requestData.cancelRequest(ETConnection.ConnectionErrorType.TokenMissing);
        } else if (Selected_TokenInfo.isExpire()) {
            refreshSelectedTokenInfo();
            mRequestQueue.add(requestData);
        } else if (Selected_TokenInfo.isExpire(3600)) {
            refreshSelectedTokenInfo();
            requestData.startRequest();
        } else {
            requestData.startRequest();
        }
    }

    public void refreshSelectedTokenInfo() {
        // Only one refresh runs at a time. Later callers rely on the running refresh, whose result
        // starts the queue.
        if (mIsRefreshing) {
            //Skip because refreshing
            return;
        }

        // The retry count starts at zero for each refresh cycle.
        mRetryCount = 0;
        mIsRefreshing = true;
        mTokenRefreshRequest.doRefreshToken(Selected_TokenInfo);
    }

    //Delegate
    @Override
    public void didTokenRefreshFinish(TokenInfo tokenInfo) {
        //Save token
        TokenHelper.Selected_TokenInfo = tokenInfo;
        TokenHelper.SaveSelectedToken(mContext);

        //Start other request
        for (RequestData requestData : mRequestQueue) {
            requestData.startRequest();
        }
        // Queued requests start with the new token already in Selected_TokenInfo. The refreshing
        // flag is cleared only after the queue has been started.
        mRequestQueue.clear();
        mIsRefreshing = false;
    }

    @Override
    public void didTokenRefreshFail(int error) {
        //Check type of error
        if (error == TokenRefreshRequest.TokenRefreshRequestError_Invalid) {
            // An Invalid error clears both the saved and the selected token and sets the count to
            // the limit, so no retry follows. Trace for other errors: failures one to four each
            // retry, and the fifth cancels the queue.
            TokenHelper.ClearSavedToken(mContext);
            mRetryCount = REFRESH_RETRY_COUNT;
        } else {
            mRetryCount++;
        }

        //Check retry time
        if (mRetryCount >= REFRESH_RETRY_COUNT) {
            // Each queued request is finished with TokenRefreshError.
            for (RequestData requestData : mRequestQueue) {
                requestData.cancelRequest(ETConnection.ConnectionErrorType.TokenRefreshError);
            }
            mRequestQueue.clear();
            mIsRefreshing = false;
        } else {
            mTokenRefreshRequest.doRefreshToken(Selected_TokenInfo);
        }
    }

    //Save & Load Selected Token
    public static void SaveSelectedToken(Context context) {
        // Does nothing when no token is selected.
        if (TokenHelper.Selected_TokenInfo != null) {
            TokenInfo.SaveToken(context, SAVE_TOKEN_KEY, TokenHelper.Selected_TokenInfo);
        }
    }

    public static void LoadSelectedToken(Context context) {
        // Yields null when nothing is stored under the key or the stored text fails to parse.
        TokenHelper.Selected_TokenInfo = TokenInfo.LoadToken(context, SAVE_TOKEN_KEY);
    }

    public static void ClearSavedToken(Context context) {
        TokenHelper.Selected_TokenInfo = null;
        TokenInfo.ClearToken(context, SAVE_TOKEN_KEY);
    }

    /**
     * Pairs a request with its connection so it can be started or cancelled later.
     */
    class RequestData {
        private ConnectionBase mRequest;
        private ETConnection mConnection;
        public RequestData(ConnectionBase request, ETConnection connection) {
            mRequest = request;
            mConnection = connection;
        }

        public void startRequest() {
            ConnectionThread.runConnectionInNewThread(mRequest, mConnection);
        }

        /**
         * Cancelling sets the error type on the connection and calls its didMessageFinished
         * instead of running it. It assumes the connection is an ETUrlConnection.
         */
        public void cancelRequest(ETConnection.ConnectionErrorType error) {
            ((ETUrlConnection) mConnection).connectionErrorType = error;
            ((ETUrlConnection) mConnection).didMessageFinished();
        }
    }
}
