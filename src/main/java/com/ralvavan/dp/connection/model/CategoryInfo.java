package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * Contains the pieces of information about a category of issues.
 */
public final class CategoryInfo
{
    private String _id;
    private String _name;

    /**
     * @param info the server's map of the category: id and name
     */
    public CategoryInfo(Map<String, Object> info)
    {
        _id = (String) info.get("id");
        _name = (String) info.get("name");
    }

    /**
     * @return the unique id of the category
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return the name of the category
     */
    public String getName()
    {
        return _name;
    }
}
