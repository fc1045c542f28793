/*
 * Runs Google Play in-app purchase and restore flows and keeps one status field, mHelperStatus,
 * that blocks new requests while a flow is busy and tells each asynchronous callback which flow it
 * belongs to. A purchase first resends any unsent cached receipt for the same product to the
 * server for verification. Otherwise it queries the inventory, then either verifies a purchase the
 * user already owns or asks the server to pre-check-out before launching the billing UI. Server
 * answers come back through the ETIabHelperRequest delegate methods, which branch on mHelperStatus
 * and report to mDelegate with a Status_ code. Receipts from finished billing flows are stored as
 * a JSON array in shared preferences until the server accepts them.
 */
package com.telroren.app.content.payment.google.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.GeneralHelper;
import com.telroren.app.framework.connection.Connectivity;
import com.telroren.app.framework.google.iab.util.IabHelper;
import com.telroren.app.framework.google.iab.util.IabResult;
import com.telroren.app.framework.google.iab.util.Inventory;
import com.telroren.app.framework.google.iab.util.Purchase;
import com.telroren.app.framework.google.iab.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ETIabHelper implements ETIabHelperRequest.ETIabHelperRequestDelegate {

    /**
     * Receipts waiting for server acceptance. Each element is an object holding KEY_ItemType,
     * KEY_JsonPurchaseInfo, KEY_Signature, KEY_SKUDetails and KEY_Sent, and the whole array is
     * written to shared preferences after each change.
     */
    private JSONArray cachedPurchase;

    private IabHelper mHelper;
    public Context mContext;
    public Activity mActivity;
    public ETIabHelperDelegate mDelegate;
    private ETIabHelperRequest mHelperRequest;
    /**
     * The last non-null redirect and message seen during a restore batch, kept across
     * didFinishedRestore calls so the final report can use the redirect.
     */
    String mRestoreRedirect;
    String mRestoreMessage;

    /**
     * Restore bookkeeping: the first list holds every owned purchase sent for verification, and
     * the other two grow as answers arrive; the batch is complete when their sizes add up to the
     * first.
     */
    private ArrayList<Purchase> mRestoringPurchases;
    private ArrayList<Purchase> mRestoredSuccessPurchases;
    private ArrayList<Purchase> mRestoredFailurePurchases;

    /**
     * Result codes passed as the status argument of ETIabHelperDelegate.didETIabHelperResult.
     */
    public static final int Status_PurchaseSuccess = 0;
    public static final int Status_PurchaseFailure = 2;
    public static final int Status_PurchaseLoadInventoryFailure = 3;
    public static final int Status_PurchaseIsPurchased = 4;
    public static final int Status_RestoreSuccess = 5;
    public static final int Status_RestoreLoadInventoryFailure = 6;
    public static final int Status_RestoreNoPurchasedItem = 7;
    public static final int Status_RestorePurchaseUsed = 8;
    public static final int Status_HelperPurchasing = 9;
    public static final int Status_HelperRestoring = 10;
    public static final int Status_HelperVerifing = 11;
    public static final int Status_ConsumePurchasedFailure = 13;
    public static final int Status_HelperCheckouting = 14;
    public static final int Status_HelperCheckoutFailure = 15;
    public static final int Status_HelperIsNull = 1;
    public static final int Status_UserCancelled = 18;
    public static final int Status_GoogleNeedLogin = 19;
    public static final int Status_Consuming = 20;
    public static final int Status_Null_Data = 21;
    public static final int Status_NoNetworks = 22;
    public static final int Status_VerifyFailure = 23;

    /**
     * Values of mHelperStatus. Only HelperStatus_Ready lets isHelperReady admit a purchase, and
     * the delegate callbacks use the other values to decide what a server answer means.
     */
    public static final int HelperStatus_NeedLoginGooglePlay = -2;
    public static final int HelperStatus_NotReady = -1;
    public static final int HelperStatus_Ready = 0;
    public static final int HelperStatus_Purchasing = 1;
    public static final int HelperStatus_Restoring = 2;
    public static final int HelperStatus_VerifyCachedData = 3;
    public static final int HelperStatus_VerifyPurchasedData = 4;
    public static final int HelperStatus_ConsumePurchasedData = 5;
    public static final int HelperStatus_Checkouting= 6;

    /**
     * Keys of each receipt object in cachedPurchase.
     */
    public static final String KEY_ItemType = "KEY_ItemType";
    public static final String KEY_JsonPurchaseInfo = "KEY_JsonPurchaseInfo";
    public static final String KEY_Signature = "KEY_Signature";
    public static final String KEY_SKUDetails = "KEY_SKUDetails";
    public static final String KEY_Sent = "KEY_Sent";

    /**
     * Preference file name and key under which the serialized cachedPurchase array is stored.
     */
    public static final String TAG_Preferences = "TAG_IAB";
    public static final String TAG_Preferences_Key = "TAG_IAB_Key";

    /**
     * Starts as HelperStatus_NotReady, so the first purchase attempt starts initHelper and reports
     * Status_HelperIsNull.
     */
    public int mHelperStatus = -1;
    /**
     * SKU details from every inventory query, keyed by SKU; addPurchase, checkOutItem and the
     * purchase launch read from it, so a SKU must have been queried before it is checked out.
     */
    private Map<String, SkuDetails> mSkuDetails;
    /**
     * Owned subscription purchases by product id; their token is passed as the old SKU token when
     * that subscription is bought again.
     */
    private Map<String, Purchase> mPurchseDetails;
    /**
     * Request code given to the purchase flows; the hosting Activity's result must reach
     * handleActivityResult.
     */
    public static final int RC_REQUEST = 9000;

    /**
     * Keeps the application context rather than the caller's, and loads stored receipts so
     * purchases from an earlier run can be resent. Billing setup is not started here; initHelper
     * does that.
     */
    public ETIabHelper(Context context) {
        this.mContext = context.getApplicationContext();
        this.mHelperRequest = new ETIabHelperRequest(mContext);
        // Registers this object so server answers arrive in didPurchaseValid and the other
        // delegate methods below.
        this.mHelperRequest.mDelegate = this;
        this.mRestoringPurchases = new ArrayList<>();
        this.mRestoredSuccessPurchases = new ArrayList<>();
        this.mRestoredFailurePurchases = new ArrayList<>();
        this.mSkuDetails = new HashMap<>();
        this.mPurchseDetails = new HashMap<>();

        this.LoadCachedPurchase();
    }

    /**
     * Removes the stored array and resets the in-memory copy to empty; apply writes the preference
     * change asynchronously.
     */
    public void ClearCachedPurchase() {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG_Preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(TAG_Preferences_Key);
        editor.apply();

        this.cachedPurchase = new JSONArray();
    }

    /**
     * Overwrites the stored value with the entire current array, not just the changed entry.
     */
    public void SaveCachedPurchase() {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG_Preferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TAG_Preferences_Key, this.cachedPurchase.toString());
        editor.apply();
    }

    /**
     * A missing key yields an empty string and so an empty array; unparsable stored JSON also
     * gives an empty array, dropping the stored receipts.
     */
    public void LoadCachedPurchase() {
        SharedPreferences preferences = mContext.getSharedPreferences(TAG_Preferences, Context.MODE_PRIVATE);
        String cacheString = preferences.getString(TAG_Preferences_Key, "");

        if (cacheString.length() > 0) {
            try {
                this.cachedPurchase = new JSONArray(cacheString);
            } catch (JSONException e) {
                this.cachedPurchase = new JSONArray();
            }
        }
        else {
            this.cachedPurchase = new JSONArray();
        }
    }

    public void addPurchase(Purchase purchase) {
        addPurchase(purchase.getSku(), purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Appends a receipt with KEY_Sent false and saves it. The SKU details come from mSkuDetails by
     * productId; if any put throws, the object is still appended with only the fields written
     * before that point, and doPurchase later skips such an entry because getString throws on the
     * missing key.
     */
    public void addPurchase(final String productId, String itemType, String originalJson, String signature) {

        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put(KEY_ItemType, itemType);
            jsonObject.put(KEY_JsonPurchaseInfo, originalJson);
            jsonObject.put(KEY_Signature, signature);

            SkuDetails skuDetails = this.mSkuDetails.get(productId);
            jsonObject.put(KEY_SKUDetails, skuDetails.getOriginalJson());
            jsonObject.put(KEY_Sent, false);
        }
        catch (Exception ex)
        {
        }


        this.cachedPurchase.put(jsonObject);
        this.SaveCachedPurchase();
    }

    /**
     * Sets KEY_Sent on every cached entry whose stored receipt JSON equals this purchase's
     * original JSON, saving after each match. Entries stay in the array and are only skipped by
     * doPurchase through the flag; a null purchase changes nothing.
     */
    public void setVerifyPurchase(Purchase verifiedPurchase)  {
        if (verifiedPurchase == null) {
            return;
        }

        for (int i = 0; i < this.cachedPurchase.length(); i ++)
        {
            try {
                JSONObject item = this.cachedPurchase.getJSONObject(i);
                String data = item.optString(KEY_JsonPurchaseInfo, "");
                if (verifiedPurchase.getOriginalJson().equals(data)) {
                    item.put(KEY_Sent, true);
                    this.SaveCachedPurchase();
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds a new IabHelper on every call, replacing any earlier one, and starts setup
     * asynchronously. mHelperStatus changes only when the setup callback runs, so requests made
     * before then are still turned away by isHelperReady.
     */
    public void initHelper() {
        this.mHelper = new IabHelper(mContext.getApplicationContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY");
        this.mHelper.enableDebugLogging(true);

        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (!result.isFailure()) {
                    // If mHelper has been cleared before the callback, the status is left as it
                    // was.
                    if (mHelper == null) return;
                    mHelperStatus = HelperStatus_Ready;
                } else {
                    // Billing unavailable: the user has to sign in to Google Play
                    if (result.getResponse() == 3) {
                        mHelperStatus = HelperStatus_NeedLoginGooglePlay;
                    } else {
                        mHelperStatus = HelperStatus_NotReady;
                    }
                    // Only setup failures are sent to the server, prefixed with "StartSetup:".
                    mHelperRequest.doSubmitErrorMessage("StartSetup:" + result.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when the network is connected and the status is Ready. In every other case
     * it reports exactly one status to mDelegate and returns false; for NotReady and
     * NeedLoginGooglePlay it also restarts setup so a later call can succeed. For example, a
     * purchase attempted during a restore (status 2) gets Status_HelperRestoring (10) and nothing
     * more.
     */
    private boolean isHelperReady() {

        if (!Connectivity.isNetworkConnected(mContext)) {
            mDelegate.didETIabHelperResult(Status_NoNetworks, null, null, null, false);
            return false;
        }

        switch (this.mHelperStatus) {
            case HelperStatus_NotReady:
                this.initHelper();
                mDelegate.didETIabHelperResult(Status_HelperIsNull, null, null, null, false);
                break;
            case HelperStatus_Ready:
                return true;
            case HelperStatus_Restoring:
                mDelegate.didETIabHelperResult(Status_HelperRestoring, null,null, null, false);
                break;
            case HelperStatus_Purchasing:
                mDelegate.didETIabHelperResult(Status_HelperPurchasing, null, null, null, false);
                break;
            case HelperStatus_VerifyCachedData:
            case HelperStatus_VerifyPurchasedData:
                mDelegate.didETIabHelperResult(Status_HelperVerifing, null, null,null, false);
                break;
            case HelperStatus_ConsumePurchasedData:
                mDelegate.didETIabHelperResult(Status_Consuming, null, null,null, false);
                break;
            case HelperStatus_NeedLoginGooglePlay:
                this.initHelper();
                mDelegate.didETIabHelperResult(Status_GoogleNeedLogin, null, null,null, false);
                break;
            case HelperStatus_Checkouting:
                mDelegate.didETIabHelperResult(Status_HelperCheckouting, null, null,null, false);
                break;
        }

        return false;
    }

    public void doPurchase(Activity activity, final String productId) {

        if (!this.isHelperReady()) return;
        // Kept for doPurchaseWithFinishedCheckout, which launches the billing UI on this activity
        // after the server pre-check-out.
        this.mActivity = activity;

        // Check cached purchase.
        if (this.cachedPurchase.length() > 0) {
            // Only the first unsent cached receipt whose SKU equals productId is resent, and the
            // method returns without querying the inventory; the server answer is then handled
            // under HelperStatus_VerifyCachedData. An entry with a missing or unreadable field
            // throws JSONException and is skipped.
            for (int i = 0; i < this.cachedPurchase.length(); i++)
            {
                JSONObject savedPurchase = null;
                try {
                    savedPurchase = this.cachedPurchase.getJSONObject(i);

                    // Entries already accepted by the server are not resent.
                    if (savedPurchase.optBoolean(KEY_Sent, false)) {
                        continue;
                    }

                    final String itemType = savedPurchase.getString(KEY_ItemType);
                    final String originalJson = savedPurchase.getString(KEY_JsonPurchaseInfo);
                    final String signature = savedPurchase.getString(KEY_Signature);
                    final String skuDetailsJson = savedPurchase.getString(KEY_SKUDetails);

                    Purchase purchase = new Purchase(itemType , originalJson , signature );
                    SkuDetails skuDetails = new SkuDetails(itemType, skuDetailsJson);
                    if (purchase.getSku().equals(productId)) {
                        this.mHelperStatus = HelperStatus_VerifyCachedData;
                        this.mHelperRequest.doVerifyPurchase(purchase, true, skuDetails);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // No unsent cached receipt matched, so the inventory is queried in purchase mode.
        this.checkInvetory(true, productId);
    }

    /**
     * Runs the inventory query in restore mode. It does not go through isHelperReady, so neither
     * the network nor the status is checked, and initHelper must already have created mHelper.
     */
    public void doRestore(String productId) {
        this.checkInvetory(false, productId);
    }

    /**
     * Queries the inventory for the listed SKUs and continues in the listener. In purchase mode
     * the product is either checked out or its existing purchase is verified; in restore mode
     * every owned purchase is verified.
     */
    private void checkInvetory(final boolean isPurchase, final String productId) {

        // Product ID may hold several comma-separated SKUs
        ArrayList<String> skuList = new ArrayList<String>();
        // For example "a,b" becomes ["a", "b"]; split does not trim, so "a, b" gives " b" as the
        // second SKU.
        if (productId.contains( "," )) {
            String[] subSkuList = productId.split(",");
            for (String subSku: subSkuList) {
                skuList.add(subSku);
            }
        }
        else {
            skuList.add(productId);
        }

        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // A failed query returns the status to Ready so a new request can start, reports
                // the failure code for the current mode, and sends the message to the server.
                if (result.isFailure()) {
                    mHelperStatus = HelperStatus_Ready;
                    if (isPurchase) {
                        mDelegate.didETIabHelperResult(Status_PurchaseLoadInventoryFailure, mContext.getResources().getString(R.string.iab_error_googleplay_not_ready), null, null, false);
                    }
                    else {
                        mDelegate.didETIabHelperResult(Status_RestoreLoadInventoryFailure, mContext.getResources().getString(R.string.iab_error_googleplay_not_ready), null, null, false);
                    }

                    mHelperRequest.doSubmitErrorMessage("QueryInventory:" + result.getMessage());
                    return;
                }

                if (mHelper == null) {
                    mHelperStatus = HelperStatus_Ready;
                    mDelegate.didETIabHelperResult(Status_HelperIsNull, null, null, null, false);
                    mHelperRequest.doSubmitErrorMessage("QueryInventory(Null):" + result.getMessage());
                    return;
                }

                // Load All SKU Details
                for (String sku: inventory.getAllSkus()) {
                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                    mSkuDetails.put(skuDetails.getSku(), skuDetails);
                }

                if (isPurchase && productId != null) {
                    // Check is Purchased item
                    Purchase purchase = inventory.getPurchase(productId);

                    // Not owned yet: the server pre-check-out runs next, and its answer arrives in
                    // didPurchasePreCheckout.
                    if (purchase == null) {
                        checkOutItem(productId);
                        return;
                    }
                    else {
                        // 如果是 Subscription, 是不保留已消費的, 只需要跟 server verify 有效日期

                        if ( purchase.isSubscription() ) {
                            // Stored so a later purchase of this subscription can pass its token
                            // as the old SKU token.
                            mPurchseDetails.put(productId, purchase);

                            mHelperStatus = HelperStatus_VerifyPurchasedData;
                            mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(purchase.getSku()));

                        } else {

                            // Only a purchase in state 0 is verified with the server; any other
                            // state goes straight to check-out.
                            if (purchase.getPurchaseState() == 0) {
                                mHelperStatus = HelperStatus_VerifyPurchasedData;
                                mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(purchase.getSku()));
                            }
                            else {
                                checkOutItem(productId);
                            }
                        }
                    }
                }
                else {
                    // Cleared first so the counts in didFinishedRestore cover only this batch.
                    mRestoringPurchases.clear();
                    mRestoredSuccessPurchases.clear();
                    mRestoredFailurePurchases.clear();

                    for (String purchaseSku: inventory.getAllOwnedSkus()) {
                        mRestoringPurchases.add(inventory.getPurchase(purchaseSku));
                    }

                    if (mRestoringPurchases.size() > 0) {
                        mHelperStatus = HelperStatus_Restoring;

                        // All verifications are sent at once; each answer arrives separately in
                        // didPurchaseValid or didPurchaseNotValid while the status is Restoring,
                        // and each one calls didFinishedRestore.
                        for (int i = 0; i < mRestoringPurchases.size(); i++) {
                            Purchase purchase = mRestoringPurchases.get(i);
                            mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(purchase.getSku()));
                        }
                    }
                    else {
                        mHelperStatus = HelperStatus_Ready;
                        mDelegate.didETIabHelperResult(Status_RestoreNoPurchasedItem, mContext.getResources().getString(R.string.iab_error_restore_fail_no_record), null, null, false);
                    }
                }
            }
        };

        try {
            this.mHelper.queryInventoryAsync(true, skuList, queryInventoryFinishedListener);
        } catch (IabHelper.IabHelperIllegalStateException exception) {
            // For codes -1014 and -1015 the helper is rebuilt; no delegate result is sent from
            // this path and mHelperStatus keeps its value.
            if (exception.code == -1014) {
                this.initHelper();
            }
            else if (exception.code == -1015) {
                this.initHelper();
            }
            else {
                int errorExceptionCode = exception.code;
            }
        }
        catch (IllegalStateException illegalState) {

        }
    }


    /**
     * Sets Checkouting so isHelperReady turns away other requests, then asks the server to
     * pre-check-out using the cached details for productId, which are null if no inventory query
     * returned that SKU.
     */
    public void checkOutItem(final String productId) {

        this.mHelperStatus = HelperStatus_Checkouting;
        this.mHelperRequest.doPreCheckOut(mSkuDetails.get(productId));
    }


    /**
     * Launches the Google Play billing UI once the server has passed the pre-check-out. The
     * listener reports failures by response code, and on success stores the receipt and sends it
     * to the server, whose answer is handled under HelperStatus_Purchasing.
     */
    private void doPurchaseWithFinishedCheckout(final String productId) {

        IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                if (result.isFailure()) {

                    // Every failure frees the helper before the response-specific handling below.
                    mHelperStatus = HelperStatus_Ready;

                    switch (result.getResponse()) {
                        case -1005: { // user cancelled
                            mDelegate.didETIabHelperResult(Status_UserCancelled, mContext.getResources().getString(R.string.iab_user_cancel), null, null, false );
                            if (purchase != null) {
                                // The server is told the pre-check-out was cancelled, with the
                                // order id when a purchase came back and an empty string
                                // otherwise.
                                mHelperRequest.doCancelPreCheckOut(productId, purchase.getOrderId());
                            }
                            else {
                                mHelperRequest.doCancelPreCheckOut(productId, "");
                            }
                            break;
                        }
                        case 7: { // item already owned
                            // The product is already owned, so a restore runs for it; since the
                            // status was just set to Ready, the restore's inventory query can
                            // proceed.
                            doRestore(productId);
                            break;
                        }
                        case -1012: { // no data returned
                            mDelegate.didETIabHelperResult(Status_Null_Data, mContext.getResources().getString(R.string.iab_null_data), null, null, false);
                            break;
                        }
                        default: {
                            mDelegate.didETIabHelperResult(Status_PurchaseFailure, "(" + productId + "):" + result.getMessage(), null, null, false);
                            break;
                        }
                    }
                    // Every failure, including a cancellation, is also reported to the server with
                    // the product id.
                    mHelperRequest.doSubmitErrorMessage("OnIabPurchase:(" + productId + "):" + result.getMessage());
                    return;
                }

                if (mHelper == null) {
                    mHelperStatus = HelperStatus_Ready;
                    mDelegate.didETIabHelperResult(Status_HelperIsNull, null, null, null, false);
                    mHelperRequest.doSubmitErrorMessage("OnIabPurchase:(" + productId + "):(Null):" + result.getMessage());
                    return;
                }

                // Call Server to verify
                addPurchase(purchase);
                mHelperRequest.doVerifyPurchase(purchase, false, mSkuDetails.get(purchase.getSku()));
            }
        };

        // Set before launching so that the listener and the delegate callbacks find the Purchasing
        // state.
        this.mHelperStatus = HelperStatus_Purchasing;

        SkuDetails skuDetails = mSkuDetails.get(productId);
        // The SKU details must already be cached; a subscription passes the token of any stored
        // purchase of it, or an empty string when there is none.
        if (skuDetails.isSubscription()) {

            Purchase purchase = mPurchseDetails.get(productId);
            String oldSkuPurchaseToken = "";
            if (purchase != null) {
                oldSkuPurchaseToken = purchase.getToken();
            }

            this.mHelper.launchSubscriptionPurchaseFlow(this.mActivity, productId, RC_REQUEST, onIabPurchaseFinishedListener, oldSkuPurchaseToken );
        }
        else {
            this.mHelper.launchPurchaseFlow(this.mActivity, productId, RC_REQUEST, onIabPurchaseFinishedListener, "" );
        }
    }

    /**
     * Consumes a one-time purchase with Google Play so it can be bought again. With isPurchase
     * true, the case where the server reported the receipt as used, it then checks out the same
     * SKU; with false, the case after a successful verification, nothing more happens.
     */
    public void doConsumePurchase(final Boolean isPurchase, final Purchase purchase) {

        IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchaseConsumed, IabResult result) {

                if (result.isFailure()) {
                    mHelperStatus = HelperStatus_Ready;
                    mHelperRequest.doSubmitErrorMessage("onIabPurchaseFinished:(" + purchase.getSku() + "):" + result.getMessage());
                    mDelegate.didETIabHelperResult(Status_ConsumePurchasedFailure, "Purchase Consume Failure.", "", null, false );
                    return;
                }

                if (mHelper == null) {
                    mHelperStatus = HelperStatus_Ready;
                    mDelegate.didETIabHelperResult(Status_HelperIsNull, null, null, null, false );
                    mHelperRequest.doSubmitErrorMessage("onIabPurchaseFinished:(" + purchase.getSku() + "):(Null):" + result.getMessage());
                    return;
                }

                if (isPurchase) {
                    checkOutItem(purchase.getSku());
                }
            }
        };

        this.mHelper.consumeAsync(purchase, onConsumeFinishedListener );
    }

    /**
     * Passes the billing UI's activity result to IabHelper and returns its answer; mHelper must
     * have been created by initHelper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.mHelper.handleActivityResult( requestCode, resultCode, data);
    }

    @Override
    public void didPurchaseValid(Purchase purchase, String message, String redirect, String mVipExpireDate) {

        if (this.mHelperStatus == HelperStatus_Purchasing || this.mHelperStatus == HelperStatus_VerifyCachedData || this.mHelperStatus == HelperStatus_VerifyPurchasedData) {

            this.setVerifyPurchase(purchase);

            this.mHelperStatus = HelperStatus_Ready;

            if (GeneralHelper.isValidString(mVipExpireDate)) {
                AppGlobal.mMember().mVipExpireDate = mVipExpireDate;
            }

            mDelegate.didETIabHelperResult(Status_PurchaseSuccess, mContext.getResources().getString(R.string.iab_success_added_vip), redirect, null, false );

            if (purchase != null && !purchase.isSubscription()) {
                this.doConsumePurchase(false, purchase);
            }
        }
        else if (this.mHelperStatus == HelperStatus_Restoring) {

            this.mRestoredSuccessPurchases.add(purchase);
            this.didFinishedRestore(message, redirect);
        }
    }

    @Override
    public void didPurchaseNotValid(Purchase purchase, String message, boolean canRetry) {

        if (this.mHelperStatus == HelperStatus_Purchasing) {
            this.setVerifyPurchase(purchase);

            this.mHelperStatus = HelperStatus_Ready;
            mDelegate.didETIabHelperResult(Status_VerifyFailure, message, null, purchase.getOriginalJson(), canRetry );
        }
        else if (this.mHelperStatus == HelperStatus_VerifyCachedData) {
            this.setVerifyPurchase(purchase);

            this.checkInvetory(true, purchase.getSku());
        }
        else if (this.mHelperStatus == HelperStatus_VerifyPurchasedData) {

            // The message must match this text exactly, ignoring case, and must not be null here;
            // a matching one-time purchase is consumed before check-out, while a subscription or
            // any other message goes straight to check-out.
            if (message.equalsIgnoreCase("Error: Receipt is used") && !purchase.isSubscription()) {
                this.doConsumePurchase(true, purchase);
            }
            else {
                checkOutItem(purchase.getSku());
            }
        }
        else if (this.mHelperStatus == HelperStatus_Restoring) {

            // While restoring, a rejection counts toward completing the batch.
            this.mRestoredFailurePurchases.add(purchase);
            this.didFinishedRestore(message, null);
        }
    }

    @Override
    public void didPurchaseError(Purchase purchase) {
        this.mHelperStatus = HelperStatus_Ready;
    }

    @Override
    public void didPurchasePreCheckout(Boolean isPass, String productId, String message) {

        if (isPass) {
            this.doPurchaseWithFinishedCheckout(productId);
        }
        else {
            this.mHelperStatus = HelperStatus_Ready;
            mDelegate.didETIabHelperResult(Status_HelperCheckoutFailure, message, null, null, false );
        }
    }

    @Override
    public void didPurchaseCancelPreCheckout(Boolean isPass, String productId, String orderId) {
        // If the server did not accept the cancellation, the same request is sent again, and this
        // repeats for as long as the answer is not passed.
        if (!isPass) {
            this.mHelperRequest.doCancelPreCheckOut(productId, orderId);
        }
    }

    @Override
    public void didPurchaseTokenError(boolean tokenError) {
        this.mDelegate.didETIabHelperTokenError(tokenError);
    }

    /**
     * Called once per verification answer during a restore, keeping the last non-null message and
     * redirect. For example, with 3 owned purchases answered success, failure, failure, the counts
     * reach 1 + 2 = 3, the status returns to Ready and Status_RestoreSuccess is reported with the
     * saved redirect; if all 3 fail, Status_RestorePurchaseUsed is reported instead.
     */
    public void didFinishedRestore(String message, String redirect) {

        if (message != null)
            mRestoreMessage = message;

        if (redirect != null) {
            mRestoreRedirect = redirect;
        }

        if (mRestoringPurchases.size() == mRestoredFailurePurchases.size() + mRestoredSuccessPurchases.size()) {

            mHelperStatus = HelperStatus_Ready;

            if (mRestoredSuccessPurchases.size() > 0) {
                mDelegate.didETIabHelperResult(Status_RestoreSuccess, mContext.getResources().getString(R.string.iab_restore_success_added_vip), mRestoreRedirect, null, false );
            }
            else {
                mDelegate.didETIabHelperResult(Status_RestorePurchaseUsed, mContext.getResources().getString(R.string.iab_error_restore_fail_used_record), null, null, false );
            }
        }
    }

    /**
     * In the calls above, originalJson is non-null only for Status_VerifyFailure, and allowRestore
     * carries the server's canRetry only in that case, being false everywhere else.
     */
    public interface ETIabHelperDelegate {
        void didETIabHelperResult(int status, String message, String redirect, String originalJson, boolean allowRestore);
        void didETIabHelperTokenError(boolean isTokenError);
    }
}
