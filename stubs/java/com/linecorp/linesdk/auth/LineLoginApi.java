/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service. Its
 * sign-in screen here tells the user LINE sign-in is not available and answers "cancelled"; a
 * successful result handed back by the host carries an access token, which becomes the current one.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;

/**
 * Starts the LINE sign-in screen and reads its result.
 */
public class LineLoginApi {

    static final String EXTRA_CHANNEL_ID = "line_channel_id";
    public static final String EXTRA_RESPONSE_CODE = "line_response_code";
    public static final String EXTRA_ACCESS_TOKEN = "line_access_token";

    private static LineAccessToken sCurrentAccessToken;

    private LineLoginApi() {
    }

    /** Intent for the sign-in screen; start it for a result. */
    public static Intent getLoginIntent(Context context, String channelId) {
        Intent intent = new Intent(context, LineAuthenticationActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    /** Reads the result the sign-in screen returned; no or unknown data counts as cancelled. */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        LineApiResponseCode code = LineApiResponseCode.CANCEL;
        String name = data == null ? null : data.getStringExtra(EXTRA_RESPONSE_CODE);
        if (name != null) {
            try {
                code = LineApiResponseCode.valueOf(name);
            } catch (IllegalArgumentException e) {
                code = LineApiResponseCode.CANCEL;
            }
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (code == LineApiResponseCode.SUCCESS && token != null && !token.isEmpty()) {
            sCurrentAccessToken = new LineAccessToken(token);
        }
        return new LineLoginResult(code);
    }

    /** The token of the last successful sign-in, or null. */
    public static LineAccessToken currentAccessToken() {
        return sCurrentAccessToken;
    }
}
