/*
 * Stand-in for the Amazon Appstore that answers the In-App Purchasing SDK (v1), which can't be had
 * here.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.stubs.store.StoreCatalogue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Appstore behind PurchasingManager: it sells the products of the store catalogue and keeps
 * this device's user id and purchases in the app's shared preferences. Purchases fail unless a
 * test's own call to {@link #setPaying(Context, boolean)} made them succeed.
 */
public class AppstoreStandIn {

    private static final String PREFS_NAME = "AppstoreStandIn";
    private static final String KEY_PAYING = "paying";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_PURCHASES = "purchases";
    /** Receipts given by one purchase updates answer; more come from the answer's offset. */
    private static final int PAGE_SIZE = 10;

    /**
     * Only tests call this: true makes the following purchases succeed.
     */
    public static void setPaying(Context context, boolean paying) {
        prefs(context).edit().putBoolean(KEY_PAYING, paying).commit();
    }

    static synchronized String getUserId(Context context) {
        SharedPreferences prefs = prefs(context);
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            // The id is random and kept per app install in these preferences, so clearing the
            // app's data gives a new user, unlike the Appstore, whose user id comes from the
            // signed-in Amazon account.
            userId = "standin-user-" + UUID.randomUUID();
            prefs.edit().putString(KEY_USER_ID, userId).commit();
        }
        return userId;
    }

    /**
     * @return the catalogue's items among these SKUs; unknown SKUs are left out
     */
    static Map<String, Item> getItems(Set<String> skus) {
        Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            StoreCatalogue.Product product = StoreCatalogue.getInstance().getProduct(sku);
            if (product != null) {
                items.put(sku, new Item(sku, product.formattedPrice(), product.title, product.description, null));
            }
        }
        return items;
    }

    static synchronized PurchaseResponse purchase(Context context, String requestId, String sku) {
        String userId = getUserId(context);
        StoreCatalogue.Product product = StoreCatalogue.getInstance().getProduct(sku);
        if (product == null) {
            return new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
        }
        JSONArray purchases = loadPurchases(context);
        for (int i = 0; i < purchases.length(); i++) {
            if (sku.equals(purchases.optJSONObject(i).optString("sku"))) {
                return new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
            }
        }
        // When paying is unset, the request fails at once and shows no purchase screen, unlike the
        // Appstore, which shows the customer its own purchase dialog before it answers.
        if (!prefs(context).getBoolean(KEY_PAYING, false)) {
            return new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }

        String purchaseToken = UUID.randomUUID().toString();
        try {
            purchases.put(new JSONObject().put("sku", sku).put("purchaseToken", purchaseToken));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_PURCHASES, purchases.toString()).commit();
        return new PurchaseResponse(requestId, userId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                new Receipt(sku, itemType(product), purchaseToken));
    }

    static synchronized PurchaseUpdatesResponse getPurchaseUpdates(Context context, Offset offset) {
        JSONArray purchases = loadPurchases(context);
        Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        int end = Math.min(purchases.length(), offset.position + PAGE_SIZE);
        for (int i = offset.position; i < end; i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            String sku = purchase.optString("sku");
            receipts.add(new Receipt(sku, itemType(StoreCatalogue.getInstance().getProduct(sku)), purchase.optString("purchaseToken")));
        }
        return new PurchaseUpdatesResponse(getUserId(context), PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                receipts, new Offset(Math.max(end, offset.position)), end < purchases.length());
    }

    private static Item.ItemType itemType(StoreCatalogue.Product product) {
        return product.isSubscription() ? Item.ItemType.SUBSCRIPTION : Item.ItemType.ENTITLED;
    }

    private static JSONArray loadPurchases(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_PURCHASES, "[]"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
