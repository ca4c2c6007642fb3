package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Interface used to manage getFeaturedItems callback.
 */
public interface OnConnectionHelperFeaturedItemsListener
{
    /**
     * Executed once the featured items have been retrieved.
     * @param featruedItems the featured items retrieved
     * @param error the error that occurred, if any
     */
    void onGetFeaturedItems(List<FeaturedItem> featruedItems, ConnectionError error);
}
