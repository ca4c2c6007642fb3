/*
 * Callback that receives each push as a PushData.
 */
package com.ralvavan.store.push.notification;

import com.ralvavan.store.push.model.PushData;

/**
 * Hears a received push message.
 */
public interface PushNotificationListener
{
    void onPushNotificationReceived(PushData pushData);
}
