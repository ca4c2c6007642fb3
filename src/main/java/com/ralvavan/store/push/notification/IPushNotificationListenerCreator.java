/*
 * Supplies, for a given Context, the listener that a received push is handed to.
 */
package com.ralvavan.store.push.notification;

import android.content.Context;

/**
 * Creates the listener that hears a received push. PushListenersManager keeps creator classes and
 * builds them with their public no-argument constructor when a push arrives.
 */
public interface IPushNotificationListenerCreator
{
    PushNotificationListener getPushNotificationListener(Context context);
}
