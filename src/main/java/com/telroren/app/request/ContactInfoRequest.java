package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Member;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePair;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the contact-info endpoints. The request type and the apiKey* parameters sent with a call
 * are read back from the connection to rebuild context for the callbacks.
 */
public class ContactInfoRequest extends ConnectionBase implements ETConnection.ETConnectionListener{

    //region Delegate
    public interface Delegate {
        default void didContactInfoRequest_UpdateFinished(String message){}
        default void didContactInfoRequest_GetFinished(Member member){}
        default void didContactInfoRequest_GetListFinished(ContactInfoRequest request, ArrayList<Member> memberList, String message, String firstShowTime, boolean isLastPage, String tips){}
        /**
         * indexPosition and contactType are the values the caller passed to requestContact, echoed
         * back.
         */
        default void didContactInfoRequest_AskForContactFinishe(String message, String contactType, int indexPosition){}

        default void didContactInfoRequest_ReplyFinished(String message, String contactType, int indexPosition){}

        /**
         * The trailing country-code fields are filled only on server responses. Transport failures
         * pass "" and false.
         */
        default void didContactInfoRequest_Error(ContactInfoRequest request, int requestType, String message
                , ETConnection.ConnectionErrorType type, int responseCode
                , int redirectActionType, String contactType
                , int indexPosition, int isAnswerYes, String apiKeyCountryCode, boolean apiKeyCanChangeCountryCode){}
    }

    public Delegate mDelegate;
    //endregion

    public static final int ContactInfoRequestType_Update = 1;
    public static final int ContactInfoRequestType_Get = 2;
    public static final int ContactInfoRequestType_List = 3;
    public static final int ContactInfoRequestType_AskForContact = 4;
    public static final int ContactInfoRequestType_Reply = 5;

    private Context mContext;

    public ContactInfoRequest(Context context){
        super();
        this.mContext = context;
    }

    public void UpdateContactInfo(String facebook, String whatsApp, String weChat, String line, String weibo, String instagram, String countryCode, String phone){

        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("facebook", facebook);
        params.add("whatsApp", whatsApp);
        params.add("weChat", weChat);
        params.add("line", line);
        params.add("weibo", weibo);
        params.add("instagram", instagram);
        params.add("countryCode", countryCode);
        params.add("phone", phone);


        String url = AppGlobal.Server_Api + "/api/ContactInfo/Edit";
        postRequestWithAuth(url, params, ContactInfoRequestType_Update);
    }

    public void GetContactInfo(){
        ETKeyValuePairList params = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/ContactInfo/Get";
        postRequestWithAuth(url, params, ContactInfoRequestType_Get);
    }


    public void getList(String firstShowTime, String page) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("firstShowTime", firstShowTime);
        params.add("page", page);

