/*
 * Adapts a BillingService to the InAppManager contract for the Google store. Each request method
 * hands BillingService a listener, and that listener turns the returned Bundle into PurchaseData,
 * TransactionData or ItemData objects for the caller's listener. Purchases serialize the caller's
 * payload map to JSON and report the receipt for validation; when INAPP_IS_CONSUMABLE is set, they
 * also consume the purchase by its token. Restores follow continuation tokens page by page and
 * carry earlier pages forward, while item lookups split product ids into batches. The single
 * BillingService gets its context in the constructor, before any request can use it.
 */
package com.ralvavan.store.inapp.google;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class to manage in app purchases.
 * 
 */
public class GoogleInAppBillManager extends InAppManager {

	private static final String LOG_TAG = "GoogleInAppBillManager";
	
	private Context _context;

	private BillingService _billingService;
	
	/**
	 * Modulus for batching in requestItemData. Because the split test skips index 0, the first
	 * batch holds 20 ids and each later full batch holds 19.
	 */
	private final int ITEM_DATA_SKU_NUMBER_LIMIT = 19;

	public GoogleInAppBillManager(Context context) {
		super(context);
		_context = context;
		_billingService = new BillingService();
		_billingService.setContext(_context);
	}
	
	@Override
	public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
		return InAppManagerFactory.InAppStoreProfile.GOOGLE;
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
	public void requestInAppBillingSupported(final InAppBillingSupportedListener inAppBillingSupportedListener) {
		_billingService.checkBillingSupported(new BillingService.BillingSupportedListener() {
			
			@Override
			public void onBillingSupportedResult(boolean supported) {
				Log.i(LOG_TAG, "onBillingSupported : "+supported);
				if (inAppBillingSupportedListener != null) {
					inAppBillingSupportedListener.onInAppBillingSupported(GoogleInAppBillManager.this, supported, false);
				}
			}
		});
	}

