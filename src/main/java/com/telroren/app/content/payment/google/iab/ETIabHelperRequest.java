/*
 * Sends Google Play purchase records, error reports, pre-checkout and cancel-pre-checkout requests
 * to the app server's GooglePlay API, and turns the JSON replies into calls on a delegate. Each
 * do-method builds a key/value list on the main thread and posts it with a numeric tag. The
 * connection callbacks switch on that tag's value to decide how to read the reply. Purchases and
 * error messages are parked in maps under a shared counter that also travels in the request, so a
 * reply can be matched back to them. mDelegate must be set before any reply arrives, or before a
 * pre-checkout call with null details.
 */
package com.telroren.app.content.payment.google.iab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;
import com.telroren.app.framework.google.iab.util.Purchase;
import com.telroren.app.framework.google.iab.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ETIabHelperRequest extends ConnectionBase implements ETConnection.ETConnectionListener{

    /**
     * Tags passed to postRequestWithAuth. The callbacks match them by their literal values 1 to 5,
     * and value 2 is handled the same way as 1.
     */
    public static final int kRequestTag_VerifyScription = 1;
    public static final int kRequestTag_VerifyManaged = 2;
    public static final int kRequestTag_SentErrorMessage = 3;
    public static final int kRequestTag_PreCheckOut = 4;
    public static final int kRequestTag_CancelPreCheckOut = 5;

    /**
     * Purchases awaiting a server answer, keyed by the counter value sent as verifyingCount. An
     * entry is removed when its reply or its failure arrives.
     */
    public Map<Integer, Purchase> sMappedPurchaseValues;
    /**
     * Error messages awaiting delivery, keyed the same way as the purchases.
     */
    public Map<Integer, String> sMappedErrorMessageValues;
    public String packageName;
    /**
     * Counter shared by both maps. It is pre-incremented before use, so the first key is 1 and a
     * purchase never shares a key with an error message. It only changes inside main-thread
     * runnables.
     */
    public Integer mVerifyingCount = 0;
    public ETIabHelperRequestDelegate mDelegate;

    /**
     * Receives the outcome of each request. The callbacks below choose exactly one method per
     * reply or failure.
     */
    public interface ETIabHelperRequestDelegate {
        void didPurchaseTokenError(boolean isTokenMissing);
        void didPurchaseError(Purchase purchase);
        void didPurchaseValid(Purchase purchase, String message, String redirectURL, String vipExpireDate);
        void didPurchaseNotValid(Purchase purchase, String message, boolean showServerErrMsg);
        void didPurchasePreCheckout(Boolean allowToPay, String PID, String message);
        void didPurchaseCancelPreCheckout(Boolean isSuccess, String PID, String OrderID);
    }

    public ETIabHelperRequest(Context context)
    {
        this.sMappedPurchaseValues = new HashMap<>();
        this.sMappedErrorMessageValues = new HashMap<>();
        this.packageName = context.getPackageName();
    }

    public void doVerifyPurchase(final Purchase purchase, final boolean isCheck, final SkuDetails skuDetail)
    {
        // Handler.post always queues the work, so the request is built later on the main thread,
        // where the counter and maps are only ever touched.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ETKeyValuePairList addList = new ETKeyValuePairList();
                addList.add("PurchaseToken",purchase.getToken());
                addList.add("ProductID",purchase.getSku());
                addList.add("OrderID",purchase.getOrderId());
                addList.add("ErrorMeesage", "");
                addList.add("PackageName",packageName);
                // Google Play marks subscriptions with the item type subs, so any other type is
                // sent as false.
                addList.add("IsSubscriptions", purchase.getItemType().equals("subs"));
                addList.add("IsCheck",isCheck);
                // Price fields are sent only when details are known. Amount is in micro-units, so
                // a price of 1.99 goes out as 1990000.
                if (skuDetail != null) {
                    addList.add("Currency", skuDetail.getPriceCurrencyCode());
                    addList.add("Amount", skuDetail.getPriceAmountMicros());
                }
                // With the counter at 0, this stores the purchase under 1 and sends verifyingCount
                // 1. didConnectionFinished reads 1 back from the request to find the purchase
                // again.
                sMappedPurchaseValues.put(++mVerifyingCount,purchase);
                addList.add("verifyingCount", mVerifyingCount);
                String postURL = AppGlobal.Server_Api + "/api/GooglePlay/Add";
                postRequestWithAuth(postURL,addList,kRequestTag_VerifyScription);
            }
        });

    }

    public void doSubmitErrorMessage(final String message)
    {
        // With no selected token, nothing is sent or stored. This is also the only check that ends
        // the retry loop started in didConnectionFailed.
        if (TokenHelper.Selected_TokenInfo == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ETKeyValuePairList addList = new ETKeyValuePairList();
                addList.add("PurchaseToken","");
                addList.add("ProductID","");
                addList.add("OrderID","");
                addList.add("PackageName",packageName);
                addList.add("ErrorMeesage",message);
                // Every submission, including a retry, takes a fresh counter value, so a resent
                // message is stored under a new key.
                sMappedErrorMessageValues.put(++mVerifyingCount,message);
                addList.add("verifyingCount",mVerifyingCount);
                String postURL = AppGlobal.Server_Api + "/api/GooglePlay/Add";
                postRequestWithAuth(postURL, addList, kRequestTag_SentErrorMessage);
            }
        });
    }

    public void doPreCheckOut(final SkuDetails skuDetail)
    {
        // Without product details, the delegate is told on the caller's thread that payment is not
        // allowed, with an empty product ID, and nothing is sent.
        if (skuDetail == null) {
            mDelegate.didPurchasePreCheckout(false,"", null);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ETKeyValuePairList addList = new ETKeyValuePairList();
                    addList.add("ProductID", skuDetail.getSku());
                    addList.add("PackageName", packageName);
                    addList.add("Currency", skuDetail.getPriceCurrencyCode());
                    addList.add("Amount", skuDetail.getPriceAmountMicros());
                    String postURL = AppGlobal.Server_Api + "/api/GooglePlay/PreCheckout";
                    postRequestWithAuth(postURL, addList, kRequestTag_PreCheckOut);
                }
            });
        }
    }

    public void doCancelPreCheckOut(final String PID, final String OrderID)
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ETKeyValuePairList addList = new ETKeyValuePairList();
                addList.add("ProductID", PID);
                addList.add("OrderID", OrderID);
                addList.add("PackageName", packageName);
                String postURL = AppGlobal.Server_Api + "/api/GooglePlay/CancelPreCheckout";
                postRequestWithAuth(postURL, addList, kRequestTag_CancelPreCheckOut);
            }
        });
    }

    @Override
    public void didConnectionFinished(final ETConnection connection, final JSONObject resultJSONObj) {

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        // The request's own key/value list is read back to recover verifyingCount, ProductID and
        // OrderID, so each of those keys must have been added by the matching do-method.
        final ETUrlConnection urlConnection = (ETUrlConnection) connection;
        Integer verifyingCount = 0;
        switch (urlConnection.connectionType) {
            case 1:
            case 2:
                verifyingCount = (Integer)urlConnection.keyPairValues.get("verifyingCount").value;
                Purchase purchase = sMappedPurchaseValues.get(verifyingCount);
                // Removed before parsing, so the entry is dropped whichever delegate method
                // follows.
                sMappedPurchaseValues.remove(verifyingCount);
                try {
                    JSONObject resultDict =  resultJSONObj.getJSONObject("resultDict");
                    String result = resultDict.getString("result");
                    String message = resultDict.getString("message");
                    // vipExpireDate stays null and showServerErrMsg stays false when the server
                    // omits them.
                    String vipExpireDate = resultDict.optString("vipExpireDate", null);
                    boolean showServerErrMsg = resultDict.optBoolean("showServerErrMsg", false);
                    // Only a result of exactly "1" counts as valid. redirectURL is then required,
                    // so a valid reply without it throws and is reported as not valid with a null
                    // message.
                    if(Boolean.valueOf(result.equals("1"))) {
                        String redirectURL = resultDict.getString("redirectURL");
                        mDelegate.didPurchaseValid(purchase, message, redirectURL, vipExpireDate);
                    } else {
                        mDelegate.didPurchaseNotValid(purchase, message, showServerErrMsg);
                    }
                } catch (JSONException e) {
                    mDelegate.didPurchaseNotValid(purchase, null, false);
                }
                break;
            // A delivered error report needs no delegate call. The stored message is simply
            // forgotten.
            case 3:
                verifyingCount = (Integer)urlConnection.keyPairValues.get("verifyingCount").value;
                sMappedErrorMessageValues.remove(verifyingCount);
                break;
            case 4:
                try
                {
                    JSONObject preCheckOutJsonObj = resultJSONObj.getJSONObject("resultDict");
                    String result = preCheckOutJsonObj.getString("result");
                    String ProductID = (String)urlConnection.keyPairValues.get("ProductID").value;
                    String message = preCheckOutJsonObj.getString("message");
                    // The product ID comes from the request rather than the reply, so it is
                    // available even in the parse-failure branch.
                    mDelegate.didPurchasePreCheckout(Boolean.valueOf(result.equals("1")), ProductID, message);
                } catch (JSONException e) {
                    String ProductID = (String)urlConnection.keyPairValues.get("ProductID").value;
                    mDelegate.didPurchasePreCheckout(false, ProductID, null);
                }
                break;
            case 5:
                try
                {
                    JSONObject cancelPreCheckOutJsonObj = resultJSONObj.getJSONObject("resultDict");
                    String result = cancelPreCheckOutJsonObj.getString("result");
                    String message = cancelPreCheckOutJsonObj.getString("message");
                    String ProductID = (String)urlConnection.keyPairValues.get("ProductID").value;
                    String OrderID = (String)urlConnection.keyPairValues.get("OrderID").value;
                    // The reply's message is read, so a reply without one takes the failure
                    // branch, but the message is not passed on.
                    mDelegate.didPurchaseCancelPreCheckout(Boolean.valueOf(result.equals("1")), ProductID, OrderID);
                } catch (JSONException e) {
                    String ProductID = (String)urlConnection.keyPairValues.get("ProductID").value;
                    String OrderID = (String)urlConnection.keyPairValues.get("OrderID").value;
                    mDelegate.didPurchaseCancelPreCheckout(false, ProductID, OrderID);
                }
                break;
            default:
                break;
        }
    };

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Token problems reach the delegate as one flag: true for a missing token and false for a
        // failed refresh. In that case, none of the per-tag handling below runs.
        if(errorType == ETConnection.ConnectionErrorType.TokenMissing || errorType == ETConnection.ConnectionErrorType.TokenRefreshError){
            mDelegate.didPurchaseTokenError(errorType == ETConnection.ConnectionErrorType.TokenMissing);
        }else{
            ETUrlConnection urlConnection = (ETUrlConnection) connection;
            Integer verifyingCount = 0;
            switch (urlConnection.connectionType) {
                case 1:
                case 2:
                    verifyingCount = (Integer)urlConnection.keyPairValues.get("verifyingCount").value;
                    Purchase purchase = sMappedPurchaseValues.get(verifyingCount);
                    sMappedPurchaseValues.remove(verifyingCount);
                    // A transport failure is reported through didPurchaseError, which keeps it
                    // apart from a negative server answer sent through didPurchaseNotValid.
                    mDelegate.didPurchaseError(purchase);
                    break;
                case 3:
                    verifyingCount = (Integer) urlConnection.keyPairValues.get("verifyingCount").value;
                    // The message leaves the map here. After 5000 ms, doSubmitErrorMessage stores
                    // it again under a new key, so retries repeat on each failure until one
                    // succeeds or no token is selected. The no-argument Handler uses the looper of
                    // the thread running this callback.
                    final String message = sMappedErrorMessageValues.remove(verifyingCount);
                    if (errorType != ETConnection.ConnectionErrorType.TokenMissing) {
                        // Retry submitting the error message after a delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doSubmitErrorMessage(message);
                            }
                        }, 5000);
                    }
                    break;
                case 4:
                    String ProductID = (String)urlConnection.keyPairValues.get("ProductID").value;
                    mDelegate.didPurchasePreCheckout(false, ProductID, null);
                    break;
                case 5:
                    String productID = (String)urlConnection.keyPairValues.get("ProductID").value;
                    // OrderID is passed as null here, while the finished path echoes the request's
                    // OrderID.
                    mDelegate.didPurchaseCancelPreCheckout(false, productID, null);
                    break;
                default:
                    break;
            }
        }
    }
}
