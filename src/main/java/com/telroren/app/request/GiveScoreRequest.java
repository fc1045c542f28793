/*
 * Makes two authenticated calls under /api/AndroidCampaign: one fetches a code, comment and
 * commentPkey, the other posts those back with a Google user name. Each post carries a
 * request-type constant that returns as connectionType, so didConnectionFinished can pick the
 * matching success callback on mDelegate. A reply without resultDict, with a result other than
 * "1", or that fails to parse goes to didGiveScoreRequest_Error with DataReturnZero, while
 * transport failures pass on their own error type.
 */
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

public class GiveScoreRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * request type
     */
    public final static int GiveScoreRequestType_GetCodeOrCM = 1;
    /**
     * Tags matched against connectionType when a reply arrives.
     */
    public final static int GiveScoreRequestType_SaveGoogleUserName = 2;
    /**
     * Used only to load the default Connection_Fail_Message text.
     */
    private Context mContext;
    public Delegate mDelegate;

    public GiveScoreRequest(Context context) {
        this.mContext = context;
    }

    public void getCodeOrCM() {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        // Sends an empty body through the authenticated post.
        postRequestWithAuth(AppGlobal.Server_Api + "/api/AndroidCampaign/GiveScore", pairList, GiveScoreRequestType_GetCodeOrCM);
    }

    /**
     * The first three arguments match the fields returned by the GetCodeOrCM reply and are sent as
     * given.
     */
    public void saveGoogleUserName(String code, String comment, String commentPkey, String googleUserName) {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("Code", code);
        pairList.add("Comment", comment);
        pairList.add("CommentPkey", commentPkey);
        pairList.add("GoogleUsername", googleUserName);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/AndroidCampaign/SaveGoogleUserName", pairList, GiveScoreRequestType_SaveGoogleUserName);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int request = urlConnection.connectionType;
        /**
         * Retun JSON
         * {
         * "resultDict": {
         * "result": "1",
         * "message": "",
         * "code": "",
         * "comment": "",
         * "commentPkey": ""
         * }
         * }
         * //GoogleUsername
         * {"resultDict":{"result":"1","message":""}}
         */

        String app_Message = mContext.getResources().getString(
                R.string.Connection_Fail_Message);


        String result = "";
        String code = "";
        String comment = "";
        String commentPkey = "";
        try {
            // A reply without resultDict skips straight to the error callback with the default
            // message.
            if (json.has("resultDict")) {
                JSONObject jsonObjectCulture = json
                        .getJSONObject("resultDict");
                result = jsonObjectCulture.optString("result", "");
                String serverMessage = jsonObjectCulture.optString("message", "");
                // An empty server message keeps the Connection_Fail_Message default, so the error
                // callback gets the resource text instead of "".
                if (!serverMessage.isEmpty()) {
                    app_Message = serverMessage;
                }


                if (result != null && result.equals("1")) {

                    switch (request) {
                        case GiveScoreRequestType_GetCodeOrCM:
                            // Missing code, comment or commentPkey fields reach the delegate as ""
                            // rather than null.
                            code = jsonObjectCulture.optString("code", "");
                            comment = jsonObjectCulture.optString("comment", "");
                            commentPkey = jsonObjectCulture.optString("commentPkey", "");
                            // mDelegate is null-checked on success, as on the error path, so a
                            // response arriving with no delegate set is ignored.
                            if (mDelegate != null) {
                                mDelegate.didGiveScoreRequest_GetCodeOrCMFinished(code, comment, commentPkey);
                            }
                            break;
                        case GiveScoreRequestType_SaveGoogleUserName:
                            if (mDelegate != null) {
                                mDelegate.didGiveScoreRequest_SaveGoogleUserNameFinished();
                            }
                            break;
                    }
                    // Returning here keeps a successful reply from also reaching the error
                    // callback; a result of "1" with an unknown tag returns with no callback at
                    // all.
                    return;
                }
            }
        } catch (JSONException e) {
            // Only getJSONObject can throw here, when resultDict is not an object; the trace is
            // printed and the error callback follows.
            e.printStackTrace();
        }

        /**
         * 出現API回傳錯誤的狀況
         */

        if (mDelegate != null) {
            mDelegate.didGiveScoreRequest_Error(GiveScoreRequest.this, request,
                    app_Message,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }

    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int request = urlConnection.connectionType;

         /**
         * 出現API回傳錯誤的狀況
         */

        String app_Message = mContext.getResources().getString(
                    R.string.Connection_Fail_Message);

        // Passes the transport's own error type, always with the default message.
        if (mDelegate != null) {
            mDelegate.didGiveScoreRequest_Error(GiveScoreRequest.this, request,
                    app_Message, errorType, connection.connectionResponseCode);
        }
    }

    public interface Delegate {
        void didGiveScoreRequest_GetCodeOrCMFinished(String code, String comment, String commentPkey);

        void didGiveScoreRequest_SaveGoogleUserNameFinished();

        void didGiveScoreRequest_Error(GiveScoreRequest request,
                                       int requestType, String message,
                                       ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
