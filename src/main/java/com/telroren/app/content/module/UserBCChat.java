/*
 * Holds message settings read from JSON, namely a template key, a custom message, approval status
 * and several flags, along with a template selection list that exists only in memory.
 */
package com.telroren.app.content.module;

import com.telroren.app.framework.connection.ETKeyValuePairList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBCChat {
    //custom reference
    public static final int FROM_SETTING = -1;
    public static final int FROM_YESNO = 0;
    public static final int FROM_MEMBER_LIST = 1;
    public static final int FROM_DAILY_PROMOTE = 2;

    public String mTemplateKey = null;
    public String mCustomMessage = null;
    public boolean mUsedByUserBCChat = false;
    public boolean mUsedByYesNo;
    /**
     * These two flags are not read from JSON and start false.
     */
    public boolean mShowFillContentPopUp;
    public boolean mNotShowSelectMessage;
    public boolean mAutoSelectFirstMsg;
    public String mApprovalStatus = null;
    /**
     * A new list is created for each instance; the JSON constructor does not fill it.
     */
    public ETKeyValuePairList mTemplatesSelection = new ETKeyValuePairList();

    public UserBCChat() {

    }
    
    /**
     * Absent booleans default to false and absent strings to null; a null object leaves every
     * field at its initial value.
     */
    public UserBCChat(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        mCustomMessage = jsonObject.optString("customMessage", null);
        mTemplateKey = jsonObject.optString("templateKey", null);
        mUsedByUserBCChat = jsonObject.optBoolean("usedByUserBCChat", false);
        mUsedByYesNo = jsonObject.optBoolean("usedByYesNo", false);
        mApprovalStatus = jsonObject.optString("approvalStatus", null);
        mAutoSelectFirstMsg = jsonObject.optBoolean("autoSelectFirstMsg", false);
    }

}
