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
 * The combined unread-count poll behind the tab badges (BadgeReloadHelper), with authorisation.
 *
 * Methods (request type, path, params):
 * - getUnreadCount()   1 /api/UnreadCount/Get (no params)
 *
 * Reply keys (inside resultDict, all ints): totalUnreadCount (sum of the others),
 * chatUnreadCount (unread chat messages), browseRecordUnreadCount (unread "who viewed me"),
 * yesNoUnreadCount (matches not yet seen), noticeUnreadCount (unread blog-like notices).
 * Delivered to Delegate.didUnreadCountRequest_GetUnreadCountFinished in that order.
 */
public class UnreadCountRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    public interface Delegate {
        void didUnreadCountRequest_GetUnreadCountFinished(UnreadCountRequest request, int totalUnreadCount,
                                                          int chatUnreadCount, int browseRecordUnreadCount,
                                                          int yesNoUnreadCount, int noticeUnreadCount);

        void didUnreadCountRequest_Error(UnreadCountRequest request, int requestType, String message,
                                         ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    public Delegate mDelegate;

    public static final int UnreadCountRequestType_GetUnreadCount = 1;

    private Context mContext;

    public UnreadCountRequest(Context context) {
        super();
        this.mContext = context;
    }

    public void getUnreadCount() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/UnreadCount/Get", params, UnreadCountRequestType_GetUnreadCount);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        /*
         * {"resultDict":{"result":"1","message":"","totalUnreadCount":3,"chatUnreadCount":1,
         * "browseRecordUnreadCount":1,"yesNoUnreadCount":1,"noticeUnreadCount":0}}
         */
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");

                if (result.equals("1")) {
                    if (mDelegate != null && requestType == UnreadCountRequestType_GetUnreadCount) {
                        mDelegate.didUnreadCountRequest_GetUnreadCountFinished(UnreadCountRequest.this,
                                resultDict.optInt("totalUnreadCount", 0),
                                resultDict.optInt("chatUnreadCount", 0),
                                resultDict.optInt("browseRecordUnreadCount", 0),
                                resultDict.optInt("yesNoUnreadCount", 0),
                                resultDict.optInt("noticeUnreadCount", 0));
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate != null) {
            mDelegate.didUnreadCountRequest_Error(UnreadCountRequest.this, requestType, message,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didUnreadCountRequest_Error(UnreadCountRequest.this, requestType, message,
                    errorType, connection.connectionResponseCode);
        }
    }
}
