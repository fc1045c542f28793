package com.telroren.app.framework.google.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as the billing service lists it: its SKU, item type ("inapp" or "subs")
 * and price. The original JSON is kept so the details can be cached and read again.
 */
public class SkuDetails {
    private String mItemType;
    private String mJson;
    private String mSku;
    private String mPriceCurrencyCode;
    private long mPriceAmountMicros;

    /**
     * Throws JSONException when json is not a JSON object.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        this.mItemType = itemType;
        this.mJson = json;

        JSONObject object = new JSONObject(json);
        this.mSku = object.optString("productId");
        // A missing price reads as 0 micros and an empty currency code.
        this.mPriceCurrencyCode = object.optString("price_currency_code");
        this.mPriceAmountMicros = object.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The price in millionths of the currency unit: 1.99 is 1990000.
     */
    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public boolean isSubscription() {
        return IabHelper.ITEM_TYPE_SUBS.equals(mItemType);
    }

    public String getOriginalJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
