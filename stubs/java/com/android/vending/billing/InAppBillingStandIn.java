/*
 * Stand-in for Google Play's in-app billing service (the binder that answers the
 * com.android.vending.billing.InAppBillingService.BIND intent), which can't be had here.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.ralvavan.stubs.store.StoreCatalogue;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Sells the products of the store catalogue and keeps the purchases made on this device. It
 * answers unpaid: a purchase ends with the user-cancelled response (1) unless a test's own call to
 * {@link #setPaying(boolean)} made it pay.
 * <p>
 * Billing response codes: 0 OK, 1 user cancelled, 3 billing unavailable, 4 item unavailable,
 * 5 developer error, 7 item already owned, 8 item not owned.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {

    /** The intent BillingService binds with. */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BIND_PACKAGE = "com.android.vending";

    private final Context _context;
    private final StoreCatalogue _catalogue = StoreCatalogue.getInstance();
    /** Purchase JSONs in the order they were made. */
    private final ArrayList<String> _purchases = new ArrayList<String>();
    private boolean _paying = false;
    private int _requestCode = 0;

    public InAppBillingStandIn(Context context) {
        _context = context;
    }

    /**
     * Only tests call this: true makes the following purchases pay.
     */
    public synchronized void setPaying(boolean paying) {
        _paying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle response = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null) {
            response.putInt("RESPONSE_CODE", 5);
            return response;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            StoreCatalogue.Product product = _catalogue.getProduct(sku);
            if (product != null && product.type.equals(type)) {
                details.add(skuDetails(product).toString());
            }
        }
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        StoreCatalogue.Product product = _catalogue.getProduct(sku);
        if (product == null || !product.type.equals(type)) {
            response.putInt("RESPONSE_CODE", 4);
            return response;
        }
        if (findPurchase("productId", sku) != null) {
            response.putInt("RESPONSE_CODE", 7);
            return response;
        }

        // The purchase screen's answer: paid purchases are kept, unpaid ones are cancelled by the user.
        Bundle result = new Bundle();
        // Whether the purchase pays is fixed here, when the buy intent is made, and a paid
        // purchase is recorded before the screen ever opens; on Google Play the user decides on
        // the purchase screen and nothing is recorded until then.
        int resultCode = Activity.RESULT_CANCELED;
        if (_paying) {
            String purchase = purchaseJson(sku, developerPayload);
            _purchases.add(purchase);
            result.putInt("RESPONSE_CODE", 0);
            result.putString("INAPP_PURCHASE_DATA", purchase);
            result.putString("INAPP_DATA_SIGNATURE", sign(purchase));
            resultCode = Activity.RESULT_OK;
        } else {
            result.putInt("RESPONSE_CODE", 1);
        }
        Intent screen = new Intent(_context, PurchaseScreenStandIn.class);
        screen.putExtra(PurchaseScreenStandIn.EXTRA_RESULT_CODE, resultCode);
        screen.putExtra(PurchaseScreenStandIn.EXTRA_RESULT, result);
        PendingIntent buyIntent = PendingIntent.getActivity(_context, ++_requestCode, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        response.putInt("RESPONSE_CODE", 0);
        response.putParcelable("BUY_INTENT", buyIntent);
        return response;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored: every matching purchase comes back in one bundle,
        // with no INAPP_CONTINUATION_TOKEN as Google Play adds when there are more.
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String purchase : _purchases) {
            String sku = field(purchase, "productId");
            if (_catalogue.getProduct(sku).type.equals(type)) {
                skus.add(sku);
                purchases.add(purchase);
                signatures.add(sign(purchase));
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String purchase = findPurchase("purchaseToken", purchaseToken);
        if (purchase == null) {
            return 8;
        }
        _purchases.remove(purchase);
        return 0;
    }

    private String findPurchase(String key, String value) {
        for (String purchase : _purchases) {
            if (value != null && value.equals(field(purchase, key))) {
                return purchase;
            }
        }
        return null;
    }

    private static String field(String json, String key) {
        try {
            return new JSONObject(json).getString(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String purchaseJson(String sku, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA.standin-" + UUID.randomUUID());
            purchase.put("productId", sku);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchase.put("developerPayload", developerPayload != null ? developerPayload : "");
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            return purchase.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature the publisher server checks: Base64 (no line wrap) of the SHA-256 of the
     * purchase JSON's UTF-8 bytes.
     */
    private static String sign(String purchase) {
        try {
            // Google Play signs purchase data with its RSA key, to be checked with the app's
            // public key; this digest uses no key and is not such a signature.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchase.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject skuDetails(StoreCatalogue.Product product) {
        try {
            BigDecimal price = new BigDecimal(product.price);
            JSONObject details = new JSONObject();
            details.put("productId", product.sku);
            details.put("type", product.type);
            details.put("price", product.formattedPrice());
            details.put("price_amount_micros", price.movePointRight(6).longValue());
            details.put("price_currency_code", product.currency);
            details.put("title", product.title);
            details.put("description", product.description);
            return details;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
