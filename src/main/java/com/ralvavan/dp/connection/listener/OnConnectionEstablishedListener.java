package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a device session has been opened or an account linked.
 */
public interface OnConnectionEstablishedListener
{
    /**
     * @param error NoError (or DemoEnable) on success, else the reason of the failure
     */
    void onConnectionEtablished(ConnectionError error);
}
