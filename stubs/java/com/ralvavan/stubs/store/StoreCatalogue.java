/*
 * Stand-in for the product catalogues of Google Play and the Amazon Appstore, which can't be had
 * here: the products both billing stand-ins sell, read from stubs/data/store/catalogue.json.
 */
package com.ralvavan.stubs.store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The products of the store stand-ins' catalogue, by SKU. The file is looked up from the working
 * directory (the project's root when Maven runs the tests).
 */
public class StoreCatalogue {

    public static final String CATALOGUE_PATH = "stubs/data/store/catalogue.json";

    private static StoreCatalogue _instance;

    private final Map<String, Product> _products = new LinkedHashMap<String, Product>();

    public static synchronized StoreCatalogue getInstance() {
        if (_instance == null) {
            _instance = new StoreCatalogue(new File(CATALOGUE_PATH));
        }
        return _instance;
    }

    private StoreCatalogue(File file) {
        try {
            JSONArray products = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                _products.put(product.getString("sku"), new Product(product.getString("sku"), product.getString("type"),
                        product.getString("title"), product.getString("description"), product.getString("price"),
                        product.getString("currency")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read the store catalogue " + file.getAbsolutePath(), e);
        }
    }

    /**
     * @return the product sold under this SKU, or null
     */
    public Product getProduct(String sku) {
        return _products.get(sku);
    }

    /**
     * A product: its SKU, type ("inapp" or "subs"), title, description, price ("2.99") and currency.
     */
    public static class Product {
        public final String sku;
        public final String type;
        public final String title;
        public final String description;
        public final String price;
        public final String currency;

        Product(String sku, String type, String title, String description, String price, String currency) {
            this.sku = sku;
            this.type = type;
            this.title = title;
            this.description = description;
            this.price = price;
            this.currency = currency;
        }

        public boolean isSubscription() {
            return "subs".equals(type);
        }

        /**
         * @return the price as the store shows it, in its currency for the device's locale ("€2.99")
         */
        public String formattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(currency));
            return format.format(new BigDecimal(price));
        }
    }
}
