/*
 * Reads one title map from the server into an id, a name and a list of ProductInfo built from the
 * nested product maps. All of them are fixed at construction.
 */
package com.ralvavan.dp.connection.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains the pieces of information about a title (a publication whose issues the kiosk sells).
 */
public final class TitleInfo
{
    private String _id;
    private String _name;
    private List<ProductInfo> _products;

    /**
     * @param info the server's map of the title: id, name and products (a list of product maps)
     */
    public TitleInfo(Map<String, Object> info)
    {
        _id = (String) info.get("id");
        _name = (String) info.get("name");
        _products = new ArrayList<ProductInfo>();
        // The generic cast is unchecked, so an element that is not a map only fails with
        // ClassCastException inside the loop.
        List<Map<String, Object>> products = (List<Map<String, Object>>) info.get("products");
        // A title without a products entry keeps an empty list, never null, so getProducts and
        // toString can use it directly.
        if (products != null)
        {
            for (Map<String, Object> product : products)
                _products.add(new ProductInfo(product));
        }
    }

    /**
     * @return the unique id of the title
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return the name of the title
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the products (subscriptions) sold for the title
     */
    public List<ProductInfo> getProducts()
    {
        return _products;
    }

    @Override
    public String toString()
    {
        return "[" + _id + ", " + _name + ", products:" + _products.size() + "]";
    }
}
