/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service.
 */
package com.linecorp.linesdk;

/**
 * Reply of a LINE API call: its data, or null when the call gave none.
 */
public class LineApiResponse<R> {

    private final R mResponseData;

    public LineApiResponse(R responseData) {
        mResponseData = responseData;
    }

    public R getResponseData() {
        return mResponseData;
    }
}
