package com.ralvavan.dp.connection.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a subscription has been added to the account (or device).
 */
public interface OnSubscriptionAddedListener
{
    /**
     * @param sku the SKU of the subscription product
     * @param error NoError on success, else the reason of the refusal
     * @param receipt the store receipt sent for it
     */
    void onSubscriptionAdded(String sku, ConnectionError error, String receipt);
}
