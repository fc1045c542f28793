/*
 * Stand-in for the LINE login SDK's sign-in screen: no registry serves the SDK, and LINE sign-in is a
 * cloud service, so this screen says sign-in is not available and returns a cancelled result at once.
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.linecorp.linesdk.LineApiResponseCode;
import com.telroren.app.R;

/**
 * Sign-in screen that never signs in: it shows a short notice and finishes as cancelled.
 */
public class LineAuthenticationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(getApplicationContext(), R.string.stub_line_login_unavailable, Toast.LENGTH_LONG).show();
        Intent result = new Intent();
        result.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name());
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
