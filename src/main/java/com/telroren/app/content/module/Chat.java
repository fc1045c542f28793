/*
 * Represents one chat message that is either built locally as an unsent draft or read from a JSON
 * object or string, and is written back with toMap or toJSONString using the same keys the JSON
 * constructor reads. getMessageType sorts a message into one of the MESSAGE_TYPE_* values from its
 * sender and flags. setOptionChat turns a message into an option entry derived from another one.
 * getFileData prepares an attached file for upload and leaves a reason in mTempImageUrlError when
 * it cannot.
 */
package com.telroren.app.content.module;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.framework.ImagePicker.ImagePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {

    // Status
    public static final int MESSAGE_TYPE_HIDDEN = 1;
    /**
     * These are the values getMessageType returns; the order of its checks, not these numbers,
     * decides which one applies.
     */
    public static final int MESSAGE_TYPE_ADMIN = 2;
    public static final int MESSAGE_TYPE_CANT_SEND = 3;
    public static final int MESSAGE_TYPE_NORMAL = 4;
    public static final int MESSAGE_TYPE_OPTION = 5;

    // Donot have old message
    public static final String No_After_Key = "-1";

    public String mMessage;
    public String mPkey;
    public int mSender;
    public String mDate;
    public Boolean mCanSent;
    public String mActionURL;
    public String mActionText;
    public String msgDateText;
    public String msgTimeText;
    public Boolean mIsHide;
    public Boolean mByUserBC;
    public Boolean mIsNonSentMessage;
    /**
     * Set at local construction to the current time as 17 digits in yyyyMMddHHmmssSSS form, so it
     * orders by creation time down to the millisecond.
     */
    public String mLocalKey;
    public String mAfterKey;
    public Boolean mSending = false;
    public String mType = "text";
    public String mTempImageUrl;
    /**
     * Filled only by getFileData when an attachment cannot be prepared; toMap does not write it,
     * and it is reset to empty on JSON load.
     */
    public String mTempImageUrlError;
    public String mUserPKey;
    public String msgFunction;
    public boolean mIsNeedReply;
    public String mBubbleColor;
    
    public Chat() {
        this("", "", "tex");
    }

    /**
     * Builds an unsent local message with sender 1, can-send true, and the current time as mDate
     * and mLocalKey; a null afterKey becomes No_After_Key, so mAfterKey is never null here.
     */
    public Chat(String message, String afterKey, String messageType) {
        mPkey = "";
        mMessage = message;
        mSender = 1;
        mDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
        mCanSent = true;
        mActionURL = "";
        mActionText = "";
        msgDateText = "Non-Used";
        msgTimeText = "";
        mIsHide = false;
        mByUserBC = false;
        mIsNonSentMessage = true;
        mLocalKey = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date());
        mAfterKey = afterKey == null ? No_After_Key : afterKey;
        mSending = false;
        mType = messageType;
        mTempImageUrl = "";
        mTempImageUrlError = "";
        msgFunction  = "";
        mIsNeedReply = false;
        mBubbleColor = "";
    }

    public Chat(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * A null object returns early, leaving mSending false, mType "text" and every other reference
     * field null. Otherwise each key matches one written by toMap, so a message survives a
     * toJSONString round trip, apart from mUserPKey and the reset sending state and upload error.
     */
    public Chat(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        mPkey = jsonObject.optString("pkey", null);
        mMessage = jsonObject.optString("message", null);
        mSender = jsonObject.optInt("sender", 1);
        mDate = jsonObject.optString("date", null);
        mCanSent = jsonObject.optBoolean("canSent", false);
        mActionURL = jsonObject.optString("actionURL", null);
        mActionText = jsonObject.optString("actionText", null);
        msgDateText = jsonObject.optString("dateText", null);
        msgTimeText = jsonObject.optString("timeText", null);
        mIsHide = jsonObject.optBoolean("isHide", false);
        mByUserBC = jsonObject.optBoolean("byUserBC", false);
        mIsNonSentMessage = jsonObject.optBoolean("mIsNonSentMessage", false);
        mLocalKey = jsonObject.optString("mLocalKey", null);
        mAfterKey = jsonObject.optString("mAfterKey", null);
        mType = jsonObject.optString("type", "text");
        mSending = false;
        mTempImageUrl = jsonObject.optString("tempImageUrl", "");
        mTempImageUrlError = ""; // Upload errors are not persisted
        msgFunction = jsonObject.optString("msgFunction", "");
        mIsNeedReply = jsonObject.optBoolean("needReply", false);
        mBubbleColor = jsonObject.optString("bubbleColor", "");
    }
    
    /**
     * Forces the sender to 1 and copies the hide, reply and user-key values from aChat, which must
     * have a non-null msgFunction because "GetContact" is removed from it. The key gets a suffix,
     * so "123" becomes "123_option" and differs from the source key; message, type and other
     * fields keep this object's values.
     */
    public void setOptionChat(Chat aChat) {
    	this.mSender = 1;
    	this.mIsHide = aChat.mIsHide;
    	this.mIsNeedReply = aChat.mIsNeedReply;
    	this.msgFunction = aChat.msgFunction.replace("GetContact", "");
    	this.mUserPKey = aChat.mUserPKey;
    	
    	this.mPkey = aChat.mPkey + "_option";
    	this.mDate = aChat.mDate;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("pkey", mPkey);
        jsonMap.put("message", mMessage);
        jsonMap.put("sender", mSender);
        jsonMap.put("date", mDate);
        jsonMap.put("canSent", mCanSent);
        jsonMap.put("actionURL", mActionURL);
        jsonMap.put("actionText", mActionText);
        jsonMap.put("dateText", msgDateText);
        jsonMap.put("timeText", msgTimeText);
        jsonMap.put("isHide", mIsHide);
        jsonMap.put("byUserBC", mByUserBC);
        jsonMap.put("mIsNonSentMessage", mIsNonSentMessage);
        jsonMap.put("mLocalKey", mLocalKey);
        jsonMap.put("mAfterKey", mAfterKey);
        jsonMap.put("type", mType);
        jsonMap.put("tempImageUrl", mTempImageUrl);
        jsonMap.put("msgFunction", msgFunction);
        jsonMap.put("needReply", mIsNeedReply);
        jsonMap.put("bubbleColor", mBubbleColor);

        return jsonMap;
    }

    public String toJSONString() {
        JSONObject JSON = new JSONObject(this.toMap());
        return JSON.toString();
    }

    /**
     * Returns data only for an existing file whose trimmed, lower-cased path ends in .jpg, .jpeg,
     * .png or .gif and for which ImagePicker.resizeImageWithSize gives a non-null result. Every
     * other path sets mTempImageUrlError and returns null, so callers read that field after a
     * null.
     */
    public Object getFileData(Context context, File tempFile) {
        if (tempFile.exists()) {
            if (tempFile.getPath().trim().toLowerCase().endsWith(".jpg")
                    || tempFile.getPath().trim().toLowerCase().endsWith(".jpeg")
                    || tempFile.getPath().trim().toLowerCase().endsWith(".png")
                    || tempFile.getPath().trim().toLowerCase().endsWith(".gif")) {
                
            	Object imgToUpload = ImagePicker.resizeImageWithSize(tempFile, 1024000);
                if (imgToUpload != null) {
                    return imgToUpload;
                } else {
                    mTempImageUrlError = context.getResources().getString(R.string.photo_upload_failure_reason_file_wrong_format);
                }
            } else {
                // Files that are not images are never returned: above 10,240,000 bytes, for
                // example 12,000,000, they get the size reason, otherwise, for example 5,000,000,
                // they get the wrong-format reason.
                if (tempFile.length() > 10240000L) {
                    mTempImageUrlError = context.getResources().getString(
                            R.string.photo_upload_failure_reason_file_more_than_10mb_faild);
                } else {
                    mTempImageUrlError = context.getResources().getString(
                            R.string.photo_upload_failure_reason_file_wrong_format);
                }
            }
        } else {
            mTempImageUrlError = context.getResources().getString(R.string.photo_upload_failure_reason_file_not_found);
        }
        return null;
    }

    public boolean isImageMsg() {
        if (mType.equalsIgnoreCase("image")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order and the first match wins. Hidden counts only for a sender other than 1,
     * and action text plus URL means admin even when the message cannot be sent. Option needs
     * sender 1, can-send, need-reply and not hidden. For example, sender 1 with canSent false,
     * action text and URL returns MESSAGE_TYPE_ADMIN.
     */
    public int getMessageType() {
        if (mIsHide && mSender != 1) {
            return MESSAGE_TYPE_HIDDEN;
        } else if (mActionText != null && !mActionText.isEmpty() && mActionURL != null && !mActionURL.isEmpty()) {
            return MESSAGE_TYPE_ADMIN;
        } else if (mSender == 1 && mCanSent == false) {
            return MESSAGE_TYPE_CANT_SEND;
        } else if (mSender == 1 && mIsNeedReply && mIsHide == false) {
            return MESSAGE_TYPE_OPTION;
        } else {
            return MESSAGE_TYPE_NORMAL;
        }
    }
}