	@Override
	public void requestPurchase(String storeProductId, InAppItemType inAppItemType, final HashMap<String, String> developperPayload, final InAppBillingPurchaseListener inAppBillingPurchaseListener) {
		Log.w(LOG_TAG, "Google purchase devPayload = " + developperPayload + " " + storeProductId);
		
		String developperPayloadString = null;
		// A null map sends a null payload string. Otherwise each entry becomes a JSON field, so a
		// map with issueId=12 is sent as {"issueId":"12"}.
		if(developperPayload != null) {
			JSONObject jo = new JSONObject(developperPayload);
			developperPayloadString = jo.toString();
		
		}		
		
		String itemType = null;
		if (inAppItemType == InAppItemType.inapp) {
			itemType = "inapp";
		} else if (inAppItemType == InAppItemType.subs) {
			itemType = "subs";
		}
		
		// A null or unrecognised type falls back to inapp. The fixed test product id is always
		// requested as inapp, even when subs was asked for.
		if (itemType == null || storeProductId.equals("android.test.purchased")) {
			itemType = "inapp";
		}
				
		boolean requestSucceed = _billingService.purchase(storeProductId, itemType, developperPayloadString, INAPP_IS_CONSUMABLE, new BillingService.PurchaseListener() {
			
			@Override
			public void onPurchaseResult(Bundle response) {
				
				if (response != null) {
					// Only code 0 with purchase data builds a PurchaseData. Every other store code
					// is mapped to a listener error code and boolean flag, and code 7 maps to 5 or
					// 2 depending on INAPP_IS_CONSUMABLE.
					if (response.getInt("RESPONSE_CODE") == 0) {
						Log.d(LOG_TAG, "onPurchaseResponse : " + GoogleInAppBillManager.bundleToString(response));
						if (response.containsKey("INAPP_PURCHASE_DATA")) {
							String receipJson = response.getString("INAPP_PURCHASE_DATA");
							String signature = response.getString("INAPP_DATA_SIGNATURE");
							PurchaseData purchaseData = new PurchaseData();
							purchaseData.setRequestId("0");
							purchaseData.setReceipJson(receipJson);
							purchaseData.setSignature(signature);
							// These ids come from the map the caller passed in, not from the
							// receipt; the receipt's own developerPayload string is stored
							// separately through setPayload.
							if (developperPayload != null) {
								purchaseData.setIssueId(developperPayload.get("issueId"));
								purchaseData.setSubscriptionId(developperPayload.get("subscriptionId"));
								purchaseData.setTitleId(developperPayload.get("titleId"));
							}
							purchaseData.setPayload(payloadFromGoogleReceip(receipJson));
							purchaseData.setApiVersion(String.valueOf(3));
							// Validation is reported before consumption starts, so the listener
							// gets the receipt even when no purchase token can be read from it.
							inAppBillingPurchaseListener.onRequestShouldBeValidated(purchaseData);
							
							if (INAPP_IS_CONSUMABLE) {
								try {
									JSONObject jo = new JSONObject(receipJson);
									// A receipt without purchaseToken throws JSONException here,
									// which is only printed, so that purchase is not consumed.
									String purchaseToken = jo.getString("purchaseToken");
									consumePurchase(purchaseToken);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
						} else {
							// A code 0 response that lacks INAPP_PURCHASE_DATA is still reported
							// to the caller as error 2.
							inAppBillingPurchaseListener.onInAppPurchaseError(2, null, false);
						}
					} else if (response.getInt("RESPONSE_CODE") == 7) {
						if (INAPP_IS_CONSUMABLE) {
							inAppBillingPurchaseListener.onInAppPurchaseError(5, null, true);
						} else {
							inAppBillingPurchaseListener.onInAppPurchaseError(2, null, true);
						}
					}  else if (response.getInt("RESPONSE_CODE") == 1) {
						inAppBillingPurchaseListener.onInAppPurchaseError(3, null, true);
					} else if (response.getInt("RESPONSE_CODE") == 5) {
						inAppBillingPurchaseListener.onInAppPurchaseError(1, null, false);
					} else if (response.getInt("RESPONSE_CODE") == 4) {
						inAppBillingPurchaseListener.onInAppPurchaseError(4, null, true);
					} else {
						inAppBillingPurchaseListener.onInAppPurchaseError(0, null, false);
					}
				} else {
					inAppBillingPurchaseListener.onInAppPurchaseError(0, null, false);
				}
			}
		});
		// A false return from purchase is reported as error 0 straight away, alongside the log
		// line.
		if (!requestSucceed) {
			inAppBillingPurchaseListener.onInAppPurchaseError(0, null, false);
			Log.e(LOG_TAG, "can't request purchase,  is in App billing supported ?");
		}
	}
	
	/**
	 * Asks the store to consume the token. The result code is ignored apart from logging the
	 * token, so callers get no success or failure signal.
	 */
	public void consumePurchase (final String purchaseToken) {
		_billingService.consumePurchase(purchaseToken, new BillingService.ConsumePurchaseListener() {
			
			@Override
			public void onConsumePurchaseResult(int responseCode) {
				Log.d(LOG_TAG, "onConsumePurchaseListener : " + purchaseToken);
			}
		});
	}

	@Override
	public void requestItemData(Set<String> storeProductIds, final InAppBillingItemDatasListener inAppBillingItemDatasListener) {
		// Copies the set into a list so ids can be addressed by index for batching; an empty set
		// makes no store call and reports an empty list.
		List<String> skuList = new ArrayList<String>();
		final List<ItemData> result = new ArrayList<ItemData>();
		
		// Parses set in a list
		for (String item : storeProductIds) {
			skuList.add(item);
		}
		
		List<String> partialSkuList = new ArrayList<String>();
		for (int i = 0; i < skuList.size(); i++) {
			partialSkuList.add(skuList.get(i));
			// A batch is sent when the index is a nonzero multiple of 19 or is the last one. For
			// 45 ids, batches go out at i=19 (20 ids), i=38 (19 ids) and i=44 (6 ids); a single id
			// goes out at i=0.
			if ((i != 0 && i%ITEM_DATA_SKU_NUMBER_LIMIT == 0) || i == skuList.size()-1) {
				_billingService.getInformations(partialSkuList, new BillingService.GetInformationsListener() {
					
					@Override
					public void onGetInformationsResult(Bundle bundleInapp, Bundle bundleSubs) {
						// Inapp details are appended to the shared result list before subs
						// details, batch after batch.
						List<ItemData> inappItemDatas = jsonToItemDataList(bundleInapp.getStringArrayList("DETAILS_LIST"));
						List<ItemData> subsItemDatas = jsonToItemDataList(bundleSubs.getStringArrayList("DETAILS_LIST"));
						
						for (ItemData itemData : inappItemDatas) {
							result.add(itemData);
						}
						
						for (ItemData itemData : subsItemDatas) {
							result.add(itemData);
						}
					}
				});
				// A fresh list starts the next batch, so the list already handed to
				// getInformations is not changed afterwards.
				partialSkuList = new ArrayList<String>();
			}
		}
		Log.w(LOG_TAG, "skus asked : " + storeProductIds.size() + ", itemData responded : " + result.size());
		// The listener receives result as it stands after the loop, so its content depends on
		// which getInformations callbacks have run by then.
		inAppBillingItemDatasListener.onItemDataReceived(result);
	}
	
	
	@Override
	public void requestRestoreTransactions(final InAppBillingRestoreListener inAppBillingRestoreListener) {
		// The first page is requested with no continuation token and nothing restored yet.
		restoreTransactions(inAppBillingRestoreListener, null, null);
	}
		
	private void restoreTransactions (final InAppBillingRestoreListener inAppBillingRestoreListener, final String continuationToken, final List<TransactionData> transactionsAlreadyRestored) {
		BillingService.RestorePurchasesListener restorePurchasesListener = new BillingService.RestorePurchasesListener() {
			
			@Override
			public void onRestorePurchasesResult(Bundle response) {
				Log.d(LOG_TAG, "onRestorePurchaseResult : " + GoogleInAppBillManager.bundleToString(response));
				
				List<TransactionData> transactions = new ArrayList<TransactionData>();	
				
				ArrayList<String> itemList = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> receipList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				
				// Each page starts from all earlier pages. If the first page holds 3 purchases and
				// the second 2, the second call receives the 3 and ends with 5.
				if (transactionsAlreadyRestored != null) {
					transactions.addAll(transactionsAlreadyRestored);
				}
				
				// Receipt and signature lists are read at the item list's index, so all three
				// lists must have matching lengths.
				for (int i = 0; i < itemList.size() ; i++ ) {
					TransactionData transactionData = new TransactionData();
					transactionData.setReceipJson(receipList.get(i));
					transactionData.setSignature(signatureList.get(i));
					transactionData.setApiVersion(String.valueOf(3));
					transactions.add(transactionData);
				}
				
				// A continuation token starts the next page with the accumulated list. The
				// listener is called only once, after the page without a token.
				if(response.getString("INAPP_CONTINUATION_TOKEN") != null) {
					restoreTransactions(inAppBillingRestoreListener, response.getString("INAPP_CONTINUATION_TOKEN"), transactions);
				} else {
					if (inAppBillingRestoreListener != null) {
						inAppBillingRestoreListener.onTransactionsRestored(transactions);
					}
				}
			}
		};
		
		boolean requestSucceed = _billingService.restorePurchases(restorePurchasesListener, continuationToken);
		// Only a refused request reaches onTransactionsFailed, with code 0 and an empty message;
		// the caller learns nothing from earlier pages.
		if (!requestSucceed) {
			if (inAppBillingRestoreListener != null) {
				inAppBillingRestoreListener.onTransactionsFailed(0, "");
			}
		}
	}


	/**
	 * Any exception, including a null list or a missing key, stops parsing. Items parsed before
	 * the failure stay in the returned list, and a null input yields an empty list.
	 */
	private List<ItemData> jsonToItemDataList(List<String> jsonStringListFromGoogle) {
		ArrayList<ItemData> res = new ArrayList<ItemData>();
		try {
			for (String jsonString : jsonStringListFromGoogle) {
				JSONObject jo = new JSONObject(jsonString);
				String storeProductId = jo.getString("productId");
				String name = jo.getString("title");
				String description = jo.getString("description");
				String price = jo.getString("price");
				String iconUrl = null;	// can't find icon url in item data
				String type = jo.getString("type"); // type is either "inapp" or "subs".
				res.add(new ItemData(storeProductId, name, description, price, iconUrl, type));
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "GoogleInAppManager can't parse given JSON string.");
		}
		return res;
	}
	
	/**
	 * Builds "Bundle--" followed by key:value pairs with no separator, so keys a=1 and b=2 give
	 * "Bundle--a:1b:2".
	 */
	private final static String bundleToString(Bundle b) {
	    String s = "Bundle--";
	    for (String key : b.keySet()) {
	        Object value = b.get(key);
	        s += (key + ":" + value.toString());
	    }
	    return s;
	}
	
	/**
	 * Returns null when the receipt is not valid JSON or has no developerPayload key, since
	 * getString throws in both cases.
	 */
	private static String payloadFromGoogleReceip(String purchaseInformations) {
		String payload = null;
		try {
			JSONObject jo = new JSONObject(purchaseInformations);
			payload = jo.getString("developerPayload");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return payload;
	}

	/**
	 * Does nothing for this store.
	 */
	@Override
	public void runTest(String inAppSKU, String inAppToken) {
	}

	/**
	 * Lists the owned purchases through restorePurchases with no continuation token and consumes
	 * each one by the purchaseToken in its receipt. A receipt that fails to parse is skipped after
	 * printing the error.
	 */
	private void consumeAllPurchases() {
		BillingService.RestorePurchasesListener restorePurchasesListener = new BillingService.RestorePurchasesListener() {
			@Override
			public void onRestorePurchasesResult(Bundle response) {
				ArrayList<String> itemList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (String item : itemList) {
					try {
						JSONObject jsonItem = new JSONObject(item);
						final String purchaseToken = jsonItem.getString("purchaseToken");
						consumePurchase(purchaseToken);
						Log.d(LOG_TAG, jsonItem.getString("productId") + " consumed");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		};
		_billingService.restorePurchases(restorePurchasesListener, null);
	}

	/**
	 * Calls requestItemData with 35 distinct ids, because the repeated adds are dropped by the
	 * HashSet. They go out in batches of 20 and 15, and only the size of the returned list is
	 * logged.
	 */
	private void testItemData() {
		Set<String> skus = new HashSet<String>();
		skus.add("android.purchased.test");
		skus.add("com.avecomics.test");
		skus.add("androtehjkfghjvfld");
		skus.add("android.purchased.test");
		skus.add("com.ralvavan.managedtest2");
		skus.add("com.ralvavan.managedtest2");
		skus.add("com.ralvavan.android.testabo4");
		skus.add("com.ralvavan.managedtest10");
		skus.add("com.ralvavan.managedtest11");
		skus.add("com.ralvavan.managedtest12");
		skus.add("com.ralvavan.managedtest13");
		skus.add("com.ralvavan.managedtest14");
		skus.add("com.ralvavan.managedtest15");
		skus.add("com.ralvavan.managedtest16");
		skus.add("com.ralvavan.managedtest17");
		skus.add("com.ralvavan.managedtest18");
		skus.add("com.ralvavan.managedtest19");
		skus.add("com.ralvavan.managedtest20");
		skus.add("com.ralvavan.managedtest21");
		skus.add("com.ralvavan.managedtest22");
		skus.add("com.ralvavan.managedtest23");
		skus.add("com.ralvavan.managedtest24");
		skus.add("com.ralvavan.managedtest25");
		skus.add("com.ralvavan.managedtest26");
		skus.add("com.ralvavan.managedtest27");
		skus.add("com.ralvavan.managedtest28");
		skus.add("com.ralvavan.managedtest29");
		skus.add("com.ralvavan.managedtest30");
		skus.add("com.ralvavan.managedtest31");
		skus.add("com.ralvavan.managedtest32");
		skus.add("com.ralvavan.managedtest33");
		skus.add("com.ralvavan.managedtest34");
		skus.add("com.ralvavan.managedtest35");
		skus.add("com.ralvavan.managedtest36");
		skus.add("com.ralvavan.managedtest37");
		skus.add("com.ralvavan.managedtest38");
		skus.add("com.ralvavan.managedtest39");
		requestItemData(skus, new InAppBillingItemDatasListener() {
			
			@Override
			public void onItemDataReceived(List<ItemData> itemDatas) {
				Log.d(LOG_TAG, "request item data OK : " + itemDatas.size() + " itemDatas retrieved");
			}
		});
	}

	
}
