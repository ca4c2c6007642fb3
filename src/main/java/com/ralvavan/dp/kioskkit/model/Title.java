/*
 * ORMLite entity for the Title table, keyed by the title id. It carries an eager foreign
 * collection of the Product rows whose titleId column points to it. getProducts hands out a copy
 * of that collection.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A title (a periodical) of the publisher, with the subscription products sold for it.
 */
@DatabaseTable(tableName = "Title")
public class Title {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "name")
    private String _name;

    /**
     * Because the collection is eager, the products are queried when the title is read. ORMLite
     * leaves the field null for a Title built with the constructor.
     */
    @ForeignCollectionField(eager = true, columnName = "products")
    private ForeignCollection<Product> _products;

    /**
     * For ORMLite.
     */
    public Title() {
    }

    public Title(String id, String name) {
        _id = id;
        _name = name;
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the title's products as loaded with it (empty for a title not read from the
     *         database)
     */
    public List<Product> getProducts() {
        if (_products == null) {
            return new ArrayList<Product>();
        }
        // Copying into an ArrayList lets callers modify or keep the list without touching the
        // foreign collection.
        return new ArrayList<Product>(_products);
    }
}
