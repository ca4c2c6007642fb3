package com.ralvavan.dp.connection.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Told when the subscriptions the user holds have been retrieved.
 */
public interface UserSubscriptionsListener
{
    /**
     * @param titleId the title asked for, null for every title
     * @param subscriptions the subscription products the user holds (empty on error)
     * @param error NoError on success, else the reason of the failure
     */
    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);
}
