/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message, with an optional
 * notification part and a data payload.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Notification mNotification;
    private final Map<String, String> mData;

    /**
     * Built from its two parts, unlike Firebase's class, which is built from a Bundle.
     */
    public RemoteMessage(Notification notification, Map<String, String> data) {
        mNotification = notification;
        mData = data;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
