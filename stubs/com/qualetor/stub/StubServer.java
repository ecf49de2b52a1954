// Stand-in for the SDK's backend (a game's server, plain stand-in) and the cocos report-log endpoint
// (https://reportlog.cocos.com). One HTTPS server on www.sdk-host.example:443 (the JVM's hosts file
// points every stand-in host name at it) answers each path the SDK calls, from the request: users,
// tokens, orders, invites, storage blobs, leaderboard scores and push tokens are kept in memory.
// Form posts must carry a good `sign` (checked with MyCommon.getSign), else ret 0. Encoded client fields
// are read with RC4.decodeRC4(value, FLOW_APP_KEY); encoded `data` replies are
// "00" + RC4.encodeRC4("<p0>_^<payload>_^<p2>", FLOW_APP_KEY). The notice of the login reply is the
// run's system property stub.notice (forced when stub.notice_force is 1), none when unset. An
// invite link's campaign is "<invite type>+<name>", as the SDK reads a campaign; each event
// received is printed with its name. A consumable's order is numbered at /sdk/api/request, a one-time
// product's or a subscription's when /sdk/api/response/100 verifies its purchase token. While the
// run's system property stub.down is true, every request is answered 503 (the servers are out);
// while stub.cut is true, every reply breaks off after its first byte (the connection drops). A
// storage blob never written is answered 404, as an object store answers.
package com.qualetor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualetor.sdk.commom.MyCommon;
import com.qualetor.sdk.commom.RC4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers every request the SDK makes with one HTTPS server, keeping users, tokens, orders, invite
 * links, storage blobs and leaderboard rows in static maps for the life of the JVM. start builds
 * the TLS context from the trust store the run points at and routes every path to handle, which is
 * synchronized, so only one request touches the maps at a time. Signed form posts go through form,
 * which checks the sign and the device before dispatching on the path to helpers such as order,
 * verify, bind and leaderboardQuery; replies are ret/msg/content maps written as JSON.
 */
public final class StubServer {
    static final String HOST = "www.sdk-host.example";
    static final String REGION = "us";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();

    private static HttpsServer server;
    private static String appId;
    private static String appKey;
    private static String cocosSecret;
    private static final Map<String, JsonObject> products = new LinkedHashMap<>();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static final Map<String, String> blobIds = new HashMap<>();
    private static final Map<String, byte[]> blobs = new HashMap<>();
    private static final List<String> reportLogs = new ArrayList<>();
    private static int orderSeq = 1000;
    private static long clock;

    static final class User {
        String uid, token, name = "", photo = "", country = "", fbId = "", pushToken;
        String invitedBy, inviteName;
        boolean rewarded, ranked;
        long regTime, score, scoreAt;
        List<String> friends = new ArrayList<>();
    }

    static final class Order {
        String sn, uid, productId, type, ext, purchaseToken;
        long paidAt;
        boolean delivered;
    }

