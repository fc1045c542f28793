/*
 * Posts API calls and sends each JSON reply to one of three delegate handlers, chosen by a
 * request-type code. Each send method copies the caller's name/value pairs into an
 * ETKeyValuePairList and passes the list to postRequest with a type constant. When a connection
 * finishes, didConnectionFinished reads its connectionType and calls handleResponse,
 * handleResponseB or handleResponseC. receiveResponse does the same routing when the caller
 * already holds the type. Image replies and failures go to ConnectionBase unchanged, and
 * errorResponse forwards an error code to the delegate.
 */
package com.telroren.app.framework.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SendRequest extends ConnectionBase implements ETConnection.ETConnectionListener{
    /**
     * Type codes: 0 goes to handleResponse, 1 to handleResponseB and 2 to handleResponseC, in both
     * switch statements below.
     */
    final int kSendRequest = 0;
    final int kSendRequestB = 1;
    final int kSendRequestC = 2;
    Context context;
    SendTestDelegate delegate;
    /**
     * Holds only the type of the latest send. Each send call overwrites it, and it is not read
     * when replies come back.
     */
    int requestType = kSendRequest;
    public SendRequest( SendTestDelegate delegate)
    {
        super(delegate);
        this.delegate = delegate;
    }

    public void sendRequest(String api, List<NameValuePair> params)
    {

        requestType = kSendRequest;
        ETKeyValuePairList list = new ETKeyValuePairList();
        for (NameValuePair param : params) {
            list.add(param.getName(), param.getValue());
        }
        postRequest(api, list, requestType);
        Log.i("SendRequest","postRequestWithString");
    }

    public void sendLocationRequest(String api, List<NameValuePair> params)
    {

        requestType = kSendRequestB;
        ETKeyValuePairList list = new ETKeyValuePairList();
        for (NameValuePair param : params) {
            list.add(param.getName(), param.getValue());
        }
        postRequest(api, list, requestType);
        Log.i("sendLocationRequest","postRequestWithString");
    }

    public void sendMemberListingRequest(String api, List<NameValuePair> params)
    {

        requestType = kSendRequestC;
        ETKeyValuePairList list = new ETKeyValuePairList();
        for (NameValuePair param : params) {
            list.add(param.getName(), param.getValue());
        }
        postRequest(api, list, requestType);
        Log.i("sendMember","postRequestWithString");
    }

    public void sendMemberListingRefreshRequest(String api, List<NameValuePair> params)
    {

        // This uses type B, so the reply reaches handleResponseB, the same handler as
        // sendLocationRequest, not handleResponseC.
        requestType = kSendRequestB;
        ETKeyValuePairList list = new ETKeyValuePairList();
        for (NameValuePair param : params) {
            list.add(param.getName(), param.getValue());
        }
        postRequest(api, list, requestType);
        Log.i("sendMemberListing","postRequestWithString");
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jObject)
    {
        Log.w("Chung", "JSON Finish");
        // This local shadows the field, so routing follows the type carried by the finished
        // connection. A later send that changes the field does not reroute earlier replies. The
        // cast assumes every connection here is an ETUrlConnection.
        int requestType = ((ETUrlConnection)connection).connectionType;
        switch (requestType) {
            case kSendRequest:
                delegate.handleResponse(jObject);
                break;
            case kSendRequestB:
                delegate.handleResponseB(jObject);
                break;
            case kSendRequestC:
                delegate.handleResponseC(jObject);
                break;
            // Unknown type codes are dropped without any callback.
            default:
                break;
        }
    }


    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap image)
    {
        super.didConnectionFinished(connection, image);
    }

    /**
     * Routes the same way as didConnectionFinished, but with the type the caller passes in. A type
     * outside 0 to 2 is ignored.
     */
    public void receiveResponse(JSONObject jObject, int requestType1)
    {
        Log.i("SendRequest", "receiveResponse");
        Log.i("SendRequest-jObject", "" + jObject);
        switch (requestType1) {
            case kSendRequest:
                delegate.handleResponse(jObject);
                break;
            case kSendRequestB:
                delegate.handleResponseB(jObject);
                break;
            case kSendRequestC:
                delegate.handleResponseC(jObject);
                break;
            default:
                break;
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType)
    {

        super.didConnectionFailed(connection, errorType);
    }

    public void errorResponse(int errorCode) {
        delegate.errorResponse(errorCode);
    }

    /**
     * These are the callbacks the owner implements: one per request type, plus error codes. The
     * interface extends ConnectionBaseDelegate, which is also handed to the superclass
     * constructor.
     */
    public static interface SendTestDelegate extends ConnectionBaseDelegate
    {
        public void handleResponse(JSONObject jObject);
        public void handleResponseB(JSONObject jObject);
        public void handleResponseC(JSONObject jObject);
        public void errorResponse(int errorCode);
    }
}
