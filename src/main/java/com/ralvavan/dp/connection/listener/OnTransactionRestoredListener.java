package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a store transaction has been restored on the server.
 */
public interface OnTransactionRestoredListener
{
    /**
     * @param error NoError on success, else the reason of the failure
     * @param issueId the issue id, or the product SKU, the transaction bought; null when unknown
     */
    void onTransactionRestored(ConnectionError error, String issueId);
}
