/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service.
 */
package com.linecorp.linesdk;

/**
 * A LINE access token.
 */
public class LineAccessToken {

    private final String mAccessToken;

    public LineAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
