/*
 * Stand-in for the LINE login SDK: no registry serves it, and LINE sign-in is a cloud service.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

/**
 * Builds a {@link LineApiClient} for a channel (the channel id is not needed by the stand-in client).
 */
public class LineApiClientBuilder {

    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClient build() {
        return new LineApiClient();
    }
}
