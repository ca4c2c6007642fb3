/*
 * Holds one entitlement's price, title and description and turns it into the JSON object the
 * tester's file expects, always of item type ENTITLED.
 */
package com.ralvavan.store.inapp.amazon;

import com.google.gson.JsonObject;

/**
 * One product of the SDK tester's configuration file: an entitlement with its price, title and
 * description, written under its SKU.
 */
public class AmazonTesterItem {

    private static final String ITEM_TYPE = "ENTITLED";

    private int _price;
    private String _title;
    private String _description;

    /**
     * The file keys each product by its SKU, so the SKU is not repeated inside the product.
     */
    public AmazonTesterItem(String sku, int price, String title, String description) {
        _price = price;
        _title = title;
        _description = description;
    }

    /**
     * @return the product as the tester's file holds it
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("itemType", ITEM_TYPE);
        // Written as a JSON number, not a string.
        jsonObject.addProperty("price", _price);
        jsonObject.addProperty("title", _title);
        jsonObject.addProperty("description", _description);
        // Always present, as an empty string, since no icon is given for a product.
        jsonObject.addProperty("smallIconUrl", "");
        return jsonObject;
    }
}
