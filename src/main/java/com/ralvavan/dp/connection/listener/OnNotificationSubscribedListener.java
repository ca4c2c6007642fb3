package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device's push token has been registered with the server.
 */
public interface OnNotificationSubscribedListener
{
    /**
     * @param error NoError on success, else the reason of the failure
     */
    void onNotificationSubscribed(ConnectionError error);
}
