/*
 * Turns each app event into named parameters, asks every registered StatSettings for the hit URL
 * of that event, and hands each URL to one background thread that requests it and logs failures.
 * Calls reach send under the instance lock, so URLs are built and queued in call order, and the
 * single-thread executor then sends them one at a time. Settings must be registered before events
 * are sent; an event sent with none registered is dropped.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's stats events as hits, in the order of the calls, to every registered stats
 * service.
 */
public class StatsController {

    private static final String TAG = "StatsController";

    /**
     * Created lazily by getInstance under the class lock, so every caller shares one instance and
     * one queue.
     */
    private static StatsController _instance;

    /**
     * Registered settings by name; registering a name again replaces its settings.
     */
    private final Map<String, StatSettings> _settings = new LinkedHashMap<String, StatSettings>();

    /**
     * One thread, so hits go out one after another in queue order; a stalled hit delays all later
     * ones by up to the 10 s connect plus 10 s read timeouts.
     */
    private final ExecutorService _sender = Executors.newSingleThreadExecutor();

    private StatsController() {
    }

    public static synchronized StatsController getInstance(Context context) {
        if (_instance == null) {
            _instance = new StatsController();
        }
        return _instance;
    }

    /**
     * Shares the instance lock with send, so a registration never changes the map while send walks
     * it; a name registered again keeps its first position in the send order.
     */
    public synchronized void register(String name, StatSettings settings) {
        _settings.put(name, settings);
    }

    /**
     * The app was launched.
     */
    public void launchApp(String packageName) {
        send("launch", "app", packageName);
    }

    public void readIssue(String issueId, String issueName) {
        send("read", "issueId", issueId, "issueName", issueName);
    }

    public void downloadIssue(String issueId, String issueName) {
        send("download", "issueId", issueId, "issueName", issueName);
    }

    /**
     * An order was started.
     *
     * @param productId the bought item
     * @param orderId the order key
     * @param transactionId the store transaction
     * @param price the item's price
     * @param discount the discount on it
     * @param promoCode the promotion code used
     */
    public void createOrder(String productId, String orderId, String transactionId, String price, String discount,
            String promoCode) {
        send("createOrder", "productId", productId, "orderId", orderId, "transactionId", transactionId, "price", price,
                "discount", discount, "promoCode", promoCode);
    }

    /**
     * An order created by createOrder was paid.
     */
    public void validateOrder(String productId, String orderId, String transactionId) {
        send("validateOrder", "productId", productId, "orderId", orderId, "transactionId", transactionId);
    }

    /**
     * Pairs the arguments as name, value, name, value; e.g. readIssue("42", "Title") gives
     * {issueId=42, issueName=Title}. An odd count makes nameValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private synchronized void send(String event, String... nameValues) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put(nameValues[i], nameValues[i + 1]);
        }
        for (StatSettings settings : _settings.values()) {
            // Built here, on the caller's thread under the lock, so each queued task holds a
            // finished string and never touches the settings map.
            final String url = settings.buildHitUrl(event, parameters);
            _sender.execute(new Runnable() {

                @Override
                public void run() {
                    sendHit(url);
                }
            });
        }
    }

    private void sendHit(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Only 200 counts as accepted; any other code is logged with the URL and the hit is
            // not retried.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Hit refused (" + code + "): " + url);
            }
        } catch (IOException e) {
            // Connection failures and timeouts end here too; the hit is dropped after logging.
            Log.w(TAG, "Hit not sent: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
