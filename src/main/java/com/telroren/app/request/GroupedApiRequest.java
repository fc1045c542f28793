/*
 * Sends POST requests to four account and profile endpoints and turns each JSON reply into one
 * callback on a single Delegate. Each request method passes a type constant with its post, and the
 * listener callbacks read it back from the connection's connectionType to choose how the reply is
 * parsed. The class keeps two pieces of state: mContext, used for string resources, referrer
 * lookups and notification state, and mDelegate, which must be set before replies arrive or they
 * are silently dropped. A JSON error, an unmatched type, or a profile result other than "1" ends
 * in didGroupedApiRequestError with DataReturnZero.
 */
package com.telroren.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Blog;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Photo;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.connection.authorization.TokenInfo;
import com.telroren.app.framework.gcm.MyCampaignTrackingReceiver;
import com.telroren.app.framework.notification.NotificationsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装用户首次进入使用的API请求
 */
public class GroupedApiRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Request-type tags, read back from connectionType in the callbacks and switched on in
     * didConnectionFinished, so each value must stay unique within this class.
     */
    public static final int GroupedApiRequestType_AfterLogin = 1;
    public static final int GroupedApiRequestType_Reopen = 2;
    public static final int GroupedApiRequestType_GetMemberProfile = 3;
    public static final int GroupedApiRequestType_CheckAutoLogin = 4;

    private Context mContext = null;

    /**
     * Only the error method must be implemented; each finish callback defaults to a no-op, so a
     * listener overrides just the ones for the requests it sends.
     */
    public interface Delegate {
        void didGroupedApiRequestError(GroupedApiRequest request, int callApiType,
                                       String errorMessage, ETConnection.ConnectionErrorType errorType,
                                       int httpResponseCode);

        /**
         * success is true when the server's result string equals "1", ignoring case; resultDict is
         * the raw server dictionary, left for the caller to read.
         */
        default void didGroupedApiRequestAfterLoginFinished(boolean success, String message,
                                                            JSONObject resultDict) {
        }

        default void didGroupedApiRequestReopenFinished(boolean success, String message,
                                                        JSONObject resultDict) {
        }

        /**
         * Any Member or Blog argument is null when the server left that section out; the photo
         * list is never null, may be empty, and excludes photos whose URL is null or blank.
         */
        default void didGroupedApiRequestGetMemberProfileFinished(String message,
                                                                  Member memberView,
                                                                  Member memberEdit,
                                                                  Blog latestBlog,
                                                                  ArrayList<Photo> mPhotoArrayList,
                                                                  Member contactInfo) {
        }


        /**
         * token is null unless the server reported a login with both a non-empty access token and
         * a non-empty refresh token.
         */
        default void didGroupedApiRequestCheckAutoLogin(String message, TokenInfo token) {
        }
    }

    /**
     * When this is null, both the success and failure callbacks skip notifying anyone.
     */
    public Delegate mDelegate = null;

    public GroupedApiRequest(Context rContext) {
        this.mContext = rContext;
    }


    /**
     * 请求AfterLogin API
     *
     * @param deviceToken 设备token
     * @param reason      action参数
     * @param callAuth    是否为自动登录
     */
    public void requestAfterLoginWithDeviceToken(String deviceToken, int reason, boolean callAuth) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        // Facebook deferred deep link as referrer
        if (!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(mContext))) {
            postArgs.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(mContext));
        }

        // A null referrer omits the key; an empty but non-null referrer is still sent.
        if (MyCampaignTrackingReceiver.getReferrerString(mContext) != null) {
            postArgs.add("referrer", MyCampaignTrackingReceiver.getReferrerString(mContext));
        }

        // isAutoLogin is sent as the text "true" or "false", and enablePhoneNotification is
        // converted the same way below.
        postArgs.add("action", reason);
        postArgs.add("isAutoLogin", String.valueOf(callAuth));
        postArgs.add("deviceToken", deviceToken);
        postArgs.add("enablePhoneNotification", String.valueOf(NotificationsUtils.isNotificationEnabled(mContext)));
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/AfterLogin", postArgs, GroupedApiRequestType_AfterLogin);
    }

    /**
     * ReOpen API，向服务器上报设备token
     *
     * @param deviceToken 设备token
     * @param reason      action参数
     */
    public void doReOpenWithDeviceToken(String deviceToken, int reason) {
        // Builds the same fields as the after-login request except isAutoLogin; the reply reports
        // success the same way.
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        // Facebook deferred deep link as referrer
        if (!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(mContext))) {
            postArgs.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(mContext));
        }

        if (MyCampaignTrackingReceiver.getReferrerString(mContext) != null) {
            postArgs.add("referrer", MyCampaignTrackingReceiver.getReferrerString(mContext));
        }

        postArgs.add("action", reason);
        postArgs.add("deviceToken", deviceToken);
        postArgs.add("enablePhoneNotification", String.valueOf(NotificationsUtils.isNotificationEnabled(mContext)));

        postRequestWithAuth(AppGlobal.Server_Api + "/api/General/ReOpen", postArgs, GroupedApiRequestType_Reopen);
    }

    /**
     * The reply is parsed in the GetMemberProfile case, which builds view and edit members, the
     * latest blog, photos and contact info.
     */
    public void doGetMemberProfile(String userKey) {
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("userKey", userKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/GetProfile",
                postArgs,
                GroupedApiRequestType_GetMemberProfile);
    }

    /**
     * 自动登录检查，向服务器获取登录态
     *
     * @param deviceToken 设备token
     * @param context     上下文对象
     */
    public void doCheckAutoLogin(String deviceToken, Context context) {
        // Reads the referrer through the context argument rather than mContext.
        ETKeyValuePairList postArgs = new ETKeyValuePairList();

        postArgs.add("deviceToken", deviceToken);
        if (MyCampaignTrackingReceiver.getReferrerString(context) != null) {
            postArgs.add("referrer", MyCampaignTrackingReceiver.getReferrerString(context));
        }

        // With a selected token the call is authorized; without one it goes out as a plain post
        // and identifies the member by the saved pkey when that is non-empty.
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(AppGlobal.Server_Api + "/api/Account/CheckAutoLogin", postArgs, GroupedApiRequestType_CheckAutoLogin);
        } else {
            // 无Token时带上已保存的会员pkey
            if (AppGlobal.LoginUserPkey.length() > 0) {
                postArgs.add("memberPkey", AppGlobal.LoginUserPkey);
            }

            postRequest(AppGlobal.Server_Api + "/api/Account/CheckAutoLogin", postArgs, GroupedApiRequestType_CheckAutoLogin);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Every connection reaching these callbacks must be an ETUrlConnection, because the cast
        // is unchecked.
        int callApiType = ((ETUrlConnection) connection).connectionType;
        // The same generic resource message is used whatever errorType is.
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didGroupedApiRequestError(this, callApiType, errorMessage,
                    errorType, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        int callApiType = ((ETUrlConnection) connection).connectionType;
        // The generic message survives only if parsing throws before the server message is read;
        // after that, the error callback carries the server's message, which may be "".
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        try {
            // Throws when "resultDict" is missing, which goes to the catch and then to the error
            // callback.
            JSONObject resultDict = response.getJSONObject("resultDict");
            String resultString = resultDict.optString("result", "");
            message = resultDict.optString("message", "");

            JSONArray photoArray = null;

            switch (callApiType) {
                case GroupedApiRequestType_AfterLogin:
                    if (mDelegate != null) {
                        // Any result value still returns here with success false, so after-login
                        // never reaches the error callback through a result code.
                        mDelegate.didGroupedApiRequestAfterLoginFinished(resultString.equalsIgnoreCase("1"), message, resultDict);
                        return;
                    }
                    break;

                // There is no break after this case, so with a null delegate control continues
                // into the profile case, which checks the delegate again and ends at its break.
                case GroupedApiRequestType_Reopen:
                    if (mDelegate != null) {
                        mDelegate.didGroupedApiRequestReopenFinished(resultString.equalsIgnoreCase("1"), message, resultDict);
                        return;
                    }

                case GroupedApiRequestType_GetMemberProfile:
                    if (mDelegate != null) {
                        // A result other than "1" breaks out of the switch and reaches the error
                        // callback with the server's message.
                        if (resultString.equalsIgnoreCase("1")) {
                            JSONObject memberProfileView = resultDict.optJSONObject("memberProfileView");
                            JSONObject memberProfileEdit = resultDict.optJSONObject("memberProfileEdit");
                            JSONObject latestBlogData = resultDict.optJSONObject("latestBlog");
                            JSONObject photoObject = resultDict.optJSONObject("photoListing");
                            JSONObject contactObject = resultDict.optJSONObject("contactInfo");
                            Member contactInfo = null;
                            if (contactObject != null) {
                                contactInfo = new Member(contactObject.optJSONObject("contactData"));
                            }

                            // contactObject is non-null whenever contactInfo is, so reading its
                            // display-contact array here cannot hit a null.
                            if (contactInfo != null) {
                                contactInfo.mArDisplayContact = contactObject.optJSONArray("arDisplayContact");
                            }
                            Member memberView = null;
                            Member memberEdit;
                            Blog latestBlog;

                            if (memberProfileView != null) {
                                memberView = new Member(memberProfileView.optJSONObject("memberData"));
                            }
                            // The edit copy uses the two-argument Member constructor, matching
                            // MemberRequest's edit path.
                            memberEdit = (memberProfileEdit != null) ? new Member(memberProfileEdit.optJSONObject("memberData"), true) : null;

                            latestBlog = (latestBlogData != null) ? new Blog(latestBlogData.optJSONObject("blogData")) : null;

                            if (photoObject != null) {
                                // has() only checks that the key exists; a non-array value makes
                                // getJSONArray throw and leads to the error callback.
                                if (photoObject.has("photoDatas")) {
                                    photoArray = photoObject.getJSONArray("photoDatas");
                                }
                            }

                            ArrayList<Photo> arrayList = new ArrayList<>();


                            if (photoArray != null) {
                                for (int i = 0; i < photoArray.length(); i++) {
                                    JSONObject jsonObject = photoArray.getJSONObject(i);
                                    Photo photo = new Photo(jsonObject);
                                    // For example, a photo whose URL is "  " trims to empty and is
                                    // skipped, so the photos sent on can be fewer than the server
                                    // returned.
                                    if (photo.mPhotoURL == null || photo.mPhotoURL.trim().isEmpty()) {
                                        continue;
                                    }
                                    arrayList.add(photo);
                                }
                            }
                            mDelegate.didGroupedApiRequestGetMemberProfileFinished(message, memberView, memberEdit, latestBlog, arrayList, contactInfo);
                            return;
                        }
                    }
                    break;
                case GroupedApiRequestType_CheckAutoLogin:
                    if (mDelegate != null) {
                        TokenInfo tokenInfo = null;
                        // The token is built only when checkHasLogin holds hasLogin true. For
                        // example, access_token "abc" with an empty refresh_token leaves tokenInfo
                        // null, which the caller receives as not logged in.
                        if (resultDict.has("checkHasLogin")) {
                            JSONObject accountData = resultDict.optJSONObject("checkHasLogin");
                            if (accountData != null && accountData.has("hasLogin")) {
                                if (accountData.optBoolean("hasLogin")) {
                                    TokenInfo mTokenInfo = new TokenInfo();
                                    mTokenInfo.mAccessToken = accountData.optString("access_token", "");
                                    mTokenInfo.mTokenType = accountData.optString("token_type", "");
                                    mTokenInfo.mAccessToken_expires = accountData.optString("expires_in", "");
                                    mTokenInfo.mRefreshToken = accountData.optString("refresh_token", "");
                                    if (mTokenInfo.mAccessToken != null && mTokenInfo.mAccessToken.length() != 0 &&
                                            mTokenInfo.mRefreshToken != null && mTokenInfo.mRefreshToken.length() != 0) {
                                        tokenInfo = mTokenInfo;
                                    }
                                }
                            }
                        }
                        // This fires whether or not a token was found, so auto-login only produces
                        // an error callback on a JSON failure.
                        mDelegate.didGroupedApiRequestCheckAutoLogin(message, tokenInfo);
                        return;
                    }
                    break;
            }
        } catch (JSONException e) {
            // The exception is only logged, and control falls through to the error callback below.
            e.printStackTrace();
        }

        // Reached for a JSON error, a profile result other than "1", or an unmatched type, always
        // with DataReturnZero as the error type.
        if (mDelegate != null) {
            mDelegate.didGroupedApiRequestError(this, callApiType, message,
                    ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }
}
