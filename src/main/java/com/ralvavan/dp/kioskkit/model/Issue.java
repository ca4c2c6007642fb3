/*
 * ORMLite entity for the Issue table, with one row per issue, keyed by the server id and indexed
 * by title and SKU. update overwrites only the server-owned columns from an IssueInfo. Price,
 * kind, read state and the buying flag are set only through setters, so they survive a refresh.
 * The copy constructor duplicates a row's fields.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An issue of a title as the kiosk stores it: what the server tells about it, the price from the
 * store and the reader's local state (kind, read, buying).
 */
@DatabaseTable(tableName = "Issue")
public class Issue {

    /**
     * Primary key holding the server's issue id. update replaces it with info's id, so passing
     * another issue's info changes which row this object maps to.
     */
    @DatabaseField(columnName = "id", id = true)
    private String _id;

    /**
     * Indexed column holding the titleId argument given to update; it is not read from IssueInfo.
     */
    @DatabaseField(columnName = "titleId", index = true)
    private String _titleId;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "description")
    private String _description;

    /**
     * DATE_LONG stores the date as a long of milliseconds.
     */
    @DatabaseField(columnName = "publicationDate", dataType = DataType.DATE_LONG)
    private Date _publicationDate;

    /**
     * A null or empty SKU marks the issue as free (see update).
     */
    @DatabaseField(columnName = "sku", index = true)
    private String _sku;

    /**
     * Display price from the store. update never writes it, so it changes only through setPrice.
     */
    @DatabaseField(columnName = "price")
    private String _price;

    @DatabaseField(columnName = "free")
    private boolean _free;

    @DatabaseField(columnName = "acquired")
    private boolean _acquired;

    @DatabaseField(columnName = "available")
    private boolean _available;

    /**
     * The Java field _buying maps to the column buyingState, and ORMLite queries must use the
     * column name.
     */
    @DatabaseField(columnName = "buyingState")
    private boolean _buying;

    /**
     * Zave kind (single or multi part); the server tells it with the issue's source.
     */
    @DatabaseField(columnName = "kind")
    private String _kind;

    @DatabaseField(columnName = "read")
    private boolean _read;

    @DatabaseField(columnName = "readDate", dataType = DataType.DATE_LONG)
    private Date _readDate;

    /**
     * Stored as a serialized blob, which is why the field is a HashMap: HashMap is Serializable
     * and the Map interface is not.
     */
    @DatabaseField(columnName = "metadata", dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> _metaDatas;

    /**
     * For ORMLite.
     */
    public Issue() {
    }

    /**
     * Copies every stored field of issue.
     */
    public Issue(Issue issue) {
        _id = issue._id;
        _titleId = issue._titleId;
        _name = issue._name;
        _description = issue._description;
        // The Date and the metadata map are shared with the source rather than cloned, so mutating
        // one object's date or map also changes the other.
        _publicationDate = issue._publicationDate;
        _sku = issue._sku;
        _price = issue._price;
        _free = issue._free;
        _acquired = issue._acquired;
        _available = issue._available;
        _buying = issue._buying;
        _kind = issue._kind;
        _read = issue._read;
        _readDate = issue._readDate;
        _metaDatas = issue._metaDatas;
    }

    /**
     * Takes the server's fields from info; the local state (kind, price, read, buying) stays.
     * An issue without a SKU is free.
     */
    public void update(String titleId, IssueInfo info) {
        _id = info.getId();
        _titleId = titleId;
        _name = info.getName();
        _description = info.getDescription();
        _publicationDate = info.getPublicationDate();
        _sku = info.getSku();
        // Derived from the SKU alone. A null or "" SKU gives free = true, and any non-empty SKU
        // gives false.
        _free = StringUtils.isNullOrEmpty(_sku);
        _acquired = info.isAcquired();
        // Any availability other than Available, null included, leaves the issue unavailable.
        _available = info.getAvailability() == ConnectionGlobals.IssueAvailability.Available;
        // The metadata is copied into a new HashMap so the stored column is Serializable and
        // independent of info's map. A null map stays null.
        _metaDatas = info.getMetadata() == null ? null : new HashMap<String, String>(info.getMetadata());
    }

    public String getId() {
        return _id;
    }

    public String getTitleId() {
        return _titleId;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
    }

    public boolean isFree() {
        return _free;
    }

    public boolean isAcquired() {
        return _acquired;
    }

    public void setAcquired(boolean acquired) {
        _acquired = acquired;
    }

    public boolean isAvailable() {
        return _available;
    }

    public boolean isBuying() {
        return _buying;
    }

    public void setBuying(boolean buying) {
        _buying = buying;
    }

    public String getKind() {
        return _kind;
    }

    public void setKind(String kind) {
        _kind = kind;
    }

    public void setRead(boolean read) {
        _read = read;
    }

    public void setReadDate(Date readDate) {
        _readDate = readDate;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show up in the entity.
     */
    public Map<String, String> getMetaDatas() {
        return _metaDatas;
    }
}
