/*
 * Binds to the Play Store's billing service and runs one-time and subscription billing against it.
 * startSetup resolves and binds the service; onServiceConnected stores it and marks the helper set
 * up. Every later public operation needs setup to have finished, or checkSetupDone throws.
 * queryInventoryAsync and consumeAsync block on service calls on a new thread, then post their
 * listener call to the main looper. A purchase starts the store screen and finishes only when the
 * activity forwards its result to handleActivityResult. One synchronized flag pair keeps these
 * operations from overlapping, and purchases are checked with SHA1withRSA against the licence key.
 */
package com.telroren.app.framework.google.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (version 3) helper: binds to the Play Store's billing service, lists
 * products and owned purchases, starts the store's purchase screen and consumes one-time items.
 *
 * Without a billing service on the device, setup fails with response 3 (billing unavailable).
 * Every purchase the service reports must carry a valid signature of the app's licence key, or it
 * is refused. Only one asynchronous operation (inventory query, purchase flow, consume) may run at
 * a time. Listeners are called on the main thread.
 */
public class IabHelper {

    // Response codes of the billing service
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Codes 0 to 8 come from the service itself and index straight into the billing table of
     * getResponseDesc, so a new service code needs a matching entry there.
     */
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Each helper code is -1000 minus an index into the helper table of getResponseDesc, so -1002
     * reads entry 2 and every code must keep its place there.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    static final int IABHELPER_NO_DATA_RETURNED = -1012;
    static final int IABHELPER_ASYNC_IN_PROGRESS = -1013;
    static final int IABHELPER_NOT_SET_UP = -1014;

    /**
     * Passed as-is as the item type of every service call and stored on each Purchase; consume
     * compares against the inapp value to refuse subscriptions.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Sent with every service call; setup succeeds only when the service reports support for this
     * version for one-time items.
     */
    private static final int API_VERSION = 3;
    // The service answers at most 20 SKUs per getSkuDetails call.
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * The bind intent carries this action and is limited by setPackage to this package, so only a
     * service in that package can answer it.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BIND_PACKAGE = "com.android.vending";

    /**
     * Keys of the service's reply bundles and result extras; when RESPONSE_CODE is absent,
     * responseCodeOf reads it as OK.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases reply when more owned items remain; queryPurchases sends it back
     * to fetch the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Key under which getSkuDetails takes its SKU list, filled with at most SKU_DETAILS_BATCH
     * entries per call.
     */
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final String TAG = "IabHelper";

