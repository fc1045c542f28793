/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service. The client
 * holds the token of the last successful sign-in result read through LineLoginApi.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.auth.LineLoginApi;

/**
 * Client for one LINE channel.
 */
public class LineApiClient {

    LineApiClient() {
    }

    /** The token of the signed-in user; its data is null while nobody is signed in. */
    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        return new LineApiResponse<>(LineLoginApi.currentAccessToken());
    }
}
