/*
 * Uploads a bank-in receipt and fetches the list of uploaded receipts, both through authenticated
 * posts tagged with the type constants below. Replies come back through the ETConnectionListener
 * methods. A resultDict with result "1" yields a success callback, and anything else ends in
 * didBankinRequest_Error. Every delegate call is null-checked, so with no delegate assigned the
 * results are dropped.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.Bankin;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankinRequest extends ConnectionBase implements ETConnection.ETConnectionListener{
    /**
     * These are distinct only within this class. Other request classes reuse the same numbers.
     */
    public final static int BankinRequestType_Add              = 1;
    public final static int BankinRequestType_GetReceiptRecord = 2;

    /**
     * Used only to load the localized fallback failure message.
     */
    private Context mContext;
    public Delegate mDelegate;

    public BankinRequest(Context context){
        mContext = context;
    }

    // region -----Connection-----
    public void uploadReceipt(Object image) {

        ETKeyValuePairList params = new ETKeyValuePairList();
        // The image is passed unchanged under the key uploadfile. Its type is left to the
        // parameter list and connection layer.
        params.add("uploadfile", image);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BankIn/Add", params, BankinRequestType_Add);
    }

    public void getReceiptUploadRecord(){
        // Sends an empty parameter list. The authenticated request alone selects the caller's
        // records.
        ETKeyValuePairList params = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BankIn/GetReceiptUploadRecord", params, BankinRequestType_GetReceiptRecord);
    }

    @Override
    public void didConnectionFinished(ETConnection connectionBase, JSONObject jsonData) {
        // The cast assumes the connection is an ETUrlConnection. Any other type throws
        // ClassCastException.
        int connectionType= ((ETUrlConnection)connectionBase).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if(jsonData.has("resultDict")){
                JSONObject resultDict = jsonData.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                // This replaces the fallback before the result is checked, so a failing result
                // such as "0" reports the server's message, or "" if it is absent.
                message = resultDict.optString("message", "");
                if (result.equals("1")) {
                    switch (connectionType){
                        case BankinRequestType_Add: {
                            if(mDelegate != null) mDelegate.didBankinRequest_UploadReceiptFinished(message);
                        }return;
                        case BankinRequestType_GetReceiptRecord:{
                            // If receiptDatas is missing or is not an array, this throws. The
                            // method then skips the success callback and reports an error carrying
                            // the server message already read.
                            JSONArray bankinArray = resultDict.getJSONArray("receiptDatas");
                            ArrayList<Bankin> bankinList  = new ArrayList<>();
                            // Each element must be a JSON object. One bad entry aborts the whole
                            // list, and no partial list is delivered.
                            for(int index = 0; index < bankinArray.length(); index++){
                                JSONObject bankinData = bankinArray.getJSONObject(index);
                                Bankin bankin = new Bankin(bankinData);
                                bankinList.add(bankin);
                            }
                            if(mDelegate != null) mDelegate.didBankinRequest_GetReceiptRecordFinished(bankinList);
                        }return;
                        // An unknown type with a "1" result returns without any callback.
                        default:
                            return;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for non-"1" results, replies without resultDict and parse failures, always
        // tagged DataReturnZero.
        if(mDelegate != null){
            mDelegate.didBankinRequest_Error(this, connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connectionBase.connectionResponseCode);
        }
    }

    // endregion

    // region -----ETConnectionListener -----

    @Override
    public void didConnectionFailed(ETConnection connectionBase, ETConnection.ConnectionErrorType errorType) {
        int connectionType = ((ETUrlConnection)connectionBase).connectionType;

        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if(mDelegate != null){
            // Transport failures pass through the connection's own errorType with the fallback
            // message.
            mDelegate.didBankinRequest_Error(this, connectionType, message, errorType, connectionBase.connectionResponseCode);
        }
    }

    // endregion

    // region -----Delegate-----

    public interface Delegate {
        /**
         * All three methods are abstract, so a delegate must implement each one.
         */
        void didBankinRequest_Error(BankinRequest request, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);

        void didBankinRequest_UploadReceiptFinished(String message);
        void didBankinRequest_GetReceiptRecordFinished(ArrayList<Bankin> bankinList);
    }

    // endregion
}
