/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service. No sign-in
 * ever succeeds here, so the client never holds a token.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;

/**
 * Client for one LINE channel.
 */
public class LineApiClient {

    LineApiClient() {
    }

    /** The token of the signed-in user; its data is null since nobody is signed in. */
    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        return new LineApiResponse<>(null);
    }
}
