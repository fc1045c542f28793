package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a comment or question to the support inbox, with authorisation.
 *
 * Methods (request type, path, params):
 * - addComment(content)   1 /api/UserComment/Add (content)
 */
public class UserCommentRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    public interface Delegate {
        void didUserCommentRequest_AddCommentFinished(String message);

        void didUserCommentRequest_Error(UserCommentRequest request, int requestType, String message,
                                         ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public Delegate mDelegate;

    public static final int UserCommentRequestType_AddComment = 1;

    private Context mContext;

    public UserCommentRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void addComment(String content) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("content", content);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UserComment/Add", params, UserCommentRequestType_AddComment);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        /*
         * {"resultDict":{"result":"1","message":""}}
         */
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");

                if (result.equals("1")) {
                    if (mDelegate != null && requestType == UserCommentRequestType_AddComment) {
                        mDelegate.didUserCommentRequest_AddCommentFinished(message);
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate != null) {
            mDelegate.didUserCommentRequest_Error(UserCommentRequest.this, requestType, message,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didUserCommentRequest_Error(UserCommentRequest.this, requestType, message,
                    errorType, connection.connectionResponseCode);
        }
    }
}
