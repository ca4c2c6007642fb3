/*
 * Turns each public call into a JSON POST to the configured server and hands the parsed outcome
 * back to a listener. initialize must run first to load the application id and server URL; until
 * it succeeds every request ends with NotInitializedError. All work goes to one daemon background
 * thread, so requests run one at a time in call order, and request opens the device session lazily
 * before sending. send does the HTTP exchange and maps the answer's error code to a
 * ConnectionErrorType, while fromJson turns the answer into the HashMap, ArrayList and String
 * values the Call parsers read. Results reach listeners through the main handler.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.product.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.product.UserSubscriptionsListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the publisher's server: device session, account link, titles, issues, sources, purchases,
 * subscriptions and notifications. Requests are JSON over HTTP, sent one after the other on a background
 * thread; every listener is called on the main thread.
 */
public class ConnectionHelper
{
    /**
     * Logs every request and answer when true.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Kind of a source whose zave comes in one piece.
     */
    public static final String KIND_DEFAULT = "DEFAULT";

    /**
     * Tag for log lines and also the name given to the background thread.
     */
    private static final String LOG_TAG = "ConnectionHelper";

    /**
     * The one helper for the current application context; getInstance replaces it when handed a
     * different application context.
     */
    private static ConnectionHelper _instance;

    /**
     * Application context, used for assets, the device id and error messages.
     */
    private final Context _context;
    /**
     * Handler obtained from SafeHandler through which every listener call is delivered.
     */
    private final Handler _mainHandler;
    /**
     * Single-thread executor shared by initialize, connect and request, so their tasks never
     * overlap and run in submission order.
     */
    private final ExecutorService _executor;

    // Written on the background thread; the server URL and the login are also read on the main thread
    private String _applicationId;
    /**
     * Ends with a slash once set, so paths such as api/connect are appended directly; null until
     * initialize succeeds.
     */
    private volatile String _serverUrl;
    /**
     * Null until a session is opened; cleared by initialize and by a NotConnectedError answer,
     * either of which makes the next request reopen the session.
     */
    private String _sessionId;
    /**
     * Set from the session answer and by a successful link, cleared by unlink and initialize; null
     * means no account is linked.
     */
    private volatile String _linkedLogin;

    /**
     * Work done on the background thread, whose result is then handed to a listener on the main thread.
     */
    private abstract class Call<T>
    {
        /** Builds the result from the server's answer (background thread). */
        abstract T parse(HashMap<String, Object> answer) throws Exception;

        /** Hands the result to the listener (main thread); result is null unless error is NoError or DemoEnable. */
        abstract void done(T result, ConnectionError error);
    }

    private ConnectionHelper(Context context)
    {
        // Only the handler and executor are built here; no session exists until connect or the
        // first request opens one.
        _context = context;
        _mainHandler = SafeHandler.getInstance().createHandler();
        _executor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, LOG_TAG);
                // A daemon thread does not keep the JVM from exiting while tasks are still queued.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * @param context any context of the application
     * @return the application's helper
     */
    public static synchronized ConnectionHelper getInstance(Context context)
    {
        // Keying on the application context lets every activity share one helper without the
        // helper retaining any activity.
        Context appContext = context.getApplicationContext();
        // Compared by identity: a different application context gets a new helper with its own
        // executor and no session or login.
        if (_instance == null || _instance._context != appContext)
            _instance = new ConnectionHelper(appContext);
        return _instance;
    }

