/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    private final String _sku;
    private final String _price;
    private final String _title;
    private final String _description;
    private final String _smallIconUrl;

    Item(String sku, String price, String title, String description, String smallIconUrl) {
        _sku = sku;
        _price = price;
        _title = title;
        _description = description;
        _smallIconUrl = smallIconUrl;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getSmallIconUrl() {
        return _smallIconUrl;
    }
}
