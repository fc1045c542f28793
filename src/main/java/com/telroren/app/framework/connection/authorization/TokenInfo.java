/*
 * Holds an access token, its refresh token, its lifetime and the time it was received, and decides
 * expiry from those values. Tokens round-trip through JSON. setTokenInfo reads the server's keys
 * plus an optional CreateDate, and toMap writes them back with CreateDate in milliseconds. The
 * static helpers store that JSON in the AccessTokenPrefs preferences under TOKEN_KEY plus a
 * caller-supplied key.
 */
package com.telroren.app.framework.connection.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {
    public static final String TOKEN_PREFS_NAME = "AccessTokenPrefs";
    public static final String TOKEN_KEY = "SavedAccessToken_";

    public String mTokenType;
    public String mAccessToken;
    public String mRefreshToken;
    public String mAccessToken_expires;

    /**
     * Start of the token's lifetime. It is set to now on construction and replaced by a stored
     * CreateDate when one is read.
     */
    private Calendar mCreateDate;

    public TokenInfo() {
        updateCreateDate();
    }

    public TokenInfo(JSONObject json) throws JSONException  {
        this();
        this.setTokenInfo(json);
    }

    public TokenInfo(String jsonString) throws JSONException {
        this();
        this.setTokenInfo(jsonString);
    }

    public void updateCreateDate() {
        mCreateDate = Calendar.getInstance();
    }

    public boolean isExpire() {
        return isExpire(0);
    }

    /**
     * A token is expired when its create date plus expires_in seconds, minus the margin, lies
     * before now. Example: created at 10:00 with expires_in "3600", isExpire() becomes true after
     * 11:00 and isExpire(600) after 10:50.
     */
    public boolean isExpire(Integer marginInSeconds) {
        try {
            Calendar expireDate = Calendar.getInstance();
            Long now = Calendar.getInstance().getTimeInMillis();
            expireDate.setTimeInMillis(mCreateDate.getTimeInMillis());
            expireDate.add(Calendar.SECOND, Integer.parseInt(mAccessToken_expires) - marginInSeconds);
            // Equal times count as not expired.
            return Long.valueOf(expireDate.getTimeInMillis()) >= now ? false : true;
        } catch (Exception error) {
            // A missing or non-numeric expires_in ends up here, so the token counts as expired and
            // callers refresh it.
            Log.e("TokenInfo", "Can't convert expire time:" + error);
            Log.e("TokenInfo", "Current Info:" + this.toMap());
            return true;
        }
    }

    public String authorizationString() {
        // Example: type "Bearer" and token "abc" give "Bearer abc".
        return mTokenType + " " + mAccessToken;
    }

    //Object <=> JSON String
    public void setTokenInfo(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        setTokenInfo(json);
    }

    public void setTokenInfo(JSONObject json) throws JSONException {
        // A null object leaves the fields, and the create date set by the constructor, as they
        // were.
        if (json == null) {
            return;
        }

        mTokenType = json.optString("token_type", null);
        mAccessToken = json.optString("access_token", null);
        mRefreshToken = json.optString("refresh_token", null);
        mAccessToken_expires = json.optString("expires_in", null);
        mCreateDate = Calendar.getInstance();
        // Server replies carry no CreateDate, so a refreshed token's lifetime counts from the
        // moment it is parsed. Saved JSON does carry one, so a reloaded token keeps its original
        // start instead of restarting its lifetime.
        if (!json.optString("CreateDate", "0").equals("0"))
            mCreateDate.setTimeInMillis(Long.parseLong(json.optString("CreateDate", "0")));
    }

    public Map<String, String> toMap() {
        Map<String,String> resultMap = new HashMap<>();
        resultMap.put("token_type", mTokenType);
        resultMap.put("access_token", mAccessToken);
        resultMap.put("refresh_token", mRefreshToken);
        resultMap.put("expires_in", mAccessToken_expires);
        // Stored as a millisecond string so that setTokenInfo can parse it back with
        // Long.parseLong.
        resultMap.put("CreateDate", mCreateDate.getTimeInMillis() + "");

        return resultMap;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject(toMap());
        return json.toString();
    }

    //Shared Prefs
    public static void ClearToken(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(TOKEN_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Removes only this key's entry, for example "SavedAccessToken_Default" for TokenHelper's
        // key.
        editor.remove(TOKEN_KEY + key);
        editor.apply();
    }

    public static void SaveToken(Context context, String key, TokenInfo tokenInfo) {
        SharedPreferences sharedPref = context.getSharedPreferences(TOKEN_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(TOKEN_KEY + key, tokenInfo.toJSONString());
        // apply() writes to disk in the background.
        editor.apply();
    }

    public static TokenInfo LoadToken(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(TOKEN_PREFS_NAME, Context.MODE_PRIVATE);
        String stringPrefs = sharedPref.getString(TOKEN_KEY + key, "");
        TokenInfo tokenInfo = null;
        try {
            // Any failure to build the token is logged, and null is returned.
            tokenInfo = new TokenInfo(stringPrefs);
        } catch (Exception e) {
            Log.e("MemberProfile", "LoadProfileError:" + e);
        }
        return tokenInfo;
    }
}
