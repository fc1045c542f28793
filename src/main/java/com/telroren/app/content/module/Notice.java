/*
 * Holds one notice read from JSON, with a read flag, a description, a date and user details kept
 * as strings.
 */
package com.telroren.app.content.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {
	public boolean mIsRead;
	public String mDescription = null;
	public String mCreatedDate = null;
	public String mPkey = null;
	public String mUserPKey = null;
	public String mName = null;
	public String mGender = null;
	public String mAge = null;
	public String mPhoto = null;
	/**
	 * Not read from JSON; it starts false on each new instance and is only changed by code outside
	 * this class.
	 */
	public boolean mIsUnreadRecordSent = false;

	public Notice() {

	}

	public Notice(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return;
		}
		mPkey = jsonObject.optString("pkey", null);
		// An absent readflag defaults to true, so a notice without that key counts as read.
		mIsRead = jsonObject.optBoolean("readflag", true);
		mDescription = jsonObject.optString("description", null);
		mCreatedDate = jsonObject.optString("createdDate", null);
		mUserPKey = jsonObject.optString("userPkey", null);
		mName = jsonObject.optString("name", null);
		mGender = jsonObject.optString("gender", null);
		mAge = jsonObject.optString("age", null);
		mPhoto = jsonObject.optString("photo", null);
	}
}
