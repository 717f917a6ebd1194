/* Stand-in server for the cloud services the app calls at fixed hosts, which these machines
 * cannot reach: the legacy cloud (auth and the framilton_flow_sync table), the Cloud Functions and
 * Firestore documents of the Firebase project, and, as plain stand-ins, the AI responses and audio
 * transcription endpoints. HTTPS on 127.0.0.1:443; stubs/hosts maps the hosts here and the build
 * makes its certificate (tools/standin_certificate.sh). It keeps its data in memory. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final String PASSWORD = "standin";
    private static HttpsServer server;
    /** Legacy cloud: users by email, sessions by access and refresh token, rows by user id. */
    private static final Map<String, JSONObject> USERS = new HashMap<>();
    private static final Map<String, String> ACCESS = new HashMap<>();
    private static final Map<String, String> REFRESH = new HashMap<>();
    private static final Map<String, JSONObject> ROWS = new HashMap<>();
    /** Firebase profiles by uid: revision and payload. */
    private static final Map<String, JSONObject> PROFILES = new HashMap<>();
    private static final Queue<String> TRANSCRIPTS = new ArrayDeque<>();
    private static final Map<String, Integer> CALLS = new HashMap<>();

    private StandInServer() { }

    /** Starts the server once per JVM, with the keystore named by -Dstandin.keystore. */
    public static synchronized void start() {
        if (server != null) return;
        allowPatch();
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore",
                "target/standin/server.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, PASSWORD.toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            created.setHttpsConfigurator(new HttpsConfigurator(tls));
            created.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "standin-server");
                thread.setDaemon(true);
                return thread;
            }));
            created.createContext("/", StandInServer::handle);
            created.start();
            server = created;
        } catch (Exception failure) {
            throw new IllegalStateException("The stand-in server could not start", failure);
        }
    }

    /**
     * Under Robolectric the JDK's HttpURLConnection stands in for Android's, and unlike Android's
     * it refuses PATCH, which AuraCloudSync sends. Its list of methods takes PATCH in place of
     * TRACE, which nothing here sends (needs --add-opens java.base/java.net=ALL-UNNAMED).
     */
    private static void allowPatch() {
        try {
            java.lang.reflect.Field field = java.net.HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            for (int index = 0; index < methods.length; index++)
                if (methods[index].equals("TRACE")) methods[index] = "PATCH";
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            throw new IllegalStateException("Start the JVM with --add-opens java.base/java.net=ALL-UNNAMED", unavailable);
        }
    }

    /** The next transcript that /v1/audio/transcriptions answers. */
    public static synchronized void queueTranscript(String text) { TRANSCRIPTS.add(text); }

    /** How many requests reached a path, for a run that must show a call went through. */
    public static synchronized int calls(String path) { return CALLS.getOrDefault(path, 0); }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        synchronized (StandInServer.class) {
            CALLS.merge(path, 1, Integer::sum);
            try {
                if (host.equals("cloud.framilton.test")) reply = legacy(exchange, path, body);
                else if (host.endsWith(".cloudfunctions.net")) reply = function(exchange, path, body);
                else if (host.equals("firestore.googleapis.com")) reply = firestore(exchange, path);
                else if (host.equals("api.openai.com") || host.equals("api.x.ai")) reply = ai(exchange, path, body);
                else reply = new Reply(404, new JSONObject().put("error", "unknown host"));
            } catch (JSONException | RuntimeException malformed) {
                reply = new Reply(400, "{\"error\":\"bad request\"}");
            }
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body.toString();
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    // Legacy cloud.

    private static Reply legacy(HttpExchange exchange, String path, byte[] body) throws JSONException {
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        if (path.equals("/auth/v1/token") && method.equals("POST")) {
            JSONObject request = json(body);
            String userId;
            if ("password".equals(query.get("grant_type"))) {
                // Unlike a real password sign-in, which rejects an unknown email, an address not
                // yet stored is registered here on the spot, so the first sign-in for any email
                // succeeds and later ones must repeat that password.
                String email = request.getString("email").toLowerCase();
                JSONObject user = USERS.get(email);
                if (user == null) {
                    user = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email)
                            .put("password", request.getString("password"));
                    USERS.put(email, user);
                } else if (!user.getString("password").equals(request.getString("password"))) {
                    return new Reply(400, new JSONObject().put("error", "invalid_grant"));
                }
                userId = user.getString("id");
            } else if ("refresh_token".equals(query.get("grant_type"))) {
                userId = REFRESH.remove(request.getString("refresh_token"));
                if (userId == null) return new Reply(400, new JSONObject().put("error", "invalid_grant"));
            } else {
                return new Reply(400, new JSONObject().put("error", "unsupported_grant_type"));
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            ACCESS.put(access, userId);
            REFRESH.put(refresh, userId);
            return new Reply(200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
                    .put("expires_in", 3600).put("token_type", "bearer"));
        }
        // The reply promises expires_in 3600, but an access token here never lapses: it stays
        // valid until a logout removes it or the JVM ends.
        String userId = ACCESS.get(bearer(exchange));
        if (userId == null) return new Reply(401, new JSONObject().put("error", "unauthorized"));
        if (path.equals("/auth/v1/user")) {
            for (JSONObject user : USERS.values())
                if (user.getString("id").equals(userId))
                    return new Reply(200, new JSONObject().put("id", userId).put("email", user.getString("email")));
            return new Reply(401, new JSONObject().put("error", "unauthorized"));
        }
        if (path.equals("/auth/v1/logout")) {
            ACCESS.remove(bearer(exchange));
            return new Reply(204, "");
        }
        if (!path.equals("/rest/v1/framilton_flow_sync")) return new Reply(404, new JSONObject());
        // Each user reaches only its own row.
        if (method.equals("GET")) {
            JSONArray rows = new JSONArray();
            JSONObject row = ROWS.get(userId);
            if (row != null && ("eq." + userId).equals(query.get("user_id"))) rows.put(row);
            return new Reply(200, rows);
        }
        JSONObject request = json(body);
        if (method.equals("POST")) {
            if (!userId.equals(request.getString("user_id"))) return new Reply(403, new JSONObject());
            if (ROWS.containsKey(userId)) return new Reply(409, new JSONObject().put("code", "23505"));
            JSONObject row = new JSONObject().put("user_id", userId)
                    .put("revision", request.getLong("revision")).put("payload", request.getJSONObject("payload"));
            ROWS.put(userId, row);
            return new Reply(201, new JSONArray().put(row));
        }
        if (method.equals("PATCH")) {
            JSONObject row = ROWS.get(userId);
            JSONArray written = new JSONArray();
            if (row != null && ("eq." + userId).equals(query.get("user_id"))
                    && ("eq." + row.getLong("revision")).equals(query.get("revision"))) {
                row.put("revision", request.getLong("revision")).put("payload", request.getJSONObject("payload"));
                written.put(row);
            }
            return new Reply(200, written);
        }
        return new Reply(405, new JSONObject());
    }

    // Firebase: the ID token from the Firebase stand-in is "fb.<uid>.<serial>".

    private static String firebaseUid(HttpExchange exchange) {
        String token = bearer(exchange);
        String[] parts = token.split("\\.");
        return parts.length == 3 && parts[0].equals("fb") ? parts[1] : null;
    }

    private static Reply function(HttpExchange exchange, String path, byte[] body) throws JSONException {
        // The ID token is not verified as a real Firebase token would be: any bearer of the form
        // fb.<uid>.<anything> passes as that uid, and a uid containing a dot splits into more
        // parts and gives 401.
        String uid = firebaseUid(exchange);
        if (uid == null) return new Reply(401, error("UNAUTHENTICATED", "Sign in first."));
        JSONObject data = json(body).getJSONObject("data");
        if (data.has("expectedUid") && !uid.equals(data.getString("expectedUid")))
            return new Reply(403, error("PERMISSION_DENIED", "Account mismatch."));
        switch (path) {
            case "/getEntitlement":
                // There is no Play here, so no account holds an entitlement.
                return result(new JSONObject().put("entitlement", JSONObject.NULL)
                        .put("serverNowMillis", System.currentTimeMillis()));
            case "/billingStatus":
                return result(new JSONObject().put("ready", false));
            case "/verifyPlayPurchase":
                return new Reply(400, error("FAILED_PRECONDITION", "Google Play is not available here."));
            case "/writePersonalization": {
                JSONObject profile = PROFILES.get(uid);
                long revision = profile == null ? 0 : profile.getLong("revision");
                if (data.getLong("expectedRevision") != revision)
                    return result(new JSONObject().put("applied", false).put("revision", revision));
                PROFILES.put(uid, new JSONObject().put("revision", revision + 1)
                        .put("payload", data.getJSONObject("payload")));
                return result(new JSONObject().put("applied", true).put("revision", revision + 1));
            }
            case "/deletePersonalization":
                PROFILES.remove(uid);
                return result(new JSONObject().put("deleted", true));
            default:
                return new Reply(404, error("NOT_FOUND", "No such function."));
        }
    }

    private static JSONObject error(String status, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message));
    }

    private static Reply result(JSONObject value) throws JSONException {
        return new Reply(200, new JSONObject().put("result", value));
    }

    private static Reply firestore(HttpExchange exchange, String path) throws JSONException {
        String documents = path.replaceFirst("^/v1/projects/[^/]+/databases/\\(default\\)/documents/", "");
        if (documents.equals("framilton_flow_plans")) {
            try {
                // Each request reads stubs/standin/plans.json, relative to the working directory,
                // and returns it verbatim, or 500 when it cannot be read.
                return new Reply(200, new String(Files.readAllBytes(Paths.get("stubs/standin/plans.json")),
                        StandardCharsets.UTF_8));
            } catch (IOException missing) {
                return new Reply(500, new JSONObject());
            }
        }
        if (documents.startsWith("framilton_flow_profiles/")) {
            String uid = documents.substring("framilton_flow_profiles/".length());
            if (!uid.equals(firebaseUid(exchange))) return new Reply(403, error("PERMISSION_DENIED", "Not yours."));
            JSONObject profile = PROFILES.get(uid);
            if (profile == null) return new Reply(404, error("NOT_FOUND", "No profile."));
            // The name here is the request path, still starting with /v1/, whereas real Firestore
            // names a document projects/<project>/databases/(default)/documents/<path>.
            return new Reply(200, new JSONObject().put("name", path).put("fields", new JSONObject()
                    .put("revision", new JSONObject().put("integerValue", String.valueOf(profile.getLong("revision"))))
                    .put("payload", typed(profile.getJSONObject("payload")))));
        }
        return new Reply(404, error("NOT_FOUND", "No such document."));
    }

    /** A JSON object as a Firestore map value: strings, booleans and nested maps. */
    private static JSONObject typed(JSONObject value) throws JSONException {
        JSONObject fields = new JSONObject();
        for (Iterator<String> keys = value.keys(); keys.hasNext();) {
            String key = keys.next();
            Object member = value.get(key);
            // Real Firestore types numbers as integerValue or doubleValue, lists as arrayValue and
            // null as nullValue; here all of these become stringValue, so a payload value of 3
            // comes back as "3".
            fields.put(key, member instanceof JSONObject ? typed((JSONObject) member)
                    : member instanceof Boolean ? new JSONObject().put("booleanValue", member)
                    : new JSONObject().put("stringValue", String.valueOf(member)));
        }
        return new JSONObject().put("mapValue", new JSONObject().put("fields", fields));
    }

    // The AI provider endpoints, plain stand-ins.

    private static Reply ai(HttpExchange exchange, String path, byte[] body) throws JSONException {
        // Any non-empty bearer key is accepted, unlike the real providers, which answer 401 for a
        // key they did not issue.
        if (bearer(exchange).isEmpty()) return new Reply(401, error("unauthorized", "No key."));
        if (path.equals("/v1/responses")) {
            // Gives the record's dictation back, unchanged and untranslated.
            JSONObject record = new JSONObject(json(body).getJSONArray("input").getJSONObject(0)
                    .getJSONArray("content").getJSONObject(0).getString("text"));
            return new Reply(200, new JSONObject().put("status", "completed").put("output", new JSONArray()
                    .put(new JSONObject().put("type", "message").put("content", new JSONArray()
                            .put(new JSONObject().put("type", "output_text")
                                    .put("text", record.getString("dictation")))))));
        }
        if (path.equals("/v1/audio/transcriptions")) {
            String received = new String(body, StandardCharsets.ISO_8859_1);
            int riff = received.indexOf("RIFF");
            if (riff < 0 || !received.startsWith("WAVE", riff + 8) || !received.contains("name=\"file\""))
                return new Reply(400, error("invalid_request", "A WAV file is required."));
            // Nothing is transcribed: the body is only checked for RIFF with WAVE eight bytes on
            // and a part named file, and the reply is the oldest text from queueTranscript, or an
            // empty string when none is queued.
            String text = TRANSCRIPTS.poll();
            return new Reply(200, new JSONObject().put("text", text == null ? "" : text));
        }
        return new Reply(404, error("not_found", "No such endpoint."));
    }
}
