/*
 * Registers the device's push token and device details with the server and reports the outcome to
 * a single delegate. UpdateDeviceToken builds a form of referrer, version, OS and model fields and
 * posts it, and the connection layer answers through didConnectionFinished or didConnectionFailed
 * on this object. The mIsUpdatingToken flag ties these steps together: it is set before posting
 * and cleared in both callbacks, so one instance runs one update at a time. A reply counts as
 * success only when its resultDict holds result "1"; every other shape becomes an error callback.
 */
package com.telroren.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.gcm.MyCampaignTrackingReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequest extends ConnectionBase implements
        ETConnection.ETConnectionListener {
    /**
     * Type code passed with the post; didConnectionFinished matches connectionType against it to
     * pick the success callback.
     */
    private static final int DeviceRequestType_UpdateDeviceToken = 1;
    /**
     * Callbacks for the token update; success carries this request and the stored member key.
     */
    public interface Delegate {
        public void didDeviceRequest_UpdateDeviceTokenFinished(
                DeviceRequest deviceRequest, String member_pkey);

        public void didDeviceRequest_Error(DeviceRequest sender,
                                           int requestType, String errorMessage, ETConnection.ConnectionErrorType errorType, int connectionErrorCode);
    }

    public Delegate mDelegate;
    /**
     * Single-flight guard shared by UpdateDeviceToken and the two connection callbacks.
     */
    private boolean mIsUpdatingToken = false;
    private String mUpdatingMemberPkey = "";
    /**
     * Used to read the Facebook deferred link while building the form, and the localized failure
     * message in the callbacks.
     */
    private Context mContext;

    public DeviceRequest(Context context) {
        mContext = context;
    }

    /**
     * Calls are dropped while an update is in flight. The flag is cleared on any response or a
     * connection failure.
     */
    public void UpdateDeviceToken(String deviceToken, Context context) {
        if (mIsUpdatingToken) {
            return;
        }
        mIsUpdatingToken = true;
        ETKeyValuePairList keyvaluePairList = new ETKeyValuePairList();

        // The referrer is looked up twice, once for the null check and once for the value; an
        // empty but non-null referrer is still sent.
        if (MyCampaignTrackingReceiver.getReferrerString(context) != null){
            keyvaluePairList.add("referrer",
                    MyCampaignTrackingReceiver.getReferrerString(context));
        }

        // Unlike the referrer, the Facebook deferred link is skipped when it is null or empty.
        if (!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(mContext))) {
            keyvaluePairList.add("fbReferrer",
                    AppGlobal.getFacebookDeferredDeepLink(mContext));
        }

        keyvaluePairList.add("deviceToken", deviceToken);
        keyvaluePairList.add("versionCode", DeviceInfo.getVersionCode(context));
        keyvaluePairList.add("versionName", DeviceInfo.getVersionName(context));
        keyvaluePairList.add("vendorID", DeviceInfo.getVentorID());
        keyvaluePairList.add("osType", "Android");
        keyvaluePairList.add("osVersion", DeviceInfo.getDeviceOSVersion());
        keyvaluePairList.add("deviceModel", DeviceInfo.getDeviceName());
        // With a selected token the authorized post is used and no memberPkey field is sent;
        // without one, the logged-in member key, if non-empty, identifies the user in the form
        // instead.
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken",
                    keyvaluePairList,
                    DeviceRequestType_UpdateDeviceToken);
        } else {
            if (AppGlobal.LoginUserPkey.length() > 0) {
                keyvaluePairList.add("memberPkey", AppGlobal.LoginUserPkey);
            }
            postRequest(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken",
                    keyvaluePairList,
                    DeviceRequestType_UpdateDeviceToken);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection eTConnection, JSONObject responseObject) {
        int requestType = ((ETUrlConnection) eTConnection).connectionType;
        // Default message, kept only when the reply lacks resultDict or parsing throws before the
        // server message is read.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if (responseObject.has("resultDict")) {
                JSONObject resultDict = responseObject
                        .getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                // Once resultDict is present its message replaces the default even on failure, so
                // an absent message gives the error callback an empty string.
                message = resultDict.optString("message", "");
                // optString turns a numeric result into text, so both 1 and "1" count as success,
                // while "0" or a missing result falls through to the error path.
                if (result.equals("1")) {
                    switch (((ETUrlConnection) eTConnection).connectionType) {
                        case DeviceRequestType_UpdateDeviceToken: {
                            mIsUpdatingToken = false;
                            mDelegate.didDeviceRequest_UpdateDeviceTokenFinished(this,
                                    mUpdatingMemberPkey);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Returning here skips the shared error report below.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for a missing resultDict, a result other than "1" or a JSON error; all are
        // reported as DataReturnZero with the connection's response code.
        mIsUpdatingToken = false;
        if (mDelegate != null) {
            mDelegate.didDeviceRequest_Error(this,
                    requestType, message, ETConnection.ConnectionErrorType.DataReturnZero, eTConnection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection eTConnection, ETConnection.ConnectionErrorType eTErrorType) {
        // A connection-layer failure keeps its own error type and always carries the localized
        // failure message.
        int requestType = ((ETUrlConnection) eTConnection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        mIsUpdatingToken = false;
        if (mDelegate != null) {
            mDelegate.didDeviceRequest_Error(this,
                    requestType, message, eTErrorType, eTConnection.connectionResponseCode);
        }
    }
}
