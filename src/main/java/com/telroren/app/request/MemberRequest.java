/*
 * Sends member-related POST requests and hands parsed replies to one of four listener fields.
 * Those requests cover listings, detail and edit fetches, profile updates, browse records, the
 * daily promotion and the listing view type. Each sending method tags its connection with a
 * MemberRequestType constant, and didConnectionFinished reads that tag back to pick a parser. A
 * missing resultDict, a result of "0", a failed case condition or a JSON error all end in an error
 * callback typed DataReturnZero. Failures go only to the first non-null field in the order
 * mDelegate, mUpdateDelegate, mEditDelegate, mUnreadDelegate. showDailyPromote can skip the
 * network and feed cached after-login data through the same parser.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.AccountHelper;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Tags read back from connectionType; the browse-record listing reuses GetMemberList so its
     * reply is parsed as a member list.
     */
    public static final int MemberRequestType_GetMemberList = 1;
    public static final int MemberRequestType_GetMemberDetail = 2;
    public static final int MemberRequestType_GetBrowseRecordList = 3;
    public static final int MemberRequestType_GetFavouriteList = 4;
    public static final int MemberRequestType_GetMemberEdit = 5;
    public static final int MemberRequestType_UpdateMemberDetail = 6;
    public static final int MemberRequestType_BrowseRecordUnreadCount = 7;
    public static final int MemberRequestType_BrowseRecordUpdateReadFlag = 8;
    public static final int MemberRequestType_ShowDailyPromote = 9;
    public static final int MemberRequestType_UpdateListingType = 10;
    public static final int MemberRequestType_GetNoBrowseRecordListing = 11;
    /**
     * Result codes as strings; the list parser passes the raw result to
     * didMemberRequest_GetMemberListFinished, so callers can compare it against these.
     */
    public static final String BrowseRecordResultCode_Success = "1";
    public static final String BrowseRecordResultCode_UploadPhoto = "2";
    public static final String BrowseRecordResultCode_UpdateProfile = "3";
    public static final String BrowseRecordResultCode_BecomeVIP = "4";
    public static final String BrowseRecordResultCode_PromoCode = "5";
    public static final String BrowseRecordResultCode_PromoCM = "6";
    public static final String BrowseRecordResultCode_PromoCode_BecomeVIP = "7";
    /**
     * Success callbacks go to specific fields per request type, and mDelegate takes priority
     * wherever it is one of the options.
     */
    public Delegate mDelegate = null;
    public UpdateMemberDetailDelegate mUpdateDelegate = null;
    public MemberEditDelegate mEditDelegate = null;
    public BrowseRecordUnreadCountDelegate mUnreadDelegate = null;
    private Context mContext = null;

    public MemberRequest(Context rContext) {
        this.mContext = rContext;
    }

    public void getMemberDetail(String rUserKey) {
        getMemberDetail(rUserKey, true);
    }

    /**
     * Both modes hit the same endpoint; the tag alone decides which Member constructor parses the
     * reply. For example, false selects GetMemberEdit and the two-argument constructor.
     */
    public void getMemberDetail(String rUserKey, boolean isViewMode) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("userKey", rUserKey);
        postArgs.add("viewmode", isViewMode);
        int type = MemberRequestType_GetMemberEdit;
        if (isViewMode) {
            type = MemberRequestType_GetMemberDetail;
        }
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/Get", postArgs, type);
    }

    public void getMemberList(String rType) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("Type", rType);

        // Uses the no-retry variant, unlike the detail fetch above.
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Member/Listing", postArgs, MemberRequestType_GetMemberList);
    }

    public void updateMemberDetail(String rField, String rValue) {
        updateMemberDetail(new String[][]{{rField, rValue}});
    }

    /**
     * Each inner array is {field, value} and needs at least two entries. A null or blank value is
     * replaced by the literal "[EMPTY]", so {{"nickname", " "}} sends nickname=[EMPTY].
     */
    public void updateMemberDetail(String[][] rFieldPairs) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        for (int i = 0; i < rFieldPairs.length; i++) {
            String value = "[EMPTY]";
            if (rFieldPairs[i][1] != null && !rFieldPairs[i][1].trim().isEmpty()) {
                value = rFieldPairs[i][1];
            }
            postArgs.add(rFieldPairs[i][0], value);
        }

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Manage/Edit", postArgs, MemberRequestType_UpdateMemberDetail);
    }

    public void getBrowseRecordList() {
        // The empty firstShowTime and page strings are sent as they are, not omitted.
        getBrowseRecordList("", "");
    }

    /**
     * The reply reaches didMemberRequest_GetMemberListFinished with firstShowTime and lastPage
     * taken from the server.
     */
    public void getBrowseRecordList(String rFirstShowTime, String rPage) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("firstShowTime", rFirstShowTime);
        postArgs.add("page", rPage);

        // Parsed as a member list response
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/BrowseRecord/Listing", postArgs, MemberRequestType_GetMemberList);
    }

    /**
     * Has an empty body; the count comes back as totalUnreadCount.
     */
    public void getBrowseRecordUnreadCount() {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BrowseRecord/GetUnreadCount", postArgs, MemberRequestType_BrowseRecordUnreadCount);
    }

    public void updateBrowseRecordReadFlag(String rPkey) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("pkey", rPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BrowseRecord/UpdateReadFlag", postArgs, MemberRequestType_BrowseRecordUpdateReadFlag);
    }

    /**
     * 获取无浏览记录时的会员列表
     */
    public void getNoBrowseRecordListing() {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        // The reply is parsed by the same branch as the member listing.
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/NoBrowseRecordListing", postArgs, MemberRequestType_GetNoBrowseRecordListing);
    }

    public void showDailyPromote() {

        // Clears the cached after-login entry right after reading it, so cached data is used at
        // most once and the next call goes to the network.
        JSONObject resultDict = AccountHelper.SharedHelper(mContext).getAfterLoginDataWithResultDict(AccountHelper.Type_showDailyPromote);
        AccountHelper.SharedHelper(mContext).clearAfterLoginDataWithType(AccountHelper.Type_showDailyPromote);
        // The exact-class check rejects JSONObject subclasses, which then fall back to the network
        // request.
        if (resultDict != null && resultDict.getClass().equals(JSONObject.class)) {
            // The connection only carries the type tag into didConnectionFinished, which parses
            // the cached object synchronously on the caller's thread. That method looks for a
            // "resultDict" key inside it.
            ETUrlConnection connection = new ETUrlConnection(null);
            connection.connectionType = MemberRequestType_ShowDailyPromote;
            didConnectionFinished(connection, resultDict);
        } else {
            ETKeyValuePairList postArgs = new ETKeyValuePairList();
            postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/ShowDailyPromote", postArgs, MemberRequestType_ShowDailyPromote);
        }
    }

    public void updateListingType(String rViewMode) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("viewType", rViewMode);

        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/General/UpdateListingViewType", postArgs, MemberRequestType_UpdateListingType);
    }

    /**
     * The message is always the generic resource string, and only the first non-null listener
     * field hears about the failure.
     */
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int reqType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didMemberRequest_Error(this, reqType, errorMessage, errorType, connection.connectionResponseCode);
        } else if (mUpdateDelegate != null) {
            mUpdateDelegate.didMemberRequest_UpdateMemberDetail_Error(this, reqType, errorMessage, errorType, connection.connectionResponseCode);
        } else if (mEditDelegate != null) {
            mEditDelegate.didMemberRequest_Error(this, reqType, errorMessage, errorType, connection.connectionResponseCode);
        } else if (mUnreadDelegate != null) {
            mUnreadDelegate.didMemberRequest_Error(this, reqType, errorMessage, errorType, connection.connectionResponseCode);
        }
    }

    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        int reqType = ((ETUrlConnection) connection).connectionType;
        // Kept only if nothing is read before a failure; otherwise the server's message, possibly
        // "", goes to the error callback.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            // Without resultDict, no case runs and the reply ends in the error callback.
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                // "0" fails every type; other values enter the switch, where most cases still
                // require exactly "1".
                if (!result.equals("0")) {
                    switch (reqType) {
                        case MemberRequestType_BrowseRecordUnreadCount:
                            if (result.equals("1")) {
                                // A missing count becomes 0, and mDelegate is preferred over
                                // mUnreadDelegate.
                                int totalUnreadCount = resultDict.optInt("totalUnreadCount", 0);
                                if (mDelegate != null) {
                                    mDelegate.didMemberRequest_BrowseRecordUnreadCountFinished(totalUnreadCount);
                                } else if (mUnreadDelegate != null) {
                                    mUnreadDelegate.didMemberRequest_BrowseRecordUnreadCountFinished(totalUnreadCount);
                                }
                                return;
                            }
                            break;

                        case MemberRequestType_GetMemberEdit:
                        case MemberRequestType_GetMemberDetail:
                            if (result.equals("1")) {
                                // memberData may arrive as an array, whose first element is used,
                                // or as a single object.
                                JSONArray memberData = resultDict.optJSONArray("memberData");
                                JSONObject rMemberData;
                                if (memberData == null) {
                                    rMemberData = resultDict.optJSONObject("memberData");
                                } else {
                                    rMemberData = memberData.optJSONObject(0);
                                }
                                Member member = reqType == MemberRequestType_GetMemberDetail ? new Member(rMemberData) : new Member(rMemberData, true);
                                if (mDelegate != null) {
                                    mDelegate.didMemberRequest_GetMemberDetailFinished(member, reqType);
                                } else if (mEditDelegate != null) {
                                    mEditDelegate.didMemberRequest_GetMemberDetailFinished(member, reqType);
                                }
                                return;
                            }
                            break;

                        case MemberRequestType_UpdateMemberDetail:
                            if (result.equals("1")) {
                                // Only mUpdateDelegate hears of success, and the method returns
                                // even when that field is null.
                                if (mUpdateDelegate != null) {
                                    mUpdateDelegate.didMemberRequest_UpdateMemberDetailFinished();
                                }
                                return;
                            }
                            break;

                        case MemberRequestType_GetNoBrowseRecordListing:
                        case MemberRequestType_GetMemberList:
                            // Accepts any non-"0" result, such as the codes "2" through "7" above,
                            // and forwards it as result.
                            if (!result.equals("0")) {
                                // Throws when memberDatas is missing, which sends the reply to the
                                // error path.
                                JSONArray members = resultDict.getJSONArray("memberDatas");
                                String total = resultDict.optString("total", "0");
                                String firstShowTime = resultDict.optString("firstShowTime", "");
                                boolean lastPage = resultDict.optBoolean("lastPage", false);
                                String listingViewType = resultDict.optString("listingViewType", "");

                                ArrayList<Member> arrayList = new ArrayList<>();

                                for (int i = 0; i < members.length(); i++) {
                                    JSONObject memberData = members.getJSONObject(i);
                                    Member member = new Member(memberData);

                                    // Members whose name came back null are dropped, so the list
                                    // can be shorter than members.length().
                                    if (member.mName != null) {
                                        arrayList.add(member);
                                    }
                                }
                                // Only mDelegate receives list results; with no mDelegate the
                                // reply is parsed and then discarded.
                                if (mDelegate != null) {
                                    boolean isEmptyMemberList = resultDict.optBoolean("isEmptyMemberList", false);
                                    mDelegate.didMemberRequest_GetMemberListFinished(this, arrayList, firstShowTime, total, lastPage, message, result, listingViewType, isEmptyMemberList);
                                }
                                return;
                            }
                            break;
                        case MemberRequestType_BrowseRecordUpdateReadFlag:
                            if (result.equals("1")) {
                                if (mDelegate != null) {
                                    mDelegate.didMemberRequest_BrowseRecordUpdateUnreadFinished(message);
                                }
                                return;
                            }
                            break;
                        case MemberRequestType_ShowDailyPromote:
                            if (result.equals("1")) {
                                // A missing memberDatas gives an empty list, and unlike the
                                // listing branch no members are filtered out.
                                JSONArray members = resultDict.optJSONArray("memberDatas");
                                ArrayList<Member> arrayList = new ArrayList<>();
                                if (members != null) {
                                    for (int i = 0; i < members.length(); i++) {
                                        JSONObject memberData = members.getJSONObject(i);
                                        Member member = new Member(memberData);
                                        arrayList.add(member);
                                    }
                                }
                                if (mDelegate != null) {
                                    // A missing showPopUpType defaults to 0.
                                    int showPopUpType = resultDict.optInt("showPopUpType", 0);
                                    mDelegate.didMemberRequest_ShowDailyPromoteFinished(showPopUpType, arrayList);
                                }
                                return;
                            }
                            break;

                        case MemberRequestType_UpdateListingType:
                            if (result.equals("1")) {
                                if (mDelegate != null) {
                                    mDelegate.didMemberRequest_UpdateListingTypeFinished(this);
                                }
                                return;
                            }
                            break;

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same priority order as didConnectionFailed, so with several fields set only mDelegate
        // hears about a failure.
        if (mDelegate != null) {
            mDelegate.didMemberRequest_Error(this, reqType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        } else if (mUpdateDelegate != null) {
            mUpdateDelegate.didMemberRequest_UpdateMemberDetail_Error(this, reqType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        } else if (mEditDelegate != null) {
            mEditDelegate.didMemberRequest_Error(this, reqType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        } else if (mUnreadDelegate != null) {
            mUnreadDelegate.didMemberRequest_Error(this, reqType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    /**
     * Only the error method is required; success callbacks default to no-ops.
     */
    public interface Delegate {
        void didMemberRequest_Error(MemberRequest theRequest, int reqType, String message,
                                    ETConnection.ConnectionErrorType errorType, int statusCode);

        default void didMemberRequest_GetMemberListFinished(MemberRequest theRequest, ArrayList<Member> members,
                                                            String firstShowTime, String total,
                                                            boolean lastPage, String message,
                                                            String result, String listingViewType,
                                                            boolean isEmptyMemberList) {
        }

        default void didMemberRequest_GetMemberDetailFinished(Member member, int reqType) {
        }

        default void didMemberRequest_BrowseRecordUnreadCountFinished(int unreadCount) {
        }

        default void didMemberRequest_BrowseRecordUpdateUnreadFinished(String message) {
        }

        default void didMemberRequest_ShowDailyPromoteFinished(int showPopUpType, ArrayList<Member> members) {
        }

        default void didMemberRequest_UpdateListingTypeFinished(MemberRequest theRequest) {
        }
    }

    /**
     * Receives update results, and errors only while mDelegate is null.
     */
    public interface UpdateMemberDetailDelegate {
        void didMemberRequest_UpdateMemberDetailFinished();

        void didMemberRequest_UpdateMemberDetail_Error(MemberRequest theRequest, int reqType, String message,
                                                       ETConnection.ConnectionErrorType errorType, int statusCode);
    }

    /**
     * Receives detail results and errors only while mDelegate is null; an update delegate also
     * being set takes errors first.
     */
    public interface MemberEditDelegate {
        void didMemberRequest_GetMemberDetailFinished(Member member, int reqType);

        void didMemberRequest_Error(MemberRequest theRequest, int reqType, String message,
                                    ETConnection.ConnectionErrorType errorType, int statusCode);
    }

    /**
     * Receives unread counts and errors only when no earlier listener field is set.
     */
    public interface BrowseRecordUnreadCountDelegate {
        void didMemberRequest_BrowseRecordUnreadCountFinished(int unreadCount);

        void didMemberRequest_Error(MemberRequest theRequest, int reqType, String message,
                                    ETConnection.ConnectionErrorType errorType, int statusCode);
    }

}
