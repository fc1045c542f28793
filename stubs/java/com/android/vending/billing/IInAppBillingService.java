/*
 * The calls of the Play Store's in-app billing service (version 3) that IabHelper makes, as a plain
 * Java interface. The service is bound by the intent action
 * "com.android.vending.billing.InAppBillingService.BIND" with package "com.android.vending"; the
 * binder it hands back must implement this interface for IabHelper to use it.
 *
 * Every answer that is a Bundle carries "RESPONSE_CODE" (int, 0 = OK) and:
 * - getSkuDetails: "DETAILS_LIST", ArrayList<String> of SKU detail JSON.
 * - getBuyIntent: "BUY_INTENT", a PendingIntent that opens the store's purchase screen.
 * - getPurchases: "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST" and
 *   "INAPP_DATA_SIGNATURE_LIST" (ArrayList<String> each), "INAPP_CONTINUATION_TOKEN" (String, when
 *   more purchases follow).
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {

    /**
     * Answers 0 when the API version and item type ("inapp" or "subs") are supported.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * skusBundle holds the asked SKUs under "ITEM_ID_LIST" (ArrayList<String>, at most 20).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Answers 0 when the purchase with this token was consumed.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
