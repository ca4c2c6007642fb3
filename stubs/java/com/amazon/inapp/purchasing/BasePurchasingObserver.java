/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Hears the answers of PurchasingManager's requests, on the main thread.
 */
public abstract class BasePurchasingObserver {

    private final Context _context;

    public BasePurchasingObserver(Context context) {
        _context = context;
    }

    Context getContext() {
        return _context;
    }

    public abstract void onSdkAvailable(boolean isSandboxMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

    public abstract void onItemDataResponse(ItemDataResponse itemDataResponse);

    public abstract void onPurchaseResponse(PurchaseResponse purchaseResponse);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
