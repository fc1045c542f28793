/*
 * Sends a batch of exception logs to the server's AddExceptionDetails endpoint and reports success
 * or failure to a single delegate. doAddException flags each log as sent and posts the batch as
 * one JSON array. The reply handlers turn the response into a boolean passed to
 * didAddExceptionLogFinished.
 */
package com.telroren.app.framework.connection.authorization;

import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class AppExceptionLogRequest extends ConnectionBase {
    public static final int AppExceptionLogRequestType_AddExceptionLog = 1;

    public AppExceptionLogRequestDelegate mDelegate;

    public AppExceptionLogRequest() {
    }

    public void doAddException(ArrayList<AppExceptionLog> mAppExceptionLogs) {
        String jsonData = "";
        for (int i = 0; i < mAppExceptionLogs.size(); i++) {
            AppExceptionLog appExceptionLog = mAppExceptionLogs.get(i);
            // The flags are set before the post, on the caller's own objects. After a success, the
            // helper uses them to tell which entries were in this batch when it prunes.
            appExceptionLog.exSent = true;

            jsonData += (jsonData.isEmpty() ? "" : ",") + appExceptionLog.toJSONString();
        }

        ETKeyValuePairList postData = new ETKeyValuePairList();
        // Example: two logs give exData "[{...},{...}]", and an empty list gives "[]".
        postData.add("exData", "[" + jsonData + "]");

        String apiLink = AppGlobal.Server_Api + "/api/General/AddExceptionDetails";
        // Sent with request type 1, which didConnectionFinished checks.
        postRequestWithAuth(apiLink, postData, AppExceptionLogRequestType_AddExceptionLog);
    }

    //Reply handlers
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        int apiType = ((ETUrlConnection) connection).connectionType;

        try {
            if (jsonObject.has("resultDict")) {
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String mes = resultDict.optString("message", "");
                String result = resultDict.optString("result", "");
                // Success requires resultDict.result to equal the string "1". Any other value, a
                // missing resultDict or a JSONException reports false.
                if (result.equals("1")) {
                    switch (apiType) {
                        case AppExceptionLogRequestType_AddExceptionLog:
                            mDelegate.didAddExceptionLogFinished(true);
                            break;
                    }
                    // This returns even when the type does not match, so such a reply gets no
                    // callback.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Error
        if (mDelegate != null) {
            mDelegate.didAddExceptionLogFinished(false);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Transport failures report false, which keeps the logs queued in the helper.
        if (mDelegate != null) {
            mDelegate.didAddExceptionLogFinished(false);
        }
    }

    //Delegate
    public interface AppExceptionLogRequestDelegate {
        void didAddExceptionLogFinished(boolean isSuccess);
    }
}
