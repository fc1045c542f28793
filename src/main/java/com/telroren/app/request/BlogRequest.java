/*
 * Sends blog POST calls to the server API (listing, latest entry, add, remove, create-right check)
 * and turns each JSON reply into a callback on mDelegate. Each public request method packs its
 * parameters into an ETKeyValuePairList and passes one of the BlogRequestType constants with the
 * URL. The connection callbacks read that tag back from connectionType to decide how to parse the
 * reply. A reply counts as success only when it has a resultDict whose result is the string "1".
 * Any other reply, a JSONException or a failed connection ends in didBlogRequest_Error, and with
 * mDelegate null nothing is reported.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Blog;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    /**
     * Tags sent with each call and read back as connectionType in both connection callbacks; the
     * values must stay distinct or the switch hands a reply to the wrong callback.
     */
    public static final int BlogRequestType_GetList = 1;
    public static final int BlogRequestType_GetLatest = 2;
    public static final int BlogRequestType_Add = 3;
    public static final int BlogRequestType_Remove = 4;
    public static final int BlogRequestType_CheckRight = 5;

    /**
     * Only used to load the connection-failure text in didConnectionFailed.
     */
    private Context mContext;
    public Delegate mDelegate;

    /**
     * Only the error callback is abstract; the success callbacks default to no-ops, so a listener
     * overrides just the requests it sends.
     */
    public interface Delegate
    {
        void didBlogRequest_Error(BlogRequest request, int connectType, String errorMessage, int redirectActionType, int actionType, ETConnection.ConnectionErrorType errorType, int responseCode);

        default void didBlogRequest_GetListFinished(BlogRequest request, ArrayList<Blog> blogList, String firstShowTime, boolean lastPage) {}
        default void didBlogRequest_GetLatestBlogFinished(Blog blog) {}
        default void didBlogRequest_AddBlogFinished(String message) {}
        default void didBlogRequest_RemoveBlogFinished(String message) {}
        default void didBlogRequest_CheckRight(boolean right) {}
    }

    public BlogRequest(Context context)
    {
        this.mContext = context;
    }

    public void getList()
    {
        // Both short overloads end in the three-argument form with empty strings for each omitted
        // value, so getList() posts firstShowTime="", page="" and userKey="".
        getList("");
    }

    public void getList(String userKey)
    {
        getList("", "", userKey);
    }

    public void getList(String firstShowTime, String page, String userKey)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        requestParams.add("firstShowTime", firstShowTime);
        requestParams.add("page", page);
        requestParams.add("userKey", userKey);

        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Blog/Listing", requestParams, BlogRequestType_GetList);
    }

    public void getLatestBlog(String userKey)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        requestParams.add("userKey", userKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/getLatestBlog", requestParams, BlogRequestType_GetLatest);
    }

    public void addBlog(String content)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        requestParams.add("BlogContent", content);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/Add", requestParams, BlogRequestType_Add);
    }

    public void removeBlog(String blogPkey)
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        requestParams.add("blogPkey", blogPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/Remove", requestParams, BlogRequestType_Remove);
    }

    public void checkRight()
    {
        ETKeyValuePairList requestParams = new ETKeyValuePairList();
        // No parameters are added, but the empty list is still posted.
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/CheckBlogCreateRight", requestParams, BlogRequestType_CheckRight);
    }

    @Override
    public void didConnectionFinished(ETConnection connection , JSONObject response)
    {
        int connectType = ((ETUrlConnection)connection).connectionType;

        // These defaults survive when the reply has no resultDict, so the error callback then gets
        // an empty message and zero types.
        int redirectActionType = 0;
        String errorMessage = "";
        int actionType = 0;

        try
        {
            if (response.has("resultDict"))
            {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                // The message is read before the result check, so the error path can use it and
                // add and remove can pass it on as their success text.
                errorMessage = resultDict.optString("message", "");

                redirectActionType = resultDict.optInt("redirectActionType", 0);
                actionType = resultDict.optInt("showPopUpType", 0);

                if (result.equals("1"))
                {
                    switch (connectType)
                    {
                        case BlogRequestType_GetList:
                            // getJSONArray throws when blogDatas is missing or not an array; the
                            // catch then routes this to the error callback rather than reporting
                            // an empty list.
                            JSONArray itemArray = resultDict.getJSONArray("blogDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            boolean lastPage = resultDict.optBoolean("lastPage", false);

                            ArrayList<Blog> blogList = new ArrayList<>();
                            for(int i = 0; i < itemArray.length(); i++)
                            {
                                JSONObject blogJson = itemArray.getJSONObject(i);

                                Blog blog = new Blog(blogJson);
                                // A Blog with a null mName or mAge is dropped, so the list can be
                                // shorter than blogDatas; an empty array gives an empty list.
                                if (blog.mName != null && blog.mAge != null)
                                    blogList.add(blog);
                            }

                            if (mDelegate != null) mDelegate.didBlogRequest_GetListFinished(this, blogList, firstShowTime, lastPage);
                            return;

                        case BlogRequestType_GetLatest:
                            // "blogData" may come either as an array or as a single object
                            JSONArray array = resultDict.optJSONArray("blogData");
                            // From an array only the first element is taken; an empty array or a
                            // missing key leaves blogJson null, and that null is passed to the
                            // Blog constructor as is.
                            JSONObject blogJson = (array == null) ? resultDict.optJSONObject("blogData") : array.optJSONObject(0);

                            Blog blog = new Blog(blogJson);
                            if (mDelegate != null) mDelegate.didBlogRequest_GetLatestBlogFinished(blog);
                            return;

                        case BlogRequestType_Add:
                            if (mDelegate != null) mDelegate.didBlogRequest_AddBlogFinished(errorMessage);
                            return;

                        case BlogRequestType_Remove:
                            if (mDelegate != null) mDelegate.didBlogRequest_RemoveBlogFinished(errorMessage);
                            return;

                        case BlogRequestType_CheckRight:
                            // Only true is ever sent here; a non-"1" result for this request goes
                            // to didBlogRequest_Error instead.
                            if (mDelegate != null) mDelegate.didBlogRequest_CheckRight(true);
                            return;
                    }

                    // A "1" result with an unrecognized connectType ends here without any
                    // callback.
                    return;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Reached when resultDict is absent, result is not "1", or parsing threw; each case is
        // tagged DataReturnZero and carries the HTTP code from the connection.
        if (mDelegate != null) mDelegate.didBlogRequest_Error(this, connectType, errorMessage, redirectActionType, actionType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType error)
    {
        int connectType = ((ETUrlConnection)connection).connectionType;

        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        // Transport failures carry the resource message, zero redirect and popup types, and the
        // error type that the connection supplies.
        if (mDelegate != null) mDelegate.didBlogRequest_Error(this, connectType, errorMessage, 0, 0, error, connection.connectionResponseCode);
    }


}
