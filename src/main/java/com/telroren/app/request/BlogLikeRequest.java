/*
 * Likes a blog post or a blog reply and lists the members who liked one, through authenticated
 * posts. Two constant families are involved: BlogLikeType_* picks the target, and
 * BlogLikeRequestType_* tags the connection so the reply can be routed. Replies come back through
 * the ETConnectionListener methods. A resultDict with result "1" goes to the matching success
 * callback, and other results reach didBlogLikeRequest_Error along with any redirect and pop-up
 * codes from the server.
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

public class BlogLikeRequest extends ConnectionBase implements ETConnection.ETConnectionListener{
    /**
     * These select the like target, not the request. Both families use 1 and 2, so the two must
     * not be swapped.
     */
    public final static int BlogLikeType_Blog         = 1;
    public final static int BlogLikeType_BlogReply    = 2;

    /**
     * These are matched against connectionType in didConnectionFinished.
     */
    public final static int BlogLikeRequestType_GetMemberList = 1;
    public final static int BlogLikeRequestType_Add           = 2;

    private Context mContext;
    public Delegate mDelegate;

    public BlogLikeRequest(Context context){
        mContext = context;
    }

    // region -----Connection-----

    public void getMemberList(int blogLikeType, String pkey){
        ETKeyValuePairList params = new ETKeyValuePairList();
        // Any value other than BlogLikeType_Blog, such as 2 or 0, sends type=blogreply.
        if(blogLikeType == BlogLikeType_Blog){
            params.add("type", "blog");
        }else {
            params.add("type", "blogreply");
        }
        params.add("pkey", pkey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogLike/MemberListing", params, BlogLikeRequestType_GetMemberList);
    }

    public void addBlogLike(int blogLikeType, String pkey){
        ETKeyValuePairList params = new ETKeyValuePairList();
        // This uses the same fallback to reply, but with different key names than getMemberList:
        // blogPkey or blogReplyPkey instead of type plus pkey.
        if(blogLikeType == BlogLikeType_Blog){
            params.add("blogPkey", pkey);
        }else {
            params.add("blogReplyPkey", pkey);
        }
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogLike/Add", params, BlogLikeRequestType_Add);
    }

    @Override
    public void didConnectionFinished(ETConnection connectionBase, JSONObject jsonData) {
        ETUrlConnection urlConnection = (ETUrlConnection)connectionBase;
        int connectionType= urlConnection.connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        // Both codes stay 0 when the reply has no resultDict or omits them.
        int redirectActionType = 0;
        int showPopUpType = 0;
        try {
            if(jsonData.has("resultDict")){
                JSONObject resultDict = jsonData.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                // These are read before the result check, so a failing result such as "0" still
                // forwards the server's redirect and pop-up codes to the error callback.
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);
                if (result.equals("1")) {
                    switch (connectionType){
                        case BlogLikeRequestType_GetMemberList: {
                            // A missing memberDatas array throws, which skips the success callback
                            // and reports an error with the server's message.
                            JSONArray dataArray = resultDict.getJSONArray("memberDatas");
                            ArrayList<Member> memberList  = new ArrayList<>();
                            for(int index = 0; index < dataArray.length(); index++){
                                JSONObject memberData = dataArray.getJSONObject(index);
                                Member member = new Member(memberData);
                                memberList.add(member);
                            }
                            // The delegate is called without a null check here, unlike the error
                            // path, so it must be assigned before a successful reply arrives.
                            mDelegate.didBlogLikeRequest_GetMemberListFinished(memberList);
                        }return;
                        case BlogLikeRequestType_Add: {
                            mDelegate.didBlogLikeRequest_AddFinished(message);
                        }return;
                        // An unknown type with a "1" result returns silently.
                        default:
                            return;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The connection object is passed along so the delegate can see which request failed.
        // errorType is always DataReturnZero on this path.
        if(mDelegate != null){
            mDelegate.didBlogLikeRequest_Error(this, urlConnection, connectionType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connectionBase.connectionResponseCode);
        }
    }

    // endregion

    // region -----ETConnectionListener -----

    @Override
    public void didConnectionFailed(ETConnection connectionBase, ETConnection.ConnectionErrorType errorType) {
        ETUrlConnection urlConnection = (ETUrlConnection)connectionBase;
        int connectionType = urlConnection.connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if(mDelegate != null){
            // Transport failures carry no server data, so the redirect and pop-up codes are fixed
            // at 0.
            mDelegate.didBlogLikeRequest_Error(this, urlConnection, connectionType, message, 0, 0,errorType, connectionBase.connectionResponseCode);
        }
    }

    // endregion

    // region -----Delegate-----

    public interface Delegate {
        /**
         * Unlike the other request classes, this callback also receives the ETUrlConnection and
         * the server's redirect and pop-up codes.
         */
        void didBlogLikeRequest_Error(BlogLikeRequest request, ETUrlConnection urlConnection, int connectionType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);

        void didBlogLikeRequest_GetMemberListFinished(ArrayList<Member> memberList);
        void didBlogLikeRequest_AddFinished(String message);
    }

    // endregion
}
