/*
 * Drives KioskKitController from end to end against a PublisherServer on its default port and the
 * InAppBillingStandIn that StoreTestSupport installs, recording every listener callback as a short
 * string in _events. setUp starts both, gets the singleton, waits for its initialization callback
 * and registers one Listener for controller and subscription events; purchase and restore calls
 * pass the same Listener on each call. Tests act on the kit, then use awaitEvent to wait for a
 * given event string, consume it and assert on what came before it, so the order of callbacks is
 * part of what is checked. Static settings that a test changes are put back in finally blocks.
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.StoreTestSupport;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.stubs.server.PublisherServer;
import com.ralvavan.utils.zave.ZavePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The kit against the publisher server stand-in (port 8642, as the app's certificate says) and the
 * Play billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitControllerTest {

    private Application _app;
    private PublisherServer _server;
    private InAppBillingStandIn _billing;
    /**
     * Singleton taken from getInstance; amazonPricesReachTheIssuesAndTheProducts swaps it out by
     * clearing the static _instance field through reflection.
     */
    private KioskKitController _kit;
    /** What the kit's listeners heard, in order. */
    private final List<String> _events = new ArrayList<String>();

    /**
     * A single instance serves every listener kind, so all callbacks land in the same _events list
     * in the order they arrive.
     */
    private final Listener _listener = new Listener();

    private class Listener implements KioskKitControllerListener, KioskKitSubscriptionsListener, KioskKitPurchaseListener,
            KioskKitRestoreTransactionsListener {

        @Override
        public void onIssueListUpdated(KioskKitController kkcontroller) {
            _events.add("list");
        }

        @Override
        public void onIssueContentUpdated(KioskKitController kkcontroller, Issue issue) {
            // Includes the issue id, for example "content i102", which the restore test expects
            // after the transaction is restored.
            _events.add("content " + issue.getId());
        }

        @Override
        public void canRemoveDataForIssue(List<Issue> issues) {
            // Adds one entry per issue, so a list of two issues gives two "remove" events.
            for (Issue issue : issues) {
                _events.add("remove " + issue.getId());
            }
        }

        @Override
        public void onLoginCompleted(KioskKitController kkcontroller) {
            _events.add("login");
        }

        @Override
        public void onLoginFailed(KioskKitController kkcontroller, ConnectionError error) {
            // The error type is part of the string, for example "login failed
            // WrongLoginOrPasswordError", so tests can await a specific failure.
            _events.add("login failed " + error.getType());
        }

        @Override
        public void onError(KioskKitController kkcontroller, ConnectionError error) {
            _events.add("error " + error.getType());
        }

        @Override
        public void onSubscriptionsUpdated() {
            _events.add("subscriptions");
        }

        @Override
        public void onPurchaseCompleted(String requestId, String productId) {
            _events.add("bought " + productId);
        }

        @Override
        public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
            _events.add("not bought " + error.getType());
        }

        @Override
        public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
            // Only the count is recorded; the error argument is not looked at here.
            _events.add("retrieved " + transactions.size());
        }

        @Override
        public void onTransactionRestoring(TransactionData transaction, int index, int count) {
            // Records index and count as given, for example "restoring 0/1" for the first of one
            // transaction.
            _events.add("restoring " + index + "/" + count);
        }

        @Override
        public void onAllTransactionsRestored(ConnectionError error) {
            _events.add("restored " + error.getType());
        }
    }

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Server and billing are set up before getInstance, so the singleton is created with both
        // in place.
        _server = startServer(PublisherServer.DEFAULT_PORT);
        _billing = StoreTestSupport.installPlayBilling(_app);
        _kit = KioskKitController.getInstance(_app);
        // Index 0 says the callback fired and index 1 holds its flag; an array is used because the
        // anonymous class can only capture effectively final locals.
        final boolean[] initialized = new boolean[2];
        _kit.isInitialized(new OnKioskKitInitializedListener() {

            @Override
            public void onKioskKitInitialized(boolean isInitialized) {
                initialized[0] = true;
                initialized[1] = isInitialized;
            }
        });
        // Waits for the callback itself rather than for a true flag, so a false result fails the
        // assertion below instead of waiting without end.
        waitFor(() -> initialized[0]);
        assertTrue(initialized[1]);
        // Only the controller and subscription listeners are registered here; the purchase and
        // restore listeners go in with each buy or restore call.
        _kit.addKioskKitControllerListener(_listener);
        _kit.addKioskKitSubscriptionsListener(_listener);
    }

    @After
    public void tearDown() {
        // Stops whichever server the test started last, since
        // demoModeAndAnEmptyStoreAreToldAsErrors replaces _server.
        _server.stop();
    }

    /** Waits for the event, takes it and all before it off the list and answers those before it. */
    private List<String> awaitEvent(final String event) throws Exception {
        waitFor(() -> _events.contains(event));
        // subList is a view, so clearing it removes those entries from _events itself; indexOf
        // takes the first match, so an earlier duplicate of the event is the one consumed.
        List<String> before = _events.subList(0, _events.indexOf(event) + 1);
        // Copied before the clear, because a view of the cleared range would be empty. Example:
        // [list, bought i101, subscriptions] awaiting "bought i101" returns [list] and leaves
        // [subscriptions].
        List<String> taken = new ArrayList<String>(before.subList(0, before.size() - 1));
        before.clear();
        return taken;
    }

    private void connect() throws Exception {
        _kit.connect();
        awaitEvent("list");
        // Also drops anything that came after the first "list", so each test starts acting on the
        // kit with an empty event list.
        _events.clear();
    }

    private Set<String> acquiredIds() {
        // A set, so the comparisons do not depend on the order getAllIssues returns.
        Set<String> ids = new HashSet<String>();
        for (Issue issue : _kit.getAllIssues()) {
            if (issue.isAcquired()) {
                ids.add(issue.getId());
            }
        }
        return ids;
    }

    private void buyPaid(String issueId) throws Exception {
        assertEquals(ConnectionErrorType.NoError, _kit.buyIssue(_app, _kit.getIssue(issueId), _listener).getType());
        // Drains the main looper's queued tasks before the purchase screens are played.
        shadowOf(Looper.getMainLooper()).idle();
        // Whether the screens end in a payment depends on _billing.setPaying; without it the
        // purchase ends as UserCancelNoError, as freeIssueIsAcquiredAndPaidOneOnlyOncePaid shows.
        StoreTestSupport.playGooglePurchaseScreens(_app);
    }

    @Test
    public void connectStoresTitlesAndIssuesAndRegistersForPush() throws Exception {
        connect();
        List<String> ids = new ArrayList<String>();
        for (Issue issue : _kit.getAllIssues()) {
            ids.add(issue.getId());
        }
        // Compared in the order getAllIssues returns, which is not sorted by id.
        assertEquals(Arrays.asList("i202", "i103", "i102", "i201", "i101"), ids);
        Issue paid = _kit.getIssue("i102");
        assertEquals("Revista Nacional 2", paid.getName());
        assertEquals(SKU_102, paid.getSku());
        assertFalse(paid.isFree());
        assertTrue(_kit.getIssue("i101").isFree());
        assertTrue(paid.isAvailable());
        assertEquals("Redacción", paid.getMetaDatas().get("author"));
        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put("titleId", "t2");
        filter.put("free", false);
        // With first argument -1 and the filter titleId t2 plus free false, i201 comes first in
        // the result.
        assertEquals("i201", _kit.getIssues(-1, filter).get(0).getId());
        filter.remove("free");
        // Without the free key, the title filter alone with first argument 1 yields a single
        // issue.
        assertEquals(1, _kit.getIssues(1, filter).size());

        List<String> titleProducts = new ArrayList<String>();
        for (Title title : _kit.getTitles()) {
            titleProducts.add(title.getId() + " " + title.getProducts().size());
        }
        // Each entry is a title id and its product count: t1 holds one product, t2 none.
        assertEquals("[t1 1, t2 0]", titleProducts.toString());
        assertTrue(_kit.hasSubscriptions());
        assertEquals(SKU_SUB, _kit.getSubscriptionProducts().get(0).getSku());
        assertEquals("t1", _kit.getSubscriptionProducts().get(0).getTitle().getId());
        // Push registration is asynchronous, so the test waits for the server's token map to reach
        // one entry rather than checking it at once.
        waitFor(() -> _server.getNotificationTokens().size() == 1);
    }

    @Test
    public void connectFailureIsToldAsError() throws Exception {
        // Stopped before connect, so the attempt fails and only a NoConnectionError event is
        // awaited, with no issues stored.
        _server.stop();
        _kit.connect();
        awaitEvent("error " + ConnectionErrorType.NoConnectionError);
        assertFalse(_kit.isConnected());
        assertTrue(_kit.getAllIssues().isEmpty());
    }

    @Test
    public void freeIssueIsAcquiredAndPaidOneOnlyOncePaid() throws Exception {
        connect();
        // The free issue completes through the listener with no purchase screens or looper
        // draining.
        assertEquals(ConnectionErrorType.NoError, _kit.buyIssue(_app, _kit.getIssue("i101"), _listener).getType());
        awaitEvent("bought i101");
        assertTrue(_kit.getIssue("i101").isAcquired());

        buyPaid("i102");
        // Billing has not been set to pay yet, so the screens end as a cancellation and the issue
        // is neither acquired nor still buying.
        awaitEvent("not bought " + ConnectionErrorType.UserCancelNoError);
        assertFalse(_kit.getIssue("i102").isAcquired());
        assertFalse(_kit.getIssue("i102").isBuying());

        _billing.setPaying(true);
        buyPaid("i102");
        awaitEvent("bought i102");
        assertTrue(_kit.getIssue("i102").isAcquired());
        assertEquals(new HashSet<String>(Arrays.asList("i101", "i102")), acquiredIds());
        // A repeat purchase is refused at once through the returned error, with no callback
        // awaited.
        assertEquals(ConnectionErrorType.IssueAlreadyBoughtError, _kit.buyIssue(_app, _kit.getIssue("i102"), _listener).getType());

        // Reloading the titles from the server must keep both acquisitions.
        _kit.requestAllTitles();
        awaitEvent("list");
        assertEquals(new HashSet<String>(Arrays.asList("i101", "i102")), acquiredIds());
    }

    @Test
    public void subscriptionMakesTheTitlesIssuesAcquired() throws Exception {
        connect();
        _billing.setPaying(true);
        Product product = _kit.getProductWithSku(SKU_SUB);
        assertEquals(ConnectionErrorType.NoError, _kit.buySubscription(_app, product, _listener).getType());
        shadowOf(Looper.getMainLooper()).idle();
        StoreTestSupport.playGooglePurchaseScreens(_app);
        // The purchase, the subscriptions update and a new list are awaited in this order; each
        // awaitEvent consumes everything up to its event, so an event arriving earlier than
        // expected would be consumed and its own wait would stall.
        awaitEvent("bought " + SKU_SUB);
        awaitEvent("subscriptions");
        awaitEvent("list");
        // Only i101 to i103 become acquired; i201 and i202 stay unacquired after the subscription.
        assertEquals(new HashSet<String>(Arrays.asList("i101", "i102", "i103")), acquiredIds());
    }

    @Test
    public void linkAndUnlinkAccount() throws Exception {
        connect();
        _kit.buyIssue(_app, _kit.getIssue("i101"), _listener);
        awaitEvent("bought i101");
        _kit.link(LOGIN, "wrong");
        // A wrong password is reported through onLoginFailed with WrongLoginOrPasswordError and
        // leaves the kit unlinked.
        awaitEvent("login failed " + ConnectionErrorType.WrongLoginOrPasswordError);
        assertFalse(_kit.isLinked());

        // Turned on before the successful link, so the link is still there after the following
        // connect.
        _kit.setUserDataPersistent(true);
        _kit.link(LOGIN, "secret");
        awaitEvent("login");
        assertTrue(_kit.isLinked());
        connect();
        // remembered: the next session is linked too; what the device obtained stays acquired
        assertEquals(LOGIN, _kit.getLinkedLogin());
        assertTrue(_kit.getIssue("i101").isAcquired());

        _kit.unlink(new OnAccountUnlinkedListener() {

            @Override
            public void onAccountUnlinked(ConnectionError error) {
                // The unlink outcome comes to this anonymous listener, not to _listener, so it is
                // added to _events here.
                _events.add("unlinked " + error.getType());
            }
        });
        awaitEvent("unlinked " + ConnectionErrorType.NoError);
        assertFalse(_kit.isLinked());
        assertNull(_kit.getLinkedLogin());
    }

    @Test
    public void restoreBringsBackPurchasesMadeBefore() throws Exception {
        connect();
        _kit.restoreInAppTransactions(_listener);
        // The flag is already true when restoreInAppTransactions returns, before any callback.
        assertTrue(_kit.isTransactionsRestoring());
        // With no purchases yet, retrieval reports zero and the restore ends with
        // NoTransactionsToRestore; the retrieved event is the only one before it.
        assertEquals("[retrieved 0]", awaitEvent("restored " + ConnectionErrorType.NoTransactionsToRestore).toString());
        assertFalse(_kit.isTransactionsRestoring());

        // Bought while linked: the account holds it, so the device loses it once unlinked.
        _kit.link(LOGIN, "secret");
        // Waits for the list refresh that follows the link before buying.
        awaitEvent("list");
        _billing.setPaying(true);
        buyPaid("i102");
        awaitEvent("bought i102");
        _kit.unlink(new OnAccountUnlinkedListener() {

            @Override
            public void onAccountUnlinked(ConnectionError error) {
            }
        });
        // On unlink, the account-held issue comes back through canRemoveDataForIssue as "remove
        // i102".
        awaitEvent("remove i102");
        assertFalse(_kit.getIssue("i102").isAcquired());

        // Cleared so the restore's sequence is compared from its first event.
        _events.clear();
        _kit.restoreInAppTransactions(_listener);
        // One transaction is retrieved, restored as index 0 of 1, and its issue's content is
        // updated before the final NoError.
        assertEquals("[retrieved 1, restoring 0/1, content i102]", awaitEvent("restored " + ConnectionErrorType.NoError).toString());
        assertTrue(_kit.getIssue("i102").isAcquired());
    }

    @Test
    public void updatePricesForIssuesWritesTheStorePrices() throws Exception {
        connect();
        // The kit asks for the paid issues' and products' prices once the issues are loaded.
        waitFor(() -> _kit.getIssue("i201").getPrice() != null && _kit.getProductWithSku(SKU_SUB).getPrice() != null);
        // contains rather than equals, because the stored price is a formatted string around the
        // amount.
        assertTrue(_kit.getProductWithSku(SKU_SUB).getPrice().contains("9.99"));

        Issue issue = _kit.getIssue("i102");
        issue.setPrice(null);
        // With the stored price cleared and saved, the non-null price awaited below can only come
        // from updatePricesForIssues.
        _kit.saveIssue(issue);
        KioskKitProductController.getInstance().updatePricesForIssues(_app, new HashSet<String>(Arrays.asList(SKU_102, SKU_201)));
        waitFor(() -> _kit.getIssue("i102").getPrice() != null);
        assertTrue(_kit.getIssue("i102").getPrice().contains("2.99"));
        // The formatted price from the product controller must match the one saved on the issue.
        assertEquals(_kit.getIssue("i102").getPrice(), KioskKitProductController.getInstance().getFormatedPriceForIssue(_app, _kit.getIssue("i102")));
        assertTrue(_kit.getIssue("i201").getPrice().contains("1.99"));
        // i101 is free, so it never receives a price.
        assertNull(_kit.getIssue("i101").getPrice());
    }

    @Test
    public void amazonPricesReachTheIssuesAndTheProducts() throws Exception {
        // Saved so the finally block can put back the market type id for later tests.
        String marketTypeId = ConnectionGlobals.MARKET_TYPE_ID;
        Field instance = KioskKitController.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        try {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
            // Clearing the private static _instance makes the next getInstance build a new
            // controller after the market type id has changed.
            instance.set(null, null);
            _kit = KioskKitController.getInstance(_app);
            // Only the controller listener is registered on the new instance, which is enough for
            // connect's "list" event.
            _kit.addKioskKitControllerListener(_listener);
            connect();
            waitFor(() -> _kit.getIssue("i102").getPrice() != null && _kit.getProductWithSku(SKU_SUB).getPrice() != null);
            assertEquals("Amazon Appstore", _kit.getInAppStoreDisplayName());
        } finally {
            // Only the market type id is put back; _instance stays the controller built here.
            ConnectionGlobals.MARKET_TYPE_ID = marketTypeId;
        }
    }

    @Test
    public void demoModeAndAnEmptyStoreAreToldAsErrors() throws Exception {
        _server.stop();
        // A new data directory with four property files copied from the default set, plus an
        // application file written with demo=true and an empty issues file.
        Path data = Files.createTempDirectory("server");
        for (String name : new String[] { "titles", "products", "featured", "accounts" }) {
            Files.copy(Paths.get(PublisherServer.DEFAULT_DATA_DIR, name + ".properties"), data.resolve(name + ".properties"));
        }
        Files.write(data.resolve("application.properties"), "applicationId=com.bibliotecanacional.ebooks\ndemo=true\n".getBytes());
        Files.write(data.resolve("issues.properties"), new byte[0]);
        // Same default port as before, so the kit reaches the new server without any other change.
        _server = PublisherServer.start(PublisherServer.DEFAULT_PORT, data.toFile());
        _kit.connect();
        // The events before NoIssuesError must be exactly the DemoEnable error, a list and a
        // subscriptions update, in that order.
        assertEquals("[error " + ConnectionErrorType.DemoEnable + ", list, subscriptions]", awaitEvent("error " + ConnectionErrorType.NoIssuesError).toString());
    }

    @Test
    public void multiPartSourcesOnlyWithMultiPartAccess() throws Exception {
        connect();
        SourceIssueListener sourceListener = new SourceIssueListener() {

            @Override
            public void onIssueSourceFinished(String issueId, String source, String hash, String kind, ConnectionError error,
                    List<ZavePart> parts) {
                // Each source result becomes "<error type> <kind> <part count>", for example
                // "NoError MULTI_PART 2".
                _events.add(error.getType() + " " + kind + " " + parts.size());
            }
        };
        // A static flag shared by all tests, so it is saved here and restored in finally.
        boolean multiPartAccess = KioskKitController.MULTI_PART_ACCESS;
        try {
            KioskKitController.MULTI_PART_ACCESS = false;
            _kit.requestSourceForIssue("i103", null, sourceListener);
            // With the flag off, i103's source comes back as DEFAULT with no parts; with it on,
            // the same issue gives MULTI_PART with two parts.
            awaitEvent("NoError DEFAULT 0");
            KioskKitController.MULTI_PART_ACCESS = true;
            _kit.requestSourceForIssue("i103", null, sourceListener);
            awaitEvent("NoError MULTI_PART 2");
        } finally {
            KioskKitController.MULTI_PART_ACCESS = multiPartAccess;
        }
    }

    @Test
    public void savingANullKindKeepsTheStoredKind() throws Exception {
        connect();
        // The same Issue object is edited and saved three times, and each check reads the kit's
        // stored copy through getIssue.
        Issue issue = _kit.getIssue("i103");
        issue.setKind("MULTI_PART");
        _kit.saveIssue(issue);

        issue.setKind(null);
        _kit.saveIssue(issue);
        assertEquals("MULTI_PART", _kit.getIssue("i103").getKind());
        // The server's issue list has no kind either.
        _kit.requestAllTitles();
        awaitEvent("list");
        assertEquals("MULTI_PART", _kit.getIssue("i103").getKind());

        // A non-null kind does replace the stored one.
        issue.setKind("DEFAULT");
        _kit.saveIssue(issue);
        assertEquals("DEFAULT", _kit.getIssue("i103").getKind());
    }
}
