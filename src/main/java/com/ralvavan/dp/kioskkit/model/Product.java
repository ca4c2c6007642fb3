/*
 * ORMLite entity for the Product table, keyed by the store SKU and linked to its Title through a
 * foreign titleId column. The constructor sets every field except the price, which stays null
 * until setPrice fills it.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product sold for a title (a subscription), known by its store SKU.
 */
@DatabaseTable(tableName = "Product")
public class Product {

    @DatabaseField(columnName = "sku", id = true)
    private String _sku;

    @DatabaseField(columnName = "name")
    private String _name;

    /**
     * Store item type: "subs" or "inapp".
     */
    @DatabaseField(columnName = "type")
    private String _type;

    @DatabaseField(columnName = "price")
    private String _price;

    /**
     * The titleId column holds only the Title's id. Title's eager products collection finds its
     * rows back through this column.
     */
    @DatabaseField(columnName = "titleId", foreign = true)
    private Title _title;

    /**
     * For ORMLite.
     */
    public Product() {
    }

    public Product(String sku, String name, String type, Title title) {
        _sku = sku;
        _name = name;
        _type = type;
        _title = title;
    }

    public String getSku() {
        return _sku;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
    }

    /**
     * @return the title (only its id is loaded)
     */
    public Title getTitle() {
        return _title;
    }
}
