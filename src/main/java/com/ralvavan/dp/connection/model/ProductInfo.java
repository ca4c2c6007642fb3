package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * Contains the pieces of information about a product sold for a title (a subscription).
 */
public final class ProductInfo
{
    private String _sku;
    private String _name;
    private String _description;
    private String _type;
    private String _titleId;

    /**
     * @param info the server's map of the product: sku, name, description, type (e.g. "subs") and titleId
     */
    public ProductInfo(Map<String, Object> info)
    {
        _sku = (String) info.get("sku");
        _name = (String) info.get("name");
        _description = (String) info.get("description");
        _type = (String) info.get("type");
        _titleId = (String) info.get("titleId");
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
     * @return the description of the product, or null
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * @return the store type of the product, e.g. "subs"
     */
    public String getType()
    {
        return _type;
    }

    /**
     * @return the id of the title the product gives access to
     */
    public String getTitleId()
    {
        return _titleId;
    }
}
