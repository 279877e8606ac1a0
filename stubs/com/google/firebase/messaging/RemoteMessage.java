/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: the real one is filled by the push
 * service, absent here. Built from a Bundle with these keys:
 *   "from"               the sender; a topic message's sender is "/topics/<name>";
 *   "notification.title" and "notification.body"
 *                        the notification payload (getNotification() is null when both are absent);
 *   any other key with a String value
 *                        an entry of the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_FROM = "from";
    private static final String KEY_NOTIFICATION_PREFIX = "notification.";
    private static final String KEY_TITLE = "notification.title";
    private static final String KEY_BODY = "notification.body";

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        from = bundle.getString(KEY_FROM);
        Map<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals(KEY_FROM) && !key.startsWith(KEY_NOTIFICATION_PREFIX) && value instanceof String) {
                values.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(values);
        if (bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY)) {
            notification = new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY));
        } else {
            notification = null;
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
