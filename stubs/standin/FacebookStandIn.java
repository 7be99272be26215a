/*
 * Stand-in for the hosts the app talks to and that can't be reached here: Facebook's Graph API
 * (graph.facebook.com, with and without /v2.0, pictures over plain http), the REST methods
 * fql.query and notifications.markRead (api.facebook.com), the sign-in and feed dialogs
 * (www.facebook.com) and the app maker's FAQ, news and redirect pages (the *.example hosts).
 * One server on 127.0.0.1:443 (TLS, stubs/standin/keystore.p12) and 127.0.0.1:80 answers them
 * from a JSON data file (system property standin.data, default stubs/standin/data.json) and
 * changes that data on writes. The app's own URLs reach it through the JVM settings
 * -Djdk.net.hosts.file=stubs/standin/hosts and -Djavax.net.ssl.trustStore=stubs/standin/truststore.p12.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookStandIn implements HttpHandler {
    private static final String UTF8 = "; charset=UTF-8", JSON = "application/json" + UTF8, XML = "text/xml" + UTF8;
    private static final String GRAPH = "https://graph.facebook.com", REST_NS = "http://api.facebook.com/1.0/";
    /** Collections of Graph objects in the data, searched in this order. */
    private static final String[] COLLECTIONS = {"users", "apps", "posts", "objects", "threads"};
    /** Fields that hold ids in the data and go out as {id,name} (a list as {data:[...]}). */
    private static final List<String> REFS = Arrays.asList("from", "owner", "to", "application", "significant_other", "tags");
    /** What a user or app shows without an access token. */
    private static final List<String> PUBLIC = Arrays.asList("id", "name", "first_name", "last_name", "username", "link", "gender", "locale", "icon_url");
    private static JSONObject data;
    private static boolean started;

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        String location;
        boolean cut;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts serving on 127.0.0.1:443 and :80 (or -Dstandin.bind), once per JVM (class loader), on the data file. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        reset();
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin/keystore.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            String bind = System.getProperty("standin.bind", "127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[] {https, HttpServer.create(new InetSocketAddress(bind, 80), 0)}) {
                server.createContext("/", new FacebookStandIn());
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "standin");
                    thread.setDaemon(true);
                    return thread;
                }));
                Thread starter = new Thread(server::start); // its daemon status passes to the server's own thread
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** The live data the server answers from; change it (holding this class's lock) to set up a case. */
    public static synchronized JSONObject data() {
        return data;
    }

    /** Reads the data file again, dropping every change made since. */
    public static synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/standin/data.json"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data could not be read", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in serving on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        Reply reply;
        try {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (FacebookStandIn.class) {
                reply = answer(exchange, request);
            }
            if (reply.code == 200 && exchange.getRequestMethod().equals("GET")) {
                String etag = String.format("\"%032x\"", new BigInteger(1, MessageDigest.getInstance("MD5").digest(reply.body)));
                headers.set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain" + UTF8, String.valueOf(e));
        }
        byte[] body = reply.body;
        if (body.length > 0 && String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            headers.set("Content-Encoding", "gzip");
        }
        if (reply.location != null) {
            headers.set("Location", reply.location);
        }
        headers.set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        // a "cut" host drops the connection halfway through the body
        exchange.getResponseBody().write(body, 0, reply.cut ? body.length / 2 : body.length);
        exchange.close();
    }

    private static Reply answer(HttpExchange exchange, String body) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        Map<String, String> query = params(uri.getRawQuery());
        if (method.equals("POST")) {
            query.putAll(params(body));
        }
        // Unlike the real hosts, any host named in the data's "down" array answers 503 to every
        // request, which lets a test make a service unreachable.
        if (contains(data.optJSONArray("down"), host)) {
            return new Reply(503, "text/plain" + UTF8, "Service Unavailable");
        }
        if (host.equals("graph.facebook.com")) {
            return graph(method, uri.getRawPath(), query);
        }
        if (host.equals("api.facebook.com")) {
            return rest(uri.getRawPath(), query);
        }
        if (host.endsWith("facebook.com")) {
            return dialog(uri.getRawPath(), query);
        }
        String name = uri.getRawPath().substring(1);
        String doc = data.getJSONObject("docs").optString(name, null);
        if (doc == null) {
            return new Reply(404, "text/plain" + UTF8, "Not Found");
        }
        String type = name.endsWith(".xml") ? "text/xml" : name.endsWith(".html") ? "text/html" : "text/plain";
        Reply reply = new Reply(200, type + UTF8, doc);
        reply.cut = contains(data.optJSONArray("cut"), host);
        return reply;
    }

    // ---- graph.facebook.com

    private static Reply graph(String method, String rawPath, Map<String, String> query) throws Exception {
        String path = rawPath.replaceFirst("^/v2\\.0(?=/)", "");
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length == 2 && parts[1].equals("picture")) {
            // Graph answers /{id}/picture with a redirect to the image by default; here the image
            // itself comes back: a one-colour PNG, 200, 100 or 50 pixels square for large, normal
            // or anything else, or 404 when the object is missing or has _picture set to false.
            return picture(parts[0], query.get("type"));
        }
        String token = query.get("access_token"), me = null;
        if (token != null) {
            JSONObject grant = data.getJSONObject("tokens").optJSONObject(token);
            if (grant == null || grant.optBoolean("revoked")) {
                return error(190, "Error validating access token: the session is invalid or has been revoked.");
            }
            me = grant.getString("user");
        }
        String id = parts[0].equals("me") ? me : parts[0];
        if (id == null) {
            return error(2500, "An active access token must be used to query information about the current user.");
        }
        JSONObject object = find(id);
        if (me == null && (parts.length > 1 || object == null || !(in("users", object) || in("apps", object)))) {
            return error(104, "An access token is required to request this resource.");
        }
        if (object == null) {
            return error(100, "Unsupported get request. Object with ID '" + id + "' does not exist.");
        }
        id = object.getString("id");
        if (parts.length == 1 && method.equals("GET")) {
            JSONObject out = render(object, me, query, false);
            if (me == null) {
                out = pick(out, PUBLIC);
            }
            return json(query.containsKey("fields") ? pick(out, Arrays.asList(("id," + query.get("fields")).split(","))) : out);
        }
        String edge = parts.length == 1 ? method : method + " " + parts[1] + (parts.length == 3 ? "/" : "");
        if (parts.length == 3 && edge.matches("GET (attending|maybe|declined)/")) {
            // The event edge filtered to one user; either path id may be the event.
            JSONObject event = object.has("_rsvp") ? object : find(parts[2]);
            String user = object.has("_rsvp") ? parts[2] : id;
            if (event == null || !event.has("_rsvp")) {
                return error(100, "Unsupported get request.");
            }
            JSONArray list = new JSONArray();
            if (parts[1].equals(event.getJSONObject("_rsvp").optString(user))) {
                list.put(ref(user).put("rsvp_status", parts[1]));
            }
            return json(new JSONObject().put("data", list));
        }
        List<JSONObject> list = new ArrayList<>();
        switch (edge) {
            case "GET feed":
                for (JSONObject post : values("posts")) {
                    if (post.getString("id").startsWith(id + "_")) {
                        list.add(post);
                    }
                }
                break;
            case "GET home":
                List<String> walls = friends(me);
                walls.add(me);
                for (JSONObject post : values("posts")) {
                    if (walls.contains(post.getString("id").split("_")[0])) {
                        list.add(post);
                    }
                }
                break;
            case "GET inbox":
                for (JSONObject thread : values("threads")) {
                    if (contains(thread.optJSONArray("to"), me)) {
                        list.add(thread);
                    }
                }
                break;
            case "GET notifications":
            case "GET friendrequests":
                for (JSONObject item : items(data.getJSONArray(parts[1]))) {
                    // Like Graph, notifications lists only what is unread.
                    if (me.equals(item.optString("to")) && (parts[1].equals("friendrequests") || item.optInt("unread") != 0)) {
                        list.add(item);
                    }
                }
                break;
            case "GET friends":
            case "GET mutualfriends/":
                List<String> ids = friends(parts.length == 3 ? me : id);
                if (parts.length == 3) {
                    ids.retainAll(friends(parts[2]));
                }
                for (String friend : ids) {
                    list.add(ref(friend));
                }
                list.sort((a, b) -> a.optString("name").compareTo(b.optString("name")));
                return json(page(list, me, query, rawPath, false));
            case "GET comments":
                return json(page(items(object.optJSONArray("_comments")), me, query, rawPath, true));
            case "GET permissions":
                JSONObject grant = data.getJSONObject("tokens").getJSONObject(token);
                JSONArray permissions = new JSONArray();
                for (String status : new String[] {"granted", "declined"}) {
                    JSONArray names = grant.optJSONArray(status.equals("granted") ? "permissions" : "declined");
                    for (int i = 0; names != null && i < names.length(); i++) {
                        permissions.put(new JSONObject().put("permission", names.getString(i)).put("status", status));
                    }
                }
                return json(new JSONObject().put("data", permissions));
            case "DELETE permissions":
                data.getJSONObject("tokens").getJSONObject(token).put("revoked", true);
                return new Reply(200, JSON, "true");
            case "POST feed":
            case "POST links":
                if (!query.containsKey("link") && (parts[1].equals("links") || !query.containsKey("message"))) {
                    return error(100, "(#100) Missing message or attachment");
                }
                return json(new JSONObject().put("id", newPost(id, me, query).getString("id")));
            case "POST comments":
                if (in("users", object) || in("apps", object) || !query.containsKey("message")) {
                    return error(100, "(#100) Missing message or unsupported object");
                }
                if (!object.has("_comments")) {
                    object.put("_comments", new JSONArray());
                }
                String commentId = id + "_" + nextId();
                object.getJSONArray("_comments").put(new JSONObject().put("id", commentId).put("from", me)
                        .put("message", query.get("message")).put("created_time", now()).put("_likes", new JSONArray()));
                if (object.has("updated_time")) {
                    object.put("updated_time", now());
                }
                return json(new JSONObject().put("id", commentId));
            case "POST likes":
            case "DELETE likes":
                if (in("users", object) || in("apps", object)) {
                    return error(100, "(#100) This object can't be liked");
                }
                if (!object.has("_likes")) {
                    object.put("_likes", new JSONArray());
                }
                JSONArray likes = object.getJSONArray("_likes");
                int at = indexOf(likes, me);
                if (method.equals("POST") && at < 0) {
                    likes.put(me);
                } else if (method.equals("DELETE") && at >= 0) {
                    likes.remove(at);
                }
                return new Reply(200, JSON, "true");
            default:
                return error(100, "Unsupported " + method + " request: " + rawPath);
        }
        list.sort((a, b) -> time(b).compareTo(time(a)));
        return json(page(list, me, query, rawPath, false));
    }

    /** One page of a list: offset/limit (default: the data's pageSize), paging.next while more remain. */
    private static JSONObject page(List<JSONObject> items, String me, Map<String, String> query, String path, boolean comments) throws Exception {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(data.optInt("pageSize", 25))));
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
            JSONObject out = render(items.get(i), me, query, comments);
            list.put(query.containsKey("fields") ? pick(out, Arrays.asList(("id," + query.get("fields")).split(","))) : out);
        }
        JSONObject page = new JSONObject().put("data", list);
        // Only paging.next is set here, built from offset and limit and only while items remain
        // past this page; Graph's paged replies can also carry previous links and cursors, which
        // never appear here.
        if (offset + limit < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("limit", String.valueOf(limit));
            next.put("offset", String.valueOf(offset + limit));
            StringBuilder url = new StringBuilder(GRAPH + path);
            for (Map.Entry<String, String> entry : next.entrySet()) {
                url.append(url.indexOf("?") < 0 ? "?" : "&").append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            page.put("paging", new JSONObject().put("next", url.toString()));
        }
        return page;
    }

    /** An object as Graph sends it: ids expanded, likes and comments counted, hidden (_) fields left out. */
    private static JSONObject render(JSONObject object, String me, Map<String, String> query, boolean comment) throws Exception {
        JSONObject out = new JSONObject();
        String lang = query.getOrDefault("locale", "en").substring(0, 2);
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = object.get(key);
            if (key.startsWith("_")) {
                continue;
            }
            if (REFS.contains(key) && value instanceof String) {
                value = ref((String) value);
            } else if (REFS.contains(key) && value instanceof JSONArray) {
                JSONArray refs = new JSONArray();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    refs.put(ref(((JSONArray) value).getString(i)));
                }
                value = new JSONObject().put("data", refs);
            } else if (value instanceof JSONObject && ((JSONObject) value).has("en")) {
                value = ((JSONObject) value).optString(lang, ((JSONObject) value).getString("en"));
            }
            out.put(key, value);
        }
        JSONArray likes = object.optJSONArray("_likes");
        if (likes != null && comment) {
            out.put("likes", likes.length()).put("user_likes", indexOf(likes, me) >= 0);
        } else if (likes != null) {
            JSONArray likers = new JSONArray();
            for (int i = 0; i < likes.length(); i++) {
                likers.put(ref(likes.getString(i)));
            }
            out.put("likes", new JSONObject().put("data", likers).put("summary", new JSONObject().put("total_count", likes.length())));
        }
        String id = object.optString("id");
        if (object.has("_comments") && !comment) {
            Map<String, String> token = new LinkedHashMap<>();
            if (query.containsKey("access_token")) {
                token.put("access_token", query.get("access_token"));
            }
            out.put("comments", page(items(object.getJSONArray("_comments")), me, token, "/v2.0/" + id + "/comments", true));
        }
        if (in("posts", object)) {
            String link = "https://www.facebook.com/" + id.replaceFirst("_", "/posts/");
            out.put("actions", new JSONArray().put(new JSONObject().put("name", "Comment").put("link", link))
                    .put(new JSONObject().put("name", "Like").put("link", link)));
        }
        return out;
    }

    private static JSONObject newPost(String wall, String from, Map<String, String> query) throws Exception {
        JSONObject post = new JSONObject().put("id", wall + "_" + nextId()).put("from", from);
        if (!wall.equals(from)) {
            post.put("to", new JSONArray().put(wall));
        }
        for (String key : new String[] {"message", "link", "name", "caption", "description"}) {
            if (query.get(key) != null) {
                post.put(key, query.get(key));
            }
        }
        post.put("type", query.containsKey("link") ? "link" : "status").put("created_time", now()).put("updated_time", now())
                .put("_likes", new JSONArray()).put("_comments", new JSONArray());
        data.getJSONObject("posts").put(post.getString("id"), post);
        return post;
    }

    private static Reply picture(String id, String type) throws Exception {
        JSONObject object = find(id);
        if (object == null || !object.optBoolean("_picture", true)) {
            return new Reply(404, "text/plain" + UTF8, "Not Found");
        }
        int size = "large".equals(type) ? 200 : "normal".equals(type) ? 100 : 50;
        int rgb = object.has("_color") ? Integer.parseInt(object.getString("_color").substring(1), 16) : 0x404040 | object.getString("id").hashCode() & 0xbfbfbf;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            raw.writeTo(out);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] bytes) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(bytes);
        png.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(bytes);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- api.facebook.com

    private static Reply rest(String path, Map<String, String> query) throws Exception {
        String token = query.get("access_token");
        JSONObject grant = token == null ? null : data.getJSONObject("tokens").optJSONObject(token);
        if (grant == null || grant.optBoolean("revoked")) {
            return restError(token == null ? 104 : 190, "Invalid OAuth 2.0 Access Token");
        }
        String me = grant.getString("user");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (path.equals("/method/notifications.markRead")) {
            List<String> ids = Arrays.asList(query.getOrDefault("notification_ids", "").split(","));
            for (JSONObject notification : items(data.getJSONArray("notifications"))) {
                String id = notification.getString("id");
                if (me.equals(notification.optString("to")) && (ids.contains(id) || ids.contains(id.substring(id.lastIndexOf('_') + 1)))) {
                    notification.put("unread", 0);
                }
            }
            return new Reply(200, XML, xml.append("<notifications_markRead_response xmlns=\"" + REST_NS + "\">true</notifications_markRead_response>").toString());
        }
        if (!path.equals("/method/fql.query")) {
            // The REST API had many methods; this stub answers only markRead and fql.query, and
            // any other path gets error 3.
            return restError(3, "Unknown method");
        }
        String sql = query.getOrDefault("query", "");
        List<JSONObject> rows;
        try {
            rows = fql(sql, me);
        } catch (IllegalArgumentException e) {
            return restError(601, "Parser error: " + e.getMessage());
        }
        String table = sql.replaceFirst("(?is).*?\\sFROM\\s+(\\w+).*", "$1");
        xml.append("<fql_query_response xmlns=\"" + REST_NS + "\" list=\"true\">");
        for (JSONObject row : rows) {
            xml.append('<').append(table).append('>');
            for (Iterator<String> keys = row.keys(); keys.hasNext();) {
                String key = keys.next();
                xml.append('<').append(key).append('>').append(escape(row.getString(key))).append("</").append(key).append('>');
            }
            xml.append("</").append(table).append('>');
        }
        return new Reply(200, XML, xml.append("</fql_query_response>").toString());
    }

    private static Reply restError(int code, String message) {
        return new Reply(200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error_response xmlns=\"" + REST_NS + "\"><error_code>" + code
                + "</error_code><error_msg>" + escape(message) + "</error_msg></error_response>");
    }

    /** FQL as the app writes it: SELECT cols FROM table [WHERE a AND b ...], conditions =, !=, <, >, IN (subquery). */
    private static List<JSONObject> fql(String sql, String me) throws Exception {
        // Real FQL has many more tables, such as user and friend; here only event, event_member
        // and thread give rows, and any other table name gives error 601.
        Matcher query = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+))?").matcher(sql);
        if (!query.matches()) {
            throw new IllegalArgumentException(sql);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(query.group(2), me)) {
            if (query.group(3) == null || where(query.group(3), row, me)) {
                JSONObject out = new JSONObject();
                for (String column : query.group(1).split(",")) {
                    out.put(column.trim(), row.opt(column.trim()));
                }
                rows.add(out);
            }
        }
        return rows;
    }

    private static List<JSONObject> table(String name, String me) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject event : values("objects")) {
            JSONObject rsvp = event.optJSONObject("_rsvp");
            if (rsvp != null && name.equals("event")) {
                rows.add(new JSONObject(event.toString()).put("eid", event.get("id")).put("creator", event.opt("owner")));
            } else if (rsvp != null && name.equals("event_member")) {
                for (Iterator<String> users = rsvp.keys(); users.hasNext();) {
                    String user = users.next();
                    rows.add(new JSONObject().put("eid", event.get("id")).put("uid", user).put("rsvp_status", rsvp.get(user)));
                }
            }
        }
        for (JSONObject thread : name.equals("thread") ? values("threads") : new ArrayList<JSONObject>()) {
            JSONArray messages = thread.getJSONArray("_comments");
            JSONObject last = messages.getJSONObject(messages.length() - 1);
            if (contains(thread.getJSONArray("to"), me)) {
                rows.add(new JSONObject().put("thread_id", thread.get("id")).put("folder_id", thread.optInt("folder_id")).put("unread", thread.optInt("unread"))
                        .put("updated_time", parseTime(thread.getString("updated_time")) / 1000).put("snippet", last.get("message"))
                        .put("snippet_author", last.get("from")));
            }
        }
        if (!name.matches("event|event_member|thread")) {
            throw new IllegalArgumentException("unknown table " + name);
        }
        return rows;
    }

    private static boolean where(String condition, JSONObject row, String me) throws Exception {
        List<String> terms = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < condition.length(); i++) {
            char c = condition.charAt(i);
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (!quoted && depth == 0 && condition.regionMatches(true, i, " AND ", 0, 5)) {
                terms.add(condition.substring(start, i));
                start = i + 5;
            }
        }
        terms.add(condition.substring(start));
        for (String term : terms) {
            Matcher in = Pattern.compile("(?is)\\s*(\\w+)\\s+IN\\s*\\((.*)\\)\\s*").matcher(term);
            if (in.matches()) {
                boolean found = false;
                for (JSONObject match : fql(in.group(2), me)) {
                    found |= match.optString(match.keys().next()).equals(row.optString(in.group(1)));
                }
                if (!found) {
                    return false;
                }
                continue;
            }
            Matcher compare = Pattern.compile("(?s)\\s*(\\w+)\\s*(!=|<>|>=|<=|=|>|<)\\s*(.+?)\\s*").matcher(term);
            if (!compare.matches()) {
                throw new IllegalArgumentException(term);
            }
            String left = row.optString(compare.group(1)), right = compare.group(3), op = compare.group(2);
            right = right.equals("me()") ? me : right.replaceFirst("^'(.*)'$", "$1");
            int order;
            try {
                order = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
            } catch (NumberFormatException e) {
                order = left.compareTo(right);
            }
            if (!(op.equals("=") ? order == 0 : op.equals(">") ? order > 0 : op.equals("<") ? order < 0
                    : op.equals(">=") ? order >= 0 : op.equals("<=") ? order <= 0 : order != 0)) {
                return false;
            }
        }
        return true;
    }

    // ---- www.facebook.com dialogs

    private static Reply dialog(String path, Map<String, String> query) throws Exception {
        String back = query.get("redirect_uri"), user = data.isNull("session") ? null : data.getString("session");
        Reply reply = new Reply(302, "text/html" + UTF8, "");
        // Facebook's dialogs show sign-in and consent pages in the browser; here no page is shown
        // and each accepted request is answered at once with a 302 to redirect_uri. The oauth
        // dialog grants the requested scope, or denies it when the data has no session, and the
        // feed dialog posts straight away.
        if (back == null || !path.matches("(/v2\\.0)?/dialog/(oauth|feed)/?")) {
            return new Reply(404, "text/plain" + UTF8, "Not Found");
        }
        if (path.contains("/oauth")) {
            if (user == null) {
                reply.location = back + "?error_reason=user_denied&error=access_denied&error_description=Permissions+error";
                return reply;
            }
            // The signed-in user's valid token, or a new one, now holding the requested scope.
            JSONObject tokens = data.getJSONObject("tokens");
            String token = null;
            for (Iterator<String> keys = tokens.keys(); token == null && keys.hasNext();) {
                String key = keys.next();
                if (tokens.getJSONObject(key).getString("user").equals(user) && !tokens.getJSONObject(key).optBoolean("revoked")) {
                    token = key;
                }
            }
            if (token == null) {
                token = "Tok" + user + "x" + nextId();
                tokens.put(token, new JSONObject().put("user", user).put("permissions", new JSONArray()));
            }
            JSONObject grant = tokens.getJSONObject(token);
            for (String scope : query.getOrDefault("scope", "").split(",")) {
                if (!scope.isEmpty() && !contains(grant.getJSONArray("permissions"), scope)) {
                    grant.getJSONArray("permissions").put(scope);
                }
            }
            grant.remove("declined");
            // Every grant reports the same fixed expires_in, whatever the token, while Facebook
            // reports each token's own remaining lifetime.
            reply.location = back + "#access_token=" + token + "&expires_in=5183999";
            return reply;
        }
        String wall = query.getOrDefault("to", user);
        reply.location = back;
        if (user != null && find(wall) != null) {
            reply.location += (back.contains("?") ? "&" : "?") + "post_id=" + newPost(wall, user, query).getString("id") + "#_=_";
        }
        return reply;
    }

    // ---- data helpers

    private static JSONObject find(String id) throws Exception {
        for (String collection : COLLECTIONS) {
            if (data.getJSONObject(collection).has(id)) {
                return data.getJSONObject(collection).getJSONObject(id);
            }
        }
        for (JSONObject user : values("users")) {
            if (id.equals(user.optString("username"))) {
                return user;
            }
        }
        for (String collection : COLLECTIONS) {
            for (JSONObject object : values(collection)) {
                for (JSONObject comment : items(object.optJSONArray("_comments"))) {
                    if (comment.getString("id").equals(id)) {
                        return comment;
                    }
                }
            }
        }
        // "{owner}_{object}" names the object itself (videos, notes).
        String rest = id.substring(id.indexOf('_') + 1);
        return id.contains("_") && !rest.contains("_") && data.getJSONObject("objects").has(rest) ? data.getJSONObject("objects").getJSONObject(rest) : null;
    }

    private static boolean in(String collection, JSONObject object) throws Exception {
        return data.getJSONObject(collection).optJSONObject(object.optString("id")) == object;
    }

    private static JSONObject ref(String id) throws Exception {
        JSONObject object = find(id);
        JSONObject ref = new JSONObject().put("id", id);
        return object != null && object.has("name") ? ref.put("name", object.get("name")) : ref;
    }

    private static List<String> friends(String user) throws Exception {
        List<String> friends = new ArrayList<>();
        JSONArray pairs = data.getJSONArray("friendships");
        for (int i = 0; i < pairs.length(); i++) {
            int at = indexOf(pairs.getJSONArray(i), user);
            if (at >= 0) {
                friends.add(pairs.getJSONArray(i).getString(1 - at));
            }
        }
        return friends;
    }

    private static List<JSONObject> values(String collection) throws Exception {
        List<JSONObject> values = new ArrayList<>();
        JSONObject objects = data.getJSONObject(collection);
        for (Iterator<String> keys = objects.keys(); keys.hasNext();) {
            values.add(objects.getJSONObject(keys.next()));
        }
        return values;
    }

    private static List<JSONObject> items(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static JSONObject pick(JSONObject object, List<String> keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            if (object.has(key)) {
                out.put(key, object.get(key));
            }
        }
        return out;
    }

    private static int indexOf(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(JSONArray array, String value) {
        return indexOf(array, value) >= 0;
    }

    private static int nextId() throws Exception {
        int id = data.optInt("nextId", 1000);
        data.put("nextId", id + 1);
        return id;
    }

    private static String time(JSONObject item) {
        return item.optString("updated_time", item.optString("created_time"));
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String now() {
        return timeFormat().format(new Date());
    }

    private static long parseTime(String time) throws Exception {
        return timeFormat().parse(time).getTime();
    }

    private static Map<String, String> params(String raw) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Reply json(JSONObject object) {
        return new Reply(200, JSON, object.toString());
    }

    private static Reply error(int code, String message) throws Exception {
        return new Reply(400, JSON, new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", code == 100 ? "GraphMethodException" : "OAuthException").put("code", code)).toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
