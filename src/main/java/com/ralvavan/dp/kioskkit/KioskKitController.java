/*
 * Coordinates the kiosk: it copies the server's titles, products and issues into the local
 * database, runs store purchases and restores through InAppManager, and has the server check their
 * receipts. connect opens the session. loadTitles then stores titles and products, loadIssues
 * walks the titles one request at a time, and issuesLoaded notifies listeners and asks the store
 * for prices. A paid issue is marked buying, then acquired once the server accepts its receipt.
 * One instance per application context holds the shared flags, such as _connected,
 * _billingSupported and _restoring.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.product.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.utils.SafeHandler;
import com.bibliotecanacional.ebooks.android.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kiosk's facade between the screens and the publisher's server (ConnectionHelper), the store
 * (InAppManager) and the local database (KioskKitDataController). Listeners are called on the main
 * thread.
 */
public class KioskKitController {

    /**
     * Logs the kit's steps when true.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * When true, issues are fetched in parts when the server has them so; otherwise each zave
     * comes in one piece.
     */
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Asset holding the app's credentials for the publisher's server.
     */
    private static final String CERTIFICATE_ASSET = "certificate.properties";

    private static final String TAG = "KioskKitController";
    /**
     * Name of the private preferences file, which here holds only the "remember me" flag.
     */
    private static final String PREFERENCES = "kioskkit";
    private static final String PREF_USER_DATA_PERSISTENT = "userDataPersistent";

    /**
     * Shared by every instance and created once by initHandler. Callbacks that arrive from the
     * store are posted through it, and so is the isInitialized answer after initialization.
     */
    private static Handler sHandler;

    /**
     * The single controller. getInstance replaces it when given a different application context.
     */
    private static KioskKitController _instance;

    private Context _context;
    private KioskKitDataController _dataController;
    private ConnectionHelper _connectionHelper;
    private InAppManager _inAppManager;
    private SharedPreferences _preferences;

    /**
     * Set once ConnectionHelper answered its initialization; _initialized holds the answer.
     */
    private boolean _initializationDone;
    private boolean _initialized;
    /**
     * Listeners waiting for the initialization answer. They are called once and then cleared.
     * Listeners that arrive after the answer are served through sHandler instead.
     */
    private List<OnKioskKitInitializedListener> _initializedListeners = new ArrayList<OnKioskKitInitializedListener>();

    /**
     * The store's answer whether it can bill on this device.
     */
    private boolean _billingSupported;
    /**
     * Set once a session opens, including in demonstration mode, and never cleared in this class.
     * requestAllTitles uses it to skip reconnecting.
     */
    private boolean _connected;
    /**
     * Keeps registerForPush from registering twice. It is reset only when the push service fails
     * to register, so the next connect tries again.
     */
    private boolean _pushRegistered;
    /**
     * True from the start of a restore until its last transaction is answered or the store fails.
     */
    private boolean _restoring;
    /**
     * The price requests not answered yet, the one sent first.
     */
    private List<Runnable> _priceRequests = new ArrayList<Runnable>();

    /**
     * Copy-on-write lists let a listener add or remove itself during a callback, because every
     * loop iterates over a snapshot.
     */
    private CopyOnWriteArrayList<KioskKitControllerListener> _listeners = new CopyOnWriteArrayList<KioskKitControllerListener>();
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _subscriptionsListeners = new CopyOnWriteArrayList<KioskKitSubscriptionsListener>();

    public static synchronized KioskKitController getInstance(Context context) {
        // The handler is created before any instance exists, so isInitialized and the store
        // callbacks always find sHandler set.
        initHandler();
        Context appContext = context.getApplicationContext();
        // A different application context builds a fresh controller with its own flags and
        // listener lists. The old controller and its listeners are dropped.
        if (_instance == null || _instance._context != appContext) {
            _instance = new KioskKitController(appContext);
        }
        return _instance;
    }

    /**
     * Creates the main thread handler the kit posts its callbacks with.
     */
    public static synchronized void initHandler() {
        if (sHandler == null) {
            sHandler = SafeHandler.getInstance().createHandler();
        }
    }

