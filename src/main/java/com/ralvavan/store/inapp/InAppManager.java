package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * interface required for every new in app manager
 */
public abstract class InAppManager {

	/**
	 * Error codes given to onInAppPurchaseError. INAPP_ERROR has the same value as
	 * INAPP_RESTORE_FAILED, so a code only means something together with the listener that
	 * received it.
	 */
	public static final int INAPP_ERROR = 0;
	public static final int INAPP_ERROR_DEVELOPPER_ERROR = 1;
	public static final int INAPP_ERROR_ALREADY_PURCHASED = 2;
	public static final int INAPP_ERROR_USER_CANCEL = 3;
	public static final int INAPP_ERROR_SKU_INVALID = 4;
	public static final int INAPP_ERROR_CONSUMABLE_ALREADY_PURCHASED = 5;
	/**
	 * Code passed to onTransactionsFailed. It equals INAPP_ERROR, so it cannot be told apart from
	 * a purchase error by value alone.
	 */
	public static final int INAPP_RESTORE_FAILED = 0;
	/**
	 * Keys that callers put in the developer payload map. AmazonInAppManager reads them back from
	 * the receipt payload into PurchaseData, so the names on both sides must match exactly.
	 */
	public static final String DEVELOPER_PAYLOAD_ISSUE_ID = "issueId";
	public static final String DEVELOPER_PAYLOAD_TITLE_ID = "titleId";
	public static final String DEVELOPER_PAYLOAD_SUBSCRIPTION_ID = "subscriptionId";

	/**
	 * enum to know if we are looking for a subscription item type or an inapp item type
	 */
	public enum InAppItemType {
		/**
		 * inapp
		 */
		inapp,
		/**
		 * subscription
		 */
		subs,
	}

	//set to true to get consumable feature activated on android
	public static boolean INAPP_IS_CONSUMABLE = false;

	/**
	 * Called when the InApp billing is finished to initialize (or not)
	 */
	public interface InAppBillingSupportedListener {
		/**
		 * @param inAppBillingSupported true if the device support inapp billing
		 */
		void onInAppBillingSupported(InAppManager inAppManager, boolean inAppBillingSupported, boolean isSandboxMode);

	}

	/**
	 * Called when the InApp billing has performed a purchase
	 */
	public interface InAppBillingPurchaseListener {

		/**
		 * @param requestId the inapp requestId use to launch the purchase (save as paylaod for the validator)
		 * @param receipt the signed purchase transaction receipt save this one on the app server for secure priceless transactions
		 * never trust this info too much
		 */
		void onInAppPurchaseValidated(String requestId, String receipt);

		/**
		 * @param purchaseData The purchase data to validate
		 */
		boolean onRequestShouldBeValidated(PurchaseData purchaseData);


		/**
		 * inAppErrorCode is one of the INAPP_ERROR constants. The message may be empty: Amazon
		 * passes "" for an invalid SKU outside sandbox mode.
		 */
		void onInAppPurchaseError(int inAppErrorCode, String inAppErrorMessage, boolean isTransactionCancelled);

	}

	/**
	 * Called when client call sdk to restore all transaction made in a previous purchase
	 */
	public interface InAppBillingRestoreListener {

		/**
		 * Called when sdk recieve transactions restored. If no transactions, return an empty list
		 */
		void onTransactionsRestored(List<TransactionData> transactionDatas);

		/**
		 * Called when an error occur while restoring transactions
		 */
		void onTransactionsFailed(int errorCode, String errorMessage);

	}

	/**
	 * Called when this library get item data
	 */
	public interface InAppBillingItemDatasListener {

		/**
		 * Callback called when item data is received
		 */
		void onItemDataReceived(List<ItemData> itemDatas);

	}

	/**
	 * Constructor
	 */
	public InAppManager(Context context) {

	}

	/**
	 * @return The store profile enum of the corresponding plateform
	 */
	public abstract InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();

	/**
	 * Test the availability of the InAppBilling service
	 *
	 * @param inAppBillingSupportedListener the listener to validate this service
	 */
	public abstract void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener);

	/**
	 * Purchase an item
	 * This kind of request must be asynchronous
	 *
	 * @param skuAndroid            SKU on Android
	 */
	public abstract void requestPurchase(String skuAndroid, InAppItemType inAppItemType, HashMap<String, String> developperPayload,
			InAppBillingPurchaseListener inApBillingPurchaseListener);

	/**
	 * Restore all transactions
	 * This kind of request must be asynchronous
	 *
	 */
	public abstract void requestRestoreTransactions(InAppBillingRestoreListener inAppBillingRestoreListener);

	/**
	 * Request item data info
	 * This kind of request must be asynchronous
	 *
	 */
	public abstract void requestItemData(Set<String> skusUsed, InAppBillingItemDatasListener inAppBillingItemDatasListener);

	/**
	 * @return true if the implmentation api have restore transactions features activated
	 */
	public abstract boolean isRestoreTransactionsEnabled();

	/**
	 * @return true if the implmentation api have getItemDatas features activated
	 */
	public abstract boolean isItemDataSupported();

	/**
	 * only implemented to run amazon test
	 */
	public abstract void runTest(String param, String param2);
}
