/*
 * Tests the Google InAppManager against InAppBillingStandIn, which setUp installs before the
 * manager is created. A purchase takes two steps: requestPurchase lets the manager bind and start
 * ProxyActivity, then playGooglePurchaseScreens runs ProxyActivity and the purchase screen and
 * returns its result. Tests that need an odd screen answer play those activities by hand. The
 * shared listener appends each callback to _events in order, and assertions read positions in that
 * list.
 */
package com.ralvavan.store.inapp.google;

import static com.ralvavan.TestSupport.*;
import static com.ralvavan.store.StoreTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandIn;
import com.ralvavan.store.StoreTestSupport;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    private Application _app;
    private InAppBillingStandIn _billing;
    private InAppManager _manager;
    private final List<Object> _events = new ArrayList<Object>();

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // Installed before getInAppManager so the manager's first bind reaches this instance and
        // not one an earlier test left.
        _billing = StoreTestSupport.installPlayBilling(_app);
        _manager = InAppManagerFactory.getInAppManager(_app, InAppManagerFactory.InAppStoreProfile.GOOGLE);
    }

    private final InAppManager.InAppBillingPurchaseListener _purchaseListener = new InAppManager.InAppBillingPurchaseListener() {
        @Override
        public void onInAppPurchaseValidated(String requestId, String receipt) {
            _events.add("validated");
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            _events.add(purchaseData);
            return true;
        }

        @Override
        public void onInAppPurchaseError(int code, String message, boolean cancelled) {
            // Leaves the message out, so the asserted strings carry only the code and the
            // cancelled flag.
            _events.add("error " + code + " " + cancelled);
        }
    };

    /** Asks to buy the SKU for issue i102 of title t1 and runs the main looper (the billing bind). */
    private void requestPurchase(String sku) {
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID, "i102");
        payload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, "t1");
        _manager.requestPurchase(sku, InAppManager.InAppItemType.inapp, payload, _purchaseListener);
        ShadowLooper.idleMainLooper();
    }

    private void buy(String sku) {
        requestPurchase(sku);
        StoreTestSupport.playGooglePurchaseScreens(_app);
    }

    @Test
    public void billingIsSupportedAndItemDataHasTheCatalogPrices() {
        final boolean[] supported = new boolean[1];
        _manager.requestInAppBillingSupported(new InAppManager.InAppBillingSupportedListener() {
            @Override
            public void onInAppBillingSupported(InAppManager inAppManager, boolean inAppBillingSupported, boolean isSandboxMode) {
                // True only when supported and not in sandbox, so one assertion covers both.
                supported[0] = inAppBillingSupported && !isSandboxMode;
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(supported[0]);

        final List<String> items = new ArrayList<String>();
        // No looper idle follows this request, so the test expects the items to arrive during the
        // call once billing is bound.
        _manager.requestItemData(new HashSet<String>(Arrays.asList(SKU_SUB, SKU_102, "com.example.unknown")),
                new InAppManager.InAppBillingItemDatasListener() {
                    @Override
                    public void onItemDataReceived(List<ItemData> itemDatas) {
                        for (ItemData itemData : itemDatas) {
                            items.add(itemData.getSku() + " " + itemData.getType() + " " + itemData.getPrice());
                        }
                    }
                });
        // The unknown SKU is missing, and the inapp item comes before the subscription.
        assertEquals("[" + SKU_102 + " inapp €2.99, " + SKU_SUB + " subs €9.99]", items.toString());
    }

    @Test
    public void purchaseIsCancelledUntilPaidThenValidatedAndRestored() throws Exception {
        buy(SKU_102);
        // Unpaid, the purchase screen answers as a cancel: INAPP_ERROR_USER_CANCEL with cancelled
        // true.
        assertEquals("[error " + InAppManager.INAPP_ERROR_USER_CANCEL + " true]", _events.toString());
        assertEquals(0, restore(_manager).size());

        _events.clear();
        _billing.setPaying(true);
        buy(SKU_102);
        buy(SKU_201);
        assertEquals(2, _events.size());
        // Index 0 is the first paid buy, SKU_102.
        PurchaseData data = (PurchaseData) _events.get(0);
        JSONObject receipt = new JSONObject(data.getReceipJson());
        assertEquals(SKU_102, receipt.getString("productId"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getReceipJson().getBytes(StandardCharsets.UTF_8));
        // The test expects the signature to be the Base64 of the SHA-256 of the receipt JSON's
        // UTF-8 bytes.
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), data.getSignature());
        assertEquals("i102 t1", data.getIssueId() + " " + data.getTitleId());
        // The payload is JSON carrying the issueId given to requestPurchase.
        assertEquals("i102", new JSONObject(data.getPayload()).getString("issueId"));

        List<TransactionData> restored = restore(_manager);
        assertEquals(2, restored.size());
        // Restore returns the first purchase with its receipt and signature unchanged.
        assertEquals(data.getReceipJson(), restored.get(0).getReceipJson());
        assertEquals(data.getSignature(), restored.get(0).getSignature());
    }

    @Test
    public void purchaseScreenAnswerWithoutPurchaseDataIsAnError() {
        requestPurchase(SKU_102);
        // Same steps as playGooglePurchaseScreens, but no purchase screen runs; the result is fed
        // to ProxyActivity directly.
        Intent proxyIntent = shadowOf(_app).getNextStartedActivity();
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup();
        ShadowActivity.IntentForResult buy = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // RESULT_OK with RESPONSE_CODE 0 but no purchase data: ProxyActivity finishes, and the
        // listener gets INAPP_ERROR_ALREADY_PURCHASED with cancelled false, the first event
        // asserted below.
        shadowOf(proxy.get()).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(proxy.get().isFinishing());

        requestPurchase(SKU_102);
        proxy = Robolectric.buildActivity(ProxyActivity.class, shadowOf(_app).getNextStartedActivity()).setup();
        buy = shadowOf(proxy.get()).getNextStartedActivityForResult();
        // A cancelled result with a null intent gives INAPP_ERROR_USER_CANCEL with cancelled true.
        shadowOf(proxy.get()).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);

        assertEquals("[error " + InAppManager.INAPP_ERROR_ALREADY_PURCHASED + " false, error "
                + InAppManager.INAPP_ERROR_USER_CANCEL + " true]", _events.toString());
    }

    @Test
    public void ownedItemIsRefusedUnlessConsumableAndUnknownSkuIsInvalid() {
        _billing.setPaying(true);
        buy(SKU_102);
        // The error for an owned SKU comes without a screen, so requestPurchase alone is enough
        // here and for the unknown SKU.
        requestPurchase(SKU_102);
        requestPurchase("com.example.unknown");
        assertEquals("error " + InAppManager.INAPP_ERROR_ALREADY_PURCHASED + " true", _events.get(1));
        assertEquals("error " + InAppManager.INAPP_ERROR_SKU_INVALID + " true", _events.get(2));

        // INAPP_IS_CONSUMABLE is static, so finally resets it to keep later tests from buying
        // consumables.
        InAppManager.INAPP_IS_CONSUMABLE = true;
        try {
            buy(SKU_102);
        } finally {
            InAppManager.INAPP_IS_CONSUMABLE = false;
        }
        // The owned purchase was consumed to buy again, and the new one after its validation.
        assertTrue(_events.get(3) instanceof PurchaseData);
        // Events 0 to 2 are the first PurchaseData and the two errors, so index 3 is the new buy;
        // with both purchases consumed, restore finds none.
        assertEquals(0, restore(_manager).size());
    }
}
