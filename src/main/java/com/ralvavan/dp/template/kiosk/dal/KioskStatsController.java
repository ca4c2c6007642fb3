package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.stats.StatsController;
import com.ralvavan.utils.DeviceUtils;
import com.bibliotecanacional.ebooks.android.R;

/**
 * Controller for kiosk stats.
 * These stats are sent using the stats controller.
 */
public class KioskStatsController implements KioskListener {

    /**
     * Stat controller.
     */
    private StatsController _controller;

    /**
     * Context.
     */
    private Context _context;

    /**
     * Default constructor.
     * Initialize the stat controller.
     */
    public KioskStatsController(final Context context) {
        // The shared StatsController is fetched for every stat type, but settings are registered
        // only for "ATXiti".
        this._controller = StatsController.getInstance(context);

        // Exact, case-sensitive match on the configured stat type. Any other value skips the
        // registration.
        if (context.getResources().getString(R.string.afdptek_public_stat_type).equals("ATXiti")) {
            final String subdomain = context.getResources().getString(R.string.afdptek_public_stat_xiti_subdomain);
            final String siteID = context.getResources().getString(R.string.afdptek_public_stat_xiti_site_id);
            final String siteSubID = context.getResources().getString(R.string.afdptek_public_stat_xiti_subsite_id);
            // The first chapter is always sent empty.
            final String chapter1 = "";

            final String launchTag = context.getResources().getString(R.string.afdptek_public_stat_xiti_launch_tag);
            final String downloadTag = context.getResources().getString(R.string.afdptek_public_stat_xiti_download_tag);
            final String readTag = context.getResources().getString(R.string.afdptek_public_stat_xiti_read_tag);

            final StatSettings settings = new ATXitiStatSettings(subdomain, siteID, siteSubID, chapter1, launchTag, downloadTag, readTag);

            // Registered under a fixed key, so each construction registers the same name again.
            this._controller.register("kioskStatController", settings);
        }

        // The context is kept for device id lookups and for the package name sent in
        // onInitialized.
        this._context = context;
    }

    /**
     * Register an issue purchase as started in statsKit.
     *
     * @param sku - {@link String}, SKU of the issue.
     * @param transactionId - {@link String}, transactionId.
     * @param issue - {@link Issue}, issue that is being bought.
     */
    private void issuePurchaseStarted(final String sku, final String transactionId, final Issue issue) {
        // The hardware device id is preferred. DeviceUtils.getRandomUUID is used only when it is
        // null.
        String userId = DeviceUtils.getHardwareDeviceID(this._context);
        if (userId == null) {
            userId = DeviceUtils.getRandomUUID(this._context);
            // TODO save uuid
        }

        // create the order
        if (issue != null) {
            // The order key is the user id followed by the issue id. For example, user "abc" and
            // issue "42" give "abc42". The price comes from the issue, and the last two arguments
            // are fixed.
            this._controller.createOrder(issue.getId(), userId + issue.getId(), transactionId, issue.getPrice(), "0", "");
        } else {
            // Without an issue, the SKU takes the place of the id, and the price is empty.
            this._controller.createOrder(sku, userId + sku, transactionId, "", "0", "");
        }
    }

    /**
     * Register an issue purchase as done in statsKit.
     *
     * @param issue
     * @param transactionId
     */
    private void issuePurchaseDone(final Issue issue, final String transactionId) {
        String userId = DeviceUtils.getHardwareDeviceID(this._context);
        if (userId == null) {
            userId = DeviceUtils.getRandomUUID(this._context);
            // TODO save uuid
        }

        if (issue != null) {
            this._controller.validateOrder(issue.getId(), userId + issue.getId(), transactionId);
        } else {
            // Without an issue, the id is empty and the key is the user id alone.
            this._controller.validateOrder("", userId, transactionId);
        }
    }

    /**
     * Register a subscription purchase as started in statsKit.
     *
     * @param transactionId - {@link String}, transactionId.
     */
    private void subscriptionPurchaseStarted(final String transactionId) {
        String userId = DeviceUtils.getHardwareDeviceID(this._context);
        if (userId == null) {
            userId = DeviceUtils.getRandomUUID(this._context);
            // TODO save uuid
        }
        // Subscriptions use the fixed id "subscription" with the bare user id as key, matching
        // subscriptionPurchaseDone.
        this._controller.createOrder("subscription", userId, transactionId, "", "0", "");
    }

    /**
     * Register a subscription purchase as done in statsKit.
     *
     * @param transactionId
     */
    private void subscriptionPurchaseDone(final String transactionId) {
        String userId = DeviceUtils.getHardwareDeviceID(this._context);
        if (userId == null) {
            userId = DeviceUtils.getRandomUUID(this._context);
            // TODO save uuid
        }

        // Same id and key as subscriptionPurchaseStarted, so both calls refer to one order.
        this._controller.validateOrder("subscription", userId, transactionId);
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onInitialized()
     */
    @Override
    public void onInitialized() {
        this._controller.launchApp(this._context.getPackageName());
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onRead(com.ralvavan.dp.kioskkit.model.Issue)
     */
    @Override
    public void onRead(Issue magazine) {
        // magazine must not be null, since its id and name are read directly.
        this._controller.readIssue(magazine.getId(), magazine.getName());
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onDownload(com.ralvavan.dp.kioskkit.model.Issue)
     */
    @Override
    public void onDownload(Issue magazine) {
        this._controller.downloadIssue(magazine.getId(), magazine.getName());
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onIssuePurchaseSuccess(com.ralvavan.dp.kioskkit.model.Issue, java.lang.String)
     */
    @Override
    public void onIssuePurchaseSuccess(final Issue magazine, final String transactionId) {
        // A successful purchase is recorded as an order creation followed by its validation, using
        // the same key and transaction.
        this.issuePurchaseStarted(magazine.getSku(), transactionId, magazine);
        this.issuePurchaseDone(magazine, transactionId);
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onIssuePurchaseFailed(com.ralvavan.dp.kioskkit.model.Issue, java.lang.String)
     */
    @Override
    public void onIssuePurchaseFailed(final Issue magazine, final String transactionId) {
        // A failed purchase records only the order creation, never its validation.
        this.issuePurchaseStarted(magazine.getSku(), transactionId, magazine);
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onSubscriptionBought(java.lang.String)
     */
    @Override
    public void onSubscriptionBought(String transactionId) {
        // Creation is sent first, then validation, both keyed by the same user id.
        this.subscriptionPurchaseStarted(transactionId);
        this.subscriptionPurchaseDone(transactionId);
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onSubscriptionFailed(java.lang.String, com.ralvavan.dp.connection.error.ConnectionError)
     */
    @Override
    public void onSubscriptionFailed(String transactionId, ConnectionError error) {
        // Only the creation is recorded. The error argument is not sent.
        this.subscriptionPurchaseStarted(transactionId);
    }

    /*
 * (non-Javadoc)
 * @see com.ralvavan.dp.template.kiosk.dal.KioskListener#onSubscriptionUpdated(java.lang.String)
 */
    @Override
    public void onSubscriptionUpdated(String transactionId) {
    }
}