    /**
     * Reads the certificate: a properties file holding applicationId and serverUrl.
     * @param certificatePath the path of the file, or the name of an asset of the application
     * @param listener told false when the file is missing, unreadable or incomplete
     */
    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener listener)
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean initialized = false;
                Properties certificate = new Properties();
                try
                {
                    File file = new File(certificatePath);
                    // A path naming an existing regular file is read from disk; anything else is
                    // opened as an asset name, and a missing asset throws an IOException handled
                    // below.
                    InputStream in = file.isFile() ? new FileInputStream(file) : _context.getAssets().open(certificatePath);
                    try
                    {
                        certificate.load(in);
                    }
                    finally
                    {
                        // Closed even when load fails, before the exception reaches the catch.
                        in.close();
                    }
                    // Missing keys default to empty, so an absent or blank value fails the check
                    // below.
                    String applicationId = certificate.getProperty("applicationId", "").trim();
                    String serverUrl = certificate.getProperty("serverUrl", "").trim();
                    // When either value is blank, the fields keep whatever an earlier successful
                    // initialize set, while the listener is told false.
                    if (applicationId.length() > 0 && serverUrl.length() > 0)
                    {
                        _applicationId = applicationId;
                        // Appends a slash when the configured value lacks one, so serverUrl plus a
                        // path never merges the last URL segment with the path.
                        _serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
                        // Dropping the session and login forces the next request to open a new
                        // session with the new application id and server.
                        _sessionId = null;
                        _linkedLogin = null;
                        initialized = true;
                    }
                }
                catch (IOException e)
                {
                    Log.w(LOG_TAG, "certificate " + certificatePath + " unreadable: " + e);
                }
                // Copied into a final local so the main-thread runnable can read it.
                final boolean result = initialized;
                _mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConnectionHelperInitialized(result);
                    }
                });
            }
        });
    }

    /**
     * Opens this device's session with the server.
     * @param listener told NoError, DemoEnable when the application runs in demonstration mode, or the failure
     */
    public void connect(final OnConnectionEstablishedListener listener)
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Always opens a new session, even when one exists, replacing the session id and
                // linked login with those of the answer.
                final ConnectionError error = openSession();
                _mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConnectionEtablished(error);
                    }
                });
            }
        });
    }

    /**
     * Links the device to an account (a session is opened first when there is none).
     * @param login the account's login (e-mail)
     * @param password the account's password
     * @param listener told NoError, or WrongLoginOrPasswordError, ...
     * @param persistent true to keep the link in the next sessions, false for this session only
     */
    public void connect(final String login, String password, final OnConnectionEstablishedListener listener, boolean persistent)
    {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("login", login);
        body.put("password", password);
        body.put("persistent", persistent);
        // Goes through request, so a session is opened first when none exists; login, password and
        // the persistent flag travel in the JSON body.
        request("api/link", body, new Call<Void>()
        {
            @Override
            Void parse(HashMap<String, Object> answer)
            {
                // parse runs only when the answer carries no error, so the login is remembered
                // only after the server accepts the link.
                _linkedLogin = login;
                return null;
            }

            @Override
            void done(Void result, ConnectionError error)
            {
                listener.onConnectionEtablished(error);
            }
        });
    }

    /**
     * Unlinks the device from its account.
     * @param listener told NoError, or NotLinkedError when no account was linked
     */
    public void unlink(final OnAccountUnlinkedListener listener)
    {
        // The body starts empty; request adds the sessionId.
        request("api/unlink", new HashMap<String, Object>(), new Call<Void>()
        {
            @Override
            Void parse(HashMap<String, Object> answer)
            {
                // Cleared only on success; after a failure the previous login stays.
                _linkedLogin = null;
                return null;
            }

            @Override
            void done(Void result, ConnectionError error)
            {
                listener.onAccountUnlinked(error);
            }
        });
    }

    /**
     * @return true when the current session is linked to an account
     */
    public boolean isLinked()
    {
        return _linkedLogin != null;
    }

    /**
     * @return the login of the linked account, or null
     */
    public String getLinkedLogin()
    {
        return _linkedLogin;
    }

    /**
     * Retrieves the application's titles with their products.
     */
    public void getAllTitles(final AllTitlesListener listener)
    {
        request("api/titles", new HashMap<String, Object>(), new Call<List<TitleInfo>>()
        {
            @Override
            List<TitleInfo> parse(HashMap<String, Object> answer)
            {
                List<TitleInfo> titles = new ArrayList<TitleInfo>();
                // Each map under "titles" becomes one TitleInfo; a missing key gives an empty list
                // rather than an error.
                for (HashMap<String, Object> title : list(answer, "titles"))
                    titles.add(new TitleInfo(title));
                return titles;
            }

            @Override
            void done(List<TitleInfo> result, ConnectionError error)
            {
                // Listeners get an empty list instead of null when the request failed.
                listener.onAllTitlesFinished(result != null ? result : new ArrayList<TitleInfo>(), error);
            }
        });
    }

    /**
     * Retrieves the issues of a title, with their availability and acquisition for this device or account.
     * @param titleId the title
     * @param since only the issues published at or after this date; null for all
     * @param availability only the issues of this availability; All for all
     */
    public void getIssuesForTitle(final String titleId, Date since, ConnectionGlobals.IssueAvailability availability,
            final AllIssuesListener listener)
    {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("titleId", titleId);
        if (since != null)
            body.put("since", String.valueOf(since.getTime() / 1000));
        // Sent as the constant name, so the server sees "All", "Available" or "Unavailable".
        body.put("availability", availability.name());
        request("api/issues", body, new Call<List<IssueInfo>>()
        {
            @Override
            List<IssueInfo> parse(HashMap<String, Object> answer)
            {
                List<IssueInfo> issues = new ArrayList<IssueInfo>();
                for (HashMap<String, Object> issue : list(answer, "issues"))
                    issues.add(new IssueInfo(issue));
                return issues;
            }

            @Override
            void done(List<IssueInfo> result, ConnectionError error)
            {
                listener.onAllIssuesFinished(titleId, result != null ? result : new ArrayList<IssueInfo>(), error);
            }
        });
    }

    /**
     * Retrieves where the zave of an issue can be downloaded. The issue must be free or acquired.
     * @param issueId the issue
     * @param version the version wanted; null or empty for the current one
     * @param kind KIND_DEFAULT for the whole zave in one piece; null for the server's kind (MULTI_PART when it has parts)
     */
    public void getSourceForIssue(final String issueId, String version, String kind, final SourceIssueListener listener)
    {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("issueId", issueId);
        // Null and empty both leave the key out, so the server picks the current version.
        if (version != null && version.length() > 0)
            body.put("version", version);
        // Omitted when null so the server applies its own kind.
        if (kind != null)
            body.put("kind", kind);
        request("api/source", body, new Call<Object[]>()
        {
            @Override
            Object[] parse(HashMap<String, Object> answer)
            {
                // Source fields are read from the top level of the answer and the parts from its
                // "parts" list, which is empty when absent.
                SourceInfo source = new SourceInfo(answer);
                List<ZavePart> parts = new ArrayList<ZavePart>();
                for (HashMap<String, Object> part : list(answer, "parts"))
                    parts.add(new ZavePart((String) part.get("id"), Long.parseLong((String) part.get("size"))));
                // Index 0 holds the SourceInfo and index 1 the part list; done reads them back in
                // that order.
                return new Object[] {source, parts};
            }

            @Override
            void done(Object[] result, ConnectionError error)
            {
                // A null result means the request failed, so the listener gets null url, hash and
                // kind, the error and an empty part list.
                if (result == null)
                {
                    listener.onIssueSourceFinished(issueId, null, null, null, error, new ArrayList<ZavePart>());
                    return;
                }
                SourceInfo source = (SourceInfo) result[0];
                listener.onIssueSourceFinished(issueId, source.getUrl(), source.getHash(), source.getKind(), error,
                        (List<ZavePart>) result[1]);
            }
        });
    }

    /**
     * Adds an issue to the linked account, or to the device when none is linked. A paid issue needs the store's
     * receipt of its purchase, which the server checks against the issue's SKU.
     * @param issueId the issue
     * @param receipt the store's receipt (ignored for a free issue)
     * @param signature the receipt's signature (Google Play)
     * @param apiVersion the store's billing API version
     * @param isSandbox true for a test purchase
     * @param listener told NoError, or UnknownIssueError, InvalidReceiptError, IssueAlreadyBoughtError, ...
     */
    public void addIssueToCurrentAccount(final String issueId, final String receipt, String signature, String apiVersion,
            boolean isSandbox, final OnIssueAddedListener listener)
    {
        // Passes only the issue listener, so add reports through onIssueAdded.
        add("api/issues/add", "issueId", issueId, receipt, signature, apiVersion, isSandbox, listener, null);
    }

    /**
     * Adds a subscription product to the linked account, or to the device when none is linked; the issues of
     * its title then become acquired. The server checks the store's receipt against the product's SKU.
     * @param sku the product's SKU
     * @param listener told NoError, or UnknownProductError, InvalidReceiptError, SubscriptionAlreadyBoughtError, ...
     */
    public void addSubscriptionToCurrentAccount(final String sku, final String receipt, String signature, String apiVersion,
            boolean isSandbox, final OnSubscriptionAddedListener listener)
    {
        // Passes only the subscription listener, so add reports through onSubscriptionAdded.
        add("api/subscriptions/add", "sku", sku, receipt, signature, apiVersion, isSandbox, null, listener);
    }

    /**
     * Sends a purchase to the server under key; tells whichever listener is given.
     */
    private void add(String path, String key, final String id, final String receipt, String signature, String apiVersion,
            boolean isSandbox, final OnIssueAddedListener issueListener, final OnSubscriptionAddedListener subscriptionListener)
    {
        // The purchase fields come first, then the issue id or SKU is stored under key, "issueId"
        // or "sku".
        HashMap<String, Object> body = purchase(receipt, signature, apiVersion, isSandbox);
        body.put(key, id);
        request(path, body, new Call<String>()
        {
            @Override
            String parse(HashMap<String, Object> answer)
            {
                // The receipt returned by the server, or null when the answer has none.
                return (String) answer.get("receipt");
            }

            @Override
            void done(String result, ConnectionError error)
            {
                // Falls back to the receipt that was sent when the server returned none or the
                // request failed.
                String answered = result != null ? result : receipt;
                // The issue listener is told when one was given, otherwise the subscription
                // listener.
                if (issueListener != null)
                    issueListener.onIssueAdded(id, error, answered);
                else
                    subscriptionListener.onSubscriptionAdded(id, error, answered);
            }
        });
    }

    /**
     * Retrieves the subscription products the linked account (or the device) holds.
     * @param titleId only those of this title; null for all
     */
    public void getUserSubscriptions(final String titleId, final UserSubscriptionsListener listener)
    {
        HashMap<String, Object> body = new HashMap<String, Object>();
        // Left out when null so the server returns the products of every title.
        if (titleId != null)
            body.put("titleId", titleId);
        request("api/subscriptions", body, new Call<List<ProductInfo>>()
        {
            @Override
            List<ProductInfo> parse(HashMap<String, Object> answer)
            {
                List<ProductInfo> products = new ArrayList<ProductInfo>();
                for (HashMap<String, Object> product : list(answer, "products"))
                    products.add(new ProductInfo(product));
                return products;
            }

            @Override
            void done(List<ProductInfo> result, ConnectionError error)
            {
                listener.onUserSubscriptionsFinished(titleId, result != null ? result : new ArrayList<ProductInfo>(), error);
            }
        });
    }

    /**
     * Sends a past store transaction to the server, which finds the issue or subscription it bought from the
     * receipt, checks it and records it again for the account or device.
     * @param listener told NoError with the issue id (or product SKU), or InvalidReceiptError, UnknownProductError, ...
     */
    public void restoreTransaction(String receipt, String signature, String apiVersion, boolean isSandbox,
            final OnTransactionRestoredListener listener)
    {
        // The body holds only the purchase fields; the server works out the issue or product from
        // the receipt.
        request("api/restore", purchase(receipt, signature, apiVersion, isSandbox), new Call<String>()
        {
            @Override
            String parse(HashMap<String, Object> answer)
            {
                // Null when the answer lacks an id; on any error done also receives null.
                return (String) answer.get("id");
            }

            @Override
            void done(String result, ConnectionError error)
            {
                listener.onTransactionRestored(error, result);
            }
        });
    }

    /**
     * Registers the device's push token with the server.
     * @param token the push token
     * @param titleIds the titles whose new issues are notified; null for all
     */
    public void subscribeToNotifications(String token, List<String> titleIds, final OnNotificationSubscribedListener listener)
    {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("token", token);
        if (titleIds != null)
            body.put("titleIds", new ArrayList<String>(titleIds));
        request("api/notifications/subscribe", body, new Call<Void>()
        {
            @Override
            Void parse(HashMap<String, Object> answer)
            {
                // Nothing is read from the answer; success is signalled by the error alone.
                return null;
            }

            @Override
            void done(Void result, ConnectionError error)
            {
                listener.onNotificationSubscribed(error);
            }
        });
    }

    /**
     * Retrieves the featured items (promoted issues, titles or links).
     */
    public void getFeaturedItems(final OnConnectionHelperFeaturedItemsListener listener)
    {
        request("api/featured", new HashMap<String, Object>(), new Call<List<FeaturedItem>>()
        {
            @Override
            List<FeaturedItem> parse(HashMap<String, Object> answer)
            {
                List<FeaturedItem> items = new ArrayList<FeaturedItem>();
                for (HashMap<String, Object> item : list(answer, "items"))
                    items.add(new FeaturedItem(_context, item));
                return items;
            }

            @Override
            void done(List<FeaturedItem> result, ConnectionError error)
            {
                listener.onGetFeaturedItems(result != null ? result : new ArrayList<FeaturedItem>(), error);
            }
        });
    }

    /**
     * @param issueId the issue
     * @param size the size wanted in pixels; null for the cover's own size
     * @return the URL of the cover image (PNG) of the issue, or null before initialize succeeded
     */
    public String getCoverUrlForIssue(String issueId, Point size)
    {
        // Read once into a local so the null check and the URL use the same value even if
        // initialize changes it meanwhile.
        String serverUrl = _serverUrl;
        if (serverUrl == null)
            return null;
        // The id is URL-encoded: an id "a b" gives covers/a+b.png after the server URL.
        String url = serverUrl + "covers/" + encode(issueId) + ".png";
        if (size != null)
            url += "?width=" + size.x + "&height=" + size.y;
        return url;
    }

    // PRIVATE METHODS

    private HashMap<String, Object> purchase(String receipt, String signature, String apiVersion, boolean isSandbox)
    {
        // Fields shared by issue purchases, subscription purchases and restores; sandbox stays a
        // Boolean in the JSON.
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("receipt", receipt);
        body.put("signature", signature);
        body.put("apiVersion", apiVersion);
        body.put("sandbox", isSandbox);
        return body;
    }

    /**
     * Sends a request in the device's session (opened first when there is none) and hands its outcome to call.
     */
    private <T> void request(final String path, final HashMap<String, Object> body, final Call<T> call)
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Opens the session lazily when none exists; otherwise starts from a NoError
                // outcome.
                ConnectionError error = _sessionId == null ? openSession() : error(ConnectionErrorType.NoError);
                T result = null;
                // DemoEnable from a freshly opened session still lets the request go on; any other
                // failure skips sending and reaches done with a null result.
                if (error.getType() == ConnectionErrorType.NoError || error.getType() == ConnectionErrorType.DemoEnable)
                {
                    // The caller's body map is changed in place to carry the current session id.
                    body.put("sessionId", _sessionId);
                    Object[] answer = send(path, body);
                    // The send outcome replaces the session outcome, so a DemoEnable from opening
                    // the session is not passed on once the request itself succeeds.
                    error = (ConnectionError) answer[1];
                    if (error.getType() == ConnectionErrorType.NoError)
                    {
                        try
                        {
                            // parse runs on the background thread; a cast or number failure inside
                            // it becomes ServerError with a null result.
                            result = call.parse((HashMap<String, Object>) answer[0]);
                        }
                        catch (Exception e)
                        {
                            Log.w(LOG_TAG, "malformed answer to " + path + ": " + e);
                            error = error(ConnectionErrorType.ServerError);
                        }
                    }
                }
                final T finalResult = result;
                final ConnectionError finalError = error;
                _mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // done runs on the main thread; its result is null whenever the outcome is
                        // not NoError.
                        call.done(finalResult, finalError);
                    }
                });
            }
        });
    }

    /**
     * Opens the device session (background thread).
     */
    private ConnectionError openSession()
    {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("applicationId", _applicationId);
        body.put("deviceId", DeviceUtils.getRandomUUID(_context));
        body.put("marketTypeId", ConnectionGlobals.MARKET_TYPE_ID);
        // deviceId is the value DeviceUtils.getRandomUUID gives for the context; the market and
        // licence types are read from ConnectionGlobals at each opening, the list copied so the
        // JSON gets an ArrayList snapshot.
        body.put("licenceTypes", new ArrayList<String>(ConnectionGlobals.APPLICATION_LICENCE_TYPE));
        Object[] answer = send("api/connect", body);
        ConnectionError error = (ConnectionError) answer[1];
        // On failure the previous session id and login are left unchanged.
        if (error.getType() != ConnectionErrorType.NoError)
            return error;
        HashMap<String, Object> session = (HashMap<String, Object>) answer[0];
        // A sessionId that is missing or not a string counts as a server error and leaves the
        // previous session untouched.
        if (!(session.get("sessionId") instanceof String))
            return error(ConnectionErrorType.ServerError);
        _sessionId = (String) session.get("sessionId");
        // An absent login gives null, so the session starts unlinked.
        _linkedLogin = (String) session.get("login");
        // Only a Boolean true demo flag turns success into DemoEnable; any other value, including
        // the string "true", keeps NoError.
        return Boolean.TRUE.equals(session.get("demo")) ? error(ConnectionErrorType.DemoEnable) : error;
    }

    /**
     * Posts a JSON body to the server (background thread).
     * @return the answer as maps and lists (null on error) and the error
     */
    private Object[] send(String path, HashMap<String, Object> body)
    {
        // Without a successful initialize there is no server URL, so nothing is sent.
        if (_serverUrl == null)
            return new Object[] {null, error(ConnectionErrorType.NotInitializedError)};
        String text;
        int status;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(_serverUrl + path).openConnection();
            // Gives up after 10 s to connect or 30 s waiting for data; either timeout raises an
            // IOException reported as NoConnectionError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String json = toJson(body).toString();
            if (LOG_ENABLE)
                Log.d(LOG_TAG, "POST " + path);
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            status = connection.getResponseCode();
            // Statuses below 400 are read from the normal stream, others from the error stream,
            // which can be null; the text then stays empty and fails to parse below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which stops the loop.
                for (int n; (n = in.read(buffer)) > 0;)
                    bytes.write(buffer, 0, n);
                in.close();
            }
            text = bytes.toString("UTF-8");
            connection.disconnect();
        }
        catch (IOException e)
        {
            Log.w(LOG_TAG, "no connection for " + path + ": " + e);
            return new Object[] {null, error(ConnectionErrorType.NoConnectionError)};
        }
        catch (JSONException e)
        {
            // Only building the body can throw JSONException here; it is rethrown as an unchecked
            // exception.
            throw new IllegalArgumentException(e);
        }
        if (LOG_ENABLE)
            Log.d(LOG_TAG, status + " " + path);
        // A status of 500 or above is a server error whatever the body says.
        if (status >= 500)
            return new Object[] {null, error(ConnectionErrorType.ServerError)};
        HashMap<String, Object> answer;
        try
        {
            // The answer must be a JSON object; an empty or non-object body yields ServerError.
            answer = (HashMap<String, Object>) fromJson(new JSONObject(text));
        }
        catch (JSONException e)
        {
            return new Object[] {null, error(ConnectionErrorType.ServerError)};
        }
        Object code = answer.get("error");
        // Success needs both no "error" field and a status below 400; a 4xx answer without a code
        // ends as ServerError.
        if (code == null && status < 400)
            return new Object[] {answer, error(ConnectionErrorType.NoError)};
        ConnectionErrorType type = ConnectionErrorType.ServerError;
        // The code is matched against constant names; NoError is excluded so a code of "NoError"
        // cannot pass as success, and an unknown code stays ServerError.
        for (ConnectionErrorType candidate : ConnectionErrorType.values())
        {
            if (candidate != ConnectionErrorType.NoError && candidate.name().equals(code))
                type = candidate;
        }
        // The server no longer knows the session, so it is dropped and the next request opens a
        // new one.
        if (type == ConnectionErrorType.NotConnectedError)
            _sessionId = null;
        return new Object[] {null, error(type)};
    }

    private ConnectionError error(ConnectionErrorType type)
    {
        // The user message for the type comes from ConnectionErrorFactory for this context.
        return ConnectionErrorFactory.getInstance(_context).getError(type);
    }

    /**
     * @return the list of maps under key, empty when absent
     */
    private static List<HashMap<String, Object>> list(HashMap<String, Object> answer, String key)
    {
        // A value that is present but not a list throws ClassCastException, which request reports
        // as ServerError.
        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) answer.get(key);
        // The empty list is immutable; callers only iterate it.
        return list != null ? list : Collections.<HashMap<String, Object>>emptyList();
    }

    private static String encode(String value)
    {
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts JSON into what the models cast to: HashMap, ArrayList, String (numbers included), Boolean and null.
     */
    private static Object fromJson(Object json) throws JSONException
    {
        if (json instanceof JSONObject)
        {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext();)
            {
                String key = keys.next();
                // Nested objects and arrays are converted recursively.
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray)
        {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++)
                list.add(fromJson(array.get(i)));
            return list;
        }
        // JSON null becomes Java null, so map.get cannot tell a null field from an absent one.
        if (json == JSONObject.NULL)
            return null;
        // Numbers become their string form, 42 giving "42" and 1.5 giving "1.5"; parsers call
        // Long.parseLong on such strings.
        if (json instanceof Number)
            return String.valueOf(json);
        // Strings and Booleans pass through unchanged.
        return json;
    }

    private static Object toJson(Object value) throws JSONException
    {
        if (value instanceof Map)
        {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
                object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : toJson(entry.getValue()));
            return object;
        }
        if (value instanceof List)
        {
            JSONArray array = new JSONArray();
            // Items are converted recursively, so lists of maps or strings serialize as nested
            // JSON.
            for (Object item : (List<Object>) value)
                array.put(toJson(item));
            return array;
        }
        // Strings, Booleans and numbers are left for JSONObject and JSONArray to write as they
        // are.
        return value;
    }
}
