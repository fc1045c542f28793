/*
 * Stand-in for Firebase Cloud Messaging's message class: firebase-messaging is not served by the
 * registries this project uses. A message here is its sender and its data map.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: who sent it and its string key/value data.
 */
public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    /** The sender id or topic the message came from; may be null. */
    public String getFrom() {
        return mFrom;
    }

    /** The message's data, never null. */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(mData);
    }
}