    private KioskKitController(Context context) {
        _context = context;
        _preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        _dataController = new KioskKitDataController(context);

        // The store profile depends only on ConnectionGlobals.MARKET_TYPE_ID; see
        // getInAppStoreProfile.
        InAppManagerFactory.InAppStoreProfile profile = getInAppStoreProfile();
        _inAppManager = InAppManagerFactory.getInAppManager(context, profile);
        // The factory may return no manager. In that case _billingSupported stays false, and every
        // store method checks that flag before it touches _inAppManager.
        if (_inAppManager != null) {
            _inAppManager.requestInAppBillingSupported(new InAppManager.InAppBillingSupportedListener() {

                @Override
                public void onInAppBillingSupported(InAppManager inAppManager, boolean inAppBillingSupported, boolean isSandboxMode) {
                    log("in-app billing supported: " + inAppBillingSupported + (isSandboxMode ? " (sandbox)" : ""));
                    // Until this answer arrives, _billingSupported is false, so early paid
                    // purchases and price requests are refused with NotInitializedError.
                    _billingSupported = inAppBillingSupported;
                }
            });
        }

        _connectionHelper = ConnectionHelper.getInstance(context);
        _connectionHelper.initialize(CERTIFICATE_ASSET, new OnConnectionHelperInitializedListener() {

            @Override
            public void onConnectionHelperInitialized(boolean isInitialized) {
                log("initialized: " + isInitialized);
                _initialized = isInitialized;
                // Both flags are set before the loop. An isInitialized call made from inside a
                // callback is then posted through sHandler rather than added to the list being
                // iterated.
                _initializationDone = true;
                for (OnKioskKitInitializedListener listener : _initializedListeners) {
                    listener.onKioskKitInitialized(isInitialized);
                }
                // Clearing the list means each waiting listener hears the answer only once.
                _initializedListeners.clear();
            }
        });
    }

    private static void log(String message) {
        if (LOG_ENABLE) {
            Log.d(TAG, message);
        }
    }

    private ConnectionError error(ConnectionErrorType type) {
        // Errors built here come from the factory, so they carry the localized message for their
        // type.
        return ConnectionErrorFactory.getInstance(_context).getError(type);
    }

    private static boolean succeeded(ConnectionError error) {
        // Only NoError counts as success. DemoEnable and UserCancelNoError fail this test.
        return error.getType() == ConnectionErrorType.NoError;
    }

