package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FCM's RemoteMessage (Google's service is not to be had here), built from a
 * delivery's extras as the SDK does: keys starting "gcm.notification." are the notification
 * payload, other keys but the reserved "google." and "gcm." ones and "from" are the data.
 */
public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                hasNotification = true;
            } else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !"from".equals(key)) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        notification = hasNotification ? new Notification() : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification payload; the app only asks whether there is one. */
    public static class Notification {
    }
}
