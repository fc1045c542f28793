package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the yes/no ("like" / "pass") API endpoints, all with authorisation.
 *
 * Methods (request type, path, params):
 * - GetList()                                   1 /api/YesNo/Listing (no params)
 * - ClickYesNo(isYes, userKey, fromYesNo)       2 /api/YesNo/Add (userKey, isYes, fromYesNo)
 * - getUnreadCount()                            3 /api/YesNo/GetUnreadCount
 * - getUnreadMatchedUserList()                  4 /api/YesNo/GetUnreadMatchedUserList
 * - requestCheckYesNoRight()                    5 /api/YesNo/CheckRight
 * - ClickYesNoList(isYesList, userKeyList)      6 /api/YesNo/AddList (isYesList "true,false", userKeyList "k1,k2")
 * - updateBothLikeReadFlag(json)                7 /api/YesNo/UpdateReadFlag (pkey = "[{'pkey':'K'}]")
 * - requestSaveListingType(listingType)         8 /api/YesNo/UpdateListingViewType (listingType int)
 *
 * Reply keys (inside resultDict): GetList / GetUnreadMatchedUserList: memberDatas [Member];
 * Add / AddList: isSuccess, errorCode, totalUnreadMatch, memberDatas, canCallInApp;
 * GetUnreadMatchedUserList: totalUnreadMatch, memberDatas, canCallInApp;
 * CheckRight: clickedYesCountToday, maxDailyLimit (-1 unlimited), becomeVIPMessage, showPopUpType;
 * GetUnreadCount: totalUnreadCount, totalUnreadMatch, totalUnreadChat, totalUnreadLike.
 * Failures may carry redirectActionType and showPopUpType.
 */