    /**
     * Tells the listener (at once if initialization is over) whether the kit could be
     * initialized.
     */
    public void isInitialized(final OnKioskKitInitializedListener listener) {
        // Even after the answer is known, the listener is called through sHandler, so the callback
        // always comes after isInitialized has returned.
        if (_initializationDone) {
            sHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onKioskKitInitialized(_initialized);
                }
            });
        } else {
            _initializedListeners.add(listener);
        }
    }

    public void addKioskKitControllerListener(KioskKitControllerListener listener) {
        // The contains check prevents duplicates, so a listener registered twice is still called
        // once per event.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener listener) {
        if (!_subscriptionsListeners.contains(listener)) {
            _subscriptionsListeners.add(listener);
        }
    }

    public void removeKioskKitControllerListener(KioskKitControllerListener listener) {
        _listeners.remove(listener);
    }

    public void removeKioskKitSubscriptionsListener(KioskKitSubscriptionsListener listener) {
        _subscriptionsListeners.remove(listener);
    }

    /**
     * The perform methods call every listener directly on the calling thread, in registration
     * order.
     */
    private void performError(ConnectionError error) {
        for (KioskKitControllerListener listener : _listeners) {
            listener.onError(this, error);
        }
    }

    private void performIssueListUpdated() {
        for (KioskKitControllerListener listener : _listeners) {
            listener.onIssueListUpdated(this);
        }
    }

    private void performIssueContentUpdated(Issue issue) {
        for (KioskKitControllerListener listener : _listeners) {
            listener.onIssueContentUpdated(this, issue);
        }
    }

    private void performSubscriptionsUpdated() {
        for (KioskKitSubscriptionsListener listener : _subscriptionsListeners) {
            listener.onSubscriptionsUpdated();
        }
    }

    /*
     * Connection and issue list
     */

    public boolean isConnected() {
        return _connected;
    }

    /**
     * Opens the device's session with the server, then loads the titles and their issues
     * (onIssueListUpdated, or onError) and registers the device for push. In demonstration mode
     * the issues load and onError hears DemoEnable as well.
     */
    public void connect() {
        _connectionHelper.connect(new OnConnectionEstablishedListener() {

            @Override
            public void onConnectionEtablished(ConnectionError error) {
                log("connected: " + error);
                // DemoEnable counts as a working session. The kit connects, registers for push and
                // starts loading titles, then still reports DemoEnable through onError.
                if (succeeded(error) || error.getType() == ConnectionErrorType.DemoEnable) {
                    _connected = true;
                    // Push registration and title loading start together, and neither waits for
                    // the other.
                    registerForPush();
                    loadTitles();
                    if (!succeeded(error)) {
                        performError(error);
                    }
                } else {
                    performError(error);
                }
            }
        });
    }

    /**
     * Loads the titles and their issues again (connecting first when needed).
     */
    public void requestAllTitles() {
        // Without a session this connects first, and connect loads the titles once the session
        // opens.
        if (_connected) {
            loadTitles();
        } else {
            connect();
        }
    }

    private void registerForPush() {
        if (_pushRegistered) {
            return;
        }
        // The flag is set before the asynchronous registration, so a second connect while it runs
        // does not start another one.
        _pushRegistered = true;
        final String senderId = _context.getString(R.string.afdptek_public_push_sender_id);
        new PushManagerFactory().createPushManager(_context, new PushManagerFactory.OnPushManagerInitializedListener() {

            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                pushManager.requestRegister(senderId, new PushManager.PushRegisterListener() {

                    @Override
                    public void onPushRegisterCompleted(String token) {
                        // The token is sent to the server, and the result is only logged. A
                        // refusal here leaves _pushRegistered set.
                        _connectionHelper.subscribeToNotifications(token, null, new OnNotificationSubscribedListener() {

                            @Override
                            public void onNotificationSubscribed(ConnectionError error) {
                                log("push subscription: " + error);
                            }
                        });
                    }

                    @Override
                    public void onPushRegisterFailed(int errorCode) {
                        log("push register failed: " + errorCode);
                        // Clearing the flag lets the next connect try to register again.
                        _pushRegistered = false;
                    }
                });
            }
        });
    }

    private void loadTitles() {
        _connectionHelper.getAllTitles(new AllTitlesListener() {

            @Override
            public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                // On failure the titles, products and issues keep their stored values, and loading
                // stops here.
                if (!succeeded(error)) {
                    performError(error);
                    return;
                }
                for (TitleInfo titleInfo : allTitles) {
                    // Titles are upserted by id and never deleted here, so a title the server no
                    // longer lists stays in the database.
                    Title title = new Title(titleInfo.getId(), titleInfo.getName());
                    _dataController.getTitleDao().createOrUpdate(title);
                    for (ProductInfo productInfo : titleInfo.getProducts()) {
                        Product product = new Product(productInfo.getSku(), productInfo.getName(), productInfo.getType(), title);
                        // ProductInfo carries no price. The price last stored for this SKU is
                        // copied onto the new Product before it replaces the stored row.
                        Product stored = getProductWithSku(productInfo.getSku());
                        if (stored != null) {
                            product.setPrice(stored.getPrice());
                        }
                        saveProduct(product);
                    }
                }
                // Issues are loaded title by title, starting at index 0 with an empty list of lost
                // issues.
                loadIssues(allTitles, 0, new ArrayList<Issue>());
            }
        });
    }

    /**
     * Stores the issues of the titles from index on, then tells the listeners (onError hears
     * NoIssuesError when there is no issue).
     *
     * @param lost issues that were acquired and no longer are
     */
    private void loadIssues(final List<TitleInfo> titles, final int index, final List<Issue> lost) {
        // The recursion ends when every title is done. With no titles at all, issuesLoaded runs at
        // once.
        if (index == titles.size()) {
            issuesLoaded(lost);
            return;
        }
        // A title's request is sent only after the previous one answered. Only one request is in
        // flight, and lost collects issues across all titles.
        _connectionHelper.getIssuesForTitle(titles.get(index).getId(), null, ConnectionGlobals.IssueAvailability.All,
                new AllIssuesListener() {

                    @Override
                    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error) {
                        // An error ends the chain: later titles are not requested and issuesLoaded
                        // is not called, so listeners hear only onError.
                        if (!succeeded(error)) {
                            performError(error);
                            return;
                        }
                        for (IssueInfo info : allIssues) {
                            // The stored row is the starting point so its acquired state can be
                            // compared after update. A new Issue starts from its defaults.
                            Issue issue = getIssue(info.getId());
                            if (issue == null) {
                                issue = new Issue();
                            }
                            boolean wasAcquired = issue.isAcquired();
                            issue.update(titleId, info);
                            _dataController.getIssueDao().createOrUpdate(issue);
                            // An issue acquired before this load but not after it goes to lost.
                            // For example, issues acquired through an account go there after an
                            // unlink, when this reload runs.
                            if (wasAcquired && !issue.isAcquired()) {
                                lost.add(issue);
                            }
                        }
                        loadIssues(titles, index + 1, lost);
                    }
                });
    }

    private void issuesLoaded(List<Issue> lost) {
        log("issues loaded");
        // canRemoveDataForIssue is called only when something was lost, once per listener with the
        // whole list.
        if (!lost.isEmpty()) {
            for (KioskKitControllerListener listener : _listeners) {
                listener.canRemoveDataForIssue(lost);
            }
        }
        performIssueListUpdated();
        performSubscriptionsUpdated();
        // The update callbacks come first, so with an empty database listeners hear
        // onIssueListUpdated and then NoIssuesError.
        if (_dataController.getIssueDao().countOf() == 0) {
            performError(error(ConnectionErrorType.NoIssuesError));
        }

        // Prices are asked for paid issues only: freeFilter(false) matches the rows whose free
        // column is false. Products are always included. An empty SKU set sends no request.
        if (canRetrievePrices()) {
            Set<String> issueSkus = new HashSet<String>();
            for (Issue issue : getIssues(-1, freeFilter(false))) {
                issueSkus.add(issue.getSku());
            }
            Set<String> productSkus = new HashSet<String>();
            for (Product product : getSubscriptionProducts()) {
                productSkus.add(product.getSku());
            }
            if (!issueSkus.isEmpty()) {
                KioskKitProductController.getInstance().updatePricesForIssues(_context, issueSkus);
            }
            if (!productSkus.isEmpty()) {
                KioskKitProductController.getInstance().updatePricesForProducts(_context, productSkus);
            }
        }
    }

    /**
     * Builds a one-entry getIssues filter on the Issue column named free.
     */
    private static HashMap<String, Object> freeFilter(boolean free) {
        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put("free", free);
        return filter;
    }

    /*
     * Database
     */

    /**
     * @return every stored issue, the latest published first
     */
    public List<Issue> getAllIssues() {
        return getIssues(-1, null);
    }

    /**
     * @param limit the most issues returned; 0 or less for all
     * @param filter column names of Issue with the value each must have; null or empty for all
     * @return the matching issues, the latest published first
     * @throws IllegalArgumentException when the filter names an unknown column
     */
    public List<Issue> getIssues(int limit, HashMap<String, Object> filter) {
        // Each filter entry becomes an equality on its column, joined by and. For example, entries
        // a=1 and b=2 give WHERE a = ? AND b = ?, in HashMap iteration order.
        QueryBuilder<Issue, String> query = _dataController.getIssueDao().queryBuilder();
        try {
            if (filter != null && !filter.isEmpty()) {
                Where<Issue, String> where = query.where();
                boolean first = true;
                for (Map.Entry<String, Object> condition : filter.entrySet()) {
                    // and() goes only between conditions, never before the first.
                    if (!first) {
                        where.and();
                    }
                    where.eq(condition.getKey(), new SelectArg(condition.getValue()));
                    first = false;
                }
            }
            // A limit of 0 or less leaves the query unbounded; getAllIssues passes -1.
            if (limit > 0) {
                query.limit((long) limit);
            }
            // The sort is the same whatever the filter: newest publicationDate first.
            query.orderBy("publicationDate", false);
            return query.query();
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so callers need no try block, but a database
            // failure still reaches them.
            throw new IllegalStateException("Cannot read the issues", e);
        }
    }

    /**
     * @return the stored issue, or null
     */
    public Issue getIssue(String issueId) {
        return _dataController.getIssueDao().queryForId(issueId);
    }

    /**
     * @return the stored issues whose SKU is in skus
     */
    public List<Issue> getIssuesWithSkus(Set<String> skus) {
        // A null or empty set returns a fresh empty list without any query.
        if (skus == null || skus.isEmpty()) {
            return new ArrayList<Issue>();
        }
        try {
            List<SelectArg> args = new ArrayList<SelectArg>();
            // Each SKU is bound as a SelectArg, so the values go in as query parameters, not as
            // text in the SQL.
            for (String sku : skus) {
                args.add(new SelectArg(sku));
            }
            return _dataController.getIssueDao().queryBuilder().where().in("sku", args).query();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the issues", e);
        }
    }

    /**
     * @return the stored titles, each with its products
     */
    public List<Title> getTitles() {
        return _dataController.getTitleDao().queryForAll();
    }

    /**
     * @return the stored product, or null
     */
    public Product getProductWithSku(String sku) {
        return _dataController.getProductDao().queryForId(sku);
    }

    /**
     * Unlike saveIssues, this saves silently and notifies no listener.
     */
    public void saveIssue(Issue issue) {
        _dataController.getIssueDao().createOrUpdate(issue);
    }

    /**
     * Saves the issues and, when there were any, tells the listeners that the list changed.
     */
    public void saveIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            _dataController.getIssueDao().createOrUpdate(issue);
        }
        if (!issues.isEmpty()) {
            performIssueListUpdated();
        }
    }

    public void saveProduct(Product product) {
        _dataController.getProductDao().createOrUpdate(product);
    }

    /*
     * Issue content
     */

    /**
     * @return the URL of the issue's cover in its own size
     */
    public String getThumbUrlForIssue(String issueId) {
        // A null size asks ConnectionHelper for the cover URL without a size.
        return _connectionHelper.getCoverUrlForIssue(issueId, null);
    }

    /**
     * @return the URL of the issue's cover in the given size (pixels)
     */
    public String getThumbUrlForIssue(String issueId, Point size) {
        return _connectionHelper.getCoverUrlForIssue(issueId, size);
    }

    /**
     * Asks the server where the issue's zave is; in parts only when MULTI_PART_ACCESS.
     *
     * @param version the version wanted; null for the current one
     */
    public void requestSourceForIssue(String issueId, String version, SourceIssueListener listener) {
        // With MULTI_PART_ACCESS the kind is null, so the answer may be DEFAULT or MULTI_PART.
        // Otherwise only KIND_DEFAULT is asked for.
        _connectionHelper.getSourceForIssue(issueId, version, MULTI_PART_ACCESS ? null : ConnectionHelper.KIND_DEFAULT, listener);
    }

    /*
     * Store
     */

    private InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        // A MARKET_TYPE_ID equal to "4" selects the AMAZON profile. Any other value, null
        // included, selects GOOGLE.
        return "4".equals(ConnectionGlobals.MARKET_TYPE_ID) ? InAppManagerFactory.InAppStoreProfile.AMAZON
                : InAppManagerFactory.InAppStoreProfile.GOOGLE;
    }

    public String getInAppStoreDisplayName() {
        // Null when the factory produced no store manager.
        return _inAppManager == null ? null : _inAppManager.getInAppStoreProfile().getDisplayName();
    }

    public boolean canRestoreInAppTransactions() {
        // _billingSupported is tested first, so a null _inAppManager is never dereferenced. The
        // result is false until the store answers.
        return _billingSupported && _inAppManager.isRestoreTransactionsEnabled();
    }

    public boolean canRetrievePrices() {
        return _billingSupported && _inAppManager.isItemDataSupported();
    }

    /**
     * Asks the store for the items' data (prices). A store may keep one listener only, so a
     * request waits until the store answered the ones before it.
     */
    public void retrievePrice(final Set<String> skus, final KioskKitRetrievePriceListener listener) {
        // The refusal comes at once, on the caller's thread and not through sHandler, with an
        // empty list and NotInitializedError.
        if (!canRetrievePrices()) {
            listener.onPricesRetrieved(new ArrayList<ItemData>(), error(ConnectionErrorType.NotInitializedError));
            return;
        }
        // Requests wait in _priceRequests, and only the head of the queue talks to the store.
        _priceRequests.add(new Runnable() {

            @Override
            public void run() {
                _inAppManager.requestItemData(skus, new InAppManager.InAppBillingItemDatasListener() {

                    @Override
                    public void onItemDataReceived(final List<ItemData> itemDatas) {
                        // The store's answer is posted to sHandler. There the listener hears it
                        // first, then the finished head is removed and the next queued request
                        // starts.
                        sHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onPricesRetrieved(itemDatas, error(ConnectionErrorType.NoError));
                                // Index 0 is always the request that just answered, because only
                                // the head is ever run.
                                _priceRequests.remove(0);
                                if (!_priceRequests.isEmpty()) {
                                    _priceRequests.get(0).run();
                                }
                            }
                        });
                    }
                });
            }
        });
        // Only a request that is alone in the queue starts here; others wait their turn. For
        // example, with three calls in a row, the first runs at once, the second when the first
        // answers, and the third after the second.
        if (_priceRequests.size() == 1) {
            _priceRequests.get(0).run();
        }
    }

    /**
     * Buys an issue: a free one is added to the account through the server; a paid one is bought
     * through the store, whose receipt the server then checks. The issue is acquired in the
     * database on success.
     *
     * @return NoError when the purchase started (its result goes to the listener), else why it
     *         could not start
     */
    public ConnectionError buyIssue(Context context, final Issue issue, final KioskKitPurchaseListener listener) {
        // The checks run before any state changes, so a refused purchase leaves the issue
        // untouched.
        if (issue.isAcquired()) {
            return error(ConnectionErrorType.IssueAlreadyBoughtError);
        }
        // Free issues need no billing support. Paid ones are refused until the store has said it
        // can bill.
        if (!issue.isFree() && !_billingSupported) {
            return error(ConnectionErrorType.NotInitializedError);
        }
        // The buying flag is saved before the asynchronous request, so the database shows the
        // purchase in progress until issueBought clears it.
        issue.setBuying(true);
        saveIssue(issue);

        final String issueId = issue.getId();
        if (issue.isFree()) {
            // A free issue goes straight to the server with no receipt, signature or API version,
            // and not in sandbox mode. No store request id exists, so the listener gets null.
            _connectionHelper.addIssueToCurrentAccount(issueId, null, null, null, false, new OnIssueAddedListener() {

                @Override
                public void onIssueAdded(String addedIssueId, ConnectionError error, String receipt) {
                    issueBought(issueId, null, error, false, listener);
                }
            });
            // NoError only means the purchase started; the outcome reaches the listener later.
            return error(ConnectionErrorType.NoError);
        }

        // The payload ties the store purchase to this issue and its title.
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put(InAppManager.DEVELOPER_PAYLOAD_ISSUE_ID, issueId);
        payload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, issue.getTitleId());
        // Issues are bought as the inapp item type. IssueAlreadyBoughtError is the type the
        // store's already-purchased codes map to, and it also makes an invalid SKU map to
        // UnknownIssueError.
        _inAppManager.requestPurchase(issue.getSku(), InAppManager.InAppItemType.inapp, payload,
                new StorePurchaseListener(ConnectionErrorType.IssueAlreadyBoughtError, listener) {

                    @Override
                    void validate(final PurchaseData data) {
                        // The store receipt goes to the server, which decides whether the issue is
                        // added. The store's request id is kept for the listener.
                        _connectionHelper.addIssueToCurrentAccount(issueId, data.getReceipJson(), data.getSignature(),
                                data.getApiVersion(), data.isSandboxMode(), new OnIssueAddedListener() {

                                    @Override
                                    public void onIssueAdded(String addedIssueId, ConnectionError error, String receipt) {
                                        issueBought(issueId, data.getRequestId(), error, false, listener);
                                    }
                                });
                    }

                    @Override
                    void failed(ConnectionError error, boolean errorMessageAlreadyShown) {
                        issueBought(issueId, null, error, errorMessageAlreadyShown, listener);
                    }
                });
        return error(ConnectionErrorType.NoError);
    }

    /**
     * Ends an issue purchase: clears its buying state, acquires it on success and tells the
     * listener.
     */
    private void issueBought(String issueId, String requestId, ConnectionError error, boolean errorMessageAlreadyShown,
            KioskKitPurchaseListener listener) {
        // The row is read again, so the caller's Issue object is never changed. If the row is gone
        // by now, only the database update is skipped.
        Issue stored = getIssue(issueId);
        if (stored != null) {
            stored.setBuying(false);
            // Acquired can only be set here, never cleared. A failed purchase of an issue already
            // marked acquired keeps it acquired.
            stored.setAcquired(stored.isAcquired() || succeeded(error));
            saveIssue(stored);
        }
        if (succeeded(error)) {
            // The listener hears the success before onIssueContentUpdated, which fires only when
            // the row exists.
            listener.onPurchaseCompleted(requestId, issueId);
            if (stored != null) {
                performIssueContentUpdated(stored);
            }
        } else {
            listener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
        }
    }

    /**
     * Hears a store purchase: hands a paid one to validate, maps a store error to a
     * ConnectionError for failed.
     */
    private abstract class StorePurchaseListener implements InAppManager.InAppBillingPurchaseListener {

        /**
         * Besides being the already-bought error, this type tells an issue purchase from a
         * subscription when an invalid SKU is mapped.
         */
        private ConnectionErrorType _alreadyBoughtType;
        protected KioskKitPurchaseListener _listener;

        StorePurchaseListener(ConnectionErrorType alreadyBoughtType, KioskKitPurchaseListener listener) {
            _alreadyBoughtType = alreadyBoughtType;
            _listener = listener;
        }

        abstract void validate(PurchaseData data);

        abstract void failed(ConnectionError error, boolean errorMessageAlreadyShown);

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            // Every store purchase goes to validate, and this always returns true.
            validate(purchaseData);
            return true;
        }

        @Override
        public void onInAppPurchaseValidated(String requestId, String receipt) {
            log("store validated " + requestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppErrorCode, String inAppErrorMessage, boolean isTransactionCancelled) {
            ConnectionErrorType type;
            // Store codes are mapped to error types. For example, INAPP_ERROR_SKU_INVALID during
            // buySubscription gives UnknownProductError. Any code not listed becomes ServerError.
            switch (inAppErrorCode) {
            case InAppManager.INAPP_ERROR_USER_CANCEL:
                type = ConnectionErrorType.UserCancelNoError;
                break;
            case InAppManager.INAPP_ERROR_ALREADY_PURCHASED:
            case InAppManager.INAPP_ERROR_CONSUMABLE_ALREADY_PURCHASED:
                type = _alreadyBoughtType;
                break;
            case InAppManager.INAPP_ERROR_SKU_INVALID:
                type = _alreadyBoughtType == ConnectionErrorType.IssueAlreadyBoughtError ? ConnectionErrorType.UnknownIssueError
                        : ConnectionErrorType.UnknownProductError;
                break;
            default:
                type = ConnectionErrorType.ServerError;
            }
            // The store's own message is used when it is not empty; otherwise the localized
            // message of the mapped type is used.
            ConnectionError error = inAppErrorMessage == null || inAppErrorMessage.length() == 0 ? error(type)
                    : new ConnectionError(type, inAppErrorMessage);
            failed(error, isTransactionCancelled);
        }
    }

    /*
     * Subscriptions
     */

    /**
     * @return true when a title sells a subscription product
     */
    public boolean hasSubscriptions() {
        // Counts product rows across all titles. This class never deletes products, so one the
        // server no longer lists still counts.
        return _dataController.getProductDao().countOf() > 0;
    }

    /**
     * @return the subscription products of every title, with their store prices once retrieved
     */
    public List<Product> getSubscriptionProducts() {
        return _dataController.getProductDao().queryForAll();
    }

    /**
     * Buys a subscription product through the store (as a subscription unless its type is
     * "inapp"); the server checks the receipt and makes the title's issues acquired, then the
     * issues are loaded again. The listener's productId is the product's SKU.
     *
     * @return NoError when the purchase started, else why it could not start
     */
    public ConnectionError buySubscription(Context context, final Product product, final KioskKitPurchaseListener listener) {
        // Only billing support is checked. Unlike buyIssue, nothing is written to the database
        // before the purchase completes.
        if (!_billingSupported) {
            return error(ConnectionErrorType.NotInitializedError);
        }
        final String sku = product.getSku();
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put(InAppManager.DEVELOPER_PAYLOAD_SUBSCRIPTION_ID, sku);
        // A product without a title sends no title id in the payload.
        if (product.getTitle() != null) {
            payload.put(InAppManager.DEVELOPER_PAYLOAD_TITLE_ID, product.getTitle().getId());
        }
        // Only a type exactly equal to "inapp" is bought as inapp. "subs", null and every other
        // value are bought as a subscription.
        InAppManager.InAppItemType itemType = InAppManager.InAppItemType.inapp.name().equals(product.getType())
                ? InAppManager.InAppItemType.inapp : InAppManager.InAppItemType.subs;
        _inAppManager.requestPurchase(sku, itemType, payload,
                new StorePurchaseListener(ConnectionErrorType.SubscriptionAlreadyBoughtError, listener) {

                    @Override
                    void validate(final PurchaseData data) {
                        _connectionHelper.addSubscriptionToCurrentAccount(sku, data.getReceipJson(), data.getSignature(),
                                data.getApiVersion(), data.isSandboxMode(), new OnSubscriptionAddedListener() {

                                    @Override
                                    public void onSubscriptionAdded(String addedSku, ConnectionError error, String receipt) {
                                        // On success the subscription listeners are told, and the
                                        // titles are reloaded so the issues the server now marks
                                        // acquired reach the database.
                                        if (succeeded(error)) {
                                            listener.onPurchaseCompleted(data.getRequestId(), sku);
                                            performSubscriptionsUpdated();
                                            requestAllTitles();
                                        } else {
                                            // A server refusal still carries the store's request
                                            // id. A store failure, handled below, has none.
                                            listener.onPurchaseFailed(data.getRequestId(), error, false);
                                        }
                                    }
                                });
                    }

                    @Override
                    void failed(ConnectionError error, boolean errorMessageAlreadyShown) {
                        listener.onPurchaseFailed(null, error, errorMessageAlreadyShown);
                    }
                });
        return error(ConnectionErrorType.NoError);
    }

    /*
     * Account
     */

    public boolean isLinked() {
        return _connectionHelper.isLinked();
    }

    /**
     * @return the login of the linked account, or null
     */
    public String getLinkedLogin() {
        return _connectionHelper.getLinkedLogin();
    }

    /**
     * Links the device to an account (kept in later sessions when the user data is persistent),
     * then loads the issues again. The listeners hear onLoginCompleted or onLoginFailed.
     */
    public void link(String login, String password) {
        // The persistence flag is read now and sent along with the credentials.
        _connectionHelper.connect(login, password, new OnConnectionEstablishedListener() {

            @Override
            public void onConnectionEtablished(ConnectionError error) {
                // Only NoError counts as a login, so DemoEnable here is reported through
                // onLoginFailed.
                if (succeeded(error)) {
                    for (KioskKitControllerListener listener : _listeners) {
                        listener.onLoginCompleted(KioskKitController.this);
                    }
                    // requestAllTitles connects first if no session was opened before.
                    requestAllTitles();
                } else {
                    for (KioskKitControllerListener listener : _listeners) {
                        listener.onLoginFailed(KioskKitController.this, error);
                    }
                }
            }
        }, isUserDataPersistent());
    }

    /**
     * Unlinks the device from its account, then loads the issues again (those acquired through
     * the account go to canRemoveDataForIssue).
     */
    public void unlink(final OnAccountUnlinkedListener listener) {
        _connectionHelper.unlink(new OnAccountUnlinkedListener() {

            @Override
            public void onAccountUnlinked(ConnectionError error) {
                // The reload runs only after a successful unlink. The caller's listener hears the
                // result either way, before that reload finishes.
                if (succeeded(error)) {
                    requestAllTitles();
                }
                listener.onAccountUnlinked(error);
            }
        });
    }

    /**
     * @return true when the account link is kept in later sessions ("remember me")
     */
    public boolean isUserDataPersistent() {
        return _preferences.getBoolean(PREF_USER_DATA_PERSISTENT, false);
    }

    public void setUserDataPersistent(boolean persistent) {
        // apply writes to disk asynchronously, but isUserDataPersistent sees the new value at
        // once.
        _preferences.edit().putBoolean(PREF_USER_DATA_PERSISTENT, persistent).apply();
    }

    /*
     * Restore
     */

    public boolean isTransactionsRestoring() {
        return _restoring;
    }

    /**
     * Gets the store's past transactions and sends each one to the server, which records its issue
     * or subscription again; then loads the issues again.
     */
    public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener listener) {
        // When restoring is impossible, both callbacks still come, posted through sHandler, with
        // an empty list and NotInitializedError. _restoring is never set.
        if (!canRestoreInAppTransactions()) {
            sHandler.post(new Runnable() {

                @Override
                public void run() {
                    ConnectionError error = error(ConnectionErrorType.NotInitializedError);
                    listener.onAllTransactionsRetrieved(new ArrayList<TransactionData>(), error);
                    listener.onAllTransactionsRestored(error);
                }
            });
            return;
        }
        // Set before the store call. It is cleared when the last transaction is answered, or in
        // onTransactionsFailed.
        _restoring = true;
        _inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {

            @Override
            public void onTransactionsRestored(final List<TransactionData> transactionDatas) {
                // The store's list is posted to sHandler, where the transactions are sent to the
                // server one after another from index 0.
                sHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onAllTransactionsRetrieved(transactionDatas, error(ConnectionErrorType.NoError));
                        restoreTransaction(transactionDatas, 0, 0, null, listener);
                    }
                });
            }

            @Override
            public void onTransactionsFailed(int errorCode, final String errorMessage) {
                sHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Every store failure is reported as ServerError, with the store's message
                        // when it has one.
                        ConnectionError error = errorMessage == null || errorMessage.length() == 0
                                ? error(ConnectionErrorType.ServerError) : new ConnectionError(ConnectionErrorType.ServerError, errorMessage);
                        _restoring = false;
                        listener.onAllTransactionsRetrieved(Collections.<TransactionData> emptyList(), error);
                        listener.onAllTransactionsRestored(error);
                    }
                });
            }
        });
    }

    /**
     * Sends the transaction at index, then the next ones.
     *
     * @param restored how many transactions the server took so far
     * @param firstError the first refusal so far, or null
     */
    private void restoreTransaction(final List<TransactionData> transactions, final int index, final int restored,
            final ConnectionError firstError, final KioskKitRestoreTransactionsListener listener) {
        if (index == transactions.size()) {
            _restoring = false;
            // Titles are reloaded only when the server took at least one transaction.
            if (restored > 0) {
                requestAllTitles();
            }
            ConnectionError error = firstError;
            // An empty list gives NoTransactionsToRestore. Otherwise the result is the first
            // refusal, or NoError if there was none. For example, with three transactions and the
            // second refused, restored ends at 2 and the result is the second one's error.
            if (transactions.isEmpty()) {
                error = error(ConnectionErrorType.NoTransactionsToRestore);
            } else if (error == null) {
                error = error(ConnectionErrorType.NoError);
            }
            listener.onAllTransactionsRestored(error);
            return;
        }
        TransactionData transaction = transactions.get(index);
        // Progress is reported before each server request, with a zero-based index and the total
        // count.
        listener.onTransactionRestoring(transaction, index, transactions.size());
        _connectionHelper.restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(),
                transaction.isSandboxMode(), new OnTransactionRestoredListener() {

                    @Override
                    public void onTransactionRestored(ConnectionError error, String issueId) {
                        boolean ok = succeeded(error);
                        // An issue is looked up only for a successful answer with an id. An id
                        // with no stored issue leaves the database unchanged.
                        Issue issue = ok && issueId != null ? getIssue(issueId) : null;
                        // An issue already acquired is neither saved nor announced again.
                        if (issue != null && !issue.isAcquired()) {
                            issue.setAcquired(true);
                            saveIssue(issue);
                            performIssueContentUpdated(issue);
                        }
                        // Failures do not stop the loop: the count grows only on success, and
                        // firstError keeps the earliest refusal.
                        restoreTransaction(transactions, index + 1, ok ? restored + 1 : restored,
                                firstError == null && !ok ? error : firstError, listener);
                    }
                });
    }
}
