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
 * Blocks, reports and unblocks members, with authorisation.
 *
 * Methods (request type, path, params):
 * - addReportUser(userKey, reasonKey)   1 /api/ReportUser/Add (userKey, reasonKey; "0" = block only,
 *                                         other = a 'reportuserreason' option id)
 * - removeReportUser(userKey)           2 /api/ReportUser/Remove (userKey) = unblock
 */
public class ReportUserRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    public interface Delegate {
        default void didReportUserRequest_AddFinished(String message) {}

        default void didReportUserRequest_RemoveFinished(String message) {}

        void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message,
                                        ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    /**
     * May be null; callers clear it to send a block silently.
     */
    public Delegate mDelegate;

    public static final int ReportUserRequestType_Add = 1;
    public static final int ReportUserRequestType_Remove = 2;

    private Context mContext;

    public ReportUserRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void addReportUser(String userKey, String reasonKey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("userKey", userKey);
        params.add("reasonKey", reasonKey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/ReportUser/Add", params, ReportUserRequestType_Add);
    }

    public void removeReportUser(String userKey) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("userKey", userKey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/ReportUser/Remove", params, ReportUserRequestType_Remove);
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
                    if (mDelegate != null) {
                        switch (requestType) {
                            case ReportUserRequestType_Add:
                                mDelegate.didReportUserRequest_AddFinished(message);
                                break;
                            case ReportUserRequestType_Remove:
                                mDelegate.didReportUserRequest_RemoveFinished(message);
                                break;
                        }
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate != null) {
            mDelegate.didReportUserRequest_Error(ReportUserRequest.this, requestType, message,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didReportUserRequest_Error(ReportUserRequest.this, requestType, message,
                    errorType, connection.connectionResponseCode);
        }
    }
}
