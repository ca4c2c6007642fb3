/*
 * Builds AT Internet hit URLs from fixed site settings. The constructor resolves the collection
 * address once. buildHitUrl adds, as query parameters, the site and sub-site ids, the event, a
 * page name for launch, download and read, and then each given parameter.
 */
package com.ralvavan.dp.reader.model.stats;

import android.net.Uri;

import java.util.Map;

/**
 * Settings of an AT Internet (Xiti) site: hits go to its collection address with the site and
 * sub-site ids, and launch, download and read hits name their page with the configured tags.
 */
public class ATXitiStatSettings implements StatSettings {

    private String _collectAddress;
    private String _siteId;
    private String _subSiteId;
    private String _chapter1;
    private String _launchTag;
    private String _downloadTag;
    private String _readTag;

    /**
     * @param subdomain the collection subdomain of the site, or a full collection URL
     *            (http://host/path)
     */
    public ATXitiStatSettings(String subdomain, String siteId, String subSiteId, String chapter1, String launchTag,
            String downloadTag, String readTag) {
        _collectAddress = subdomain.contains("://") ? subdomain : "https://" + subdomain + ".xiti.com/hit.xiti";
        _siteId = siteId;
        _subSiteId = subSiteId;
        _chapter1 = chapter1;
        _launchTag = launchTag;
        _downloadTag = downloadTag;
        _readTag = readTag;
    }

    @Override
    public String buildHitUrl(String event, Map<String, String> parameters) {
        Uri.Builder builder = Uri.parse(_collectAddress).buildUpon();
        builder.appendQueryParameter("s", _siteId);
        builder.appendQueryParameter("s2", _subSiteId);
        builder.appendQueryParameter("event", event);
        // createOrder, validateOrder and any other event keep tag null and so get no p parameter.
        String tag = null;
        if ("launch".equals(event)) {
            tag = _launchTag;
        } else if ("download".equals(event)) {
            tag = _downloadTag;
        } else if ("read".equals(event)) {
            tag = _readTag;
        }
        if (tag != null) {
            // With chapter1 "kiosk" and read tag "issue", the page is "kiosk::issue"; a null or
            // empty chapter1 leaves the tag alone.
            builder.appendQueryParameter("p", _chapter1 == null || _chapter1.length() == 0 ? tag : _chapter1 + "::" + tag);
        }
        // Appended after the fixed parameters, in the map's iteration order. A null value becomes
        // an empty parameter, and a null map throws NullPointerException.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue());
        }
        return builder.build().toString();
    }
}