public class YesNoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    //region Delegate

    public interface Delegate {
        default void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> memberList) {}

        default void didYesNoRequest_UnreadCountFinished(int totalUnread, int totalUnreadMatch,
                                                         int totalUnreadChat, int totalUnreadLike) {}

        default void didYesNoRequest_CheckYesNoRight(int clickedYesCountToday, int maxDailyLimitForNonVIP,
                                                     String becomeVIPMessage, int showPopUpType) {}

        default void didYesNoRequest_ClickYesNoFinished(boolean isSuccess, int errorCode, int totalUnreadMatch,
                                                        ArrayList<Member> chatRecommendList, boolean canCallInApp) {}

        default void didYesNoRequest_ClickYesNoListFinished(boolean isSuccess, int errorCode, int totalUnreadMatch,
                                                            ArrayList<Member> chatRecommendList, boolean canCallInApp) {}

        default void didYesNoRequest_GetUnreadMatchedUserListFinished(int totalUnreadMatch,
                                                                      ArrayList<Member> chatRecommendList,
                                                                      boolean canCallInApp) {}

        void didYesNoRequest_Error(YesNoRequest request, int requestType, String message,
                                   int redirectActionType, int showPopUpType,
                                   ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    /**
     * Takes every reply. Unread-count replies and errors reach mUnreadDelegate only when this is
     * null.
     */
    public Delegate mDelegate;

    public interface UnreadCountDelegate {
        void didYesNoRequest_UpdateReadFlagFinished(String message);

        void didYesNoRequest_UnreadCountFinished(int totalUnread, int totalUnreadMatch,
                                                 int totalUnreadChat, int totalUnreadLike);

        void didYesNoRequest_Error(YesNoRequest request, int requestType, String message,
                                   int redirectActionType, int showPopUpType,
                                   ETConnection.ConnectionErrorType errorType, int responseCode);
    }

    /**
     * Receives the read-flag update, and the unread count and errors when mDelegate is null.
     */
    public UnreadCountDelegate mUnreadDelegate;

    //endregion

    public static final int YesNoRequestType_GetList = 1;
    public static final int YesNoRequestType_ClickYesNo = 2;
    public static final int YesNoRequestType_UnreadCount = 3;
    public static final int YesNoRequestType_GetUnreadMatchedUserList = 4;
    public static final int YesNoRequestType_CheckYesNoRight = 5;
    public static final int YesNoRequestType_ClickYesNoList = 6;
    public static final int YesNoRequestType_UpdateReadFlag = 7;
    public static final int YesNoRequestType_SaveListingType = 8;

    private Context mContext;

    public YesNoRequest(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * The card stack; no paging parameters.
     */
    public void GetList() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/YesNo/Listing", params, YesNoRequestType_GetList);
    }

    public void ClickYesNo(Boolean isYes, String memberPkey, Boolean fromYesNo) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("userKey", memberPkey);
        params.add("isYes", String.valueOf(isYes != null && isYes));
        params.add("fromYesNo", String.valueOf(fromYesNo != null && fromYesNo));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/Add", params, YesNoRequestType_ClickYesNo);
    }

    /**
     * Both lists are comma separated and paired by position, e.g. "true,false" with "k1,k2".
     */
    public void ClickYesNoList(String yesNoList, String memberPkeyList) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("isYesList", yesNoList);
        params.add("userKeyList", memberPkeyList);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/AddList", params, YesNoRequestType_ClickYesNoList);
    }

    public void requestCheckYesNoRight() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/CheckRight", params, YesNoRequestType_CheckYesNoRight);
    }

    public void getUnreadCount() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/GetUnreadCount", params, YesNoRequestType_UnreadCount);
    }

    public void getUnreadMatchedUserList() {
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/GetUnreadMatchedUserList", params, YesNoRequestType_GetUnreadMatchedUserList);
    }

    /**
     * json is the list of matched members now seen, e.g. [{'pkey':'K1'},{'pkey':'K2'}].
     */
    public void updateBothLikeReadFlag(String json) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("pkey", json);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/UpdateReadFlag", params, YesNoRequestType_UpdateReadFlag);
    }

    /**
     * listingType is sent as the number given (0 or 1). A success has no callback.
     */
    public void requestSaveListingType(int listingType) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("listingType", String.valueOf(listingType));
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/YesNo/UpdateListingViewType", params, YesNoRequestType_SaveListingType);
    }

    private ArrayList<Member> parseMembers(JSONObject resultDict) throws JSONException {
        ArrayList<Member> memberList = new ArrayList<Member>();
        JSONArray memberArray = resultDict.optJSONArray("memberDatas");
        if (memberArray == null) {
            return memberList;
        }
        for (int i = 0; i < memberArray.length(); i++) {
            Member member = new Member(memberArray.getJSONObject(i));
            // Entries without a name are dropped, as in the other listings.
            if (member.mName != null) {
                memberList.add(member);
            }
        }
        return memberList;
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        int requestType = ((ETUrlConnection) connection).connectionType;

        /*
         * {"resultDict":{"result":"1","message":"", ...}}
         */
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                if (result.equals("1")) {
                    switch (requestType) {
                        case YesNoRequestType_GetList: {
                            ArrayList<Member> memberList = parseMembers(resultDict);
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_GetListFinished(YesNoRequest.this, memberList);
                            }
                        }
                        break;

                        case YesNoRequestType_ClickYesNo:
                        case YesNoRequestType_ClickYesNoList: {
                            boolean isSuccess = resultDict.optBoolean("isSuccess", false);
                            int errorCode = resultDict.optInt("errorCode", 0);
                            int totalUnreadMatch = resultDict.optInt("totalUnreadMatch", 0);
                            boolean canCallInApp = resultDict.optBoolean("canCallInApp", false);
                            ArrayList<Member> memberList = parseMembers(resultDict);
                            if (mDelegate != null) {
                                if (requestType == YesNoRequestType_ClickYesNo) {
                                    mDelegate.didYesNoRequest_ClickYesNoFinished(isSuccess, errorCode,
                                            totalUnreadMatch, memberList, canCallInApp);
                                } else {
                                    mDelegate.didYesNoRequest_ClickYesNoListFinished(isSuccess, errorCode,
                                            totalUnreadMatch, memberList, canCallInApp);
                                }
                            }
                        }
                        break;

                        case YesNoRequestType_CheckYesNoRight:
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_CheckYesNoRight(
                                        resultDict.optInt("clickedYesCountToday", 0),
                                        resultDict.optInt("maxDailyLimit", -1),
                                        resultDict.optString("becomeVIPMessage", ""),
                                        showPopUpType);
                            }
                            break;

                        case YesNoRequestType_UnreadCount: {
                            int totalUnread = resultDict.optInt("totalUnreadCount", 0);
                            int totalUnreadMatch = resultDict.optInt("totalUnreadMatch", 0);
                            int totalUnreadChat = resultDict.optInt("totalUnreadChat", 0);
                            int totalUnreadLike = resultDict.optInt("totalUnreadLike", 0);
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_UnreadCountFinished(totalUnread, totalUnreadMatch,
                                        totalUnreadChat, totalUnreadLike);
                            } else if (mUnreadDelegate != null) {
                                mUnreadDelegate.didYesNoRequest_UnreadCountFinished(totalUnread, totalUnreadMatch,
                                        totalUnreadChat, totalUnreadLike);
                            }
                        }
                        break;

                        case YesNoRequestType_GetUnreadMatchedUserList: {
                            int totalUnreadMatch = resultDict.optInt("totalUnreadMatch", 0);
                            boolean canCallInApp = resultDict.optBoolean("canCallInApp", false);
                            ArrayList<Member> memberList = parseMembers(resultDict);
                            if (mDelegate != null) {
                                mDelegate.didYesNoRequest_GetUnreadMatchedUserListFinished(totalUnreadMatch,
                                        memberList, canCallInApp);
                            }
                        }
                        break;

                        case YesNoRequestType_UpdateReadFlag:
                            if (mUnreadDelegate != null) {
                                mUnreadDelegate.didYesNoRequest_UpdateReadFlagFinished(message);
                            }
                            break;

                        case YesNoRequestType_SaveListingType:
                            break;
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyError(requestType, message, redirectActionType, showPopUpType,
                ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        notifyError(requestType, message, 0, 0, errorType, connection.connectionResponseCode);
    }

    private void notifyError(int requestType, String message, int redirectActionType, int showPopUpType,
                             ETConnection.ConnectionErrorType errorType, int responseCode) {
        if (mDelegate != null) {
            mDelegate.didYesNoRequest_Error(YesNoRequest.this, requestType, message,
                    redirectActionType, showPopUpType, errorType, responseCode);
        } else if (mUnreadDelegate != null) {
            mUnreadDelegate.didYesNoRequest_Error(YesNoRequest.this, requestType, message,
                    redirectActionType, showPopUpType, errorType, responseCode);
        }
    }
}
