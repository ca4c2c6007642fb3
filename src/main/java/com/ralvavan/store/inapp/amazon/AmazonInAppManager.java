/*
 * Adapts the Amazon in-app purchasing SDK to the InAppManager contract. Each request method stores
 * the caller's listener in a field and starts the work through AmazonPurchaseObserver or
 * PurchasingManager. The observer later calls back into the PurchaseListener methods here, which
 * convert the results and pass them to whichever listener is stored at that moment. The sandbox
 * flag arrives through the billing-supported callback, and until then _isSandboxMode stays false.
 * Once set, it changes how purchases, errors and restored transactions are handled. Only one
 * listener of each kind is held, so a newer request replaces the listener of an earlier pending
 * one.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ralvavan.inapp.amazon.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonInAppManager extends InAppManager implements AmazonPurchaseObserver.PurchaseListener {

    private static final String LOG_TAG = "AmazonInAppManager";

    /**
     * Kept only until the first billing-supported answer; onIsBillingSupportedResponse clears it
     * after one call, so later answers from the observer reach no one until
     * requestInAppBillingSupported is called again.
     */
    private InAppBillingSupportedListener _inAppBillingSupportedListener;
    /**
     * Set only by onIsBillingSupportedResponse. While true, purchases go through the SDK tester
     * first, restored transactions are marked as sandbox, and an invalid SKU error carries a
     * sandbox-specific message.
     */
    private boolean _isSandboxMode = false;
    private InAppBillingItemDatasListener _inAppBillingItemDatasListener;
    private InAppBillingRestoreListener _inAppBillingRestoreListener;
    private InAppBillingPurchaseListener _inAppBillingPurchaseListener;

    private AmazonPurchaseObserver _purchaseObserver;
    private AmazonSDKTester _amazonSDKTester;

    private Context _context;

    public AmazonInAppManager(Context context) {
        super(context);

        _context = context;

        // The observer registers itself with PurchasingManager in its constructor, so from here on
        // SDK callbacks arrive through the PurchaseListener methods of this class.
        _purchaseObserver = new AmazonPurchaseObserver(context);
        _purchaseObserver.setPurchaseListener(this);

        _amazonSDKTester = new AmazonSDKTester(_context);
    }

    @Override
    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        return InAppManagerFactory.InAppStoreProfile.AMAZON;
    }

    @Override
    public void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener) {
        _inAppBillingSupportedListener = inAppBillingSupportedListener;
        // If the SDK has not finished initializing, this call sends nothing and the answer comes
        // later from the observer's onSdkAvailable.
        _purchaseObserver.requestBillingSupported();
    }

    @Override
    public void requestPurchase(String skuAndroid, InAppItemType inAppItemType, HashMap<String, String> developperPayload, InAppBillingPurchaseListener inApBillingPurchaseListener) {

        Log.w(LOG_TAG, "Amazon requestPurchase" + (_isSandboxMode ? " in sandbox mode" : ""));

        _inAppBillingPurchaseListener = inApBillingPurchaseListener;

        boolean okToPurchase = true;
        // In sandbox mode the SKU and the payload as JSON are handed to the SDK tester first. If
        // the tester refuses, the caller gets a generic error marked as cancelled and no purchase
        // is started.
        if (_isSandboxMode) {
            // Register the product with the SDK tester in sandbox mode
            boolean isExternalSKUEnabled =  _amazonSDKTester.setProduct(skuAndroid, new JSONObject(developperPayload).toString());
            if (!isExternalSKUEnabled) {
                okToPurchase = false;
                inApBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR, _context.getString(R.string.afinappa_error), true);
            }
        }

        if (okToPurchase) {
            // A null payload is replaced with an empty map so the SKU can be added. The observer
            // saves this map under the request id, and it is later read back into the receipt's
            // payload field.
            if (developperPayload == null) {
                developperPayload = new HashMap<>();
            }
            developperPayload.put("sku", skuAndroid);
            _purchaseObserver.initiatePurchaseRequest(skuAndroid, developperPayload);
        }
    }

    @Override
    public void requestRestoreTransactions(InAppBillingRestoreListener inAppBillingRestoreListener) {
        _inAppBillingRestoreListener = inAppBillingRestoreListener;
        // Starting at Offset.BEGINNING also clears the observer's accumulated restore list. The
        // observer follows any further pages itself before calling onRestoreAmazonResponse once.
        _purchaseObserver.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void requestItemData(Set<String> skusUsed, InAppBillingItemDatasListener inAppBillingItemDatasListener) {
        _inAppBillingItemDatasListener = inAppBillingItemDatasListener;
        // The request goes straight to PurchasingManager; the answer comes back through the
        // observer's onItemDataResponse and then through onItemDataResponse in this class.
        PurchasingManager.initiateItemDataRequest(skusUsed);
    }

    private void requestAmazonUserId() {
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public boolean isRestoreTransactionsEnabled() {
        return true;
    }

    @Override
    public boolean isItemDataSupported() {
        return true;
    }

    @Override
    public void runTest(String param1, String param2) {

    }

    /**
     * Receives the JSON receipt built by the observer. Its 'payload' field holds, as a JSON
     * string, the developer payload saved at purchase time, with keys such as issueId, titleId,
     * subscriptionId and sku.
     */
    @Override
    public void onPurchaseAmazonResponse(String requestId, String jsonPurchaseData, String dataSignature) {
        Log.i(LOG_TAG, "onPurchaseAmazonResponse.");
        Log.d(LOG_TAG, "reqId:" + requestId + " json:" + jsonPurchaseData + " sign:" + dataSignature);

        Log.w(LOG_TAG, "payload = " + payloadFromAmazonReceip(jsonPurchaseData));

        String issueIdFromInapp = null;
        String titleID = null;
        String subscriptionID = null;
        try {
            // The payload is a second JSON document inside the receipt, so it is parsed again
            // here. Each of the three ids stays null when its key is absent or parsing fails.
            JSONObject paylaodObject = new JSONObject(payloadFromAmazonReceip(jsonPurchaseData));
            if(paylaodObject.has(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID)){
                issueIdFromInapp = paylaodObject.getString(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID);
            }

            if(paylaodObject.has(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID)){
                titleID = paylaodObject.getString(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID);
            }

            if(paylaodObject.has(InAppManager.DEVELOPER_PAYLOAD_SUBSCRIPTION_ID)){
                subscriptionID = paylaodObject.getString(InAppManager.DEVELOPER_PAYLOAD_SUBSCRIPTION_ID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(LOG_TAG, "payloadFromAmazonReceip" + issueIdFromInapp + " - " + titleID + " - " + subscriptionID);

        // Only the stored purchase listener is told, and only through onRequestShouldBeValidated;
        // its boolean result is not used here.
        if (_inAppBillingPurchaseListener != null) {
            PurchaseData purchaseData = new PurchaseData();
            purchaseData.setRequestId(requestId);
            purchaseData.setReceipJson(jsonPurchaseData);
            purchaseData.setSignature(dataSignature);
            purchaseData.setIssueId(issueIdFromInapp);
            purchaseData.setSubscriptionId(subscriptionID);
            purchaseData.setTitleId(titleID);
            purchaseData.setPayload(payloadFromAmazonReceip(jsonPurchaseData));
            purchaseData.setApiVersion(null);
            purchaseData.setIsSandboxMode(_isSandboxMode);

            _inAppBillingPurchaseListener.onRequestShouldBeValidated(purchaseData);
        } else {
            Log.e(LOG_TAG, "_inAppBillingPurchaseListener is null.");
        }
    }

    @Override
    public void onRestoreAmazonResponse(List<TransactionData> transactionDatas) {
        Log.e(LOG_TAG, "onRestoreAmazonResponse.");

        // Flags are set only when sandboxed; outside sandbox each TransactionData keeps whatever
        // sandbox value it was built with.
        if (_isSandboxMode) {
            for (TransactionData transactionData : transactionDatas) {
                transactionData.setIsSandboxMode(_isSandboxMode);
            }
        }

        if (_inAppBillingRestoreListener != null) {
            _inAppBillingRestoreListener.onTransactionsRestored(transactionDatas);
        }
    }


    @Override
    public void onRestoreAmazonResponseFailed() {
        Log.e(LOG_TAG, "onRestoreAmazonResponseFailed.");
        if (_inAppBillingRestoreListener != null) {
            // Amazon gives no detail for a failed restore, so the code INAPP_RESTORE_FAILED (0) is
            // sent with an empty message.
            _inAppBillingRestoreListener.onTransactionsFailed(INAPP_RESTORE_FAILED, "");
        }
    }

    @Override
    public void onPurchaseAmazonError(String userId, String msgError, PurchaseResponse.PurchaseRequestStatus status) {
        Log.e(LOG_TAG, "onPurchaseAmazonError.");
        // Status maps to an error code: ALREADY_ENTITLED gives INAPP_ERROR_ALREADY_PURCHASED (2),
        // INVALID_SKU gives INAPP_ERROR_SKU_INVALID (4), and anything else gives INAPP_ERROR (0).
        // Every branch reports the transaction as cancelled.
        if (status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
            _inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_ALREADY_PURCHASED, msgError, true);
        } else if (status == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
            // Outside sandbox mode the invalid-SKU message stays empty; inside it, a string
            // resource explains the sandbox case.
            String errorMessage = "";
            if (_isSandboxMode) {
                errorMessage = _context.getString(R.string.afinappa_sandbox_invalid_sku);
            }
            _inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR_SKU_INVALID, errorMessage, true);
        } else {
            _inAppBillingPurchaseListener.onInAppPurchaseError(INAPP_ERROR, msgError, true);
        }
    }

    @Override
    public void onIsBillingSupportedResponse(boolean isSandboxMode) {
        _isSandboxMode = isSandboxMode;

        // Billing is available outside sandbox, or in sandbox only when the SDK tester is present.
        // For example, sandbox true with no tester gives false, while sandbox false gives true
        // whatever the tester state.
        boolean isInApAvailable = !_isSandboxMode || (_isSandboxMode && _amazonSDKTester.isSdkTesterAvailable());
        String log = "Amazon is billing supported : " + isInApAvailable + " (Sandbox=" + _isSandboxMode + " / SdkTesterAvailable=" + _amazonSDKTester.isSdkTesterAvailable() + ")";
        Log.i(LOG_TAG, log);

        if (_inAppBillingSupportedListener != null) {
            _inAppBillingSupportedListener.onInAppBillingSupported(this, isInApAvailable, isSandboxMode);
            _inAppBillingSupportedListener = null;
        }
    }

    @Override
    public void onItemDataResponse(List<ItemData> itemDataList) {
        if (_inAppBillingItemDatasListener != null) {
            _inAppBillingItemDatasListener.onItemDataReceived(itemDataList);
        }
    }

    @Override
    public void onAmazonUserIdResponse(boolean isSuccess, String userId) {
        // The user id is only logged; nothing else in this class uses it.
        Log.d(LOG_TAG, "requestSuccessful:" + isSuccess + " userId:" + userId);
    }

    /**
     * Returns the 'payload' value of the Amazon receipt as a string,
     * or null if it cannot be read.
     */
    private static String payloadFromAmazonReceip(String receiptJson) {
        // Returns null when the receipt is not valid JSON or has no 'payload' key, since getString
        // throws in both cases.
        String dataPayload = null;
        try {
            JSONObject jsonObject = new JSONObject(receiptJson);
            dataPayload = jsonObject.getString("payload");
            Log.i("BillingUtils", "payloadFromReceip, payload = " + dataPayload);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return dataPayload;
    }

}
