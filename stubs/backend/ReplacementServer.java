/*
 * A small replacement for the app's backend, which can't be had here. Plain Java on the JDK's
 * HTTP server, serving the endpoints the app calls under /api/v1/: e-mail log-in, social sign-in
 * (creating or finding the user), forgot-password, the version check, table sync (each
 * resource's objects with their modified dates and deletions; PATCH adds or updates), the points
 * total, tutor and consulting contact, and the avatar upload (a signed URL, then its PUT).
 * Users, API keys and objects live in memory; accounts.json beside this file seeds the accounts,
 * the app's bundled content (assets/content) the content tables.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ReplacementServer {

    static final String API = "/api/v1/";
    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /** The points tokens are signed with these key bytes (HS256). */
    static final byte[] POINTS_KEY = "YOUR_JWT_SIGNING_KEY".getBytes(StandardCharsets.UTF_8);
    static final Set<String> CONTENT = new HashSet<>(Arrays.asList("category", "section", "lesson", "flashcard",
            "questionset", "question", "choice", "xray", "concept", "passage", "tutor", "school", "round", "appgeneraldata"));
    /** The field that makes an object of a user table one per user (besides its id). */
    static final Map<String, String> UPSERT_KEYS = new HashMap<>();

    static {
        UPSERT_KEYS.put("userschool", "rank");
        UPSERT_KEYS.put("bookmarkedquestion", "question");
        UPSERT_KEYS.put("bookmarkedflashcard", "flashcard");
        UPSERT_KEYS.put("userextrainfo", "info_item");
        UPSERT_KEYS.put("usersectionstatistics", "section");
        UPSERT_KEYS.put("userconceptstatistics", "concept");
        UPSERT_KEYS.put("pointsaudit", "transaction_uuid");
    }

    /** A stored object with its owner, last change and deletion. */
    static final class Row {
        final JsonObject object;
        final int owner;
        long modified;
        boolean deleted;

        Row(JsonObject object, int owner, long modified) {
            this.object = object;
            this.owner = owner;
            this.modified = modified;
        }
    }

    /** An account: its user object and what only the server knows. */
    static final class Account {
        final int id;
        final JsonObject user;
        String password;
        final String apiKey = UUID.randomUUID().toString().replace("-", "");
        final Map<String, String> socialIds = new HashMap<>();
        boolean active = true;
        int resetRequests;
        int points;

        Account(int id, JsonObject user) {
            this.id = id;
            this.user = user;
        }

        String email() {
            JsonElement email = user.get("email");
            return email == null || email.isJsonNull() ? null : email.getAsString();
        }
    }

    private final HttpServer server;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, Row>> tables = new HashMap<>();
    private final Map<String, Integer> nextIds = new HashMap<>();
    /** What the social networks say of their tokens: token to {id, email}. */
    private final Map<String, JsonObject> socialTokens = new HashMap<>();
    private final Set<String> unsupportedVersions = new HashSet<>();
    private final List<JsonObject> touchdownRequests = new ArrayList<>();
    private final List<String[]> tutorContacts = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final byte[] uploadSecret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    public ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL the app is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    // ---- seeding and inspection ----

    /** Adds accounts from a JSON file {"accounts":[{email,password,first_name,...,social:{facebook:id}}]}. */
    public synchronized void loadAccounts(File file) throws IOException {
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : json.getAsJsonArray("accounts")) {
            JsonObject seed = element.getAsJsonObject();
            JsonObject user = seed.deepCopy();
            user.remove("password");
            user.remove("social");
            Account account = createAccount(user);
            account.password = seed.get("password").getAsString();
            if (seed.has("social")) {
                for (Map.Entry<String, JsonElement> social : seed.getAsJsonObject("social").entrySet()) {
                    account.socialIds.put(social.getKey(), social.getValue().getAsString());
                }
            }
        }
    }

    /** Loads content tables from the app's bundled files (dir/<table>.json); they count as old. */
    public synchronized void loadContent(File dir) throws IOException {
        for (String table : CONTENT) {
            File file = new File(dir, table + ".json");
            if (!file.exists()) continue;
            JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : json.getAsJsonArray("objects")) {
                JsonObject object = element.getAsJsonObject();
                String uri = object.get("resource_uri").getAsString();
                rows(table).put(uri, new Row(object, 0, 0));
                nextIds.put(table, Math.max(nextId(table), lastSegment(uri) + 1));
            }
        }
    }

    /** Adds or changes a content object now; the next sync downloads it. */
    public synchronized String putContent(String table, JsonObject object) {
        String uri = object.has("resource_uri") ? object.get("resource_uri").getAsString() : newUri(table);
        object.addProperty("resource_uri", uri);
        Row row = new Row(object, 0, now());
        rows(table).put(uri, row);
        return uri;
    }

    public synchronized void deleteContent(String table, String uri) {
        Row row = rows(table).get(uri);
        if (row != null) {
            row.deleted = true;
            row.modified = now();
        }
    }

    /** The objects of a table that are not deleted (a user table: of every user). */
    public synchronized List<JsonObject> objects(String table) {
        List<JsonObject> objects = new ArrayList<>();
        for (Row row : rows(table).values()) {
            if (!row.deleted) objects.add(row.object.deepCopy());
        }
        return objects;
    }

    public synchronized JsonObject user(String email) {
        Account account = accountByEmail(email);
        return account == null ? null : account.user.deepCopy();
    }

    public synchronized String apiKey(String email) {
        Account account = accountByEmail(email);
        return account == null ? null : account.apiKey;
    }

    public synchronized int points(String email) {
        Account account = accountByEmail(email);
        return account == null ? -1 : account.points;
    }

    public synchronized int resetRequests(String email) {
        Account account = accountByEmail(email);
        return account == null ? 0 : account.resetRequests;
    }

    /** What the social network answers for a token: its user id and e-mail (null if it has none). */
    public synchronized void registerSocialToken(String token, String socialId, String email) {
        JsonObject identity = new JsonObject();
        identity.addProperty("id", socialId);
        if (email != null) identity.addProperty("email", email);
        socialTokens.put(token, identity);
    }

    public synchronized void setVersionSupported(String version, boolean supported) {
        if (supported) unsupportedVersions.remove(version); else unsupportedVersions.add(version);
    }

    public synchronized List<JsonObject> touchdownRequests() {
        return new ArrayList<>(touchdownRequests);
    }

    public synchronized List<String[]> tutorContacts() {
        return new ArrayList<>(tutorContacts);
    }

    public synchronized byte[] media(String fileName) {
        return media.get(fileName);
    }

    // ---- storage helpers ----

    private Map<String, Row> rows(String table) {
        Map<String, Row> rows = tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            tables.put(table, rows);
        }
        return rows;
    }

    private int nextId(String table) {
        Integer id = nextIds.get(table);
        return id == null ? 1 : id;
    }

    private String newUri(String table) {
        int id = nextId(table);
        nextIds.put(table, id + 1);
        return API + table + "/" + id;
    }

    static int lastSegment(String uri) {
        String[] parts = uri.split("/");
        try {
            return Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Account createAccount(JsonObject user) {
        String uri = newUri("user");
        Account account = new Account(lastSegment(uri), user);
        user.addProperty("resource_uri", uri);
        if (!user.has("uuid")) user.addProperty("uuid", UUID.randomUUID().toString());
        accounts.put(account.id, account);
        return account;
    }

    private Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(account.email())) return account;
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    static long parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long millis = format.parse(text.substring(0, Math.min(19, text.length()))).getTime();
            if (text.length() >= 23 && text.charAt(19) == '.') millis += Integer.parseInt(text.substring(20, 23));
            return millis;
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    // ---- HTTP ----

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, String body) {
            this(status, body, "application/json");
        }

        Reply(int status, String body, String type) {
            this(status, body.getBytes(StandardCharsets.UTF_8), type);
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static Reply json(int status, JsonElement body) {
        return new Reply(status, body.toString());
    }

    static Reply status(int code, String status) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        return json(code, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            reply = status(400, "badRequest: " + e.getMessage());
        }
        byte[] bytes = reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    /** The account named by "Authorization: ApiKey email:key", or null. */
    private Account authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("ApiKey ")) return null;
        String credentials = header.substring(7);
        int colon = credentials.lastIndexOf(':');
        if (colon < 0) return null;
        Account account = accountByEmail(credentials.substring(0, colon));
        return account != null && account.apiKey.equals(credentials.substring(colon + 1)) ? account : null;
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(API)) return status(404, "notFound");
        path = path.substring(API.length());
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("upload/") && method.equals("PUT")) {
            return upload(exchange, path.substring(7), query, body);
        }
        if (path.startsWith("media/")) {
            byte[] file = media.get(path.substring(6));
            return file == null ? status(404, "notFound") : new Reply(200, file, "application/octet-stream");
        }
        JsonObject json = body.length == 0 ? new JsonObject()
                : JsonParser.parseReader(new InputStreamReader(new java.io.ByteArrayInputStream(body), StandardCharsets.UTF_8)).getAsJsonObject();

        switch (path) {
            case "versionstatus":
                return versionStatus(query);
            case "utilities/login":
                return login(json);
            case "socialauthentication":
                return socialAuthentication(json);
            case "utilities/forgot-password":
                return forgotPassword(json);
            default:
                break;
        }
        Account account = authorized(exchange);
        String table = path;
        if (method.equals("GET") && CONTENT.contains(table)) {
            return download(table, query, null);
        }
        // the app may ask for a signature before it holds its API key (the database upgrade does)
        if (path.equals("utilities/get-s3signature")) return signature(account, query);
        if (account == null) return status(401, "unauthorized");
        switch (path) {
            case "user/update-points":
                return updatePoints(account, json);
            case "tutor/contact":
                return contactTutor(account, json);
            case "touchdown":
                for (JsonElement element : json.getAsJsonArray("objects")) touchdownRequests.add(element.getAsJsonObject());
                return json(202, new JsonObject());
            default:
                break;
        }
        if (method.equals("GET")) return download(table, query, account);
        if (method.equals("PATCH") || method.equals("POST")) return upsert(table, json, account);
        return status(405, "methodNotAllowed");
    }

    private Reply versionStatus(Map<String, String> query) {
        JsonObject status = new JsonObject();
        status.addProperty("is_supported", !unsupportedVersions.contains(query.get("version")));
        JsonArray objects = new JsonArray();
        objects.add(status);
        JsonObject reply = new JsonObject();
        reply.add("objects", objects);
        return json(200, reply);
    }

    private JsonObject session(Account account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("user", account.user.get("resource_uri").getAsString());
        reply.addProperty("username", account.email());
        reply.addProperty("api_key", account.apiKey);
        reply.addProperty("uuid", account.user.get("uuid").getAsString());
        return reply;
    }

    private Reply login(JsonObject json) {
        String email = json.has("email") ? json.get("email").getAsString() : "";
        if (!EMAIL.matcher(email).matches()) return status(400, "signInInvalidEmail");
        Account account = accountByEmail(email);
        if (account == null || !account.active || account.password == null
                || !account.password.equals(json.has("password") ? json.get("password").getAsString() : null)) {
            return status(401, "signInIncorrectEmailOrPassword");
        }
        return json(200, session(account));
    }

    /**
     * Signs in with a social network's token: the network's user is found by its id or e-mail,
     * or becomes a new account (is_new). A network that gives no e-mail needs one in the request.
     */
    private Reply socialAuthentication(JsonObject json) {
        String backend = json.has("backend") ? json.get("backend").getAsString() : "";
        String token = json.has("access_token") ? json.get("access_token").getAsString() : "";
        if (token.isEmpty() || !(backend.equals("facebook") || backend.equals("google-plus"))) {
            return status(400, "invalidToken");
        }
        JsonObject identity = socialTokens.get(token);
        // A token that was never registered is taken as its own social id here, so any non-empty
        // token signs in as some user; a real network would refuse a token it did not issue.
        String socialId = identity != null ? identity.get("id").getAsString() : token;
        String email = identity != null && identity.has("email") ? identity.get("email").getAsString() : null;
        if (json.has("email") && !json.get("email").isJsonNull()) email = json.get("email").getAsString();
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (socialId.equals(candidate.socialIds.get(backend))) account = candidate;
        }
        if (account == null) {
            if (email == null || email.isEmpty()) {
                return new Reply(400, "EmailMissing", "text/plain");
            }
            if (!EMAIL.matcher(email).matches()) {
                JsonObject errors = new JsonObject();
                JsonArray messages = new JsonArray();
                messages.add("Enter a valid email address.");
                errors.add("email", messages);
                return json(400, errors);
            }
            account = accountByEmail(email);
        }
        boolean isNew = account == null;
        if (isNew) {
            JsonObject user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("is_done_onboarding", false);
            user.addProperty("is_done_initial_test", false);
            account = createAccount(user);
        }
        account.socialIds.put(backend, socialId);
        JsonObject reply = session(account);
        reply.addProperty("is_new", isNew);
        return json(200, reply);
    }

    private Reply forgotPassword(JsonObject json) {
        String email = json.has("email") ? json.get("email").getAsString() : "";
        if (!EMAIL.matcher(email).matches()) return status(400, "notValidEmail");
        Account account = accountByEmail(email);
        if (account == null || !account.active) return status(404, "accountNotFoundOrNotActive");
        account.resetRequests++;
        JsonObject reply = new JsonObject();
        reply.add("first_name", account.user.has("first_name") ? account.user.get("first_name") : JsonNull.INSTANCE);
        reply.add("last_name", account.user.has("last_name") ? account.user.get("last_name") : JsonNull.INSTANCE);
        return json(200, reply);
    }

    /** A table's objects changed after modified_date__gt, with the ids deleted since. */
    private Reply download(String table, Map<String, String> query, Account account) {
        long since = query.containsKey("modified_date__gt") ? parseDate(query.get("modified_date__gt")) : -1;
        String excludeDevice = query.get("exclude_device");
        boolean includeDeleted = "true".equals(query.get("include_deleted"));
        String filterField = null;
        Set<String> filterValues = null;
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            if (parameter.getKey().endsWith("__in")) {
                filterField = parameter.getKey().substring(0, parameter.getKey().length() - 4);
                filterValues = new HashSet<>(Arrays.asList(parameter.getValue().split(",")));
            }
        }
        long getDate = now();
        JsonArray objects = new JsonArray();
        JsonArray deleted = new JsonArray();
        if (table.equals("user")) {
            objects.add(account.user);
        } else {
            for (Row row : rows(table).values()) {
                if (account != null && row.owner != account.id) continue;
                if (row.modified <= since) continue;
                if (excludeDevice != null && row.object.has("device_uuid") && !row.object.get("device_uuid").isJsonNull()
                        && excludeDevice.equals(row.object.get("device_uuid").getAsString())) continue;
                if (filterField != null) {
                    JsonElement value = row.object.get(filterField);
                    String text = value == null || value.isJsonNull() ? "" : value.getAsString();
                    if (!filterValues.contains(text) && !filterValues.contains(String.valueOf(lastSegment(text)))) continue;
                }
                if (row.deleted) {
                    if (includeDeleted) deleted.add(row.object.get("resource_uri"));
                } else {
                    objects.add(row.object);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("objects", objects);
        reply.add("deleted_ids", deleted);
        reply.addProperty("get_date", formatDate(getDate));
        return json(200, reply);
    }

    /**
     * Adds or updates the user's objects: by resource_uri, else by the table's one-per-user key,
     * else as new objects. The user table is the user's own record.
     */
    private Reply upsert(String table, JsonObject json, Account account) {
        JsonArray saved = new JsonArray();
        JsonArray objects = json.has("objects") ? json.getAsJsonArray("objects") : new JsonArray();
        if (!json.has("objects")) objects.add(json);
        for (JsonElement element : objects) {
            JsonObject object = element.getAsJsonObject();
            if (table.equals("user")) {
                for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                    if (!field.getKey().equals("resource_uri") && !field.getKey().equals("email")) {
                        account.user.add(field.getKey(), field.getValue());
                    }
                }
                saved.add(account.user);
                continue;
            }
            Row existing = null;
            JsonElement uri = object.get("resource_uri");
            if (uri != null && !uri.isJsonNull()) {
                Row row = rows(table).get(uri.getAsString());
                if (row != null && row.owner == account.id) existing = row;
            }
            String key = UPSERT_KEYS.get(table);
            if (existing == null && table.equals("usernotification")) key = "";
            if (existing == null && key != null) {
                for (Row row : rows(table).values()) {
                    if (row.owner == account.id && !row.deleted
                            && (key.isEmpty() || String.valueOf(row.object.get(key)).equals(String.valueOf(object.get(key))))) {
                        existing = row;
                    }
                }
            }
            if (existing != null) {
                for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                    if (!field.getKey().equals("resource_uri")) existing.object.add(field.getKey(), field.getValue());
                }
                existing.modified = now();
                existing.deleted = false;
                saved.add(existing.object);
            } else {
                JsonObject copy = object.deepCopy();
                copy.addProperty("resource_uri", newUri(table));
                copy.addProperty("user", account.user.get("resource_uri").getAsString());
                rows(table).put(copy.get("resource_uri").getAsString(), new Row(copy, account.id, now()));
                saved.add(copy);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("objects", saved);
        return json(202, reply);
    }

    /** Checks the HS256 token {"user": id, "points": total} and keeps the user's total. */
    private Reply updatePoints(Account account, JsonObject json) {
        String token = json.has("token") ? json.get("token").getAsString() : "";
        String[] parts = token.split("\\.");
        if (parts.length != 3) return status(400, "invalidToken");
        byte[] expected = hmac(POINTS_KEY, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException e) {
            return status(400, "invalidToken");
        }
        if (!MessageDigest.isEqual(expected, given)) return status(403, "badSignature");
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (payload.get("user").getAsInt() != account.id) return status(403, "otherUser");
        account.points = payload.get("points").getAsInt();
        return json(200, new JsonObject());
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply contactTutor(Account account, JsonObject json) {
        String tutorId = json.has("tutor_id") ? json.get("tutor_id").getAsString() : "";
        Row tutor = rows("tutor").get(API + "tutor/" + tutorId);
        if (tutor == null || tutor.deleted) return status(404, "tutorNotFound");
        tutorContacts.add(new String[]{account.email(), tutorId});
        return json(200, new JsonObject());
    }

    /**
     * A signed address to PUT the file to, and where it will be served from. The file name starts
     * with the user's id: the signed-in user's, or without an API key any existing user's.
     */
    private Reply signature(Account account, Map<String, String> query) {
        String name = query.get("file_name");
        String type = query.get("file_type");
        boolean ownerKnown = name != null && (account != null ? name.startsWith(account.id + "_")
                : accounts.keySet().stream().anyMatch(id -> name.startsWith(id + "_")));
        if (type == null || !ownerKnown || !type.startsWith("image/")) {
            return status(400, "badFile");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("signed_request", baseUrl() + "upload/" + name + "?signature=" + sign(name));
        reply.addProperty("url", baseUrl() + "media/" + name);
        return json(200, reply);
    }

    private String sign(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(uploadSecret, name.getBytes(StandardCharsets.UTF_8)));
    }

    private Reply upload(HttpExchange exchange, String name, Map<String, String> query, byte[] body) {
        // The signature covers only the file name and never expires here, unlike a presigned S3
        // address, which carries an expiry time.
        if (!sign(name).equals(query.get("signature"))) return status(403, "badSignature");
        if (!"public-read".equals(exchange.getRequestHeaders().getFirst("x-amz-acl"))) return status(403, "notPublic");
        media.put(name, body);
        return new Reply(200, "", "text/plain");
    }

    /** Runs the server: [port] [accounts.json] [content dir]. */
    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        server.loadAccounts(new File(args.length > 1 ? args[1] : "stubs/backend/accounts.json"));
        server.loadContent(new File(args.length > 2 ? args[2] : "src/main/assets/content"));
        server.start();
        System.out.println("Replacement server at " + server.baseUrl());
    }
}
