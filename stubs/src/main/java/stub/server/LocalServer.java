/*
 * Stands in for the app's backend hosts (social, business, user-info service, content, upload, forum,
 * service, account, stats, reports, update, ads), which can't be had here. One small HTTP server on
 * 127.0.0.1 with all data in memory; the app sends each backend request here with its path kept.
 * This file: the HTTP side, routing, the files it serves, stats/crash/update endpoints and JSON.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

public final class LocalServer {

    /** One incoming request: path, headers (lower-case names), query and raw body. */
    static final class Req {
        String path;
        final Map<String, String> headers = new LinkedHashMap<>(), query = new LinkedHashMap<>();
        byte[] body;

        String header(String name) {
            String v = headers.get(name.toLowerCase());
            return v != null ? v : query.getOrDefault(name, "");
        }
    }

    /** One reply: HTTP status, ResultCode/ResultMessage headers, BodyEncryptType and the body. */
    static final class Reply {
        int http = 200, code, enc;
        String message = "", type = "text/json; charset=utf-8";
        byte[] body = new byte[0];
    }

    /** An account: the account module's user, and the author/voter of the social data. */
    static final class User {
        long id;
        String username, password, phone, token;
        final Map<String, String> info = new LinkedHashMap<>();

        String nick() { return info.getOrDefault("nickname", "用户" + id); }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Map<String, Object>> crashes = new ArrayList<>(), stats = new ArrayList<>();
    private final Map<String, String> terminals = new LinkedHashMap<>();
    /** The newest release as the update check answers it (its Result), or null while none is published. */
    private Map<String, Object> release;
    long ids = 10000;

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    final Account account;
    final Social social;

    private LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        account = new Account(this);
        social = new Social(this);
        social.seed();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static LocalServer start(int port) throws IOException {
        LocalServer s = new LocalServer(port);
        s.http.start();
        return s;
    }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
        Thread.currentThread().join();
    }

    // ---- read methods for tests: JSON-shaped copies of what the server holds ----

    /** Posts and comments as the app sees them (for no viewer), plus "Deleted" and "ParentCommentId". */
    public synchronized List<Map<String, Object>> posts() { return social.postsView(); }

    public synchronized List<Map<String, Object>> comments() { return social.commentsView(); }

    /** For tests: publishes a post as user uid, as the publish endpoint would (resType 75002 pictures, 75003 video, else text); returns its id. */
    public synchronized long addPost(long uid, String desc, long resType) { return social.addPost(uid, desc, resType); }

    /** For tests: publishes the newest release, its APK served under /files/; older versions asking are offered it. */
    public synchronized void publishRelease(String versionName, int versionCode, String updateContent, byte[] apk) {
        String file = "wefun_" + versionCode + ".apk";
        files.put(file, apk);
        release = obj("versionName", versionName, "versionCode", versionCode, "fileUrl", url(file), "size", apk.length,
                "updateContent", updateContent, "updateAtOnce", 0);
    }

    /** Current votes: restype (75 post / 72 comment), resid, uid, votetype. */
    public synchronized List<Map<String, Object>> votes() { return social.votesView(); }

    public synchronized List<Map<String, Object>> reports() { return new ArrayList<>(social.reports); }

    /** Stored messages, with the receiver under "touid". */
    public synchronized List<Map<String, Object>> messages() { return social.messagesView(); }

    /** Files served under /files/ (seeds, unpacked uploads, head images), by name. */
    public synchronized Map<String, byte[]> files() { return new LinkedHashMap<>(files); }

    public synchronized List<Map<String, Object>> crashReports() { return new ArrayList<>(crashes); }

    /** Stat uploads (behaviour 2016, commonaction 5/7, api2.ashx): path, time and decoded params. */
    public synchronized List<Map<String, Object>> statEvents() { return new ArrayList<>(stats); }

    /** Accounts: id, username, phone, password and the profile fields sent by the app (nickname, faceicon, ...). */
    public synchronized List<Map<String, Object>> users() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : users.values()) {
            Map<String, Object> m = obj("id", u.id, "username", u.username, "phone", u.phone, "password", u.password);
            m.putAll(u.info);
            list.add(m);
        }
        return list;
    }

    /** The last SMS code sent to a phone number; else the last one whose request body could not be read. */
    public synchronized String smsCode(String phone) { return account.codes.getOrDefault(phone, account.codes.get("")); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply rep;
        try (ex) {
            try {
                Req r = new Req();
                r.path = ex.getRequestURI().getPath();
                ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
                if (ex.getRequestURI().getRawQuery() != null) r.query.putAll(form(ex.getRequestURI().getRawQuery()));
                r.body = ex.getRequestBody().readAllBytes();
                synchronized (this) { rep = route(r); }
            } catch (Exception e) {
                rep = new Reply();
                rep.http = 500;
                rep.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", rep.type);
            if (rep.type.startsWith("text/json")) {
                ex.getResponseHeaders().set("ResultCode", String.valueOf(rep.code));
                ex.getResponseHeaders().set("ResultMessage", enc(rep.message));
                ex.getResponseHeaders().set("BodyEncryptType", String.valueOf(rep.enc));
            }
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(rep.http, head ? -1 : rep.body.length);
            try (OutputStream out = ex.getResponseBody()) { if (!head) out.write(rep.body); }
        }
    }

    /** Dispatch by path: /files/x, /upload/file/sec, /account/Name, index.ashx, api2.ashx, /action[.ashx]/name/id. */
    private Reply route(Req r) throws Exception {
        String[] seg = r.path.replaceAll("^/+|/+$", "").split("/+");
        String first = seg[0].toLowerCase(), last = seg[seg.length - 1].toLowerCase();
        if (first.equals("files") && seg.length == 2) return files.containsKey(seg[1]) ? file(seg[1]) : status(404);
        if (first.equals("upload") && seg.length == 3) return social.segment(seg[1], seg[2], r.body);
        if (first.equals("account") && seg.length == 2) return account.handle(seg[1], r);
        if (last.equals("index.ashx")) {
            // update check: the published release, when it is newer than the versioncode asking
            boolean newer = release != null && (int) release.get("versionCode") > num(params(r), "versioncode", Long.MAX_VALUE);
            Reply rep = ok(newer ? obj("Code", 0, "Message", "发现新版本", "Result", release) : obj("Code", 1, "Message", "当前已是最新版本"));
            rep.type = "application/json; charset=utf-8";
            return rep;
        }
        if (last.equals("api2.ashx")) return stat(r, params(r));
        if (first.equals("ads") && last.equals("list")) return ads();
        if (seg.length != 3 || !first.equals("action.ashx") && !first.equals("action") || !seg[2].matches("\\d{1,9}")) return status(404);
        String action = seg[1].toLowerCase() + "/" + seg[2];
        Map<String, Object> p = params(r);
        switch (action) {
            case "commonaction/4":
                crashes.add(obj("time", System.currentTimeMillis(), "params", p));
                return ok(obj("data", obj()));
            case "commonaction/5": return stat(r, p);
            case "commonaction/7":
                stat(r, p);
                return ok(obj("TerminalID", terminals.computeIfAbsent(r.header("IMEI") + "|" + r.header("CUID"), k -> "T" + nextId())));
            case "socialpostaction/2016":
                stat(r, p);
                return ok(obj("data", obj()));
            default:
                Reply rep = social.action(seg[1].toLowerCase(), Integer.parseInt(seg[2]), p, account.userOf(r.header("SessionId")));
                return rep != null ? rep : status(404);
        }
    }

    private Reply file(String name) {
        Reply rep = status(200);
        String n = name.toLowerCase().replaceAll(".*\\.", "");
        rep.type = n.equals("png") || n.equals("gif") ? "image/" + n : n.equals("jpg") || n.equals("jpeg") ? "image/jpeg"
                : n.equals("mp4") ? "video/mp4" : "application/octet-stream";
        rep.body = files.get(name);
        return rep;
    }

    /** The plain ad stand-in: one poster ad for any place, opening a local page; nothing is paid or tracked. */
    private Reply ads() {
        files.computeIfAbsent("ad_splash.png", k -> png(90, 160, 0x3366cc));
        files.computeIfAbsent("ad_landing.html", k -> "<html><head><title>示例广告</title></head><body>示例广告</body></html>"
                .getBytes(StandardCharsets.UTF_8));
        return ok(obj("ads", List.of(obj("adId", 1, "adTitle", "示例广告", "adType", 1, "bannerUrl", url("ad_splash.png"),
                "landingUrl", url("ad_landing.html"), "subtitle", "广告"))));
    }

    private Reply stat(Req r, Map<String, Object> p) {
        stats.add(obj("path", r.path, "time", System.currentTimeMillis(), "params", p));
        return ok(obj());
    }

    static Reply status(int http) {
        Reply rep = new Reply();
        rep.http = http;
        rep.type = "text/plain";
        return rep;
    }

    // ---- shared helpers ----

    String url(String file) { return base + "/files/" + file; }

    long nextId() { return ++ids; }

    /** Request parameters: the query, then the body as a JSON object (or a form), decoded if needed. */
    Map<String, Object> params(Req r) {
        Map<String, Object> p = new LinkedHashMap<>(r.query);
        String text = account.decode(r.body, account.session(r.header("SessionId")), null);
        try {
            Object o = text.isBlank() ? null : Json.parse(text);
            if (o instanceof Map) ((Map<?, ?>) o).forEach((k, v) -> p.put(String.valueOf(k), v));
            else if (o != null) p.put("body", o);
        } catch (RuntimeException e) {
            if (text.contains("=")) p.putAll(form(text.trim()));
            else p.put("body", text);
        }
        return p;
    }

    static Reply ok(Object json) {
        Reply rep = new Reply();
        rep.body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        return rep;
    }

    static Reply err(int code, String message) {
        Reply rep = ok(obj());
        rep.code = code;
        rep.message = message;
        return rep;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    static long num(Map<String, Object> p, String key, long def) {
        Object v = p.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(str(p, key)); } catch (NumberFormatException e) { return def; }
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            String[] a = (kv + "=").split("=", 2);
            if (!kv.isEmpty())
                m.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), URLDecoder.decode(a[1].replaceAll("=$", ""), StandardCharsets.UTF_8));
        }
        return m;
    }

    static byte[] gunzip(byte[] b) {
        if (b.length < 2 || (b[0] & 0xff) != 0x1f || (b[1] & 0xff) != 0x8b) return b;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return in.readAllBytes();
        } catch (IOException e) {
            return b;
        }
    }

    /** A plain solid-colour PNG (RGB, 8 bit), written by hand. */
    static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < 3 * w; x++) row[1 + x] = (byte) (rgb >> (16 - 8 * (x % 3)));
            for (int y = 0; y < h; y++) z.write(row);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(8).putInt(data.length).put(t).array());
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object o = j.value();
            if (j.skip() < text.length()) throw j.bad();
            return o;
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private boolean eat(char c) {
            if (skip() >= s.length() || s.charAt(i) != c) return false;
            i++;
            return true;
        }

        private IllegalArgumentException bad() { return new IllegalArgumentException("bad JSON at " + i); }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    skip();
                    String k = string();
                    if (!eat(':')) throw bad();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw bad();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw bad();
                return l;
            }
            if (skip() < s.length() && s.charAt(i) == '"') return string();
            for (Object w : new Object[]{true, false, null}) {
                if (s.startsWith(String.valueOf(w), i)) {
                    i += String.valueOf(w).length();
                    return w;
                }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw bad();
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw bad();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(++i)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                } else if ((c = s.charAt(++i)) == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
            }
            i++;
            return b.toString();
        }

        static String write(Object o) {
            if (o instanceof Map || o instanceof Iterable) {
                boolean map = o instanceof Map;
                StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
                if (map) ((Map<?, ?>) o).forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                else for (Object x : (Iterable<?>) o) j.add(write(x));
                return j.toString();
            }
            if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
    }
}
