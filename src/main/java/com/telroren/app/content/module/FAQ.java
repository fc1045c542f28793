/*
 * Reads a FAQ JSON object as either a category or a question, as the caller chooses, with values
 * kept as strings.
 */
package com.telroren.app.content.module;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQ {
	public String mCategoryID = null;
	public String mCategory = null;
	public String mCategorySeq = null;
	public String mPkey = null;
	public String mSeq = null;
	public String mQuestion = null;
	
	public FAQ() {
		
	}
	
	public FAQ(JSONObject jsonObject, boolean isCategory) throws JSONException {
		if (jsonObject == null) {
			return;
		}
		
		// Only one group is filled, so a category leaves key, seq and question null, and a
		// question leaves the category fields null.
		if (isCategory) {
			mCategoryID = jsonObject.optString("categoryID", null);
			mCategory = jsonObject.optString("category", null);
			mCategorySeq = jsonObject.optString("categorySeq", null);
		} else {
			mPkey = jsonObject.optString("pkey", null);
			mSeq = jsonObject.optString("seq", null);
			mQuestion = jsonObject.optString("question", null);
		}
	}
}
