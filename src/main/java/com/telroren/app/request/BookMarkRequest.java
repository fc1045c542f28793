/*
 * Sends bookmark calls to the server API (paged listing, add, remove) and reports results to two
 * separate listeners. mDelegate receives the member list, and mUpdateDelegate receives the
 * outcomes of add and remove. Each request method posts an ETKeyValuePairList tagged with a
 * BookMarkRequestType constant, and the connection callbacks switch on that tag, read back from
 * connectionType. Success needs a resultDict whose result is "1". Anything else, including a
 * JSONException or a failed connection, goes to the error callback of at most one listener.
 */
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

public class BookMarkRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    public static final int BookMarkRequestType_GetList = 1;
    public static final int BookMarkRequestType_Add = 2;
    public static final int BookMarkRequestType_Remove = 3;

    /**
     * Only used to load the default connection-failure text.
     */
    private Context mContext;
    public Delegate mDelegate;
    /**
     * The two listeners are independent public fields; either may be null, and a callback whose
     * listener is null is skipped.
     */
    public UpdateDelegate mUpdateDelegate;

    public interface Delegate
    {
        void didBookMarkRequest_Error(BookMarkRequest request, int connectType, String errorMessage, ETConnection.ConnectionErrorType errorType, int responseCode);
        void didBookMarkRequest_GetListFinished(BookMarkRequest request, ArrayList<Member> memberList, String firstShowTime, boolean lastPage, String viewType);
    }

    public interface UpdateDelegate
    {
        void didBookMarkRequest_Error(BookMarkRequest request, int connectType, String errorMessage, ETConnection.ConnectionErrorType errorType, int responseCode);
        void didBookMarkRequest_AddFinished(String message);
        void didBookMarkRequest_RemoveFinished(String message);
    }

    public BookMarkRequest(Context context)
    {
        this.mContext = context;
    }

    public void getBookMarkList()
    {
        // Sends empty strings for both values, so the call posts firstShowTime="" and page="".
        getBookMarkList("", "");
    }

    public void getBookMarkList(String firstShowTime, String page)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        requestParams.add("firstShowTime", firstShowTime);
        requestParams.add("page", page);

        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/BookMark/Listing", requestParams, BookMarkRequestType_GetList);
    }

    public void addBookMark(String userKey)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        // Add and remove both send the target user under the bookmarkedUser key.
        requestParams.add("bookmarkedUser", userKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BookMark/Add", requestParams, BookMarkRequestType_Add);
    }

    public void removeBookMark(String userKey)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        requestParams.add("bookmarkedUser", userKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BookMark/Remove", requestParams, BookMarkRequestType_Remove);
    }

    @Override
    public void didConnectionFinished(ETConnection connection , JSONObject response)
    {
        int connectType = ((ETUrlConnection)connection).connectionType;

        // The resource text survives only when the reply has no resultDict; once resultDict exists
        // its message replaces it, and the message becomes "" if that key is absent.
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try
        {
            if (response.has("resultDict"))
            {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");

                if (result.equals("1"))
                {
                    switch (connectType)
                    {
                        case BookMarkRequestType_GetList:
                            // A missing or non-array memberDatas throws, and the catch turns it
                            // into an error callback rather than an empty list.
                            JSONArray itemArray = resultDict.getJSONArray("memberDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            boolean lastPage = resultDict.optBoolean("lastPage", false);
                            // listingViewType is passed on unchanged as viewType, and is "" when
                            // absent.
                            String viewType = resultDict.optString("listingViewType", "");

                            ArrayList<Member> memberList = new ArrayList<>();
                            for(int i = 0; i < itemArray.length(); i++)
                            {
                                JSONObject memberJson = itemArray.getJSONObject(i);

                                Member member = new Member(memberJson);
                                // A Member without mName or mAge is skipped, so memberList can be
                                // shorter than memberDatas; an empty array gives an empty list.
                                if (member.mName != null && member.mAge != null)
                                    memberList.add(member);
                            }

                            if (mDelegate != null) mDelegate.didBookMarkRequest_GetListFinished(this, memberList, firstShowTime, lastPage, viewType);
                            break;

                        case BookMarkRequestType_Add:
                            // The server message read before the result check is reused as the
                            // success text for both add and remove.
                            if (mUpdateDelegate != null) mUpdateDelegate.didBookMarkRequest_AddFinished(errorMessage);
                            break;

                        case BookMarkRequestType_Remove:
                            if (mUpdateDelegate != null) mUpdateDelegate.didBookMarkRequest_RemoveFinished(errorMessage);
                            break;
                    }

                    // Every "1" result returns here, including one with an unrecognized
                    // connectType, which gets no callback at all.
                    return;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Errors go to only one listener. A failed add or remove goes to mUpdateDelegate when it is
        // set; otherwise mDelegate takes priority.
        if (mDelegate != null && (connectType == BookMarkRequestType_GetList || mUpdateDelegate == null)) {
            mDelegate.didBookMarkRequest_Error(this, connectType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mUpdateDelegate != null) {
            // A failed listing also lands here when mDelegate is null but mUpdateDelegate is set;
            // with neither listener set, the error is dropped.
            mUpdateDelegate.didBookMarkRequest_Error(this, connectType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType error)
    {
        int connectType = ((ETUrlConnection)connection).connectionType;

        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        // Uses the same routing as didConnectionFinished, but passes the resource message and the
        // connection's own error type instead of DataReturnZero.
        if (mDelegate != null && (connectType == BookMarkRequestType_GetList || mUpdateDelegate == null)) {
            mDelegate.didBookMarkRequest_Error(this, connectType, errorMessage, error, connection.connectionResponseCode);
        }
        else if (mUpdateDelegate != null) {
            mUpdateDelegate.didBookMarkRequest_Error(this, connectType, errorMessage, error, connection.connectionResponseCode);
        }
    }
}
