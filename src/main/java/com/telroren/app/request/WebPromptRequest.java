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
 * Asks the server whether a web prompt should be shown, with authorisation.
 *
 * Methods (request type, path, params):
 * - requestWebPromptWithAction(action)   1 /api/WebPrompt/RequestShowWebView (action: 0 none,
 *                                          1 open app, 2 re-active, 3 login)
 *
 * Reply keys (inside resultDict): code (int), title, url. A prompt is shown only for result "1"
 * with a non-empty url; anything else goes to the error callback (nothing to show).
 */
public class WebPromptRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    public interface WebPromptRequestDelegate {
        void didWebPromptRequest_RequestShowWebViewFinished(int code, String message, String title, String url);

        void didWebPromptRequest_Error(WebPromptRequest request, int requestType, String message,
                                       ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public WebPromptRequestDelegate mDelegate;

    public static final int WebPromptRequestType_RequestShowWebView = 1;

    private Context mContext;

    public WebPromptRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void requestWebPromptWithAction(int action) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("action", String.valueOf(action));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/WebPrompt/RequestShowWebView", params, WebPromptRequestType_RequestShowWebView);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        /*
         * {"resultDict":{"result":"1","message":"","code":0,"title":"","url":""}}
         */
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                String url = resultDict.optString("url", "");

                if (result.equals("1") && !url.trim().isEmpty()) {
                    if (mDelegate != null) {
                        mDelegate.didWebPromptRequest_RequestShowWebViewFinished(
                                resultDict.optInt("code", 0), message,
                                resultDict.optString("title", ""), url);
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate != null) {
            mDelegate.didWebPromptRequest_Error(WebPromptRequest.this, requestType, message,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didWebPromptRequest_Error(WebPromptRequest.this, requestType, message,
                    errorType, connection.connectionResponseCode);
        }
    }
}
