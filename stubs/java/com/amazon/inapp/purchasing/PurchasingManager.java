/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sends each request to the Appstore stand-in and gives its answer to the registered observer,
 * posted to the main thread. Requests made before an observer registered are not answered.
 */
public class PurchasingManager {

    /** The SDK tester app: installed on the device, it makes the SDK run in sandbox mode. */
    private static final String SDK_TESTER_PACKAGE = "com.amazon.mas.test";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver sObserver;

    /**
     * Keeps the observer (replacing an earlier one) and tells it the SDK is available, in sandbox
     * mode when the SDK tester app is installed.
     */
    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean sandbox;
                try {
                    observer.getContext().getPackageManager().getPackageInfo(SDK_TESTER_PACKAGE, 0);
                    sandbox = true;
                } catch (PackageManager.NameNotFoundException e) {
                    sandbox = false;
                }
                observer.onSdkAvailable(sandbox);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            final String userId = AppstoreStandIn.getUserId(observer.getContext());
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The user-id answer is always SUCCESSFUL in this stub, while the Amazon SDK
                    // can also answer FAILED.
                    observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
                }
            });
        }
        return newRequestId();
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            final Map<String, Item> items = AppstoreStandIn.getItems(skus);
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onItemDataResponse(new ItemDataResponse(items));
                }
            });
        }
        return newRequestId();
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = newRequestId();
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            // The purchase is settled at once by AppstoreStandIn, with no purchase dialog for the
            // user as the Amazon SDK shows.
            final PurchaseResponse response = AppstoreStandIn.purchase(observer.getContext(), requestId, sku);
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onPurchaseResponse(response);
                }
            });
        }
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            final PurchaseUpdatesResponse response = AppstoreStandIn.getPurchaseUpdates(observer.getContext(), offset);
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onPurchaseUpdatesResponse(response);
                }
            });
        }
        return newRequestId();
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }
}
