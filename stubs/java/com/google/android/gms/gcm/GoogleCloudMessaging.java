/*
 * Stand-in for Google Play services' GoogleCloudMessaging (GCM), which can't be had here. Only the
 * members the store code calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers this app for the pushes of a sender: the registration token of each sender is kept
 * in the app's shared preferences, so registering again gives the same token until unregister
 * forgets them all. Received messages are the intents GCM delivers with the
 * com.google.android.c2dm.intent.RECEIVE action; their "message_type" extra tells a message from
 * a send error or a deleted-messages notice.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS_NAME = "GoogleCloudMessagingStandIn";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return the registration token for these senders
     * @throws IOException when no sender id is given
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = String.join(",", senderIds);
        SharedPreferences prefs = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(senders, null);
        if (token == null) {
            // The token is made here on the device; the library's register asks the GCM servers
            // for it over the network and can fail with other IOExceptions.
            token = senders + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(senders, token).commit();
        }
        return token;
    }

    /**
     * Forgets every token this app was given.
     */
    public synchronized void unregister() throws IOException {
        // Only the stored tokens go; nothing reaches the GCM servers, as the library's unregister
        // does.
        _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * @return the type of a received GCM intent (MESSAGE_TYPE_MESSAGE when it names none), or
     * null for an intent GCM did not deliver
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
