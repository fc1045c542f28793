/*
 * Holds one record read from a JSON object, with key, file path, settled value and created date
 * kept as strings; a null object or an absent key leaves that field null.
 */
package com.telroren.app.content.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Bankin {
	public String mPkey = null;
	public String mFilePath = null;
	public String mSettled = null;
	public String mCreatedDate = null;

	public Bankin() {

	}

	public Bankin(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return;
		} 
		mPkey = jsonObject.optString("pkey", null);
		mFilePath = jsonObject.optString("filePath" ,null);
		mSettled = jsonObject.optString("settled", null);
		mCreatedDate = jsonObject.optString("createdDate", null);
	}
}
