/*
 * Holds one recorded exception as six strings plus a sent flag, and converts it to and from JSON
 * using the same six keys. The helper stores and uploads these as JSON text. exSent lives in
 * memory only: toMap omits it and the JSON constructor never reads it, so entries loaded back
 * start out unsent.
 */
package com.telroren.app.framework.connection.authorization;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AppExceptionLog {
    public String exDate;
    public String exType;
    public String exDetails;
    public String exURL;
    public String appVersion;
    public String osVersion;
    public boolean exSent = false;

    public AppExceptionLog()
    {
    }

    public AppExceptionLog(JSONObject jsonObject)
    {
        // A null object leaves every field null, so isValid returns false.
        if (jsonObject == null) {
            return;
        }

        // Missing keys leave the field null rather than an empty string.
        exDate = jsonObject.optString("exDate", null);
        exType = jsonObject.optString("exType", null);
        exDetails = jsonObject.optString("exDetails", null);
        exURL = jsonObject.optString("exURL", null);
        appVersion = jsonObject.optString("appVersion", null);
        osVersion = jsonObject.optString("osVersion", null);
    }

    public AppExceptionLog(String jsonString) throws JSONException {
        this (new JSONObject(jsonString));
    }

    public Map<String, String> toMap() {
        Map<String,String> resultMap = new HashMap<>();
        resultMap.put("exDate", exDate);
        resultMap.put("exType", exType);
        resultMap.put("exDetails", exDetails);
        resultMap.put("exURL", exURL);
        resultMap.put("appVersion", appVersion);
        resultMap.put("osVersion", osVersion);

        return resultMap;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject(toMap());
        return json.toString();
    }

    public boolean isValid()
    {
        // True only when all six string fields are set; exSent plays no part.
        return exDate != null && exType != null && exDetails != null && exURL != null
                && appVersion != null && appVersion != null && osVersion != null;
    }
}