    /** Starts the server once per JVM (later calls, from any class loader, return at once). */
    public static synchronized void start() {
        if (server != null || Boolean.getBoolean("qualetor.stub.running")) {
            return;
        }
        try {
            appId = meta("FLOW_APP_ID");
            appKey = meta("FLOW_APP_KEY");
            cocosSecret = meta("COCOS_APP_SECRET");
            InputStream cat = StubServer.class.getResourceAsStream("/catalogue.json");
            if (cat != null) {
                for (JsonElement e : JsonParser.parseReader(new InputStreamReader(cat, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    products.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
                }
            }
            char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            warmUp(ssl);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.setProperty("qualetor.stub.running", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the providers, and the JDK's TLS classes fail to load
     * with its EC parameters; so they are loaded once here with Conscrypt set aside.
     */
    private static void warmUp(SSLContext ssl) {
        java.security.Provider[] all = java.security.Security.getProviders();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getName().equals("Conscrypt")) {
                java.security.Security.removeProvider("Conscrypt");
                try {
                    ssl.createSSLEngine();
                } finally {
                    java.security.Security.insertProviderAt(all[i], i + 1);
                }
                return;
            }
        }
    }

    /** A system property of that name, else the manifest's meta-data value, else "". */
    private static String meta(String name) {
        String v = System.getProperty(name);
        if (v != null) {
            return v;
        }
        try {
            File f = new File(System.getProperty("stub.manifest", "src/main/AndroidManifest.xml"));
            NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("meta-data");
            for (int i = 0; i < l.getLength(); i++) {
                Element e = (Element) l.item(i);
                if (name.equals(e.getAttribute("android:name"))) {
                    return e.getAttribute("android:value");
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    private static synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            System.out.println("[StubServer] " + method + " " + ex.getRequestHeaders().getFirst("Host") + path);
            if (Boolean.getBoolean("stub.down")) {
                send(ex, 503, "text/plain", new byte[0]);
            } else if (Boolean.getBoolean("stub.cut")) {
                cut(ex);
            } else if (path.startsWith("/index/privacy/")) {
                page(ex, path.endsWith("/user") ? "Terms of Service" : "Privacy Policy");
            } else if (path.startsWith("/flowsdk/") || path.equals("/flowapp/event")) {
                String x = query(ex.getRequestURI().getRawQuery(), "x");
                boolean ok = x != null && JsonParser.parseString(x).isJsonObject();
                if (ok && JsonParser.parseString(x).getAsJsonObject().has("event")) {
                    JsonObject e = JsonParser.parseString(x).getAsJsonObject();
                    System.out.println("[StubServer] event " + e.get("event").getAsString() + " " + e.get("data"));
                }
                send(ex, ok ? 200 : 400, "application/json", GSON.toJson(reply(ok ? 1 : 0, ok ? "ok" : "bad event", null)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/blob/")) {
                blob(ex, method, path.substring(6), body);
            } else if (path.equals("/") && method.equals("POST")) {
                send(ex, 200, "application/json", GSON.toJson(map("status", reportLog(new String(body, StandardCharsets.ISO_8859_1)))).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST")) {
                Object r = form(path, parseForm(new String(body, StandardCharsets.UTF_8)), ex);
                if (r == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    /** The signed form posts; null for an unknown path. */
    private static Object form(String path, Map<String, String> f, HttpExchange ex) throws Exception {
        if (!signOk(f)) {
            return reply(0, "sign error", null);
        }
        String did = f.get("did");
        String pkg = f.get("package");
        if (pkg != null && !dec(pkg).equals(did) && !dec(pkg).equals("," + did)) {
            return reply(0, "device mismatch", null);
        }
        String time = f.get("time");
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/sdk/api/checkWhiteDevice": {
                String[] d = dec(f.get("data")).split(",");
                return d.length < 2 ? reply(0, "bad data", null) : reply(1, "ok", map("result", data(d[1])));
            }
            case "/proxygo/sdk/api/getTime":
                return reply(1, "ok", map("data", data(now + "," + did)));
            case "/sdk/api/product": {
                List<Object> list = new ArrayList<>();
                for (JsonObject p : products.values()) {
                    list.add(map("id", p.get("id").getAsString(), "type", typeOf(p)));
                }
                return reply(1, "ok", list);
            }
            case "/sdk/user/token": {
                String uid = uidOf(f.get("token"));
                // the custom token names the Firebase user behind the SDK's uid ("f:" + URL-encoded Firebase uid)
                String fuid = uid != null && uid.startsWith("f:") ? URLDecoder.decode(uid.substring(2), StandardCharsets.UTF_8) : uid;
                // The custom token is the plain text "ct:" plus that uid, not the
                // service-account-signed JWT that Firebase Admin's createCustomToken returns.
                return uid == null ? reply(0, "invalid token", null) : reply(1, "ok", map("firebase_custom_token", "ct:" + fuid));
            }
            default:
                break;
        }
        String uid = uidOf(f.get("token"));
        if (uid == null && (path.startsWith("/sdk/") || path.startsWith("/proxygo/"))) {
            return reply(0, "invalid token", null);
        }
        User u = uid == null ? null : user(uid);
        switch (path) {
            case "/sdk/user/info": {
                String match = "1", name = "";
                JsonObject claims = claims(f.get("id_token"));
                if (claims != null) {
                    String sub = claims.has("user_id") ? claims.get("user_id").getAsString() : claims.has("sub") ? claims.get("sub").getAsString() : "";
                    // the SDK's uid is "f:" + the URL-encoded Firebase uid (a uid already so is kept)
                    match = uid.equals(sub.startsWith("f:") ? sub : "f:" + URLEncoder.encode(sub, "UTF-8")) ? "1" : "0";
                    // the name as Firebase holds it (tagged by the SDK); the rows keep the visible name posted
                    name = claims.has("name") ? claims.get("name").getAsString() : "";
                    u.photo = claims.has("picture") ? claims.get("picture").getAsString() : "";
                }
                String lang = ex.getRequestHeaders().getFirst("Accept-Language");
                u.country = lang != null && lang.indexOf('-') > 0 ? lang.substring(lang.indexOf('-') + 1).toUpperCase() : "US";
                return reply(1, "ok", map("token", u.token, "avatar_url", u.photo, "reg_time", u.regTime, "country", u.country,
                        "api_region", REGION, "display_name", name,
                        "invite_info", "Come and play with me!_^https://" + HOST + "/invite", "notice", System.getProperty("stub.notice", ""), "is_force_notice", Integer.getInteger("stub.notice_force", 0),
                        "data", data(time + "," + match)));
            }
            case "/sdk/api/request":
                return order(f, u);
            case "/sdk/api/response/100":
                return verify(f, u, now);
            case "/sdk/api/modNotify": {
                Order o = findOrder(f.get("order_sn"), null);
                if (o == null || !o.uid.equals(uid) || o.paidAt == 0) {
                    return reply(0, "unknown order", null);
                }
                o.delivered = true;
                return reply(1, "ok", null);
            }
            case "/sdk/user/bind":
                return bind(f, u);
            case "/sdk/user/inviteInfo": {
                String code = REGION + "." + RC4.encodeRC4(uid, appKey);
                String url = "https://" + HOST + "/invite?c=" + URLEncoder.encode(code, "UTF-8") + "&campaign=" + URLEncoder.encode(f.get("type") + "+" + f.get("name"), "UTF-8");
                return reply(1, "ok", map("data", "Come and play with me!_^" + url));
            }
            case "/sdk/user/getInvites": {
                int count = 0;
                for (User v : users.values()) {
                    if (uid.equals(v.invitedBy) && f.get("name").equals(v.inviteName)) {
                        count++;
                    }
                }
                return reply(1, "ok", map("data", data(uid + "," + count + "," + time)));
            }
            case "/sdk/user/validInvite":
                if (!dec(f.get("data")).equals(did)) {
                    return reply(0, "device mismatch", null);
                } else if (u.invitedBy == null) {
                    return reply(0, "no valid invite", null);
                } else if (u.rewarded) {
                    return reply(0, "invite reward already claimed", null);
                }
                u.rewarded = true;
                return reply(1, "invite reward granted", null);
            case "/proxygo/sdk/leaderboard/user": {
                String[] s = dec(f.get("score")).split("_\\^");
                if (s.length != 2 || !s[1].equals(did)) {
                    return reply(0, "bad score", null);
                }
                long score = Long.parseLong(s[0]);
                if (!u.ranked || score != u.score) {
                    u.scoreAt = ++clock;
                }
                u.score = score;
                u.ranked = true;
                u.name = f.containsKey("displayname") ? f.get("displayname") : u.name;
                u.photo = f.containsKey("photourl") ? f.get("photourl") : u.photo;
                u.country = f.containsKey("country") ? f.get("country") : u.country;
                if (f.containsKey("friends")) {
                    u.friends.clear();
                    for (JsonElement e : JsonParser.parseString(f.get("friends")).getAsJsonArray()) {
                        u.friends.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
                    }
                    u.fbId = u.friends.isEmpty() ? "" : u.friends.get(0);
                }
                return reply(1, "ok", new HashMap<>());
            }
            case "/proxygo/sdk/leaderboard/query":
                return leaderboardQuery(f, u);
            case "/proxygo/sdk/user/storage": {
                String id = blobIds.computeIfAbsent(uid + "|" + f.get("project_id") + "|" + f.get("role_id"), k -> Long.toHexString(RND.nextLong()));
                String region = f.get("api_region");
                String url = "https://" + (region == null || region.isEmpty() ? "" : region + "-") + HOST + "/blob/" + id;
                return reply(1, "ok", map("put_url", url, "get_url", url, "expire", now + 3600));
            }
            default:
                return null;
        }
    }

    private static Object order(Map<String, String> f, User u) {
        JsonObject p = products.get(f.get("product_id"));
        if (p == null) {
            return reply(0, "unknown product", null);
        }
        try {
            if (new BigDecimal(f.get("money")).compareTo(BigDecimal.valueOf(p.get("priceMicros").getAsLong(), 6)) != 0
                    || !p.get("currency").getAsString().equals(f.get("currency"))) {
                return reply(0, "price mismatch", null);
            }
        } catch (NumberFormatException e) {
            return reply(0, "price mismatch", null);
        }
        // a consumable is numbered now; a one-time product or a subscription when its purchase is verified
        String type = typeOf(p);
        String sn = type.equals("1") ? newOrder(u, p, f.get("ext")).sn : "";
        return reply(1, "ok", map("order_sn", sn, "data", data(sn + "," + type + "," + f.get("time"))));
    }

    private static Order newOrder(User u, JsonObject p, String ext) {
        Order o = new Order();
        o.sn = REGION + "-" + (++orderSeq);
        o.uid = u.uid;
        o.productId = p.get("id").getAsString();
        o.type = typeOf(p);
        o.ext = ext;
        orders.put(o.sn, o);
        return o;
    }

    /** Purchase check: errorcode 2 = paid, deliver; 1 = already delivered; 0 = illegal order. */
    private static Object verify(Map<String, String> f, User u, long now) {
        String d = dec(f.get("data"));
        String token = f.get("purchase_token");
        int a = d.indexOf(','), b = d.lastIndexOf(',');
        if (a < 0 || a == b || !d.substring(0, a).equals(f.get("token")) || !d.substring(b + 1).equals(f.get("did"))) {
            return reply(0, "bad data", null);
        }
        Order o = findOrder(f.get("order_sn"), token);
        JsonObject p = products.get(f.get("product_id"));
        if (o == null && p != null && !typeOf(p).equals("1") && !token.isEmpty()) {
            o = newOrder(u, p, "");
        }
        boolean tokenUsed = false;
        for (Order other : orders.values()) {
            tokenUsed |= other != o && token.equals(other.purchaseToken);
        }
        String code;
        if (o == null || tokenUsed || !o.uid.equals(u.uid) || !o.productId.equals(f.get("product_id"))
                || (o.purchaseToken != null && !o.purchaseToken.equals(token))) {
            code = "0";
        } else if (o.delivered) {
            code = "1";
        } else {
            o.purchaseToken = token;
            o.paidAt = o.paidAt == 0 ? now : o.paidAt;
            code = "2";
        }
        String type = o != null ? o.type : p != null ? typeOf(p) : "1";
        String payload = type + "," + code + "," + f.get("time");
        if (o != null && type.equals("3")) {
            long expires = o.paidAt + 30 * 86400L;
            payload += "," + expires + "," + (expires > now ? 1 : 0);
        }
        return reply(1, "ok", map("has_notify_url", false, "order_sn", o != null ? o.sn : "", "ext", o != null ? o.ext : "", "data", data(payload)));
    }

    private static Object bind(Map<String, String> f, User u) {
        if ("1".equals(f.get("type"))) {
            u.pushToken = f.get("data");
            return reply(1, "ok", null);
        }
        String[] d = dec(f.get("data")).split(",", -1);
        if (!"2".equals(f.get("type")) || d.length != 4 || !d[3].equals(f.get("did"))) {
            return reply(0, "bad bind", null);
        }
        String code = d[1].contains("%") ? URLDecoder.decode(d[1], StandardCharsets.UTF_8) : d[1];
        String inviter = code.indexOf('.') > 0 ? dec(code.substring(code.indexOf('.') + 1)) : "";
        if (u.invitedBy == null && users.containsKey(inviter) && !inviter.equals(u.uid)) {
            u.invitedBy = inviter;
            String campaign = d[0].contains("%") ? URLDecoder.decode(d[0], StandardCharsets.UTF_8) : d[0];
            u.inviteName = campaign.substring(campaign.indexOf('+') + 1);
        }
        return reply(1, "ok", null);
    }

    /** Ranked by score (high first, earlier score first on ties); offset "" / "1&<rank>" (up) / "0&<rank>" (down). */
    private static Object leaderboardQuery(Map<String, String> f, User me) {
        String type = f.get("type");
        String data = f.get("data");
        Set<String> friends = new HashSet<>(me.friends);
        if (friends.isEmpty() && !data.isEmpty()) {
            friends.add(data);
        }
        List<User> rows = new ArrayList<>();
        for (User v : users.values()) {
            if (v.ranked && (type.equals("global") || (type.equals("country") && v.country.equals(data))
                    || (type.equals("friend") && (v == me || friends.contains(v.fbId))))) {
                rows.add(v);
            }
        }
        rows.sort((x, y) -> x.score != y.score ? Long.compare(y.score, x.score) : Long.compare(x.scoreAt, y.scoreAt));
        int limit = Math.max(1, parseInt(f.get("limit"), 10));
        String offset = f.get("offset");
        int start, end;
        if (offset.startsWith("1&")) {
            end = Math.min(rows.size(), Math.max(0, parseInt(offset.substring(2), 1) - 1));
            start = Math.max(0, end - limit);
        } else if (offset.startsWith("0&")) {
            start = Math.min(rows.size(), parseInt(offset.substring(2), 0));
            end = Math.min(rows.size(), start + limit);
        } else {
            int at = rows.indexOf(me);
            start = at < 0 ? 0 : Math.max(0, at - parseInt(f.get("user_before"), 0));
            end = Math.min(rows.size(), start + limit);
        }
        List<Object> page = new ArrayList<>();
        for (int i = start; i < end; i++) {
            User v = rows.get(i);
            page.add(map("rank", i + 1, "name", v.name, "photo", v.photo, "country", v.country, "score", v.score, "me", v == me));
        }
        return reply(1, "ok", map("firstOffset", String.valueOf(start + 1), "lastOffset", String.valueOf(end), "data", page));
    }

    private static void blob(HttpExchange ex, String method, String id, byte[] body) throws Exception {
        if (method.equals("PUT") && blobIds.containsValue(id)) {
            blobs.put(id, body);
            send(ex, 200, "application/json", new byte[0]);
        } else if (!blobs.containsKey(id)) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/octet-stream", blobs.get(id));
        }
    }

    /** cocos report log: body = first 32 hex of SHA-1(base64 + secret), then the base64 text. */
    private static int reportLog(String body) throws Exception {
        if (body.length() < 32) {
            return 104;
        }
        String b64 = body.substring(32);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte x : sha1.digest((b64 + cocosSecret).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        if (!hex.substring(0, 32).equals(body.substring(0, 32))) {
            return 103;
        }
        try {
            String content = new String(java.util.Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
            if (!JsonParser.parseString(content).isJsonObject()) {
                return 104;
            }
            reportLogs.add(content);
            System.out.println("[StubServer] report log " + content);
            return 0;
        } catch (Exception e) {
            return 104;
        }
    }

    private static boolean signOk(Map<String, String> f) {
        Map<String, String> fields = new TreeMap<>(f);
        fields.remove("sign");
        return appId.equals(f.get("app_id")) && MyCommon.getSign(fields, appKey).equals(f.get("sign"));
    }

    /** uid of a client-made "x:" + E(uid + "&" + appId) token or of a server token; null if neither. */
    private static String uidOf(String token) {
        if (token != null && token.startsWith("x:")) {
            String[] p = dec(token.substring(2)).split("&", 2);
            return p.length == 2 && !p[0].isEmpty() && p[1].equals(appId) ? p[0] : null;
        }
        return token == null ? null : tokens.get(token);
    }

    private static User user(String uid) {
        User u = users.get(uid);
        if (u == null) {
            u = new User();
            u.uid = uid;
            u.regTime = System.currentTimeMillis() / 1000;
            u.token = "s" + Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
            users.put(uid, u);
            tokens.put(u.token, uid);
        }
        return u;
    }

    private static Order findOrder(String sn, String purchaseToken) {
        Order o = sn == null ? null : orders.get(sn);
        for (Order other : orders.values()) {
            if (o == null && purchaseToken != null && purchaseToken.equals(other.purchaseToken)) {
                o = other;
            }
        }
        return o;
    }

    /** The claims of a JWT-shaped ID token (header.payload.signature); null otherwise. */
    private static JsonObject claims(String idToken) {
        try {
            String[] p = idToken.split("\\.", -1);
            // Only the payload part is decoded and the signature part is never checked, unlike
            // Firebase Admin's verifyIdToken, which rejects an ID token whose signature or expiry
            // is wrong.
            return p.length == 3 ? JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)).getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The order type the SDK acts on: 1 consumable, 2 one-time (non-consumable), 3 subscription. */
    private static String typeOf(JsonObject product) {
        if ("subs".equals(product.get("type").getAsString())) {
            return "3";
        }
        return product.has("consumable") && !product.get("consumable").getAsBoolean() ? "2" : "1";
    }

    private static String dec(String v) {
        try {
            String s = RC4.decodeRC4(v, appKey);
            return s == null ? "" : s;
        } catch (Exception e) {
            return "";
        }
    }

    private static String data(String payload) {
        return "00" + RC4.encodeRC4(System.currentTimeMillis() / 1000 + "_^" + payload + "_^" + Long.toHexString(RND.nextLong() | 1), appKey);
    }

    private static Map<String, Object> reply(int ret, String msg, Object content) {
        Map<String, Object> m = map("ret", ret, "msg", msg);
        if (content != null) {
            m.put("content", content);
        }
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            if (!kv.isEmpty()) {
                String[] p = kv.split("=", 2);
                m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static String query(String raw, String name) {
        return raw == null ? null : parseForm(raw).get(name);
    }

    private static void page(HttpExchange ex, String title) throws Exception {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>This page stands in for the game's " + title + ".</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A reply of two bytes whose connection drops after the first. */
    private static void cut(HttpExchange ex) {
        try {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write('{');
            ex.close();
        } catch (IOException dropped) {
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            ex.getResponseBody().write(b);
        }
        ex.close();
    }
}
