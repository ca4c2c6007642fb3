/*
 * One-method callback that delivers the store's item data for a price request.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.List;

/**
 * The store's item data (prices) for the asked SKUs.
 */
public interface KioskKitRetrievePriceListener {

    /**
     * The item list and the error arrive in the same call.
     */
    void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error);
}
