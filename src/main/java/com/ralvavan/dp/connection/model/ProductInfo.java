/*
 * Wraps one product map from the server. Its sku, name and type strings are read once in the
 * constructor and never change; the getters only return them.
 */
package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * Contains the pieces of information about a product sold for a title (a subscription).
 */
public final class ProductInfo
{
    private String _sku;
    private String _name;
    private String _type;

    /**
     * @param info the server's map of the product: sku, name and type (e.g. "subs")
     */
    public ProductInfo(Map<String, Object> info)
    {
        // A missing key leaves its field null. A value that is not a String throws
        // ClassCastException here.
        _sku = (String) info.get("sku");
        _name = (String) info.get("name");
        _type = (String) info.get("type");
    }

    /**
     * @return the store SKU of the product
     */
    public String getSku()
    {
        return _sku;
    }

    /**
     * @return the name of the product
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the store type of the product, e.g. "subs"
     */
    public String getType()
    {
        return _type;
    }
}
