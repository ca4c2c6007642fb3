package com.ralvavan.dp.reader.model.stats;

import java.util.Map;

/**
 * Where and how a stats service collects hits.
 */
public interface StatSettings {

    /**
     * @param event one of the StatsController events (launch, read, download, createOrder,
     *            validateOrder)
     * @param parameters the event's parameters, by name
     * @return the URL that records the hit
     */
    String buildHitUrl(String event, Map<String, String> parameters);
}
