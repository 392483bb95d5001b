// Stand-in for the app's REST backend: a small HTTP server on the JDK's HttpServer that keeps
// what each account posts in memory and computes every answer from it and from data.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every request by path alone (the app's base URL has no path prefix), checks the
 * "Authorization: Token &lt;key&gt;" header and answers JSON. Keys starting with "_" are kept
 * server-side only. Start with {@link #start(int)} or {@code java backend.BackendServer <port>}.
 */
public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final String method; final Pattern path; final Handler handler;
        Route(String method, String path, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.handler = handler;
        }
    }

    /** One account: its login, its patient record and every collection it has posted. */
    static final class Account {
        final int id; final String email; String password, token;
        final JsonObject patient = new JsonObject();
        /** A friend's login: the patient it follows (its token reaches that patient's records). */
        Account follows;
        private final Map<String, List<JsonObject>> stores = new HashMap<>();
        Account(int id, String email, String password, String token) {
            this.id = id; this.email = email; this.password = password; this.token = token;
        }
        List<JsonObject> list(String kind) { return stores.computeIfAbsent(kind, k -> new ArrayList<>()); }
        JsonObject condition() { return list("conditions").get(0); }
    }

    /** A finished answer: status, body bytes and content type. */
    static final class Reply {
        final int status; final byte[] body; final String type;
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    /** An error answer; thrown from handlers. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final JsonElement body;
        Fail(int status, JsonElement body) { super(String.valueOf(body)); this.status = status; this.body = body; }
    }

    /** The parsed request handed to each handler. */
    final class Req {
        final String method; final Matcher m; final JsonElement body; final HttpExchange ex;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        Req(String method, Matcher m, JsonElement body, HttpExchange ex) {
            this.method = method; this.m = m; this.body = body; this.ex = ex;
            parseForm(ex.getRequestURI().getRawQuery(), (k, v) -> query.computeIfAbsent(k, x -> new ArrayList<>()).add(v));
        }
        int id(int group) { return Integer.parseInt(m.group(group)); }
        String q(String... names) {
            for (String n : names) if (query.containsKey(n) && !query.get(n).get(0).isEmpty()) return query.get(n).get(0);
            return null;
        }
        List<String> qs(String name) { return query.getOrDefault(name, new ArrayList<>()); }
        /** Absolute base URL as the client reached this server, ending in '/'. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        }
        String bearer() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            if (h == null) return null;
            String[] parts = h.trim().split("\\s+", 2);
            // Any first word is taken as the scheme and ignored, and a header with only one word
            // is used whole as the token. Django REST Framework's TokenAuthentication, whose error
            // texts these replies copy, acts only on the "Token" keyword and rejects a "Token"
            // header that has no key.
            return parts.length == 2 ? parts[1] : parts[0];
        }
        Account acct() {
            String t = bearer();
            Account a = t == null ? null : byToken.get(t);
            if (a == null) throw new Fail(401, detail(t == null ? "Authentication credentials were not provided." : "Invalid token."));
            return a;
        }
        JsonObject obj() {
            if (body != null && body.isJsonObject()) return body.getAsJsonObject();
            throw fail(400, "non_field_errors", "Invalid data. Expected a dictionary.");
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<Route> routes = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    final JsonObject data;
    final Map<String, Account> byToken = new HashMap<>(), byEmail = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final AccountApi accounts;

    private BackendServer(int port) throws IOException {
        data = loadData();
        accounts = new AccountApi(this);
        new HealthApi(this, new CareApi(this));
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("follows")) {
                accounts.createFriend(str(o, "email"), str(o, "password"), str(o, "first_name"), byEmail.get(str(o, "follows")));
                continue;
            }
            JsonObject country = find(ref("countries"), "code", o.get("country").getAsString());
            accounts.create(str(o, "email"), str(o, "password"), str(o, "first_name"), str(o, "condition"),
                    country == null ? null : country.get("id").getAsInt());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException { return new BackendServer(port); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /**
     * Creates an account as registration would and returns its token (for test set-up).
     * conditionSlug must be one of data.json's condition type slugs.
     */
    public synchronized String addAccount(String email, String password, String firstName, String conditionSlug) {
        return accounts.create(email, password, firstName, conditionSlug, 1).token;
    }

    /** The account's stored records of one kind (e.g. "haemodialysis"), live, for what happens outside the app. */
    public synchronized List<JsonObject> records(String email, String kind) {
        return byEmail.get(email).list(kind);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("data.json");
        if (in == null) in = Files.newInputStream(Paths.get(System.getProperty("backend.data", "stubs/backend/backend/data.json")));
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    void on(String method, String path, Handler h) { routes.add(new Route(method, path, h)); }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply out;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            JsonElement body = readBody(ex);
            Object result = null;
            boolean pathKnown = false, handled = false;
            for (Route rt : routes) {
                Matcher m = rt.path.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!rt.method.equals(method)) continue;
                synchronized (this) { result = rt.handler.handle(new Req(method, m, body, ex)); }
                handled = true;
                break;
            }
            if (!handled) throw new Fail(pathKnown ? 405 : 404, detail(pathKnown ? "Method \"" + method + "\" not allowed." : "Not found."));
            out = result instanceof Reply ? (Reply) result : json(200, (JsonElement) result);
        } catch (Fail f) {
            out = json(f.status, f.body);
        } catch (Exception e) {
            out = json(500, detail(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out.body); }
    }

    private static JsonElement readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) return JsonNull.INSTANCE;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            JsonObject o = new JsonObject();
            parseForm(text, o::addProperty);
            return o;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new Fail(400, detail("JSON parse error."));
        }
    }

    private static void parseForm(String raw, java.util.function.BiConsumer<String, String> sink) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            sink.accept(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- replies and errors ----

    static Reply json(int status, JsonElement body) {
        return new Reply(status, GSON.toJson(clean(body)).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Reply created(JsonElement body) { return json(201, body); }

    /** Deep copy without the server-only keys that start with "_". */
    static JsonElement clean(JsonElement e) {
        if (e == null) return JsonNull.INSTANCE;
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(clean(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
            if (!en.getKey().startsWith("_")) o.add(en.getKey(), clean(en.getValue()));
        return o;
    }

    static JsonObject detail(String msg) { JsonObject o = new JsonObject(); o.addProperty("detail", msg); return o; }

    /** A 4xx with {"field": ["msg"]}, the shape the app's field error handlers read. */
    static Fail fail(int status, String field, String msg) { return new Fail(status, errors(field, msg)); }

    static JsonObject errors(String field, String msg) {
        JsonObject o = new JsonObject();
        o.add(field, arr(msg));
        return o;
    }

    static Fail notFound() { return new Fail(404, detail("Not found.")); }

    // ---- ids, records and reference data ----

    int nextId() { return ids.getAndIncrement(); }

    static String randomToken(int bytes) {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Stamps the BaseModel fields on a new record and stores it under the account. */
    JsonObject add(Account a, String kind, JsonObject o) {
        o.addProperty("id", nextId());
        o.addProperty("uid", UUID.randomUUID().toString());
        String now = fmt(LocalDateTime.now());
        o.addProperty("created", now);
        o.addProperty("modified", now);
        if (!o.has("order") || o.get("order").isJsonNull()) o.addProperty("order", 1);
        if (!o.has("publish") || o.get("publish").isJsonNull()) o.addProperty("publish", true);
        a.list(kind).add(o);
        return o;
    }

    static JsonObject find(Account a, String kind, int id) {
        for (JsonObject o : a.list(kind)) if (o.get("id").getAsInt() == id) return o;
        throw notFound();
    }

    static JsonObject remove(Account a, String kind, int id) {
        JsonObject o = find(a, kind, id);
        a.list(kind).remove(o);
        return o;
    }

    /** Copies the body's keys onto a record, leaving ids, ownership and the named keys alone. */
    static void merge(JsonObject dst, JsonObject src, String... skip) {
        List<String> fixed = new ArrayList<>(List.of("id", "uid", "created", "modified", "patient"));
        fixed.addAll(List.of(skip));
        for (Map.Entry<String, JsonElement> en : src.entrySet())
            if (!fixed.contains(en.getKey()) && !en.getKey().startsWith("_")) dst.add(en.getKey(), en.getValue());
        dst.addProperty("modified", fmt(LocalDateTime.now()));
    }

    /** Gives a stored record the contents of its validated, updated copy. */
    static void replace(JsonObject dst, JsonObject src) {
        dst.entrySet().clear();
        src.entrySet().forEach(en -> dst.add(en.getKey(), en.getValue()));
    }

    JsonArray ref(String name) { return data.getAsJsonArray(name); }

    static JsonObject find(JsonArray items, String key, Object value) {
        for (JsonElement e : items) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(value))) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject conditionType(Account a) {
        return find(ref("condition_types"), "id", a.condition().get("type").getAsInt());
    }

    // ---- small JSON and time helpers ----

    static JsonArray arr(String... items) {
        JsonArray a = new JsonArray();
        for (String s : items) a.add(s);
        return a;
    }

    static JsonArray arr(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** The first of the keys holding a non-empty string or number, as text. */
    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement v = o.get(k);
            if (v != null && v.isJsonPrimitive() && !v.getAsString().isEmpty()) return v.getAsString();
        }
        return null;
    }

    static Integer integer(JsonObject o, String key) {
        JsonElement v = o.get(key);
        if (v != null && v.isJsonObject()) v = v.getAsJsonObject().get("id");
        if (v == null || v.isJsonNull()) return null;
        try { return (int) Double.parseDouble(v.getAsString()); } catch (RuntimeException e) { return null; }
    }

    static Double number(JsonElement v) {
        if (v == null || !v.isJsonPrimitive()) return null;
        try { return Double.parseDouble(v.getAsString()); } catch (NumberFormatException e) { return null; }
    }

    static boolean isTrue(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsString().equals("true");
    }

    static String fmt(LocalDateTime t) { return t.withNano(0).format(DT); }

    static String num2(double v) { return String.format(java.util.Locale.ROOT, "%.2f", v); }

    /** Reads local date-times with or without seconds or millis; a trailing 'Z' means UTC. */
    static LocalDateTime parseTime(String s) {
        if (s == null) return null;
        try {
            String t = s.trim();
            boolean utc = t.endsWith("Z");
            if (utc) t = t.substring(0, t.length() - 1);
            LocalDateTime d = t.length() == 10 ? LocalDate.parse(t).atStartOfDay() : LocalDateTime.parse(t);
            return utc ? d.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static LocalDate parseDate(String s) {
        try { return s == null ? null : LocalDate.parse(s.trim()); } catch (RuntimeException e) { return null; }
    }

    /** "H:mm", "HH:mm" or "HH:mm:ss" to "HH:mm:ss", null when it is none of them. */
    static String parseClock(String s) {
        if (s == null || !s.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) return null;
        String[] p = s.trim().split(":");
        int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), sec = p.length > 2 ? Integer.parseInt(p[2]) : 0;
        return h > 23 || m > 59 || sec > 59 ? null : String.format("%02d:%02d:%02d", h, m, sec);
    }
}
