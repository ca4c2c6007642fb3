/*
 * Stand-in for the publisher's server (titles, issues, zaves, accounts, purchases, notifications, stats and web
 * pages), which can't be had here. Its catalogue comes from plain files in a data folder (stubs/data/server);
 * accounts, devices, sessions, acquisitions, push tokens and stats hits are kept in memory.
 */
package com.ralvavan.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The publisher's server on a loopback port. JSON API under /api/ (POST, every call but connect carries the
 * sessionId that connect answers; errors are {"error": type name of ConnectionError.ConnectionErrorType}), covers
 * under /covers/, zaves under /zaves/, stats hits under /stats, and the web pages of the data folder's www/.
 */
public class PublisherServer
{
    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_DATA_DIR = "stubs/data/server";

    private static final String KIND_DEFAULT = "DEFAULT";
    private static final String KIND_MULTI_PART = "MULTI_PART";

    /**
     * A request received under /stats: its path and its query (and form) parameters.
     */
    public static final class Hit
    {
        public final String path;
        public final Map<String, String> params;

        Hit(String path, Map<String, String> params)
        {
            this.path = path;
            this.params = params;
        }
    }

    /** An error answered to an API call. */
    private static final class ApiError extends Exception
    {
        final int status;

        ApiError(int status, String type)
        {
            super(type);
            this.status = status;
        }
    }

    private static final class Device
    {
        /** Account linked persistently, or null. */
        String login;
    }

    private static final class Session
    {
        final String deviceId;
        String login;

        Session(String deviceId, String login)
        {
            this.deviceId = deviceId;
            this.login = login;
        }
    }

    private final Gson _gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final File _dataDir;
    private final HttpServer _server;

    private final Properties _application;
    private final Properties _titles;
    private final Properties _issues;
    private final Properties _products;
    private final Properties _featured;

    private final Map<String, String> _accounts = new HashMap<String, String>();
    private final Map<String, Device> _devices = new HashMap<String, Device>();
    private final Map<String, Session> _sessions = new HashMap<String, Session>();
    /** Owner ("account:login" or "device:id") to the issue ids and product SKUs it acquired. */
    private final Map<String, Set<String>> _acquisitions = new HashMap<String, Set<String>>();
    private final Map<String, String> _tokens = new LinkedHashMap<String, String>();
    private final List<Hit> _hits = new ArrayList<Hit>();
    /** Download key to {issueId, kind}. */
    private final Map<String, String[]> _grants = new HashMap<String, String[]>();

