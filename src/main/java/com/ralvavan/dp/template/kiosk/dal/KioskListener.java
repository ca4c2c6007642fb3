package com.ralvavan.dp.template.kiosk.dal;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Kiosk listener.
 */
public interface KioskListener {

    /**
     * Triggered on application initialized.
     */
    public void onInitialized();

    /**
     * Triggered on magazine read.
     */
    public void onRead(final Issue magazine);

    /**
     * Triggered on magazine download.
     */
    public void onDownload(final Issue magazine);

    /**
     * Triggered on magazine purchase success.
     */
    public void onIssuePurchaseSuccess(final Issue magazine,final String transactionId);

    /**
     * Triggered on magazine purchase failed.
     */
    public void onIssuePurchaseFailed(final Issue magazine,final String transactionId);

    /**
     * Triggered on subscription start.
     */
    public void onSubscriptionBought(final String transactionId);

    /**
     * Triggered on subscription purchase failed.
     */
    public void onSubscriptionFailed(final String transactionId, final ConnectionError error);

    /**
     * Triggered on subscription updated.
     * @param transactionId
     */
    public void onSubscriptionUpdated(final String transactionId);
}
