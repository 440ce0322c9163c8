// Stand-in for RemoteMessage (com.google.firebase:firebase-messaging), whose served builds are
// AndroidX ones: a push message made from a Bundle of string extras. Keys starting with
// "gcm.notification." form the notification ("gcm.notification.body" is its body); the other
// string extras are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        boolean hasNotification = false;
        String body = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String)) continue;
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    hasNotification = true;
                    if (key.equals(NOTIFICATION_PREFIX + "body")) body = (String) value;
                } else {
                    mData.put(key, (String) value);
                }
            }
        }
        mNotification = hasNotification ? new Notification(body) : null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** null when the message has no notification part. */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
