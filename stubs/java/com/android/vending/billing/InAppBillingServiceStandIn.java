/*
 * Stand-in for the Play Store's billing service, for tests: a store where nothing has been paid.
 * Billing is supported, the asked SKUs are answered with their id and type only (no price is made
 * up), no purchase is ever owned, and every purchase ends as cancelled by the user before payment:
 * it never hands out a purchase. It is declared in no manifest; a test that wants IabHelper to find
 * a store registers it for the bind intent: a service of package com.android.vending with an intent
 * filter for "com.android.vending.billing.InAppBillingService.BIND" (ShadowPackageManager), bound to
 * this service's binder (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends Service {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final StandInBinder mBinder = new StandInBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static class StandInBinder extends Binder implements IInAppBillingService {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> asked = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
            if (asked == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }

            ArrayList<String> details = new ArrayList<>();
            for (String sku : asked) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", type);
                    details.add(json.toString());
                } catch (JSONException e) {
                    // Only strings are put, so this can't happen.
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        /**
         * No purchase screen exists: the purchase ends at once as cancelled, with no BUY_INTENT.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        /**
         * Nothing is owned, so nothing can be consumed.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
