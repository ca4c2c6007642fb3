/*
 * Client for Google Play in-app billing, run as a Service that is itself its own
 * ServiceConnection. Each public operation wraps its arguments in an ApiRequest subclass and calls
 * runRequest. If the static billing interface is set, the request runs at once. Otherwise the
 * service is bound and the request is queued, and onServiceConnected stores the interface and
 * drains the queue in order. A disconnect or a RemoteException clears the interface, so the next
 * request binds again. Results go synchronously to listener interfaces from each run method.
 * setContext must be called before any request, since binding and the package name need the
 * attached context.
 */
package com.ralvavan.store.inapp.google;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.support.IntentSupport;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";
	
	/**
	 * Static, so all instances share one connection; null means not connected, and runIfConnected
	 * then runs nothing.
	 */
	private static IInAppBillingService sInAppBillingService;
	// The Android package name of the calling application.
    private static String sPackageName;
    private static LinkedList<ApiRequest> sPendingRequests;
    
    public final static int API_VERSION = 3;

    public BillingService() {
		super();
		// Each new instance replaces the shared queue, so requests queued by an earlier instance
		// are dropped.
		sPendingRequests = new LinkedList<BillingService.ApiRequest>();
	}
    
    /**
     * Attaches the given context as this Service's base so getApplicationContext works without the
     * system starting the service.
     */
    public void setContext(Context context){
    	this.attachBaseContext(context);
    	sPackageName = getApplicationContext().getPackageName();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means other components cannot bind to this service.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "Billing service connected (" + sPendingRequests.size() + " pending requests)");
        sInAppBillingService = IInAppBillingService.Stub.asInterface(service);
        // Queued requests run in this callback, because the binder interface only exists after the
        // asynchronous bind completes.
        runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
        sInAppBillingService = null;
	}
	
	/**
	 * Releases the connection with Google Billing.
	 */
	public void unbindToIInAppBillingService(){
		try {
			// unbindService throws IllegalArgumentException when this connection is not
			// registered; that case is ignored.
			this.unbindService(this);
		}
		catch (IllegalArgumentException e) {}
	}
	
	/**
	 * Establish connection with Google Billing.
	 * @return True if the service can actually bind. False otherwise.
	 */
	private boolean bindToIInAppBillingService() {
		boolean result = true;
		try {
			// The explicit package limits the bind intent to the Play Store package. A true return
			// only means the bind started, and the interface arrives later in onServiceConnected.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			if(getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE))
				return result;
			Log.e(TAG, "Could not bind to service.");
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		
		return false;
	}
	
	   /**
     * Run pending requests (which is add to the queue when this class wasn't able to connect with Google Billing) and call Stop self after 
     */
    private void runPendingRequests() {
        // Tracks the highest start id among requests that ran; stopSelf is called only when some
        // request had a start id of 0 or more.
        int maxStartId = -1;
        while (true) {
            ApiRequest request = sPendingRequests.peek();
            if (request != null) {
                // A failed request stays at the head of the queue, so after rebinding it runs
                // again before any later request.
                if (request.runIfConnected()) {
                    sPendingRequests.remove();
                    if (maxStartId < request.getStartId()) {
                        maxStartId = request.getStartId();
                    }
                }
                else {
                    // Can't connect, try to bind again
                    break;
                }
            }
            else {
                // No more requests to run
                if (maxStartId >= 0) {
                    // Stop the service (the specific startId is used to
                    // ensure atomicity)
                    Log.i(TAG, "Stopping service, startId: " + maxStartId);
                    stopSelf(maxStartId);
                }
                return;
            }
        }
        bindToIInAppBillingService();
    }

    private abstract class ApiRequest {
        protected final int _startId;
        protected long _requestId;

        public ApiRequest(int startId) {
            this._startId = startId;
        }

        public int getStartId() {
            return _startId;
        }

        /**
         * Run this request if connected to in-app billing service, otherwise queue it and bind.
         * @return true if the request was run or queued, false if the service could not be bound.
         */
        public boolean runRequest() {
            boolean result = true;
        	
            if (!runIfConnected()) {
                // Not yet connected, so queue this request
                // and ask to bind to the in-app billing service
                if (bindToIInAppBillingService()) {
                    // The service is being created. Add the request
                    // to the queue of pending requests.
                    sPendingRequests.add(this);
                }
                else {
                	result = false;
                }
            }
            
            return result;
        }

        /**
         * A RemoteException from run clears the shared interface and yields false, which sends
         * runRequest or runPendingRequests into rebinding.
         */
        public boolean runIfConnected() {
            boolean res = false;
            if (sInAppBillingService != null) {
                try {
                    _requestId = run();
                    Log.i(TAG, "Request id sent : " + _requestId);
                    res = true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
            return res;
        }
        
        /**
         * Called when the in-app billing service crashes - we should
         * attempt to bind to it again.
         */
        protected void onRemoteException(RemoteException e) {
            Log.w(TAG, "Remote billing service crashed : " + e.getMessage());
            sInAppBillingService = null;
        }     
        
        /**
         * Run the procedure - depends on the object implementation
         */
        protected abstract long run() throws RemoteException;           
        
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 2);
            request.putString("PACKAGE_NAME", sPackageName); 
            
            return request;
        }
    }
    
    
    /**
     * This class is used to requesting Google that it want to purchase an item (from its product id). 
     * The Google Billing service client will check InAppBillingService to know if the user can buy it, then it will return a PendingIntent that will return a
     * purchase result data.
     */
    private class PurchaseRequest extends ApiRequest {

    	protected final String _productId;
    	protected final String _productType;
    	protected final String _developerPayload;
    	protected final boolean _isConsumable;
    	protected final PurchaseListener _purchaseListener;

        public PurchaseRequest(String itemId, String itemType, String developerPayload, boolean isConsumable, PurchaseListener purchaseListener) {
        	super(-1);
        	
        	// A null item type defaults to "inapp".
        	if (itemType == null)
                itemType = "inapp";
        	
        	this._isConsumable = isConsumable;
            this._productId = itemId;
            this._developerPayload = developerPayload;
            this._productType = itemType;
            this._purchaseListener = purchaseListener;
        }

        @Override
        protected long run() {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", _productId);
            request.putString("ITEM_TYPE", _productType);
            if (_developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", _developerPayload);
            }
            
            Bundle response = null;
            try {
				// RemoteException is caught here rather than thrown, so this request never makes
				// runIfConnected rebind.
				response = sInAppBillingService.getBuyIntent(API_VERSION, sPackageName, _productId, _productType, _developerPayload);
			} catch (RemoteException e1) {
				Log.e(TAG, "sInAppBillingService.getBuyIntent error : " + e1.getMessage());
				e1.printStackTrace();
			}
            
            if(this._isConsumable){
            	if (response != null){
	            	int responseCode = response.getInt("RESPONSE_CODE");
	            	// 7: item already owned
	            	if(responseCode == 7){
	            		Log.w("GoogleInAppBillManager", "We have to consume the previous bought transaction, in order to make a new one...");
	            		JSONObject jsonObject;
	            		try {
							Bundle responseInAppRestore = sInAppBillingService.getPurchases(API_VERSION, sPackageName, "inapp", null);
							
							ArrayList<String> skuList = responseInAppRestore.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> receipList = responseInAppRestore.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							
							// Follows continuation tokens until none is returned, appending each
							// page so SKUs and purchase data stay index-aligned in the two lists.
							while(responseInAppRestore.getString("INAPP_CONTINUATION_TOKEN") != null){
								responseInAppRestore = sInAppBillingService.getPurchases(API_VERSION, sPackageName, "inapp", responseInAppRestore.getString("INAPP_CONTINUATION_TOKEN"));								
								skuList.addAll(responseInAppRestore.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
								receipList.addAll(responseInAppRestore.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));								
							}
													
							for (int i = 0; i < skuList.size(); i++) {
								// Only the first matching SKU is consumed. A buy intent is
								// requested again only when consumePurchase returns 0; otherwise
								// the owned-item response is kept.
								if(skuList.get(i).contentEquals(_productId)){
									String receip = receipList.get(i);
					                jsonObject = new JSONObject(receip);
					                String purchaseToken = jsonObject.getString("purchaseToken");
									int resultOfConsume = sInAppBillingService.consumePurchase(API_VERSION, sPackageName, purchaseToken);
									if(resultOfConsume == 0){
										response = sInAppBillingService.getBuyIntent(API_VERSION, sPackageName, _productId, _productType, _developerPayload);
										Log.w("GoogleInAppBillManager", "... Consume done");
									}
									break;
								}
							}							
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
            		}
	            }
            }            
                        
            if (response != null) {		            
            	PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
            	if (pendingIntent != null) {                	               		
                	
            		// The Play Store PendingIntent goes inside an intent for ProxyActivity.
            		// Wrapping it in a new PendingIntent with a unique request code keeps it from
            		// matching an earlier one.
            		Intent intent = new Intent(getApplicationContext(), ProxyActivity.class);                	
            		Bundle bundle = new Bundle();
            		bundle.putParcelable("INTENT_TO_LAUNCH", pendingIntent);
            		intent.putExtras(bundle);
            		
            		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), IntentSupport.getUniqueRequestId(), intent, 0);
            		
            		ActivityExtraReference activityExtraReference = ActivityExtraReference.getInstance();
            		// The listener is stored under ProxyActivity's class before launch, so the
            		// activity can find it when the purchase result comes back.
            		activityExtraReference.putExtra(ProxyActivity.class, _purchaseListener);
                    try {
                        startIntentSender(pi.getIntentSender(), null, 0, 0, 0);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                } else {
                	_purchaseListener.onPurchaseResult(response);
            		Log.e(TAG, "PurchaseRequest didn't retrieve pendingIntent (pending intent null).");
                }            
            } else {
            	_purchaseListener.onPurchaseResult(response);
            	Log.e(TAG, "PurchaseRequest didn't retrieve pendingIntent (response null).");
            }

            long requestId = -1L;
            if(response != null){
            	requestId = response.getLong("REQUEST_ID", -1);
            }
            
            return requestId;
        }        
    }
    
    
    /**
     * This request allow to recover purchased.
     */
    private class RestorePurchasesRequest extends ApiRequest {

    	protected String _continuationToken;
    	protected RestorePurchasesListener _restorePurchasesListener;

        public RestorePurchasesRequest(RestorePurchasesListener restorePurchasesListener, String continuationToken) {
        	super(-1);
            this._restorePurchasesListener = restorePurchasesListener;
            this._continuationToken = continuationToken;
        }

        private Bundle getPurchases(String item_type) throws RemoteException{
        	// Returns a single page starting at the stored continuation token; the caller passes
        	// the next token from the result back into restorePurchases to go on.
        	Bundle response = sInAppBillingService.getPurchases(API_VERSION, sPackageName, item_type, _continuationToken);
        	
        	return response;
        }
        
        @Override
        protected long run() throws RemoteException { 
        	
        	// Only "inapp" purchases are fetched. A RemoteException here propagates, so the
        	// listener is not called and the service is rebound.
        	Bundle responseInAppProducts = getPurchases("inapp");
        	_restorePurchasesListener.onRestorePurchasesResult(responseInAppProducts);
            
            return responseInAppProducts.getLong("REQUEST_ID", -1L);
        }
    }
    
    
    /**
     * This request allow to recover informations about a product. It can be called with multiple vendorIds, and thus containing consumables and non consumables products.
     */
    private class GetInformationsRequest extends ApiRequest {

    	protected List<String> _skus;
    	protected GetInformationsListener _getInformationsListener;

        public GetInformationsRequest(List<String> skus, GetInformationsListener getInformationsListener) {
        	super(-1);
        	this._getInformationsListener = getInformationsListener;
            this._skus = skus;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle querySkus = new Bundle();
            // The cast requires the caller's list to be an ArrayList; any other List type throws
            // ClassCastException.
            querySkus.putStringArrayList("ITEM_ID_LIST", (ArrayList<String>) this._skus);
            
    		// The same SKU list is queried as both "inapp" and "subs", so mixed product types come
    		// back split across the two bundles.
    		Bundle inappResults = sInAppBillingService.getSkuDetails(API_VERSION, sPackageName, "inapp", querySkus);
    		Bundle subsResults = sInAppBillingService.getSkuDetails(API_VERSION, sPackageName,  "subs", querySkus);
            
            this._getInformationsListener.onGetInformationsResult(inappResults, subsResults);
            
            //Nothing to return, there is no request id for this procedure
            return -1;
        }    	
    }
    
    
    /**
     * Consumes an in-app item; an item that is not consumed can't be bought again.
     */
    private class ConsumePurchaseRequest extends ApiRequest {

    	protected String _purchaseToken;
    	protected ConsumePurchaseListener _consumePurchaseListener;

        public ConsumePurchaseRequest(String purchaseToken, ConsumePurchaseListener consumePurchaseListener) {
        	super(-1);

            this._purchaseToken = purchaseToken;
            this._consumePurchaseListener = consumePurchaseListener;
        }

        @Override
        protected long run() throws RemoteException {
            // The billing result code is passed to the listener and also returned as the logged
            // request id.
            int result = sInAppBillingService.consumePurchase(API_VERSION, sPackageName, this._purchaseToken);
            
            this._consumePurchaseListener.onConsumePurchaseResult(result);
            
			return result;
        } 
    }
    
    /**
     * Checks that in-app billing version 3 is supported, by calling the isBillingSupported() method on the Google In-app service.
     */
    private class CheckBillingSupportedRequest extends ApiRequest {

        protected BillingSupportedListener _billingSupportedListener;

        public CheckBillingSupportedRequest(BillingSupportedListener billingSupportedListener) {
        	super(-1);
        	
        	_billingSupportedListener = billingSupportedListener;
        }

        @Override
        protected long run() throws RemoteException {
        	int response = sInAppBillingService.isBillingSupported(API_VERSION, sPackageName,  "inapp");
        	Log.i(TAG, "CheckBillingSupported response code : " + response);
        	
        	// Billing counts as supported only when the response code is 0.
        	_billingSupportedListener.onBillingSupportedResult(response == 0);

        	return response;
        }    	
    }
    
    public static interface BillingSupportedListener{
    	void onBillingSupportedResult(boolean isSupported);
    }

    
    /**
     * Receives the result of a purchase that is started by a ProxyActivity, itself
     * started by the purchase function.
     */
    public static interface PurchaseListener{
    	void onPurchaseResult(Bundle response);
    }    
    
    public static interface ConsumePurchaseListener{
    	void onConsumePurchaseResult(int responseCode);
    }
    
    public static interface RestorePurchasesListener{
    	void onRestorePurchasesResult(Bundle itemList);
    }
    
    public static interface GetInformationsListener{
    	void onGetInformationsResult(Bundle inappsItemList, Bundle subsItemList);
    }

    
    /**
     * A call to checkBillingSupported allow calling isBillingSupported.
     */
	public boolean checkBillingSupported(BillingSupportedListener billingSupportedListener){
    	CheckBillingSupportedRequest request = new CheckBillingSupportedRequest(billingSupportedListener);
    	return request.runRequest();
    }    
	
	/**
	 * Purchase a product.
	 */
    public boolean purchase(String productId, String itemType, String developerPayload, boolean isConsumable, PurchaseListener purchaseListener){
    	PurchaseRequest request = new PurchaseRequest(productId, itemType, developerPayload, isConsumable, purchaseListener);        
        return request.runRequest();
    }

    /**
     * Consume a purchase from its purchase token.
     */
    public boolean consumePurchase(String purchaseToken, ConsumePurchaseListener consumePurchaseListener) {
        ConsumePurchaseRequest request = new ConsumePurchaseRequest(purchaseToken, consumePurchaseListener);
        return request.runRequest();
    }
    
    /**
     * Restore the in-app purchases, starting from the given continuation token.
     */
    public boolean restorePurchases(RestorePurchasesListener restorePurchasesListener, String continuationToken) {
        RestorePurchasesRequest request = new RestorePurchasesRequest(restorePurchasesListener, continuationToken);
        return request.runRequest();
    }
    
    /**
     * skus must be an ArrayList, because the request casts it before querying.
     */
    public boolean getInformations(List<String> skus, GetInformationsListener getInformationsListener) {   	
        GetInformationsRequest request = new GetInformationsRequest(skus, getInformationsListener);
        return request.runRequest();
    }



}
