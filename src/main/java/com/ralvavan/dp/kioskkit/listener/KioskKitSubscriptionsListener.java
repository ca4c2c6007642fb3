/*
 * Signals, without details, that subscription data changed.
 */
package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the titles' subscription products or the user's subscriptions changed.
 */
public interface KioskKitSubscriptionsListener {

    void onSubscriptionsUpdated();
}
