/*
 * Requests run on four daemon threads: handle reads the body, route dispatches by URL path, a
 * JSONException becomes a 400 reply and any other IOException or RuntimeException a 500. Every
 * read or write of the shared maps and the badge counter holds the instance lock, and the public
 * rows, putRow, media and putMedia methods let callers check or seed the same state. Synced rows
 * are keyed by their table's identifying columns, so storing a row again replaces it and moves it
 * to the end. A sync_tables request first stores the rows it carries, then answers the rows
 * changed at or after its last_sync that did not come in that same request. Badge requests render
 * a PNG card, file it under a new counter id and answer a link and the id, and badge_image serves
 * the PNG for that id.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server and badge server (api-server.example, share.example and
 * badges.example), which these hosts cannot reach. It answers the app's login, account, sync,
 * media and badge requests over HTTPS on 127.0.0.1:443 with the key pair in server.p12, reads its
 * users from users.json and the static tables from static_tables.json, and keeps everything else
 * (synced rows, media, badges) in memory.
 */
public final class StandInServer {
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    /** The synced tables and the columns that identify a row in each (besides the user). */
    private static final Map<String, String[]> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("user_shotguns", new String[] {"id_user_shotgun"});
        KEYS.put("sessions", new String[] {"id_session"});
        KEYS.put("events", new String[] {"id_session", "id_event"});
        KEYS.put("media", new String[] {"id_session", "id_event", "id_media"});
        KEYS.put("dinema_devices", new String[] {"id_device"});
        KEYS.put("paths", new String[] {"id_session", "id_path"});
        KEYS.put("session_equipment", new String[] {"id_session", "id_equipment"});
    }

    /** A synced row, the server time (seconds) it changed, and the request it came in (null if put). */
    private record Stored(JSONObject row, long changed, Object request) { }

    private record Media(String mimeType, byte[] bytes) { }

    private record Reply(int code, String type, byte[] body) {
        static Reply text(int code, String text) {
            return new Reply(code, TEXT, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String json) {
            return new Reply(200, JSON, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final JSONArray users;
    private final String staticTables;
    private final HttpsServer server;
    private final ExecutorService executor;

    /** username -> table -> row key -> stored row. */
    private final Map<String, Map<String, Map<String, Stored>>> data = new HashMap<>();
    /** username -> server time (seconds) of the last sync_tables request, if any. */
    private final Map<String, Long> lastSync = new HashMap<>();
    /** username -> phone uuids in the order they first logged in. */
    private final Map<String, List<String>> phones = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, byte[]> badges = new HashMap<>();
    private int lastBadge;

    private StandInServer(File dir) throws Exception {
        users = new JSONArray(Files.readString(new File(dir, "users.json").toPath()));
        staticTables = Files.readString(new File(dir, "static_tables.json").toPath());
        new JSONArray(staticTables); // fails early if the file is not a JSON array

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server with the files in dir (the stubs/server folder). */
    public static StandInServer start(File dir) {
        try {
            return new StandInServer(dir);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The rows held for that user and table. */
    public synchronized JSONArray rows(String username, String table) {
        JSONArray rows = new JSONArray();
        for (Stored stored : table(username, table).values()) {
            rows.put(stored.row());
        }
        return rows;
    }

    /** Stores a row as if another phone had synced it now. */
    public synchronized void putRow(String username, String table, JSONObject row) {
        store(username, table, row, now(), null);
    }

    /** The bytes stored under that media name, or null. */
    public synchronized byte[] media(String name) {
        Media stored = media.get(name);
        return stored == null ? null : stored.bytes();
    }

    public synchronized void putMedia(String name, String mimeType, byte[] bytes) {
        media.put(name, new Media(mimeType, bytes));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = route(exchange, body);
            } catch (JSONException e) {
                reply = Reply.text(400, "Bad request");
            } catch (IOException | RuntimeException e) {
                reply = Reply.text(500, "Server error");
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path) {
            case "/sync/login_user.php":
                return login(new JSONObject(text));
            case "/public/get_account_info.php":
                return accountInfo(new JSONObject(text));
            case "/sync/sync_static_tables.php":
                return checksumOk(new JSONObject(text)) ? Reply.json(staticTables) : Reply.text(403, "Forbidden");
            case "/sync/sync_tables.php":
                return syncTables(new JSONObject(text));
            case "/sync/sync_file.php":
                return syncFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            case "/public/badge_event.php":
            case "/public/badge_session.php":
                return badge(new JSONObject(text));
            case "/public/badge_image.php":
                return badgeImage(exchange.getRequestURI().getQuery());
            default:
                if (path.startsWith("/media/")) {
                    Media stored;
                    synchronized (this) {
                        stored = media.get(path.substring("/media/".length()));
                    }
                    return stored == null ? Reply.text(404, "Not found")
                            : new Reply(200, stored.mimeType(), stored.bytes());
                }
                return Reply.text(404, "Not found");
        }
    }

    private synchronized Reply login(JSONObject request) throws JSONException {
        String username = request.optString("username");
        int index = userIndex(username, request.optString("md5_pwd"));
        if (index < 0 || !checksumOk(request)) {
            return Reply.json(new JSONObject().put("login_user", false).toString());
        }
        JSONObject user = users.optJSONObject(index);
        String uuid = request.optString("uuid");
        List<String> uuids = phones.computeIfAbsent(username, name -> new ArrayList<>());
        if (!uuids.contains(uuid)) {
            uuids.add(uuid);
        }
        JSONObject reply = new JSONObject()
                .put("id_user", index + 1)
                .put("last_sync", lastSync.getOrDefault(username, 0L))
                .put("uuid", uuid)
                .put("c", uuids.indexOf(uuid) + 1)
                .put("login_user", true)
                .put("preferred_language", user.optString("preferred_language", "en"))
                .put("firstname", user.optString("firstname"))
                .put("lastname", user.optString("lastname"));
        return Reply.json(reply.toString());
    }

    private synchronized Reply accountInfo(JSONObject request) {
        String username = request.optString("username");
        int index = userIndex(username, request.optString("md5_pwd"));
        if (index < 0) {
            return Reply.text(403, "Forbidden");
        }
        JSONObject user = users.optJSONObject(index);
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Account</title>"
                + "<style>h1 { color: #234; }</style></head><body>\n"
                + "<h1>" + escape(user.optString("firstname") + " " + user.optString("lastname")) + "</h1>\n"
                + "<p>Username: " + escape(username) + "</p>\n"
                + "<p>Sessions: " + count(username, "sessions") + "</p>\n"
                + "<p>Media: " + count(username, "media") + "</p>\n"
                + "</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Reply syncTables(JSONObject request) throws JSONException {
        if (!checksumOk(request)) {
            return Reply.text(403, "Forbidden");
        }
        String username = request.getString("username");
        long since = request.optLong("last_sync", 0);
        long now = now();
        Object thisRequest = new Object();
        JSONObject sent = request.optJSONObject("data");
        if (sent != null) {
            for (Iterator<String> tables = sent.keys(); tables.hasNext(); ) {
                String table = tables.next();
                JSONArray rows = sent.optJSONArray(table);
                if (rows != null && KEYS.containsKey(table)) {
                    for (int i = 0; i < rows.length(); i++) {
                        store(username, table, rows.getJSONObject(i), now, thisRequest);
                    }
                }
            }
        }
        lastSync.put(username, now);

        JSONObject reply = new JSONObject();
        for (String table : KEYS.keySet()) {
            JSONArray rows = new JSONArray();
            for (Stored stored : table(username, table).values()) {
                if (stored.request() != thisRequest && stored.changed() >= since) {
                    rows.put(stored.row());
                }
            }
            if (rows.length() > 0) {
                reply.put(table, rows);
            }
        }
        return Reply.json(reply.length() == 0 ? "[]" : reply.toString());
    }

    private Reply syncFile(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String fileType = null;
        byte[] file = null;
        for (Part part : multipart(contentType, body)) {
            if ("files".equals(part.name())) {
                fileName = part.fileName();
                fileType = part.contentType();
                file = part.bytes();
            } else {
                fields.put(part.name(), new String(part.bytes(), StandardCharsets.UTF_8));
            }
        }
        String name = fields.getOrDefault("name", fileName);
        String mimeType = fields.getOrDefault("mime_type", fileType);
        if (file == null || name == null || name.isEmpty()) {
            return Reply.text(400, "Bad request");
        }
        putMedia(name, mimeType == null ? "application/octet-stream" : mimeType, file);
        return Reply.text(200, "OK");
    }

    private Reply badge(JSONObject request) throws IOException {
        byte[] png = badgePng(request);
        int id;
        synchronized (this) {
            id = ++lastBadge;
            badges.put(String.valueOf(id), png);
        }
        return Reply.text(200, "https://badges.example/public/badge_image.php?id=" + id + "|" + id);
    }

    private Reply badgeImage(String query) {
        String id = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = pair.substring(3);
            }
        }
        byte[] png;
        synchronized (this) {
            png = badges.get(id);
        }
        return png == null ? Reply.text(404, "Not found") : new Reply(200, "image/png", png);
    }

    // ---- badges ----

    private static byte[] badgePng(JSONObject request) throws IOException {
        JSONObject event = request.optJSONObject("event");
        JSONObject item = event != null ? event : request.optJSONObject("session");
        if (item == null) {
            item = new JSONObject();
        }
        String heading = item.optString("title", "");
        if (heading.isEmpty()) {
            heading = item.has("shot") ? "Shot " + item.opt("shot") : (event != null ? "Shot" : "Session");
        }
        List<String> lines = new ArrayList<>();
        JSONObject target = item.optJSONObject("target");
        if (target != null) {
            String name = target.optString("name", "");
            lines.add("Target: " + (name.isEmpty() ? "-" : name) + (target.optInt("hit") == 1 || target.optBoolean("hit") ? " (hit)" : " (missed)"));
        }
        JSONObject shotgun = item.optJSONObject("shotgun");
        if (shotgun != null && shotgun.has("name")) {
            lines.add("Shotgun: " + shotgun.optString("name"));
        }
        JSONObject shots = item.optJSONObject("shots");
        if (shots != null) {
            lines.add("Shots: " + shots.optInt("successful") + " hit of " + shots.optInt("total"));
        }
        if (item.has("duration")) {
            long seconds = item.optLong("duration");
            lines.add(String.format("Duration: %d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
        if (item.has("distance")) {
            lines.add("Distance: " + item.optLong("distance") + " m");
        }
        if (item.has("timestamp")) {
            lines.add("Date: " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
                    .format(Instant.ofEpochSecond(item.optLong("timestamp")).atOffset(ZoneOffset.UTC)));
        }

        BufferedImage image = new BufferedImage(600, 315, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x23, 0x3d, 0x2e));
        g.fillRect(0, 0, 600, 315);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
        g.drawString(heading, 30, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        int y = 110;
        for (String line : lines) {
            g.drawString(line, 30, y);
            y += 36;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- multipart/form-data ----

    private record Part(String name, String fileName, String contentType, byte[] bytes) { }

    private static List<Part> multipart(String contentType, byte[] body) {
        String boundary = null;
        for (String param : (contentType == null ? "" : contentType).split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) {
                boundary = unquote(param.substring("boundary=".length()));
            }
        }
        List<Part> parts = new ArrayList<>();
        if (boundary == null) {
            return parts;
        }
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] lineEnd = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, first, 0);
        while (at >= 0 && at + first.length < body.length && body[at + first.length] != '-') {
            // at: a delimiter line; then the part's headers, a blank line, the content, the next delimiter
            int headersStart = indexOf(body, lineEnd, at) + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart - 2);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String name = null;
            String fileName = null;
            String type = null;
            String headers = new String(body, headersStart, Math.max(0, headersEnd - headersStart), StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-type:")) {
                    type = header.substring("content-type:".length()).trim();
                } else if (lower.startsWith("content-disposition:")) {
                    for (String param : header.substring("content-disposition:".length()).split(";")) {
                        param = param.trim();
                        if (param.startsWith("name=")) {
                            name = unquote(param.substring("name=".length()));
                        } else if (param.startsWith("filename=")) {
                            fileName = unquote(param.substring("filename=".length()));
                        }
                    }
                }
            }
            parts.add(new Part(name, fileName, type, Arrays.copyOfRange(body, headersEnd + 4, next)));
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    // ---- data ----

    private Map<String, Stored> table(String username, String table) {
        if (!KEYS.containsKey(table)) {
            throw new IllegalArgumentException("Not a synced table: " + table);
        }
        return data.computeIfAbsent(username, name -> new LinkedHashMap<>())
                .computeIfAbsent(table, name -> new LinkedHashMap<>());
    }

    private void store(String username, String table, JSONObject row, long changed, Object request) {
        Map<String, Stored> rows = table(username, table);
        StringBuilder key = new StringBuilder();
        for (String column : KEYS.get(table)) {
            key.append(row.opt(column)).append('|');
        }
        rows.remove(key.toString()); // a new copy goes to the end
        rows.put(key.toString(), new Stored(row, changed, request));
    }

    /** Rows of that table held for the user, not counting deleted ones (negative last_modified). */
    private int count(String username, String table) {
        int count = 0;
        for (Stored stored : table(username, table).values()) {
            if (stored.row().optLong("last_modified") >= 0) {
                count++;
            }
        }
        return count;
    }

    private int userIndex(String username, String md5Password) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("username").equals(username)
                    && user.optString("password_md5").equalsIgnoreCase(md5Password)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean checksumOk(JSONObject request) {
        return md5(request.optString("username") + SALT).equalsIgnoreCase(request.optString("md5"));
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
