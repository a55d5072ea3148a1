// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService): the message's
// data, the string extras of the delivered intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Every string extra goes into the data here, while FCM's getData leaves out its own
            // keys, such as from and the google.-prefixed ones.
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