        String url = AppGlobal.Server_Api + "/api/ContactInfo/Listing";
        postRequestWithAuth(url, params, ContactInfoRequestType_List);
    }

    public void requestContact(String type, String toUser, int indexPosition){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("toUser", toUser);
        params.add("type", type);
        // The apiKey* entries are sent so they can be recovered from the connection on completion.
        // Type is therefore sent twice, under different keys.
        params.add("apiKeyIndexPosition", indexPosition);
        params.add("apiKeyContactType", type);

        String url = AppGlobal.Server_Api + "/api/ContactInfo/RequestContact";
        postRequestWithAuth(url, params, ContactInfoRequestType_AskForContact);
    }

    public void replyContact(int isAnswerYes, String replyPKey, String contactInfo, String apiKeyCountryCode, String apiKeyContactType, int indexPosition){

        ETKeyValuePairList params = new ETKeyValuePairList();

        // Answer must stay an Integer, because the response handlers cast it back with (int).
        params.add("Answer", isAnswerYes);
        // This strips any "_option" suffix the caller's key carries before it is sent.
        params.add("ReplyPkey", replyPKey.replace("_option", ""));
        params.add("contactInfo", contactInfo);
        params.add("CountryCode", apiKeyCountryCode);

        params.add("apiKeyIndexPosition", indexPosition);
        params.add("apiKeyContactType", apiKeyContactType);

        String url = AppGlobal.Server_Api + "/api/ContactInfo/ReplyContact";
        postRequestWithAuth(url, params, ContactInfoRequestType_Reply);
    }



    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {

        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        int requestType = urlConnection.connectionType;

        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        // The values are read before parsing, so the error callback can return them even on a JSON
        // failure. They default to "" and -1, or 0 for Answer, when the pair was not sent.
        ETKeyValuePair contactTypePair = urlConnection.keyPairValues.get("apiKeyContactType");
        ETKeyValuePair indexPositionPair = urlConnection.keyPairValues.get("apiKeyIndexPosition");
        ETKeyValuePair isAnswerYesPair = urlConnection.keyPairValues.get("Answer");
        String contactType = contactTypePair != null ? (String) contactTypePair.value : "";
        // The casts assume the parameters were added as String and int, as requestContact and
        // replyContact do. Other types would throw ClassCastException.
        int indexPosition = indexPositionPair != null ? (int) indexPositionPair.value : -1;
        int isAnswerYes = isAnswerYesPair != null ? (int) isAnswerYesPair.value : 0;

        int redirectActionType = 0;
        String apiKeyCountryCode = "";
        boolean apiKeyCanChangeCountryCode = false;

        try {
            if(jsonObject.has("resultDict")){
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                apiKeyCountryCode = resultDict.optString("countryCode", "");
                apiKeyCanChangeCountryCode = resultDict.optBoolean("canEditCountryCode", false);

                if(result.equals("1")){
                    switch (requestType){

                        case ContactInfoRequestType_Update:
                        //1
                        {
                            // mDelegate is not null-checked on the success paths, so it must be
                            // set before any call completes.
                            mDelegate.didContactInfoRequest_UpdateFinished(errorMessage);
                        }
                        break;

                        case ContactInfoRequestType_Get:
                        //2
                        {
                            // contactData is read with optJSONObject, so a missing object passes
                            // null into Member.
                            JSONObject memberData = resultDict.optJSONObject("contactData");
                            Member member = new Member(memberData);
                            mDelegate.didContactInfoRequest_GetFinished(member);
                        }
                        break;

                        case ContactInfoRequestType_List:
                        //3
                        {
                            JSONArray memberArray = resultDict.getJSONArray("memberDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            // This defaults to false here, unlike the chat member list, which
                            // defaults to true.
                            boolean isLastPage = resultDict.optBoolean("lastPage", false);
                            String tips = resultDict.optString("tips", "");

                            ArrayList<Member>memberList = new ArrayList<Member>();
                            for(int i= 0; i<memberArray.length(); i++){
                                Member member = new Member(memberArray.getJSONObject(i));
                                // Unnamed entries are skipped.
                                if(member.mName != null){
                                    memberList.add(member);
                                }
                            }

                            mDelegate.didContactInfoRequest_GetListFinished(ContactInfoRequest.this, memberList, errorMessage
                                    , firstShowTime, isLastPage, tips);
                        }
                        break;
                        case ContactInfoRequestType_AskForContact:
                            //4
                            {
                                // This re-reads the same pairs as at the top of the method and
                                // gives the same values.
                                ETKeyValuePair contactTypePair2 = ((ETUrlConnection) connection).keyPairValues.get("apiKeyContactType");
                                ETKeyValuePair indexPositionPair2 = ((ETUrlConnection) connection).keyPairValues.get("apiKeyIndexPosition");
                                String contactType2 = contactTypePair2 != null ? (String) contactTypePair2.value : "";
                                int indexPosition2 = indexPositionPair2 != null ? (int) indexPositionPair2.value : -1;
                                mDelegate.didContactInfoRequest_AskForContactFinishe(errorMessage, contactType2, indexPosition2);
                            }
                        break;

                        case ContactInfoRequestType_Reply:
                            //5
                        {
                            ETKeyValuePair contactTypePair2 = ((ETUrlConnection) connection).keyPairValues.get("apiKeyContactType");
                            ETKeyValuePair indexPositionPair2 = ((ETUrlConnection) connection).keyPairValues.get("apiKeyIndexPosition");
                            String contactType2 = contactTypePair2 != null ? (String) contactTypePair2.value : "";
                            int indexPosition2 = indexPositionPair2 != null ? (int) indexPositionPair2.value : -1;

                            mDelegate.didContactInfoRequest_ReplyFinished(errorMessage, contactType2, indexPosition2);
                        }
                        break;

                    }
                    // Only result "1" returns here. Everything else reaches the single error
                    // callback below.
                    return;
                }

            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }


        // This is the only null check on mDelegate in this method.
        if(mDelegate != null){
            mDelegate.didContactInfoRequest_Error(ContactInfoRequest.this
                    , requestType
                    , errorMessage
                    , ETConnection.ConnectionErrorType.DataReturnZero
                    , connection.connectionResponseCode
                    , redirectActionType
                    , contactType
                    , indexPosition
                    , isAnswerYes, apiKeyCountryCode, apiKeyCanChangeCountryCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType type) {
        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        int requestType = urlConnection.connectionType;

        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);

        ETKeyValuePair apiKeyContactTypePair = urlConnection.keyPairValues.get("apiKeyContactType");
        ETKeyValuePair apiKeyIndexPositionPair = urlConnection.keyPairValues.get("apiKeyIndexPosition");
        ETKeyValuePair isAnswerYesPair = urlConnection.keyPairValues.get("Answer");

        String contactType = apiKeyContactTypePair != null ? (String) apiKeyContactTypePair.value : "";
        // The same defaults as in didConnectionFinished apply, so callers see a consistent -1 when
        // no position was sent.
        int indexPosition = apiKeyIndexPositionPair != null ? (int) apiKeyIndexPositionPair.value : -1;
        int isAnswerYes = isAnswerYesPair != null ? (int) isAnswerYesPair.value : 0;

        if(mDelegate != null){
            mDelegate.didContactInfoRequest_Error(ContactInfoRequest.this
                    , requestType, errorMessage
                    , type
                    , connection.connectionResponseCode
                    , 0, contactType, indexPosition, isAnswerYes
                    , "", false);
        }
    }
}
