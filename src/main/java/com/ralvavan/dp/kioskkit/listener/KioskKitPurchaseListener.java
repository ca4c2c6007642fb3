package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Result of a purchase (issue or subscription).
 */
public interface KioskKitPurchaseListener {

    /**
     * @param requestId the store request id (null for a free issue)
     * @param productId the bought issue's id, or the SKU of a bought subscription
     */
    void onPurchaseCompleted(String requestId, String productId);

    /**
     * @param errorMessageAlreadyShown true when the store already showed the user the error
     */
    void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown);
}
