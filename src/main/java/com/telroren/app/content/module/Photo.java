/*
 * Holds one photo read from JSON: key, created date, photo URL, approval status, and main-photo
 * and crop flags.
 */
package com.telroren.app.content.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
	public String mPkey = null;
	public String mCreatedDate = null;
	public String mPhotoURL = null;
	public String mApprovalStatus = null;
	/**
	 * These boxed Booleans stay null after the default constructor. The JSON constructor sets
	 * mainPhoto and canCrop to false when absent, but never sets mIsCropped or the fields below
	 * it, so they stay null.
	 */
	public Boolean mMainPhoto = null;
	public Boolean mCanCrop = null;
	public Boolean mIsCropped = null;
	public String mUserPKey = null;
	public String mType = null;
	public String mLikeNum = null;
	public String mUserLiked = null;
	
	public Photo() {

	}

	public Photo(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return;
		}
		mPkey = jsonObject.optString("pkey", null);
		mCreatedDate = jsonObject.optString("createdDate", null);
		mPhotoURL = jsonObject.optString("photo", null);
		mApprovalStatus = jsonObject.optString("approvalStatus", null);
		mMainPhoto = jsonObject.optBoolean("mainPhoto", false);
		mCanCrop = jsonObject.optBoolean("canCrop", false);
	}
	
}
