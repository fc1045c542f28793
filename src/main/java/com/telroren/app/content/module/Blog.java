/*
 * Holds one blog entry read from JSON, keeping its content, two image references, like data and
 * approval status next to user details (key, name, gender, age, photo) in one flat object; every
 * value, counts included, is kept as a string.
 */
package com.telroren.app.content.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Blog {
	public String mPkey = null;
	public String mType = null;
	public String mBlogContent = null;
	public String mCreatedDate = null;
	public String mImage1 = null;
	public String mImage2 = null;
	public String mLikeNum = null;
	public String mUserLiked = null;
	public String mUserPKey = null;
	public String mApprovalStatus = null;
	public String mName = null;
	public String mGender = null;
	public String mAge = null;
	public String mPhoto = null;

	public Blog() {

	}

	/**
	 * A null object returns at once with every field still null; otherwise each key is read with a
	 * null fallback, so an absent key also yields null.
	 */
	public Blog(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return;
		}
		mPkey = jsonObject.optString("pkey", null);
		mType = jsonObject.optString("type", null);
		mBlogContent = jsonObject.optString("blogContent" ,null);
		mCreatedDate = jsonObject.optString("createdDate", null);
		mImage1 = jsonObject.optString("image1", null);
		mImage2 = jsonObject.optString("image2", null);
		mLikeNum = jsonObject.optString("likeNum", null);
		mUserLiked = jsonObject.optString("userLiked", null);
		mUserPKey = jsonObject.optString("userPkey", null);
		mApprovalStatus = jsonObject.optString("approvalStatus", null);
		mName = jsonObject.optString("name", null);
		mGender = jsonObject.optString("gender", null);
		mAge = jsonObject.optString("age", null);
		mPhoto = jsonObject.optString("photo", null);
	}
}