    /**
     * Application context, used for binding and for the package name sent with every service call.
     */
    private Context mContext;
    /**
     * Kept as base64 text and decoded again on each verifyPurchase call.
     */
    private String mSignatureBase64;
    /**
     * Bound to the main looper; the worker threads of queryInventoryAsync and consumeAsync post
     * their listener calls through it.
     */
    private Handler mMainHandler;
    private boolean mDebugLog = false;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected on the main thread while
     * worker threads may read it, so each user copies it into a local and null-checks the copy.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Turns true only after the one-time support check returns OK; until then checkSetupDone
     * throws for every operation, and once it is true startSetup throws.
     */
    private boolean mSetupDone = false;
    /**
     * Gates the subscription steps of queryInventory and the subscription purchase flow.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * Shared guard of all three asynchronous operations, touched only inside the synchronized
     * flagStartAsync and flagEndAsync.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the -1013 exception text.
     */
    private String mAsyncOperation = "";

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * State of the flow started by launchPurchaseFlow; handleActivityResult needs the type to
     * build the Purchase and treats a null listener as no flow waiting.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * base64PublicKey is the app's licence key from the Play Console (base64 of the X.509 RSA
     * public key); purchases are checked against it.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.mContext = context.getApplicationContext();
        this.mSignatureBase64 = base64PublicKey;
        // Built on the main looper, so posted callbacks reach the main thread whatever thread
        // created the helper.
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        this.mDebugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports version 3. The listener is told
     * once, when setup succeeded or failed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second setup would bind another connection and overwrite mServiceConn, so it is
        // refused.
        if (mSetupDone) {
            throw new IabHelperIllegalStateException(IABHELPER_UNKNOWN_ERROR, "IAB helper is already set up.");
        }

        logDebug("Starting in-app billing setup.");
        // The outcome comes through these callbacks, so after a successful bind request startSetup
        // returns and the listener hears later from onServiceConnected.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (!(service instanceof IInAppBillingService)) {
                    // Nothing that speaks the billing calls answered the bind.
                    mContext.unbindService(this);
                    mServiceConn = null;
                    notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }

                logDebug("Billing service connected.");
                mService = (IInAppBillingService) service;
                String packageName = mContext.getPackageName();
                try {
                    // One-time support is checked first; a non-OK answer, e.g. 3, goes to the
                    // listener unchanged and leaves mSetupDone false, so every later operation
                    // throws -1014.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = false;
                        notifySetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }

                    // A failed subscription check only turns subscriptions off; setup still
                    // succeeds.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
                    logDebug("Subscriptions " + (mSubscriptionsSupported ? "available." : "not available."));

                    // Set inside the try, so a RemoteException in either check leaves the helper
                    // not set up.
                    mSetupDone = true;
                }
                catch (RemoteException e) {
                    notifySetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }

                // Reached only when both checks ran, as every failure path returns earlier.
                notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // After this, service calls find a null service and report code 2 instead of
                // calling the lost binder; mSetupDone is left as it is.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(BIND_PACKAGE);

        // The service is bound only when the device has one for the intent, as a device without
        // the Play Store has none.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // The && short-circuit runs bindService only when resolution found a service; a false
        // return from bindService also falls through to the unavailable result below.
        if (services != null && !services.isEmpty()
                && mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            return;
        }

        // Nothing is bound on this path, so the connection is dropped and the listener is called
        // synchronously, before startSetup returns.
        mServiceConn = null;
        notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /**
     * A null listener is allowed; the result is still logged.
     */
    private void notifySetup(OnIabSetupFinishedListener listener, IabResult result) {
        logDebug("Setup finished: " + result);
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Lists the owned purchases of both item types and, when querySkuDetails is set, the details of
     * moreSkus. A SKU is looked up as a one-time item first and as a subscription only when it has
     * no one-time details.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The setup check comes before the flag is set, so calling too early throws without
        // leaving the flag set.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        // The service calls block, so they run on a fresh thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                Inventory inventory = new Inventory();
                try {
                    // The Inventory is filled step by step, so on an error the listener still
                    // receives whatever was gathered before the failing step.
                    result = queryInventory(inventory, querySkuDetails, moreSkus);
                }
                catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }

                // Cleared before the post, so the listener may start the next operation from its
                // callback without hitting -1013.
                flagEndAsync();

                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Steps run in order and stop at the first non-OK code: owned items, item details, then, only
     * with subscriptions supported, owned subscriptions and their details.
     */
    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException {
        int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }

        if (querySkuDetails) {
            // One-time details come first, so the later subscription lookup skips every SKU that
            // already has one-time details.
            response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreSkus);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
        }

        if (mSubscriptionsSupported) {
            response = queryPurchases(inventory, ITEM_TYPE_SUBS);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned subscriptions).");
            }

            if (querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of subscriptions).");
                }
            }
        }

        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Pages through owned items by continuation token until none comes back, checking and adding
     * each page's purchases as it arrives.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        logDebug("Querying owned items, item type: " + itemType);
        boolean verificationFailed = false;
        String continueToken = null;

        do {
            // Read again for every page, since the service may disconnect between pages.
            IInAppBillingService service = mService;
            if (service == null) {
                return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
            }
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);

            // A non-OK page ends the whole query with that code; purchases from earlier pages stay
            // in the inventory.
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists must be present even when empty, otherwise the reply counts as bad
            // (-1002).
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures pair up by index, so lists of unequal size can't be matched and
            // the page is refused.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }

            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A purchase whose signature does not match the licence key is left out.
                if (verifyPurchase(purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        logDebug("BUG: empty/null token for purchase " + purchaseData);
                    }
                    inventory.addPurchase(purchase);
                }
                else {
                    logDebug("Purchase signature verification FAILED, not adding item: " + purchaseData);
                    // The failure is remembered rather than returned, so valid purchases on this
                    // and later pages are still added; the query then reports -1003.
                    verificationFailed = true;
                }
            }

            // getString gives null when the key is absent, and both null and empty end the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Takes SKUs from moreSkus, drops blanks, repeats and those already holding details, then asks
     * the service in batches of SKU_DETAILS_BATCH.
     */
    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>();
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                // Example: ["a", "a", "", "b"] with details for "b" already present leaves ["a"].
                if (!TextUtils.isEmpty(sku) && !skuList.contains(sku) && !inventory.hasDetails(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to look up, no call is made and the step counts as OK.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        // Example: 45 SKUs give batches 0 to 19, 20 to 39 and 40 to 44, so three calls; a failing
        // batch ends the loop but keeps details from earlier batches.
        for (int start = 0; start < skuList.size(); start += SKU_DETAILS_BATCH) {
            // putStringArrayList takes an ArrayList and subList returns a view, so each batch is
            // copied into its own list.
            ArrayList<String> batch = new ArrayList<>(skuList.subList(start, Math.min(start + SKU_DETAILS_BATCH, skuList.size())));
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);

            IInAppBillingService service = mService;
            if (service == null) {
                return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
            }
            Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);

            int response = getResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // A missing list is a bad reply, while an empty one just adds nothing.
            ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (responseList == null) {
                return IABHELPER_BAD_RESPONSE;
            }

            for (String json : responseList) {
                SkuDetails details = new SkuDetails(itemType, json);
                // Entries without a SKU are dropped, as the inventory keys details by SKU.
                if (!TextUtils.isEmpty(details.getSku())) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the store's purchase screen for a one-time item. The result arrives through
     * handleActivityResult, which the activity must call from its onActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * As launchPurchaseFlow, for a subscription.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        // This runs after flagStartAsync, so every early exit below must call flagEndAsync before
        // notifying, or all later operations would throw -1013.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            notifyPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }

        IInAppBillingService service = mService;
        if (service == null) {
            flagEndAsync();
            notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service disconnected."), null);
            return;
        }

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // Runs on the caller's thread; the reply holds a response code and, on OK, the
            // PendingIntent for the store screen.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                // The purchase was called off before any payment screen: the same as the user
                // backing out of that screen.
                flagEndAsync();
                notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                return;
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                notifyPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                flagEndAsync();
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent returned."), null);
                return;
            }

            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // The flow's state is stored before the screen starts, as the result returns later
            // through handleActivityResult; the async flag stays set until then.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The empty Intent and the three zeros are the fill-in intent, flag mask, flag values
            // and extra flags of startIntentSenderForResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            // The listener was stored just before the failing call, so it is cleared to keep
            // handleActivityResult from claiming a later result with the same request code.
            mPurchaseListener = null;
            notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
        catch (RemoteException e) {
            flagEndAsync();
            mPurchaseListener = null;
            notifyPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the waiting purchase listener. Returns false when the
     * request code is not the purchase flow's, so the caller can handle the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with a flow started as 10001, a result for 10001 is taken, while any other
        // code, or 10001 again after the flow ended, returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before notifying, so a repeated result is ignored and the listener may start a
        // new flow from its callback.
        mPurchaseListener = null;
        // Ends the asynchronous operation that launchPurchaseFlow began.
        flagEndAsync();

        if (data == null) {
            notifyPurchase(listener, new IabResult(IABHELPER_NO_DATA_RETURNED, "Null data in IAB activity result."), null);
            return true;
        }

        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both the activity result and the service's code to be OK; a result intent
        // without the code counts as OK.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }

            Purchase purchase;
            try {
                // The item type comes from the stored flow state, not from the result intent.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            }
            catch (JSONException e) {
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }

            // Checked after parsing so the failure text can name the SKU; the unverified Purchase
            // is still passed on, with code -1003.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                notifyPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }

            notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        else if (resultCode == Activity.RESULT_OK) {
            notifyPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            // The user left the store screen without finishing.
            notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else {
            notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Runs on whichever thread reached the outcome: the caller's for launch failures, the one
     * calling handleActivityResult otherwise.
     */
    private void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /**
     * Consumes a one-time item so it can be bought again. Subscriptions can't be consumed.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Same order as queryInventoryAsync: setup check, flag, worker thread, flag cleared before
        // the main-thread post.
        checkSetupDone("consume");
        flagStartAsync("consume");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // consume turns a RemoteException into a result, so each path that returns from it
                // reaches flagEndAsync below.
                final IabResult result = consume(purchase);
                flagEndAsync();

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Only one-time items reach the service; a subscription gets -1010 with no call made.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }

        String token = purchase.getToken();
        // Consumption is by token, so without one nothing is sent.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }

        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service disconnected.");
        }

        try {
            logDebug("Consuming sku: " + purchase.getSku());
            // Any code other than OK, e.g. 8, is returned with the error text.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        }
        catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Checks the purchase JSON against its signature with the licence key (SHA1withRSA). An empty
     * or unreadable key fails every purchase.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data, signature or key return false before any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The key bytes are read as an X.509 RSA public key; a malformed key throws here and
            // ends in the catch.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact UTF-8 bytes of the JSON as received, so the data must
            // not be reparsed or reformatted before this check.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * A null Bundle means no reply, reported as -1002.
     */
    private int getResponseCodeFromBundle(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        return responseCodeOf(bundle.get(RESPONSE_CODE));
    }

    private int getResponseCodeFromIntent(Intent intent) {
        // An intent without extras also yields OK, by the missing-code rule.
        Bundle extras = intent.getExtras();
        return responseCodeOf(extras != null ? extras.get(RESPONSE_CODE) : null);
    }

    /**
     * A missing code means OK, as the service leaves it out on success.
     */
    private int responseCodeOf(Object code) {
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // The code may come as Integer or Long; a Long is narrowed with intValue, and any other
        // type gives -1002.
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return ((Long) code).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Throws rather than returning a result, so callers must set up first or catch
     * IabHelperIllegalStateException.
     */
    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IabHelperIllegalStateException(IABHELPER_NOT_SET_UP, "IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized with flagEndAsync, which may run on a worker thread; test and set happen under
     * one lock, so two starts can't both pass.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IabHelperIllegalStateException(IABHELPER_ASYNC_IN_PROGRESS, "Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Clears the flag whatever operation set it; each asynchronous path must reach it once on
     * every outcome.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Text of a response code, e.g. "3:Billing Unavailable" or "-1005:User cancelled".
     */
    static String getResponseDesc(int code) {
        // Billing codes 0 to 8 index this table directly.
        String[] billingMessages = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
                + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMessages = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Unknown error/"
                + "-1012:No data returned/-1013:Another operation in progress/-1014:Helper not set up").split("/");

        // Example: -1005 gives index 5, "-1005:User cancelled"; -1020 gives index 20, past the 15
        // entries, so "-1020:Unknown IAB Helper Error".
        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < helperMessages.length) {
                return helperMessages[index];
            }
            return code + ":Unknown IAB Helper Error";
        }
        // Example: 3 gives "3:Billing Unavailable", while -5 and 9 give "-5:Unknown" and
        // "9:Unknown".
        if (code < 0 || code >= billingMessages.length) {
            return code + ":Unknown";
        }
        return billingMessages[code];
    }

    /**
     * Thrown when an operation is asked of a helper that can't take it: code -1014 when setup has
     * not succeeded (set up again), -1013 when another operation is still running.
     */
    public static class IabHelperIllegalStateException extends IllegalStateException {
        /**
         * The helper code, -1013 or -1014 as thrown in this class, so callers can tell the two
         * cases apart.
         */
        public int code;

        public IabHelperIllegalStateException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Called once per startSetup: synchronously when binding fails, from onServiceConnected
     * otherwise.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * The inventory is never null, even on failure, and holds what was gathered before the failing
     * step.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * purchase is non-null on success and on a signature failure (-1003), and null on every other
     * outcome.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Called on the main thread with the same Purchase that was passed to consumeAsync.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
