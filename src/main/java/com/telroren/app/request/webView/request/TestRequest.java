/*
 * Posts the package-name check and the app version to the GetIP endpoint, then hands the JSON
 * reply to the delegate as text that begins with "Finished:" and a newline. Bitmap replies and
 * connection failures do nothing, so the delegate hears back only when a JSON reply arrives.
 */
package com.telroren.app.request.webView.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.framework.Global.DeviceInfo;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;

import org.json.JSONObject;

public class TestRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Request code handed to postRequest; the JSON finish callback never reads it because this is
     * the only request kind here.
     */
    private final static int kRequestTest = 1;
    private TestRequest.TestRequestDelegate _delegate;

    public interface TestRequestDelegate {
        void didTestRequestFinish(TestRequest connect, String result);
    }

    public TestRequest (TestRequest.TestRequestDelegate delegate) {
        this._delegate = delegate;
    }

    public void doTestRequest(Context context) {
        ETKeyValuePairList param = new ETKeyValuePairList();
        // True only when the package name equals the literal "PackageName", ignoring case.
        param.add("ByNewApp", context.getPackageName().equalsIgnoreCase("PackageName"));
        param.add("AppVersion", DeviceInfo.getVersionName(context));

        String actionURL = AppGlobal.Server_Api + "/api/Account/GetIP";
        postRequest(actionURL, param, TestRequest.kRequestTest);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject result) {
        // result is dereferenced directly, so a null reply would throw here instead of reaching
        // the delegate.
        _delegate.didTestRequestFinish(this, "Finished:\n" + result.toString());
    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap result) {

    }

    public void receiveResponse(JSONObject response, int connectionType) {

    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

    }
}