    private PublisherServer(int port, File dataDir) throws IOException
    {
        _dataDir = dataDir;
        _application = load("application.properties");
        _titles = load("titles.properties");
        _issues = load("issues.properties");
        _products = load("products.properties");
        _featured = load("featured.properties");
        Properties accounts = load("accounts.properties");
        for (String login : accounts.stringPropertyNames())
            _accounts.put(login, accounts.getProperty(login));
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    dispatch(exchange);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                    respond(exchange, 500, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    exchange.close();
                }
            }
        });
    }

    /**
     * Starts the server with the data folder stubs/data/server (relative to the working directory).
     * @param port the loopback port, 0 for a free one
     */
    public static PublisherServer start(int port) throws IOException
    {
        return start(port, new File(DEFAULT_DATA_DIR));
    }

    /**
     * Starts the server with fresh in-memory state.
     * @param port the loopback port, 0 for a free one
     * @param dataDir the data folder
     */
    public static PublisherServer start(int port, File dataDir) throws IOException
    {
        PublisherServer server = new PublisherServer(port, dataDir);
        server._server.start();
        return server;
    }

    /**
     * Stops the server and frees its port.
     */
    public void stop()
    {
        _server.stop(0);
    }

    /**
     * @return the port the server listens on
     */
    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    /**
     * @return the push token registered by each device, by device id
     */
    public synchronized Map<String, String> getNotificationTokens()
    {
        return new LinkedHashMap<String, String>(_tokens);
    }

    /**
     * @return the requests received under /stats, in order
     */
    public synchronized List<Hit> getHits()
    {
        return new ArrayList<Hit>(_hits);
    }

    /**
     * @return the issue ids and product SKUs acquired, by owner ("account:login" or "device:id")
     */
    public synchronized Map<String, Set<String>> getAcquisitions()
    {
        Map<String, Set<String>> copy = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Set<String>> entry : _acquisitions.entrySet())
            copy.put(entry.getKey(), new HashSet<String>(entry.getValue()));
        return copy;
    }

    /**
     * Starts the server until the process ends: arguments [port [data folder]], by default 8642 and stubs/data/server.
     */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        start(port, dataDir);
        System.out.println("Publisher server stand-in on http://127.0.0.1:" + port + "/ with data " + dataDir.getAbsolutePath());
    }

    // DISPATCH

    private void dispatch(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/stats"))
        {
            if (method.equals("POST"))
                query.putAll(parseForm(new String(readBody(exchange), StandardCharsets.UTF_8)));
            synchronized (this)
            {
                _hits.add(new Hit(path, query));
            }
            respond(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        }
        else if (path.startsWith("/api/") && method.equals("POST"))
            api(exchange, path.substring("/api/".length()));
        else if (path.startsWith("/covers/") && path.endsWith(".png"))
            cover(exchange, path.substring("/covers/".length(), path.length() - ".png".length()), query);
        else if (path.startsWith("/zaves/") && path.endsWith(".zip"))
            zave(exchange, path.substring("/zaves/".length(), path.length() - ".zip".length()), query);
        else if (path.startsWith("/account/") && method.equals("POST"))
            accountForm(exchange, path, parseForm(new String(readBody(exchange), StandardCharsets.UTF_8)));
        else
            page(exchange, path);
    }

    private void api(HttpExchange exchange, String call) throws IOException
    {
        Object answer;
        int status = 200;
        try
        {
            JsonElement json = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8));
            if (!json.isJsonObject())
                throw new ApiError(400, "ServerError");
            answer = call(call, json.getAsJsonObject(), baseUrl(exchange));
        }
        catch (ApiError e)
        {
            status = e.status;
            answer = map("error", e.getMessage());
        }
        catch (com.google.gson.JsonParseException e)
        {
            status = 400;
            answer = map("error", "ServerError");
        }
        respond(exchange, status, "application/json; charset=utf-8", _gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Object call(String call, JsonObject body, String baseUrl) throws ApiError, IOException
    {
        if (call.equals("connect"))
            return connect(body);
        Session session = _sessions.get(string(body, "sessionId"));
        if (session == null)
            throw new ApiError(401, "NotConnectedError");
        if (call.equals("link"))
            return link(session, string(body, "login"), string(body, "password"), body.has("persistent") && body.get("persistent").getAsBoolean());
        if (call.equals("unlink"))
            return unlink(session);
        if (call.equals("titles"))
            return titles();
        if (call.equals("issues"))
            return issues(session, string(body, "titleId"), string(body, "since"), string(body, "availability"));
        if (call.equals("source"))
            return source(session, string(body, "issueId"), string(body, "version"), string(body, "kind"), baseUrl);
        if (call.equals("issues/add"))
            return addIssue(session, string(body, "issueId"), string(body, "receipt"), string(body, "signature"));
        if (call.equals("subscriptions/add"))
            return addSubscription(owner(session), string(body, "sku"), string(body, "receipt"), string(body, "signature"));
        if (call.equals("subscriptions"))
            return subscriptions(owner(session), string(body, "titleId"));
        if (call.equals("restore"))
            return restore(owner(session), string(body, "receipt"), string(body, "signature"));
        if (call.equals("notifications/subscribe"))
            return subscribeNotifications(session, body);
        if (call.equals("featured"))
            return featured(baseUrl);
        throw new ApiError(404, "ServerError");
    }

    // API CALLS

    private Object connect(JsonObject body) throws ApiError
    {
        if (!_application.getProperty("applicationId").equals(string(body, "applicationId")))
            throw new ApiError(403, "InvalidCertificateError");
        String deviceId = string(body, "deviceId");
        if (deviceId == null || deviceId.isEmpty())
            throw new ApiError(400, "ServerError");
        Device device = _devices.get(deviceId);
        if (device == null)
        {
            device = new Device();
            _devices.put(deviceId, device);
        }
        String sessionId = UUID.randomUUID().toString();
        _sessions.put(sessionId, new Session(deviceId, device.login));
        Map<String, Object> answer = map("sessionId", sessionId);
        answer.put("login", device.login);
        answer.put("demo", Boolean.parseBoolean(_application.getProperty("demo")));
        return answer;
    }

    private Object link(Session session, String login, String password, boolean persistent) throws ApiError
    {
        if (login == null || password == null || !password.equals(_accounts.get(login)))
            throw new ApiError(403, "WrongLoginOrPasswordError");
        session.login = login;
        _devices.get(session.deviceId).login = persistent ? login : null;
        return map("login", login);
    }

    private Object unlink(Session session) throws ApiError
    {
        if (session.login == null)
            throw new ApiError(409, "NotLinkedError");
        session.login = null;
        _devices.get(session.deviceId).login = null;
        return map("login", null);
    }

    private Object titles()
    {
        List<Object> titles = new ArrayList<Object>();
        for (String id : list(_titles, "titles"))
            titles.add(title(id));
        return map("titles", titles);
    }

    private Map<String, Object> title(String id)
    {
        Map<String, Object> title = map("id", id);
        title.put("name", _titles.getProperty(id + ".name"));
        title.put("description", _titles.getProperty(id + ".description"));
        List<Object> products = new ArrayList<Object>();
        for (String sku : list(_products, "products"))
        {
            if (id.equals(_products.getProperty(sku + ".title")))
                products.add(product(sku));
        }
        title.put("products", products);
        return title;
    }

    private Object issues(Session session, String titleId, String since, String availability) throws ApiError
    {
        if (!list(_titles, "titles").contains(titleId))
            throw new ApiError(404, "UnknownTitleError");
        long sinceSeconds = since != null ? Long.parseLong(since) : Long.MIN_VALUE;
        List<Object> issues = new ArrayList<Object>();
        for (String id : list(_issues, "issues"))
        {
            if (!titleId.equals(_issues.getProperty(id + ".title"))
                    || Long.parseLong(_issues.getProperty(id + ".publicationDate")) < sinceSeconds)
                continue;
            if (availability != null && !availability.equalsIgnoreCase("All")
                    && !availability.equalsIgnoreCase(_issues.getProperty(id + ".availability")))
                continue;
            issues.add(issue(session, id));
        }
        Map<String, Object> answer = map("titleId", titleId);
        answer.put("issues", issues);
        return answer;
    }

    private Object source(Session session, String issueId, String version, String kind, String baseUrl) throws ApiError, IOException
    {
        checkIssue(issueId);
        if (version != null && !version.equals(_issues.getProperty(issueId + ".version")))
            throw new ApiError(404, "UnknownIssueError");
        String owner = owner(session);
        if (!sku(issueId).isEmpty() && !isAcquired(session, issueId))
            throw new ApiError(403, "IssueNotAcquiredError");
        ZaveContent zave = new ZaveContent(new File(_dataDir, "zaves/" + issueId));
        String sourceKind = zave.isMultiPart() && !KIND_DEFAULT.equals(kind) ? KIND_MULTI_PART : KIND_DEFAULT;
        byte[] first = zave.zipFirst(sourceKind.equals(KIND_MULTI_PART));
        List<Object> parts = new ArrayList<Object>();
        if (sourceKind.equals(KIND_MULTI_PART))
        {
            for (String partId : zave.getPartIds())
            {
                Map<String, Object> part = map("id", partId);
                part.put("size", String.valueOf(parts.isEmpty() ? first.length : zave.zipPart(partId).length));
                parts.add(part);
            }
        }
        String key = UUID.randomUUID().toString();
        _grants.put(key, new String[] {issueId, sourceKind});
        Map<String, Object> answer = map("issueId", issueId);
        answer.put("source", baseUrl + "zaves/" + issueId + ".zip?key=" + key);
        answer.put("hash", sha256Hex(first));
        answer.put("version", _issues.getProperty(issueId + ".version"));
        answer.put("kind", sourceKind);
        answer.put("type", _issues.getProperty(issueId + ".typeId"));
        answer.put("applicationId", _application.getProperty("applicationId"));
        answer.put("userIdentifier", owner);
        answer.put("test", false);
        answer.put("parts", parts);
        return answer;
    }

    private Object addIssue(Session session, String issueId, String receipt, String signature) throws ApiError
    {
        checkIssue(issueId);
        if (isAcquired(session, issueId))
            throw new ApiError(409, "IssueAlreadyBoughtError");
        String sku = sku(issueId);
        if (!sku.isEmpty() && !isValidReceipt(receipt, signature, sku, issueId))
            throw new ApiError(402, "InvalidReceiptError");
        acquisitions(owner(session)).add(issueId);
        Map<String, Object> answer = map("issueId", issueId);
        answer.put("receipt", receipt);
        return answer;
    }

    private Object addSubscription(String owner, String sku, String receipt, String signature) throws ApiError
    {
        if (!list(_products, "products").contains(sku))
            throw new ApiError(404, "UnknownProductError");
        if (acquisitions(owner).contains(sku))
            throw new ApiError(409, "SubscriptionAlreadyBoughtError");
        if (!isValidReceipt(receipt, signature, sku, sku))
            throw new ApiError(402, "InvalidReceiptError");
        acquisitions(owner).add(sku);
        Map<String, Object> answer = map("sku", sku);
        answer.put("receipt", receipt);
        return answer;
    }

    private Object subscriptions(String owner, String titleId)
    {
        List<Object> products = new ArrayList<Object>();
        for (String sku : list(_products, "products"))
        {
            if (acquisitions(owner).contains(sku) && (titleId == null || titleId.equals(_products.getProperty(sku + ".title"))))
                products.add(product(sku));
        }
        Map<String, Object> answer = map("titleId", titleId);
        answer.put("products", products);
        return answer;
    }

    /**
     * Finds what a receipt bought (an issue or a subscription product), checks the receipt and records it again.
     */
    private Object restore(String owner, String receipt, String signature) throws ApiError
    {
        JsonObject json = parseObject(receipt);
        if (json == null)
            throw new ApiError(402, "InvalidReceiptError");
        List<String> named = new ArrayList<String>();
        named.add(string(json, "productId"));
        named.add(string(json, "sku"));
        JsonObject payload = payload(json);
        if (payload != null)
        {
            named.add(string(payload, "issueId"));
            named.add(string(payload, "subscriptionId"));
        }
        for (String name : named)
        {
            if (name == null)
                continue;
            for (String issueId : list(_issues, "issues"))
            {
                if (issueId.equals(name) || (!sku(issueId).isEmpty() && sku(issueId).equals(name)))
                    return restored(owner, issueId, sku(issueId), receipt, signature);
            }
            if (list(_products, "products").contains(name))
                return restored(owner, name, name, receipt, signature);
        }
        throw new ApiError(404, "UnknownProductError");
    }

    private Object restored(String owner, String id, String sku, String receipt, String signature) throws ApiError
    {
        if (sku.isEmpty() || !isValidReceipt(receipt, signature, sku, id))
            throw new ApiError(402, "InvalidReceiptError");
        acquisitions(owner).add(id);
        return map("id", id);
    }

    private Object subscribeNotifications(Session session, JsonObject body) throws ApiError
    {
        String token = string(body, "token");
        if (token == null)
            throw new ApiError(400, "ServerError");
        _tokens.put(session.deviceId, token);
        return map("token", token);
    }

    private Object featured(String baseUrl)
    {
        List<Object> items = new ArrayList<Object>();
        for (String id : list(_featured, "featured"))
        {
            Map<String, Object> item = map("id", id);
            for (String key : new String[] {"publicIdentifier", "index", "enable", "type", "itemId", "startDate", "endDate"})
            {
                if (_featured.getProperty(id + "." + key) != null)
                    item.put(key, _featured.getProperty(id + "." + key));
            }
            String linkType = _featured.getProperty(id + ".link.type");
            if (linkType != null)
            {
                String src = _featured.getProperty(id + ".link.src", "");
                Map<String, Object> link = map("type", linkType);
                link.put("src", linkType.equals("url") && !src.contains("://") ? baseUrl + src : src);
                item.put("link", link);
            }
            List<Object> images = new ArrayList<Object>();
            for (String resolution : new String[] {"phone-LD", "phone-HD", "tablet-LD", "tablet-HD"})
            {
                String src = _featured.getProperty(id + ".image." + resolution);
                if (src != null)
                {
                    Map<String, Object> image = map("type", resolution);
                    image.put("src", baseUrl + src);
                    images.add(image);
                }
            }
            item.put("images", images);
            items.add(item);
        }
        return map("items", items);
    }

    // FILES

    private void cover(HttpExchange exchange, String issueId, Map<String, String> query) throws IOException
    {
        File file = new File(_dataDir, "covers/" + issueId + ".png");
        if (!list(_issues, "issues").contains(issueId) || !file.isFile())
        {
            respond(exchange, 404, "text/plain", "no cover".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] png = Files.readAllBytes(file.toPath());
        if (query.containsKey("width") && query.containsKey("height"))
        {
            int width = Integer.parseInt(query.get("width"));
            int height = Integer.parseInt(query.get("height"));
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(ImageIO.read(file), 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", bytes);
            png = bytes.toByteArray();
        }
        respond(exchange, 200, "image/png", png);
    }

    private void zave(HttpExchange exchange, String issueId, Map<String, String> query) throws IOException
    {
        String[] grant;
        synchronized (this)
        {
            grant = _grants.get(query.get("key"));
        }
        if (grant == null || !grant[0].equals(issueId))
        {
            respond(exchange, 403, "text/plain", "no access".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ZaveContent zave = new ZaveContent(new File(_dataDir, "zaves/" + issueId));
        boolean multiPart = grant[1].equals(KIND_MULTI_PART);
        byte[] zip = query.containsKey("part") ? (multiPart ? zave.zipPart(query.get("part")) : null) : zave.zipFirst(multiPart);
        if (zip == null)
            respond(exchange, 404, "text/plain", "no such part".getBytes(StandardCharsets.UTF_8));
        else
            respond(exchange, 200, "application/zip", zip);
    }

    /**
     * The web pages' account forms: create an account, change its password, ask for a forgotten one.
     */
    private void accountForm(HttpExchange exchange, String path, Map<String, String> form) throws IOException
    {
        String login = form.get("login");
        int status = 200;
        String message;
        synchronized (this)
        {
            boolean known = login != null && _accounts.containsKey(login);
            if (path.equals("/account/create.html") && login != null && !login.isEmpty() && form.get("password") != null && !known)
            {
                _accounts.put(login, form.get("password"));
                message = "Cuenta creada.";
            }
            else if (path.equals("/account/change.html") && known && _accounts.get(login).equals(form.get("password"))
                    && form.get("newPassword") != null)
            {
                _accounts.put(login, form.get("newPassword"));
                message = "Contraseña cambiada.";
            }
            else if (path.equals("/account/forgot.html") && known)
                message = "Se ha enviado un correo a " + login + ".";
            else
            {
                status = 400;
                message = "Datos incorrectos.";
            }
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><p>" + message + "</p></body></html>\n";
        respond(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void page(HttpExchange exchange, String path) throws IOException
    {
        File www = new File(_dataDir, "www").getCanonicalFile();
        File file = new File(www, path).getCanonicalFile();
        if (!file.toPath().startsWith(www.toPath()) || !file.isFile())
        {
            respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        respond(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    // RULES

    private String owner(Session session)
    {
        String login = session.login != null ? session.login : _devices.get(session.deviceId).login;
        return login != null ? "account:" + login : "device:" + session.deviceId;
    }

    private Set<String> acquisitions(String owner)
    {
        Set<String> set = _acquisitions.get(owner);
        if (set == null)
        {
            set = new HashSet<String>();
            _acquisitions.put(owner, set);
        }
        return set;
    }

    /**
     * An issue is acquired when it was added to the session's owner or to its device (whose own acquisitions still
     * count while an account is linked), or when one of them subscribed to a product of its title.
     */
    private boolean isAcquired(Session session, String issueId)
    {
        String titleId = _issues.getProperty(issueId + ".title");
        for (String owner : new String[] {owner(session), "device:" + session.deviceId})
        {
            if (acquisitions(owner).contains(issueId))
                return true;
            for (String sku : list(_products, "products"))
            {
                if (titleId.equals(_products.getProperty(sku + ".title")) && acquisitions(owner).contains(sku))
                    return true;
            }
        }
        return false;
    }

    /**
     * Google receipt: its productId is the SKU and the signature is Base64 of SHA-256 of the receipt.
     * Amazon receipt ("store":"amazonAppStore"): a purchaseToken, and its sku is the SKU or its payload names the
     * issue (issueId) or subscription product (subscriptionId).
     */
    private boolean isValidReceipt(String receipt, String signature, String sku, String itemId)
    {
        JsonObject json = parseObject(receipt);
        if (json == null)
            return false;
        if ("amazonAppStore".equals(string(json, "store")))
        {
            // Amazon receipts are accepted on their own fields alone, with no call to Amazon's
            // Receipt Verification Service.
            String token = string(json, "purchaseToken");
            JsonObject payload = payload(json);
            return token != null && !token.isEmpty() && (sku.equals(string(json, "sku"))
                    || (payload != null && (itemId.equals(string(payload, "issueId")) || itemId.equals(string(payload, "subscriptionId")))));
        }
        try
        {
            // Only the digest signature that InAppBillingStandIn makes passes here; an RSA
            // signature as Google Play gives never equals it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8));
            return sku.equals(string(json, "productId")) && Base64.getEncoder().encodeToString(digest).equals(signature);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void checkIssue(String issueId) throws ApiError
    {
        if (issueId == null || !list(_issues, "issues").contains(issueId))
            throw new ApiError(404, "UnknownIssueError");
    }

    private String sku(String issueId)
    {
        return _issues.getProperty(issueId + ".sku", "").trim();
    }

    private Map<String, Object> issue(Session session, String id)
    {
        String titleId = _issues.getProperty(id + ".title");
        Map<String, Object> issue = map("id", id);
        for (String key : new String[] {"name", "description", "publicationDate", "version", "typeId", "number", "availability"})
            issue.put(key, _issues.getProperty(id + "." + key));
        issue.put("sku", sku(id).isEmpty() ? null : sku(id));
        issue.put("titleBundleId", titleId);
        issue.put("title", title(titleId));
        issue.put("test", false);
        boolean acquired = isAcquired(session, id);
        issue.put("acquired", acquired);
        issue.put("inAppLibrary", acquired);
        boolean viaSubscription = false;
        for (String sku : list(_products, "products"))
            viaSubscription |= titleId.equals(_products.getProperty(sku + ".title"));
        issue.put("acquirableViaSubsciption", viaSubscription);
        issue.put("headlines", list(_issues, id + ".headlines", "\\|"));
        Map<String, Object> metadata = new HashMap<String, Object>();
        String prefix = id + ".metadata.";
        for (String key : _issues.stringPropertyNames())
        {
            if (key.startsWith(prefix))
                metadata.put(key.substring(prefix.length()), _issues.getProperty(key));
        }
        issue.put("metadata", metadata);
        return issue;
    }

    private Map<String, Object> product(String sku)
    {
        Map<String, Object> product = map("sku", sku);
        product.put("name", _products.getProperty(sku + ".name"));
        product.put("description", _products.getProperty(sku + ".description"));
        product.put("type", _products.getProperty(sku + ".type"));
        product.put("titleId", _products.getProperty(sku + ".title"));
        return product;
    }

    // HELPERS

    private Properties load(String name) throws IOException
    {
        Properties properties = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(new File(_dataDir, name)), StandardCharsets.UTF_8);
        try
        {
            properties.load(reader);
        }
        finally
        {
            reader.close();
        }
        return properties;
    }

    private static List<String> list(Properties properties, String key)
    {
        return list(properties, key, ",");
    }

    private static List<String> list(Properties properties, String key, String separator)
    {
        List<String> list = new ArrayList<String>();
        for (String item : properties.getProperty(key, "").split(separator))
        {
            if (!item.trim().isEmpty())
                list.add(item.trim());
        }
        return list;
    }

    private static Map<String, Object> map(String key, Object value)
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    private static String string(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject parseObject(String text)
    {
        try
        {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /** An Amazon receipt's payload, given as an object or as JSON text. */
    private static JsonObject payload(JsonObject receipt)
    {
        JsonElement payload = receipt.get("payload");
        if (payload == null || payload.isJsonNull())
            return null;
        return payload.isJsonObject() ? payload.getAsJsonObject() : parseObject(payload.getAsString());
    }

    private static String sha256Hex(byte[] bytes)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String baseUrl(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
    }

    private static Map<String, String> parseForm(String text)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty())
            return params;
        for (String pair : text.split("&"))
        {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException
    {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
