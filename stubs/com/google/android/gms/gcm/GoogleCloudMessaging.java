/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, not served by any registry
 * here): reads the message type of a received intent and hands out new registration ids. No push
 * server is reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * @return the intent's "message_type" extra; a data message when it has none
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * @return a new registration id for the given sender ids
     */
    public String register(String... senderIds) {
        return UUID.randomUUID().toString();
    }
}
