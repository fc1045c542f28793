/*
 * Holds one payment or plan entry read from JSON, plus a selection flag kept only in memory. The
 * constructor turns extra periods of "0" into an empty string, and getBasicFunctionInString joins
 * the basic-function array into one display string.
 */
package com.telroren.app.content.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment {
	public String mPkey = null;
	public String mPlatform = null;
	public String mInternalRefNum = null;
	public String mTransactionID = null;
	public String mCurrency = null;
	public String mAmount = null;
	public String mFilePath = null;
	public String mTransferDate = null;
	public String mSettledDate = null;
	public String mCreatedDate = null;
	public String mItem = null;
	public String mPeriod = null;
	public String mExtraPeriod = null;
	public String mMonthlyAmount = null;
	/**
	 * Kept as raw arrays; optJSONArray leaves them null when the key is absent or is not an array.
	 */
	public JSONArray mBasicFunction = null;
	public JSONArray mExclusiveFunction = null;
	public String mProductID = null;
	public String mMainPrice = null;
	public String mSubPrice = null;
	public String mDiscountRate = null;
	public String mGooglePlayExtraPeriod = null;

	/**
	 * Not read from JSON; the constructor resets it to false and only setSelected changes it.
	 */
	private boolean isSelected = false;

	public Payment() {

	}

	public Payment(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) {
			return;
		}
		mPkey = jsonObject.optString("pkey", null);
		mPlatform = jsonObject.optString("platform",null);
		mInternalRefNum = jsonObject.optString("internalRefNum", null);
		mTransactionID = jsonObject.optString("transactionID",null);
		mCurrency = jsonObject.optString("currency",null);
		mAmount = jsonObject.optString("amount",null);
		mFilePath = jsonObject.optString("filePath", null);
		mTransferDate = jsonObject.optString("transferDate", null);
		mSettledDate = jsonObject.optString("settledDate", null);
		mCreatedDate = jsonObject.optString("createdDate", null);
		mItem = jsonObject.optString("item",null);
		mPeriod = jsonObject.optString("period", null);
		mExtraPeriod = jsonObject.optString("extraPeriod", null);
		mMonthlyAmount = jsonObject.optString("monthlyAmount", null);
		mBasicFunction = jsonObject.optJSONArray("basicFunction");
		mExclusiveFunction = jsonObject.optJSONArray("exclusiveFunction");
		mProductID = jsonObject.optString("productID",null);
		mMainPrice = jsonObject.optString("mainPrice",null);
		mSubPrice = jsonObject.optString("subPrice", null);
		mDiscountRate = jsonObject.optString("discountRate", null);
		mGooglePlayExtraPeriod = jsonObject.optString("googlePlayExtraPeriod", null);

		isSelected = false;

		// An extra period of "0" becomes "", so "0" reads the same as no extra period, while a
		// value such as "3" is kept; the Google Play extra period below follows the same rule.
		if (mExtraPeriod != null && !mExtraPeriod.isEmpty() && mExtraPeriod.equalsIgnoreCase("0")) {
			mExtraPeriod = "";
		}

		if (mGooglePlayExtraPeriod != null && !mGooglePlayExtraPeriod.isEmpty() && mGooglePlayExtraPeriod.equalsIgnoreCase("0")) {
			mGooglePlayExtraPeriod = "";
		}
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getBasicFunctionInString() {
		StringBuilder sb = new StringBuilder();
		if (mBasicFunction != null) {
			try {
				for (int i = 0; i < mBasicFunction.length(); i++) {
					sb.append(mBasicFunction.getString(i));
					if(i < mBasicFunction.length() - 1) {
						sb.append("\u3001");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
