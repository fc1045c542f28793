/*
 * Holds payment request values read from JSON, including order reference, currency code, merchant
 * ID, amount and schedule data, with the start date split into separate month, day and year
 * strings.
 */
package com.telroren.app.content.module;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDollar {
	public String mOrderRef = null;
	public String mCurrCode = null;
	public String mMerchantId = null;
	public String mSMonth = null;
	public String mSDay = null;
	public String mSYear = null;
	public String mAmount = null;
	public String mSchType = null;
	public String mSchPayAmt = null;
	
	public PayDollar() {
		
	}
	
	/**
	 * A null object leaves every field null, as does any absent key.
	 */
	public PayDollar(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return;
		}
		mOrderRef = jsonObject.optString("orderRef" ,null);
		mCurrCode = jsonObject.optString("currCode", null);
		mMerchantId = jsonObject.optString("merchantId", null);
		mSMonth = jsonObject.optString("sMonth", null);
		mSDay = jsonObject.optString("sDay", null);
		mSYear = jsonObject.optString("sYear", null);
		mAmount = jsonObject.optString("amount", null);
		mSchType = jsonObject.optString("schType", null);
		mSchPayAmt = jsonObject.optString("schPayAmt", null);
	}
}
