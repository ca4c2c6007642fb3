/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

    private final Map<String, Item> _itemData;

    ItemDataResponse(Map<String, Item> itemData) {
        _itemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return _itemData;
    }
}
