/*
 * Holds one source record read from a string-keyed map: the constructor copies each value into a
 * field once, and the getters and setters then read or replace those fields with no checks.
 */
package com.ralvavan.dp.connection.model;

import java.util.Map;

public class SourceInfo {
	
	private String _url;
	private String _hash;
	private int _version;
	private String _kind;
	private String _type;
	private String _issueId;
	private String _applicationId;
	private String _userIdentifier;
	private boolean _test;

    /**
     * Each value is cast to its field's type, so a value of another type throws
     * ClassCastException; the map itself must not be null.
     */
    public SourceInfo(Map<String, Object> sourceDataMap) {

        // The url field is filled from the "source" key.
        _url = (String) sourceDataMap.get("source");
        // Unboxing into a boolean makes a missing or null "test" entry throw NullPointerException.
        _test = (Boolean) sourceDataMap.get("test");
        _hash = (String) sourceDataMap.get("hash");
        _userIdentifier = (String) sourceDataMap.get("userIdentifier");
        _applicationId = (String) sourceDataMap.get("applicationId");
        _issueId = (String) sourceDataMap.get("issueId");
        _type = (String) sourceDataMap.get("type");
        _kind = (String) sourceDataMap.get("kind");
        // version arrives as text, so "3" gives 3; a missing or non-numeric value throws instead
        // of defaulting.
        _version = Integer.valueOf((String)sourceDataMap.get("version"));
    }

    public String getKind() {
        return _kind;
    }

    public void setKind(String kind) {
        this._kind = kind;
    }

    public String getHash() {
        return _hash;
    }

    public void setHash(String hash) {
        this._hash = hash;
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int version) {
        this._version = version;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        this._type = type;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        this._issueId = issueId;
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public void setApplicationId(String applicationId) {
        this._applicationId = applicationId;
    }

    public String getUserIdentifier() {
        return _userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this._userIdentifier = userIdentifier;
    }

    public boolean isTest() {
        return _test;
    }

    public void setTest(boolean test) {
        this._test = test;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        this._url = url;
    }
}
