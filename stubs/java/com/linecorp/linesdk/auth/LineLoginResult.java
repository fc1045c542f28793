/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;

/**
 * Outcome of a LINE sign-in screen.
 */
public class LineLoginResult {

    private final LineApiResponseCode mResponseCode;

    public LineLoginResult(LineApiResponseCode responseCode) {
        mResponseCode = responseCode;
    }

    public LineApiResponseCode getResponseCode() {
        return mResponseCode;
    }
}
