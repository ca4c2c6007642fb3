package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device has been unlinked from its account.
 */
public interface OnAccountUnlinkedListener
{
    /**
     * @param error NoError on success, else the reason of the failure
     */
    void onAccountUnlinked(ConnectionError error);
}
