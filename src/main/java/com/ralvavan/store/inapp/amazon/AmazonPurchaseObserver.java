/*
 * Receives Amazon purchasing SDK callbacks and turns them into calls on a single PurchaseListener,
 * which AmazonInAppManager sets right after construction. initiatePurchaseRequest starts a
 * purchase and saves the developer payload in SharedPreferences under the request id. When the
 * purchase response arrives, responseToJson reads that payload back and embeds it in the receipt
 * JSON. A restore starts at Offset.BEGINNING, gathers non-subscription receipts over as many pages
 * as the SDK reports, and delivers one list at the end. Initialization state decides whether
 * requestBillingSupported answers at once or leaves the answer to onSdkAvailable.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
    private static final String TAG = "AmazonPurchaseObserver";
    private static final String AVE_PAYLOAD_SAVE = "AFAvePayloadFile";

    /**
     * Set to false in the constructor and read by requestBillingSupported, which passes it to the
     * listener as the sandbox argument.
     */
    private boolean _isSdkAvailable;
    private PurchaseListener _purchaseListener;
    private Context _context;
    /**
     * True from construction until onSdkAvailable runs; while it is true, requestBillingSupported
     * sends nothing.
     */
    private boolean _isInitializing;
    /**
     * Receipts collected across the pages of one restore. The list is cleared when a restore
     * starts at BEGINNING and after a result is delivered to a listener.
     */
    private List<TransactionData> _transactionsRestoring;

    public interface PurchaseListener {
        /**
         * Called when a purchase request succeeded.
         * @param jsonPurchaseData JSON receipt built from the purchase response
         */
        void onPurchaseAmazonResponse(String transactionID, String jsonPurchaseData, String appsFlyerData);

        void onRestoreAmazonResponse(List<TransactionData> jsonTransactions);

        /**
         * Called when the purchase updates request did not succeed
         */
        void onRestoreAmazonResponseFailed();

        void onPurchaseAmazonError(String userStringID, String msg, PurchaseResponse.PurchaseRequestStatus status);
        void onIsBillingSupportedResponse(boolean isSandboxMode);

        void onItemDataResponse(List<ItemData> itemDataList);

        void onAmazonUserIdResponse(boolean isSuccess, String userId);
    }


    public void setPurchaseListener(PurchaseListener listener) {
        _purchaseListener = listener;
    }


    /**
     * Constructor
     *
     * @param context the current activity
     */
    public AmazonPurchaseObserver(Context context) {
        super(context);
        _context = context;
        _isSdkAvailable = false;
        _isInitializing = true;
        _transactionsRestoring = new ArrayList<>();

        // Register to do callback
        PurchasingManager.registerObserver(this);
    }

    /**
     * Reports billing support to the listener once the SDK has finished initializing
     */
    public void requestBillingSupported() {
        // Once initialized, answers at once with _isSdkAvailable. During initialization it returns
        // without a reply, leaving onSdkAvailable to send one.
        if (!_isInitializing) {
            _purchaseListener.onIsBillingSupportedResponse(_isSdkAvailable);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

        Log.w(TAG, "onPurchaseResponse.");
        Log.d(TAG, purchaseResponse.getRequestId() + " : " + purchaseResponse.getPurchaseRequestStatus());

        // Only SUCCESSFUL builds a receipt. Every other status, such as ALREADY_ENTITLED or
        // INVALID_SKU, goes to onPurchaseAmazonError with an empty message, and AmazonInAppManager
        // maps it to an error code.
        if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            Log.d(TAG, "Purchase successful status : " + purchaseResponse.getPurchaseRequestStatus().name() + ".");

            // Passing withPayload as true makes the receipt carry the payload saved for this
            // request id. The signature argument is null because the receipt is assembled here
            // from response fields.
            String json = responseToJson(purchaseResponse, true);
            _purchaseListener.onPurchaseAmazonResponse(purchaseResponse.getRequestId(), json, null);
        } else {
            Log.e(TAG, "Purchase failed status : " + purchaseResponse.getPurchaseRequestStatus().name() + ".");
            _purchaseListener.onPurchaseAmazonError(purchaseResponse.getUserId(), "", purchaseResponse.getPurchaseRequestStatus());
        }
    }

    /**
     * Called when the purchasing SDK is ready; reports billing support and requests the user id
     */
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // Clearing the flag first lets later requestBillingSupported calls answer directly. If no
        // listener is set yet, the sandbox answer from this callback is dropped.
        _isInitializing = false;

        if (_purchaseListener != null) {
            _purchaseListener.onIsBillingSupportedResponse(isSandboxMode);
        }

        // The user id is requested right after the SDK becomes available; its answer arrives in
        // onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        String userId = getUserIdResponse.getUserId();
        boolean isSuccess = getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL;

        if (_purchaseListener != null) {
            _purchaseListener.onAmazonUserIdResponse(isSuccess, userId);
        }
    }



    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

        Log.w(TAG, "on purchase updates response : " + purchaseUpdatesResponse);
        // Any status other than SUCCESSFUL ends the restore with onRestoreAmazonResponseFailed.
        // Receipts already gathered from earlier pages stay in the list until the next BEGINNING
        // request clears it.
        if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {

            Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();

            for(Receipt r : receipts){
                // Subscription receipts are left out of restores. Each other receipt becomes a
                // TransactionData with JSON from receiptToJson and no signature.
                if(r.getItemType() != Item.ItemType.SUBSCRIPTION){
                    String json = receiptToJson(r, purchaseUpdatesResponse.getUserId());
                    TransactionData transactionData = new TransactionData();
                    transactionData.setReceipJson(json);
                    transactionData.setSignature(null);
                    transactionData.setApiVersion(null);
                    _transactionsRestoring.add(transactionData);
                }
            }

            // While the SDK reports more pages, the next request continues from the returned
            // offset instead of BEGINNING, so the collected list is kept. For example, three pages
            // of two receipts each reach the listener as one list of six.
            if (purchaseUpdatesResponse.isMore()) {
                Offset currentOffset = purchaseUpdatesResponse.getOffset();
                initiatePurchaseUpdatesRequest(currentOffset);
            } else {
                if (_purchaseListener != null) {
                    // A copy is handed over so that clearing the shared list afterwards does not
                    // empty the list the listener received.
                    _purchaseListener.onRestoreAmazonResponse(new ArrayList<>(_transactionsRestoring));
                    _transactionsRestoring.clear();
                }
            }

        } else {
            if (_purchaseListener != null) {
                _purchaseListener.onRestoreAmazonResponseFailed();
            }
        }
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        Log.w("AmazonInApp", "on item data response");
        List<ItemData> itemDataList = itemDataResponseToList(itemDataResponse);
        if (_purchaseListener != null) {
            _purchaseListener.onItemDataResponse(itemDataList);
        }
    }

    /**
     * Returns the SDK's request id, which is also the key under which the payload is stored for
     * responseToJson to find.
     */
    public String initiatePurchaseRequest(String sku, HashMap<String, String> developerPayload) {
        Log.w("AmazonInApp", "initiate purchase request");

        String requestID = PurchasingManager.initiatePurchaseRequest(sku);
        // With a null payload nothing is saved, and the later purchase receipt has no 'payload'
        // field.
        if (developerPayload != null) {
            JSONObject json = new JSONObject(developerPayload);
            saveRequestPayload(requestID, json);
        }
        return requestID;
    }

    public String initiatePurchaseUpdatesRequest(Offset offset) {
        Log.w("AmazonInApp", "initiate purchase updates request");
        // Only a fresh restore clears the list; continuation requests from
        // onPurchaseUpdatesResponse pass a later offset and keep it.
        if (offset == Offset.BEGINNING) {
            _transactionsRestoring.clear();
        }
        return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
    }

    private void saveRequestPayload(String requestID, JSONObject data) {
        SharedPreferences payloadSP = _context.getSharedPreferences(AVE_PAYLOAD_SAVE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = payloadSP.edit();
        editor.putString(requestID + "", data.toString());
        // commit writes synchronously, so the payload is stored by the time this method returns.
        editor.commit();
    }

    /**
     * Restored receipts use the Amazon user id as sessionID and, unlike purchase receipts, include
     * the SKU and never a payload.
     */
    private String receiptToJson(Receipt receipt, String sessionId) {
        Map<String,String> jsonMap = new HashMap<>();
        jsonMap.put("sessionID", sessionId);
        jsonMap.put("purchaseToken", receipt.getPurchaseToken());
        jsonMap.put("sku", receipt.getSku());
        jsonMap.put("store", "amazonAppStore");

        JSONObject obj = new JSONObject(jsonMap);
        return obj.toString();
    }

    private String responseToJson(PurchaseResponse purchaseResponse, boolean withPayload) {
        Map<String, String> jsonMap = new HashMap<>();
        jsonMap.put("sessionID", purchaseResponse.getUserId());
        jsonMap.put("purchaseToken", purchaseResponse.getReceipt().getPurchaseToken());
        jsonMap.put("store", "amazonAppStore");

        // Purchase receipts carry no SKU field of their own. The SKU reaches readers through the
        // payload, which AmazonInAppManager filled with an 'sku' entry before the purchase.
        JSONObject payloadObject = retreiveRequestPayload(purchaseResponse.getRequestId());
        String payload = payloadObject != null ? payloadObject.toString() : null;
        // The payload is stored as a JSON string inside the receipt rather than as a nested
        // object, so readers must parse it a second time. It is left out when nothing was saved
        // for the request id or withPayload is false.
        if (payload != null && withPayload) {
            jsonMap.put("payload", payload);
        }

        JSONObject obj = new JSONObject(jsonMap);
        return obj.toString();
    }

    private List<ItemData> itemDataResponseToList(ItemDataResponse itemDataResponse) {
        Map<String, Item> itemDatas = itemDataResponse.getItemData();
        List<ItemData> itemDataList = new ArrayList<>();

        // Builds one ItemData per key of the SDK's map, in the map's iteration order.
        for (String sku : itemDatas.keySet()) {
            itemDataList.add(amazonItemToItemData(itemDatas.get(sku)));
        }

        return itemDataList;
    }

    private ItemData amazonItemToItemData(Item item) {
        ItemData itemData = new ItemData(item.getSku());
        itemData.setTitle(item.getTitle());
        itemData.setDescription(item.getDescription());
        itemData.setPrice(getPriceFromAmazonItem(item));
        itemData.setIconUrl(item.getSmallIconUrl());
        return itemData;
    }

    /**
     * Parses the Amazon price and formats it with the device locale.
     * If parsing or formatting fails, the raw Amazon price is returned.
     *
     * @param item
     * @return localized price
     */
    private String getPriceFromAmazonItem(Item item) {
        String price = item.getPrice();
        try {
            // For example, a raw price of "1.99" parses to 1.99f and is formatted for the device
            // locale. A value with a currency sign, such as "$1.99", makes Float.valueOf throw,
            // and the raw string is returned.
            float priceValue = Float.valueOf(price);
            price = StringUtils.getLocalizedPrice(Locale.getDefault(), priceValue);
        } catch (Exception e) {
            Log.e(AmazonPurchaseObserver.class.getSimpleName(), "amazonItemToItemData error when parse or localize price with value : " + price);
        }

        return price;
    }

    private JSONObject retreiveRequestPayload(String requestID) {
        SharedPreferences payloadSP = _context.getSharedPreferences(AVE_PAYLOAD_SAVE, Context.MODE_PRIVATE);
        // A missing request id yields an empty string, which JSONObject rejects, so the method
        // returns null and no payload is added to the receipt.
        String jsonString = payloadSP.getString(requestID, "");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


}
