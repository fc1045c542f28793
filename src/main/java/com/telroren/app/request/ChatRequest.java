package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Chat;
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
 * Wraps the chat API endpoints. Each call posts with its ChatRequestType_* code, and the response
 * is routed back by reading that code from the finished connection.
 */
public class ChatRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    //region Delegate

    public interface Delegate {
        /**
         * The default no-op bodies let a screen implement only the callbacks it needs. Only the
         * error callback must be provided.
         */
        default void didChatRequest_GetMemberListFinished(ChatRequest request, ArrayList<Member> memberList
                , String firstShowTime, boolean isLastPage, String tips, boolean isEmptyMemberList){}

        default void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> chatList, boolean isLastPage
                , String tips, boolean canUseBlock, boolean showHeartSymbol, boolean showVIPAlert
                , String replyTitle, String replyOption1, String replyOption2){}

        default void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> chatList, boolean isLastPage){}

        default void didChatRequest_RemoveConversationFinished(String message){}

        default void didChatRequest_AddMsgFinished(boolean showVIPAlert, boolean cannotSentExcessMax, String localKey){}

        default void didChatRequest_UnreadCountFinished(int totalUnreadCount){}

        default void didChatRequest_AddPhotoFinished(String message, String localKey){}

        default void didChatRequest_CheckUploadRight(ChatRequest request, int photoRightStatus
                , int redirectActionType, String message, int defaultPlanNum){}

        /**
         * Every failed or non-"1" response of any request type lands here, so implementers should
         * branch on requestType.
         */
        void didChatRequest_Error(ChatRequest request, ETConnection connection, int requestType, String message,
                                  int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType type, int responseCode);
    }

    /**
     * When both are set, this delegate takes priority over mUnreadDelegate and
     * mChatMemberListDelegate. On errors only the first non-null delegate of the three is told.
     */
    public Delegate mDelegate;

    public interface UnreadCountDelegate {
        void didChatRequest_UnreadCountFinished(int totalUnreadCount);

        void didChatRequest_Error(ChatRequest request, ETConnection connection, int requestType, String message,
                                  int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType type, int responseCode);
    }

    /**
     * Unread-count results reach this delegate only when mDelegate is null.
     */
    public UnreadCountDelegate mUnreadDelegate;

    //request from chatmemberlist and read all msg
    public interface ChatMemberListDelegate {
        void didChatRequest_ReadAllMsgFinished(String message);

        void didChatRequest_Error(ChatRequest request, ETConnection connection, int requestType, String message,
                                  int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType type, int responseCode);
    }

    /**
     * ReadAllMsg success is delivered only here and never to mDelegate. Errors reach this delegate
     * only when the other two are null.
     */
    public ChatMemberListDelegate mChatMemberListDelegate;

    //endregion

    public static final int ChatRequestType_GetMemberList = 1;
    public static final int ChatRequestType_GetDetailConversation = 2;
    public static final int ChatRequestType_AddMsg = 3;
    public static final int ChatRequestType_RemoveConversation = 4;
    public static final int ChatRequestType_UnreadCount = 5;
    public static final int ChatRequestType_GetPreviousConversation = 6;
    public static final int ChatRequestType_ReadAllMsg = 7;
    public static final int ChatRequestType_AddPhoto = 8;
    public static final int ChatRequestType_CheckUploadPhotoRight = 9;

    /**
     * These values are sent as the showType parameter. Matched is not sent; it switches the
     * request to a different endpoint instead.
     */
    public static final String ChatListingType_Matched = "4";
    public static final String ChatListingType_SendReceived = "3";
    public static final String ChatListingType_Favourite = "5";

    public static final String ChatMessageType_Text = "text";
    public static final String ChatMessageType_Image = "image";

    /**
     * IsRequesting is not a server value. didConnectionFailed passes it in the redirectActionType
     * slot when the photo-right check fails.
     */
    public static final int PhotoRightStatus_HasRight = 1;
    public static final int PhotoRightStatus_NoRight = 0;
    public static final int PhotoRightStatus_IsRequesting = -1;



    private Context mContext;

    public ChatRequest(Context context){
        super();
        this.mContext = context;
    }

    /**
     * The localKey parameter is read back from the connection when the response arrives, so it
     * must stay under the key "localKey".
     */
    public void AddPhoto(Object type, String localKey) {

        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("type", type);
        params.add("localKey", localKey);

        String url = AppGlobal.Server_Api + "/api/Chat/UploadPhoto";
        postRequestWithAuth(url, params, ChatRequestType_AddPhoto);
    }

    public void getChatPreviousConversation(String userKey, String lastMsgTime){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("userKey", userKey);
        params.add("lastMsgTime", lastMsgTime);

        String url = AppGlobal.Server_Api + "/api/Chat/LoadPreviousMsg";
        postRequestWithAuth(url, params, ChatRequestType_GetPreviousConversation);
    }

    /**
     * The server parameter is spelled "isGetLatest" even though the Java argument is spelled
     * isGetLastest.
     */
    public void getChatDetailConversation(String userKey, String isGetLastest, String date, String fromYesNo){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("userKey", userKey);
        params.add("isGetLatest", isGetLastest);
        params.add("date", date);
        params.add("fromYesNo", fromYesNo);

        String url = AppGlobal.Server_Api + "/api/Chat/Listing";
        postRequestWithAuth(url, params, ChatRequestType_GetDetailConversation);
    }

    public void getChatList(String showType){
        getChatList(showType, "", "", "");
    }

    public void getChatList(String showType, String firstShowTime, String page){
        getChatList(showType, firstShowTime, page, "");
    }

    /**
     * For Matched, every paging argument and userKey is dropped and the call goes to the YesNo
     * endpoint. userKey must not be null, because isEmpty() is called on it.
     */
    public void getChatList(String showType, String firstShowTime, String page, String userKey){

        String url = null;
        ETKeyValuePairList params = new ETKeyValuePairList();

        if(ChatListingType_Matched.equals(showType)){
            url = AppGlobal.Server_Api + "/api/YesNo/GetMatchedUserList";
        }else{
            url = AppGlobal.Server_Api + "/api/Chat/MemberListing";
            params.add("showType", showType);
            params.add("firstShowTime", firstShowTime);
            params.add("page", page);
            if(!userKey.isEmpty()){
                params.add("userKey", userKey);
            }
        }
        // Unlike the other calls, this one uses no retry, so a failed list load goes straight to
        // the error callback.
        postRequestWithAuthAndNoRetry(url, params, ChatRequestType_GetMemberList);
    }

    public void removeConversation(String userKey){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("userKey", userKey);

        String url = AppGlobal.Server_Api + "/api/Chat/RemoveMember";
        postRequestWithAuth(url, params, ChatRequestType_RemoveConversation);
    }

    /**
     * Exactly one of message and SystemMsg is sent. SystemMsg is used whenever message is null or
     * empty, even if systemMsg is itself null. localKey is echoed back to the delegate on success.
     */
    public void addMsg(String userKey, String message, String systemMsg, String localKey, String type){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("toUser", userKey);
        params.add("localKey", localKey);
        params.add("type", type);
        if(message != null && !message.isEmpty()){
            params.add("message", message);
        }else{
            params.add("SystemMsg", systemMsg);
        }

        String url = AppGlobal.Server_Api + "/api/Chat/Add";
        postRequestWithAuth(url, params, ChatRequestType_AddMsg);
    }

    public void getUnreadCount(){
        ETKeyValuePairList params = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/Chat/GetUnreadCount";
        postRequestWithAuth(url, params, ChatRequestType_UnreadCount);
    }

    public void readAllMsg(){
        ETKeyValuePairList params = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/Chat/ReadAllMsg";
        postRequestWithAuth(url, params, ChatRequestType_ReadAllMsg);
    }

    public void checkUploadPhotoRight(){
        ETKeyValuePairList params = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/Chat/CheckUploadPhotoRight";
        postRequestWithAuth(url, params, ChatRequestType_CheckUploadPhotoRight);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
        // The request kind comes from the connection and not from instance state, so one
        // ChatRequest can have several calls in flight.
        int requestType = ((ETUrlConnection) connection).connectionType;

        // This text stays as the reported error only when the response has no resultDict.
        // Otherwise it is replaced by the server message, which may be empty.
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;
        try {
            if(jsonObject.has("resultDict")){
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                // The photo-right check never goes to the error path. Any resultDict result other
                // than "1" is reported as status 0 through the normal callback.
                if (((ETUrlConnection) connection).connectionType == ChatRequestType_CheckUploadPhotoRight){
                    int defaultPlanNum = resultDict.optInt("defaultPlanNum", 0);
                    if(mDelegate != null){
                        mDelegate.didChatRequest_CheckUploadRight(this, result.equals("1") ?
                                1 : 0, redirectActionType, errorMessage, defaultPlanNum);
                    }
                    return;
                }

                if(result.equals("1")){
                    switch (requestType){

                        case ChatRequestType_GetMemberList:
                        {
                            // getJSONArray throws when memberDatas is missing. The catch below
                            // then turns the response into a DataReturnZero error.
                            JSONArray memberArray = resultDict.getJSONArray("memberDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            // This defaults to true, unlike the other listings, so a missing flag
                            // stops further paging.
                            boolean isLastPage = resultDict.optBoolean("lastPage", true);
                            ArrayList<Member> memberList = new ArrayList<Member>();
                            for (int i = 0; i < memberArray.length(); i++) {
                                Member member = new Member(memberArray.getJSONObject(i));
                                // Entries without a name are skipped, so the list can be shorter
                                // than memberDatas.
                                if (member.mName != null) {
                                    memberList.add(member);
                                }
                            }
                            if (mDelegate != null){
                                mDelegate.didChatRequest_GetMemberListFinished(ChatRequest.this, memberList,
                                        firstShowTime, isLastPage, errorMessage, resultDict.optBoolean("isEmptyMemberList", false));}
                        }
                        break;

                        case ChatRequestType_GetDetailConversation:
                        {
                            JSONArray chatArray = resultDict.getJSONArray("chatDatas");
                            boolean isLastPage = resultDict.optBoolean("lastPage", false);
                            boolean canUseBlock = resultDict.optBoolean("canUseBlock", false);
                            boolean showHeartSymbol = resultDict.optBoolean("showHeartSymbol", false);
                            boolean showVIPAlert = resultDict.optBoolean("showVIPAlert", false);
                            // The names shift by one: replyContactOption1 fills the title, and
                            // options 2 and 3 fill the two reply choices.
                            String replyTitle = resultDict.optString("replyContactOption1", "");
                            String replyOption1 = resultDict.optString("replyContactOption2", "");
                            String replyOption2 = resultDict.optString("replyContactOption3", "");

                            ArrayList<Chat> chatList = new ArrayList<Chat>();
                            for (int i = 0; i < chatArray.length(); i++) {
                                Chat chat = new Chat(chatArray.getJSONObject(i));
                                // Chats missing a key or a message are dropped.
                                if (chat.mPkey != null && chat.mMessage != null) {
                                    chatList.add(chat);
                                }
                            }
                            if (mDelegate != null){
                                mDelegate.didChatRequest_GetDetailConversationFinished(chatList, isLastPage,
                                        resultDict.optString("tips", ""), canUseBlock,
                                        showHeartSymbol, showVIPAlert, replyTitle, replyOption1, replyOption2);}
                        }
                        break;

                        case ChatRequestType_GetPreviousConversation:
                        {
                            JSONArray chatArray = resultDict.getJSONArray("chatDatas");

                            ArrayList<Chat> chatList = new ArrayList<Chat>();
                            for (int i = 0; i < chatArray.length(); i++) {
                                Chat chat = new Chat(chatArray.getJSONObject(i));
                                if (chat.mPkey != null && chat.mMessage != null) {
                                    chatList.add(chat);
                                }
                            }
                            boolean isLastPage = resultDict.optBoolean("lastPage", false);
                            // An empty batch forces lastPage, so the caller stops asking for older
                            // messages even if the server says otherwise.
                            if(chatList.size() == 0){
                                isLastPage = true;
                            }

                            if (mDelegate != null){
                                mDelegate.didChatRequest_GetPreviousConversationFinished(chatList, isLastPage);}
                        }
                        break;

                        case ChatRequestType_RemoveConversation:
                            if (mDelegate != null){
                                mDelegate.didChatRequest_RemoveConversationFinished(errorMessage);}
                            break;
                        case ChatRequestType_AddMsg:
                            // The flag is read from showVIPAlert and passed as the showVIPAlert
                            // argument, despite the local variable's name.
                            boolean showHeartSymbol = resultDict.optBoolean("showVIPAlert", false);
                            boolean cannotExceedMaxMsgPerDay = resultDict.optBoolean("cannotSentExcessMax", false);
                            if (mDelegate != null){
                                // This throws if the sent parameters have no "localKey" entry.
                                // That never happens here, because addMsg always adds one.
                                String localKey = ((ETUrlConnection) connection).keyPairValues.get("localKey").value.toString();
                                mDelegate.didChatRequest_AddMsgFinished(showHeartSymbol, cannotExceedMaxMsgPerDay, localKey);}
                            break;

                        case ChatRequestType_AddPhoto: {
                            if (mDelegate != null) {
                                String message = resultDict.optString("message", "");
                                String localKey = ((ETUrlConnection) connection).keyPairValues.get("localKey").value.toString();
                                mDelegate.didChatRequest_AddPhotoFinished(message, localKey);
                            }
                        }
                        break;


                        case ChatRequestType_UnreadCount:
                            if (mDelegate != null){
                                // As with errors, mUnreadDelegate is used only when mDelegate is
                                // absent.
                                mDelegate.didChatRequest_UnreadCountFinished(resultDict.optInt("totalUnreadCount", 0));}
                            else if(mUnreadDelegate != null){
                                mUnreadDelegate.didChatRequest_UnreadCountFinished(resultDict.optInt("totalUnreadCount", 0));
                            }
                            break;
                        case ChatRequestType_ReadAllMsg:
                            if(mChatMemberListDelegate != null){
                                mChatMemberListDelegate.didChatRequest_ReadAllMsgFinished(errorMessage);
                            }
                            break;
                    }
                    // Returning here skips the error dispatch. Any other result, or any
                    // JSONException, falls through to it.
                    return;
                }

            }
        }catch (JSONException e) {
            e.printStackTrace();
        }


        // The DataReturnZero type marks a server-side rejection or parse failure, as opposed to a
        // transport failure.
        if(mDelegate != null){
            mDelegate.didChatRequest_Error(ChatRequest.this
                    , connection, requestType, errorMessage
                    , redirectActionType, showPopUpType
                    , ETConnection.ConnectionErrorType.DataReturnZero
                    , connection.connectionResponseCode);
        }
        else if(mUnreadDelegate != null){
            mUnreadDelegate.didChatRequest_Error(ChatRequest.this
                    , connection, requestType, errorMessage
                    , redirectActionType, showPopUpType
                    , ETConnection.ConnectionErrorType.DataReturnZero
                    , connection.connectionResponseCode);
        }
        else if(mChatMemberListDelegate != null){
            mChatMemberListDelegate.didChatRequest_Error(ChatRequest.this
                    , connection, requestType, errorMessage
                    , redirectActionType, showPopUpType
                    , ETConnection.ConnectionErrorType.DataReturnZero
                    , connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType type) {
        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        int requestType = urlConnection.connectionType;

        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if(mDelegate != null){
            // A transport failure on the photo-right check reports status 0 with IsRequesting (-1)
            // as the redirect type. This lets the caller tell it apart from a server refusal.
            if (((ETUrlConnection) connection).connectionType == ChatRequestType_CheckUploadPhotoRight){
                mDelegate.didChatRequest_CheckUploadRight(this, 0, PhotoRightStatus_IsRequesting, errorMessage, 0);
                return;
            }
            mDelegate.didChatRequest_Error(ChatRequest.this
                    , connection, requestType, errorMessage
                    , 0, 0
                    , type
                    , connection.connectionResponseCode);
        }
        else if(mUnreadDelegate != null){
            mUnreadDelegate.didChatRequest_Error(ChatRequest.this
                    , connection, requestType, errorMessage
                    , 0, 0
                    , type
                    , connection.connectionResponseCode);
        }
        else if(mChatMemberListDelegate != null){
            mChatMemberListDelegate.didChatRequest_Error(ChatRequest.this
                    , connection, requestType, errorMessage
                    , 0, 0
                    , type
                    , connection.connectionResponseCode);
        }
    }
}
