package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a data message as the host delivers it, every extra but
 * the sender ("from") a data field.
 */
public final class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && !key.startsWith("google.") && value != null) {
                mData.put(key, value.toString());
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
