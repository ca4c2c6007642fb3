/*
 * Exercises the Amazon InAppManager against AppstoreStandIn: billing support and item data,
 * purchases refused until paying is switched on, refusal of an owned or unknown SKU, and
 * AmazonSDKTester's config file. Each request is followed by idling the main looper, because
 * answers arrive as posted work. The shared purchase listener appends every callback to _events in
 * order, so assertions read positions in that list; the SKU constants come from TestSupport.
 */
package com.ralvavan.store.inapp.amazon;

import static com.ralvavan.TestSupport.*;
import static com.ralvavan.store.StoreTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.amazon.inapp.purchasing.AppstoreStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppTest {

    private Application _app;
    private InAppManager _manager;
    /**
     * Holds PurchaseData for each request to validate and strings for validation and errors, in
     * arrival order.
     */
    private final List<Object> _events = new ArrayList<Object>();

    private final InAppManager.InAppBillingPurchaseListener _purchaseListener = new InAppManager.InAppBillingPurchaseListener() {
        @Override
        public void onInAppPurchaseValidated(String requestId, String receipt) {
            _events.add("validated");
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            _events.add(purchaseData);
            // Returning true asks for validation; the assertions expect one event per buy, so no
            // "validated" entry lands within these calls.
            return true;
        }

        @Override
        public void onInAppPurchaseError(int code, String message, boolean cancelled) {
            // The message is quoted so an empty one shows as '', as the assertions spell it.
            _events.add("error " + code + " '" + message + "' " + cancelled);
        }
    };

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        _manager = InAppManagerFactory.getInAppManager(_app, InAppManagerFactory.InAppStoreProfile.AMAZON);
        // Lets start-up work the manager posted finish before a test begins.
        ShadowLooper.idleMainLooper();
    }

    private void buy(String sku, String issueId) {
        HashMap<String, String> payload = new HashMap<String, String>();
        // The issue and title ids sent in the developer payload are read back from PurchaseData.
        payload.put(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID, issueId);
        payload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, "t1");
        _manager.requestPurchase(sku, InAppManager.InAppItemType.inapp, payload, _purchaseListener);
        // Idles so the answer reaches _purchaseListener before buy returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void billingIsSupportedOutsideSandboxAndItemDataHasPrices() {
        final List<String> answers = new ArrayList<String>();
        _manager.requestInAppBillingSupported(new InAppManager.InAppBillingSupportedListener() {
            @Override
            public void onInAppBillingSupported(InAppManager inAppManager, boolean inAppBillingSupported, boolean isSandboxMode) {
                answers.add("supported " + inAppBillingSupported + " sandbox " + isSandboxMode);
            }
        });
        // One known and one unknown SKU; the expected answer lists only the known one, so unknown
        // SKUs are dropped.
        _manager.requestItemData(new HashSet<String>(Arrays.asList(SKU_SUB, "com.example.unknown")),
                new InAppManager.InAppBillingItemDatasListener() {
                    @Override
                    public void onItemDataReceived(List<ItemData> itemDatas) {
                        for (ItemData itemData : itemDatas) {
                            answers.add(itemData.getSku() + " " + itemData.getTitle() + " " + itemData.getPrice());
                        }
                    }
                });
        ShadowLooper.idleMainLooper();
        // Support is answered before item data, with sandbox false because the tester package is
        // not installed in this test.
        assertEquals("[supported true sandbox false, " + SKU_SUB + " Revista Nacional €9.99]", answers.toString());
    }

    @Test
    public void purchaseFailsUntilPaidThenValidatedAndRestored() throws Exception {
        buy(SKU_102, "i102");
        // An unpaid purchase reports INAPP_ERROR with an empty message and cancelled true, and
        // leaves nothing to restore.
        assertEquals("[error " + InAppManager.INAPP_ERROR + " '' true]", _events.toString());
        assertEquals(0, restore(_manager).size());

        _events.clear();
        AppstoreStandIn.setPaying(_app, true);
        buy(SKU_102, "i102");
        buy(SKU_201, "i201");
        assertEquals(2, _events.size());
        // Index 1 is the second paid buy, for i201, so each PurchaseData must carry its own
        // request's payload.
        PurchaseData data = (PurchaseData) _events.get(1);
        assertEquals("i201 t1", data.getIssueId() + " " + data.getTitleId());
        JSONObject receipt = new JSONObject(data.getReceipJson());
        assertEquals("amazonAppStore", receipt.getString("store"));
        assertFalse(receipt.getString("purchaseToken").isEmpty());
        // The receipt nests the payload as a JSON string that holds the sku.
        assertEquals(SKU_201, new JSONObject(receipt.getString("payload")).getString("sku"));

        List<TransactionData> restored = restore(_manager);
        assertEquals(2, restored.size());
        // Restored transactions come back in purchase order, SKU_102 first.
        assertEquals(SKU_102, new JSONObject(restored.get(0).getReceipJson()).getString("sku"));
    }

    @Test
    public void entitledItemAndUnknownSkuAreRefused() {
        AppstoreStandIn.setPaying(_app, true);
        buy(SKU_102, "i102");
        buy(SKU_102, "i102");
        buy("com.example.unknown", "i999");
        // Index 0 is the first buy's PurchaseData; the repeat buy and the unknown SKU each add one
        // error.
        assertEquals("error " + InAppManager.INAPP_ERROR_ALREADY_PURCHASED + " '' true", _events.get(1));
        assertEquals("error " + InAppManager.INAPP_ERROR_SKU_INVALID + " '' true", _events.get(2));
    }

    @Test
    public void sdkTesterWritesTheProductOnlyWhenInstalled() throws Exception {
        // Storage is mounted up front so the two halves differ only in whether the tester package
        // is installed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File config = new File(AmazonSDKTester.CONFIG_FILE_PATH);
        config.getParentFile().mkdirs();
        // Drops a file left by an earlier run, so the exists check tests this call.
        config.delete();
        assertFalse(new AmazonSDKTester(_app).setProduct(SKU_102, "{\"issueId\":\"i102\"}"));
        assertFalse(config.exists());

        PackageInfo tester = new PackageInfo();
        tester.packageName = AmazonSDKTester.AMAZON_SDK_CLIENT_PACKAGE_NAME;
        shadowOf(_app.getPackageManager()).installPackage(tester);
        // The SDK runs in sandbox mode
        final List<Boolean> sandbox = new ArrayList<Boolean>();
        // A new manager is built after the install, as the one from setUp saw no tester package;
        // both flags must be true.
        InAppManagerFactory.getInAppManager(_app, InAppManagerFactory.InAppStoreProfile.AMAZON)
                .requestInAppBillingSupported((inAppManager, supported, isSandboxMode) -> sandbox.add(supported && isSandboxMode));
        ShadowLooper.idleMainLooper();
        assertEquals("[true]", sandbox.toString());
        AmazonSDKTester sdkTester = new AmazonSDKTester(_app);
        assertTrue(sdkTester.setProduct(SKU_201, "{}"));
        assertTrue(sdkTester.setProduct(SKU_102, "{\"issueId\":\"i102\"}"));
        JsonObject products = (JsonObject) new JsonParser().parse(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        // The keys keep the order of the two calls, each product stored under its SKU.
        assertEquals("[" + SKU_201 + ", " + SKU_102 + "]", products.keySet().toString());
        // The JSON payload becomes description text, with issueId written as issueId: "i102".
        assertTrue(products.getAsJsonObject(SKU_102).get("description").getAsString().contains("issueId: \"i102\""));
    }
}
