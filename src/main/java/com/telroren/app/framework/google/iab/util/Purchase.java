package com.telroren.app.framework.google.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the signed purchase JSON, its signature and the
 * item type it was bought as ("inapp" or "subs").
 */
public class Purchase {
    private String mItemType;
    private String mOriginalJson;
    private String mSignature;
    private String mOrderId;
    private String mSku;
    private int mPurchaseState;
    private String mToken;

    /**
     * Throws JSONException when originalJson is not a JSON object.
     */
    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.mItemType = itemType;
        this.mOriginalJson = originalJson;
        this.mSignature = signature;

        JSONObject object = new JSONObject(originalJson);
        this.mOrderId = object.optString("orderId");
        this.mSku = object.optString("productId");
        this.mPurchaseState = object.optInt("purchaseState");
        // Older answers name the token "token" instead of "purchaseToken".
        this.mToken = object.optString("token", object.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * 0 = purchased, 1 = cancelled, 2 = refunded.
     */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isSubscription() {
        return IabHelper.ITEM_TYPE_SUBS.equals(mItemType);
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
