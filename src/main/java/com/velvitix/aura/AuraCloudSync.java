/*
 * Keeps a user's local personalization payload in step with a remote REST backend over HTTPS,
 * using password sign-in and bearer tokens held in the store's cloud state JSON. Each public
 * account operation first takes one process-wide lock with tryLock, so a concurrent second call
 * fails at once instead of waiting. A sync reads the remote row, keeps, adopts or merges a payload
 * according to the caller's choice, writes it back guarded by a revision number, and then hands
 * the result to the store. verifiedUser refreshes tokens before identity checks, and every HTTP
 * exchange goes through request, which turns bad statuses into exceptions that sync converts into
 * stored status messages.
 */
package com.velvitix.aura;

import android.content.Context;
import android.util.Base64;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuraCloudSync {
    /**
     * Static, so the lock is shared by every instance in the process, not just this object.
     */
    private static final ReentrantLock ACCOUNT_OPERATION = new ReentrantLock();
    private final AuraStore store;
    private final String endpoint;
    private final String publicKey;

    public AuraCloudSync(Context context, AuraStore store) {
        this.store = store;
        endpoint = resource(context, "framilton_cloud_url").replaceAll("/+$", "");
        publicKey = resource(context, "framilton_cloud_publishable_key");
    }

    private static String resource(Context c, String name) {
        // getIdentifier returns 0 for a missing resource; the empty string that follows has no
        // https scheme, so configured reports false.
        int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
        return id == 0 ? "" : c.getString(id).trim();
    }

    public boolean configured() {
        try {
            URI uri = new URI(endpoint);
            // The endpoint must be a bare https origin: a host, with no credentials, query,
            // fragment or path.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null ||
                    uri.getRawQuery() != null || uri.getRawFragment() != null || !uri.getPath().isEmpty()) return false;
            if (publicKey.startsWith("sb_publishable_") && publicKey.length() > 25) return true;
            // Legacy keys are JWTs; only an anonymous-role key is accepted.
            String[] parts = publicKey.split("\\.");
            // Any failure to split, decode or parse the key lands in the catch and counts as not
            // configured.
            return parts.length == 3 && "anon".equals(new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP),
                    StandardCharsets.UTF_8)).optString("role", ""));
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Only checks that an access token is present; expiry is handled later in verifiedUser.
     */
    public boolean signedIn() { return !store.cloudState().optString("access_token", "").isEmpty(); }
    public boolean enabled() { return store.cloudState().optBoolean("enabled", false); }
    public String email() { return store.cloudState().optString("email", ""); }
    /**
     * A stored status always wins; the default text only appears before any status has been saved.
     */
    public String status() {
        return store.cloudState().optString("status", configured()
                ? "Cloud sync is off. This device works independently."
                : "Cloud sync is unavailable in this build. Local features work normally.");
    }
    public boolean conflict() { return store.cloudState().optBoolean("conflict", false); }

    /**
     * Fails fast with no waiting; callers must call this before their try block so a failed
     * attempt never reaches the unlock in finally.
     */
    private static void beginOperation() {
        if (!ACCOUNT_OPERATION.tryLock()) {
            throw new IllegalStateException("Another cloud request is running. Local changes are safe; try again shortly.");
        }
    }

    public String signIn(String email, String password) throws Exception {
        beginOperation(); try { return signInLocked(email, password); }
        finally { ACCOUNT_OPERATION.unlock(); }
    }
    public void enable(boolean value) { beginOperation(); try { enableLocked(value); } finally { ACCOUNT_OPERATION.unlock(); } }
    public String signOut() { beginOperation(); try { return signOutLocked(); } finally { ACCOUNT_OPERATION.unlock(); } }
    public String sync(int choice) { beginOperation(); try { return syncLocked(choice); } finally { ACCOUNT_OPERATION.unlock(); } }

    private String signInLocked(String email, String password) throws Exception {
        requireConfigured();
        // The trimmed email must match the address pattern and the raw email may be at most 254
        // chars; the password must be 1 to 4096 chars.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || email.length() > 254 ||
                password == null || password.isEmpty() || password.length() > 4096) {
            throw new IllegalArgumentException("Enter your existing account email and password.");
        }
        // A null token sends the request with only the apikey header, since no session exists yet.
        JSONObject reply = new JSONObject(request("/auth/v1/token?grant_type=password", "POST",
                new JSONObject().put("email", email.trim()).put("password", password), null));
        if (reply.optString("access_token", "").isEmpty()) {
            throw new IllegalStateException("The server did not return a signed-in session. Sync remains off.");
        }
        // A fresh state object replaces whatever was stored, so a new sign-in starts with sync off
        // and no earlier baseline or conflict flag.
        JSONObject next = new JSONObject();
        saveTokens(next, reply);
        JSONObject user = verifiedUser(next);
        next.put("user_id", user.getString("id"))
                .put("email", user.optString("email", email.trim()))
                .put("enabled", false)
                .put("status", "Signed in. Sync is off until you enable it.");
        store.saveCloudState(next);
        return "Signed in. Enable sync when you are ready.";
    }
    private void enableLocked(boolean value) {
        try {
            JSONObject state = store.cloudState();
            // Disabling is allowed without a session; only enabling requires one.
            if (value && !signedIn()) throw new IllegalStateException("Sign in before enabling sync.");
            state.put("enabled", value).put("status", value
                    ? "Sync pending. Your local changes are kept until sync succeeds."
                    : "Sync is paused. Local changes stay on this device.");
            store.saveCloudState(state);
        } catch (JSONException e) { throw new IllegalStateException("Could not save sync preference"); }
    }
    private String signOutLocked() {
        String token = store.cloudState().optString("access_token", "");
        // Tokens are wiped before the network call, so sign-out completes locally even offline; a
        // failed server logout only changes the returned message.
        store.saveCloudState(new JSONObject());
        if (!token.isEmpty() && configured()) {
            try { request("/auth/v1/logout?scope=local", "POST", new JSONObject(), token); }
            catch (Exception ignored) { return "Signed out on this device. Server session revocation could not be confirmed; local tokens were removed."; }
        }
        return "Signed out. Local personalization remains on this device.";
    }
    private String syncLocked(int choice) {
        JSONObject state = store.cloudState();
        // When sync is disabled no request is made and the current status is returned.
        if (!state.optBoolean("enabled", false)) return status();
        try {
            requireConfigured();
            String id = verifiedUser(state).getString("id");
            // The server id must be 36 hex-or-dash chars and equal the user_id saved at sign-in.
            if (!id.matches("[0-9a-fA-F-]{36}") || !id.equals(state.getString("user_id")))
                throw new IllegalStateException("Account identity changed. Sign out and sign in again; local data was preserved.");
            JSONObject local = CloudPayload.validate(store.cloudPayload());
            String token = state.getString("access_token");
            String row = "/rest/v1/framilton_flow_sync?user_id=eq." + id;
            JSONArray rows = new JSONArray(request(row + "&select=user_id,revision,payload", "GET", null, token));
            // The filter on user_id should match at most one row; more is treated as a bad reply.
            if (rows.length() > 1) throw new IllegalStateException("Cloud returned an invalid account record. Local data was preserved.");
            JSONObject remote = rows.length() == 0 ? null : rows.getJSONObject(0);
            if (remote != null && !id.equals(remote.getString("user_id")))
                throw new IllegalStateException("Cloud returned a different account. Local data was preserved.");
            long revision = remote == null ? 0 : remote.getLong("revision");
            // Revisions must stay below JavaScript's largest safe integer.
            if (remote != null && (revision < 1 || revision >= 9_007_199_254_740_991L))
                throw new IllegalStateException("Cloud revision is invalid. Local data was preserved.");
            JSONObject cloud = remote == null ? CloudPayload.empty() : CloudPayload.validate(remote.getJSONObject("payload"));
            JSONObject baseline = state.optJSONObject("baseline");
            // A saved baseline with no remote row is taken to mean the cloud copy was deleted, and
            // the code refuses rather than silently creating a new one.
            if (remote == null && baseline != null) {
                throw new IllegalStateException("The cloud copy was removed. Sign out and reconnect to explicitly create a new copy.");
            }
            JSONObject merged;
            // Choice 1 keeps local, 2 takes the cloud copy, and any other value does a three-way
            // merge against the baseline; with no remote row the merge case falls back to local.
            if (choice == 1) merged = local;
            else if (choice == 2) merged = cloud;
            else merged = remote == null ? local : CloudPayload.merge(baseline, local, cloud);
            // Checked after selection because choice 2 with no row would otherwise upload an empty
            // payload.
            if (choice == 2 && remote == null) {
                throw new IllegalStateException("No cloud copy exists. Your local data was preserved.");
            }
            // If the chosen payload already equals the cloud copy no write is needed and only the
            // local side is completed; choice 2 always takes this path.
            if (remote != null && CloudPayload.equal(merged, cloud)) {
                state.put("conflict", false).put("status", "Synced settings, dictionary and snippets. " +
                        DateFormat.getDateTimeInstance().format(new Date()));
                // A false result means the local payload changed after it was read at the start of
                // this sync.
                if (!store.completeCloudSync(local, merged, state)) {
                    throw new IllegalStateException("Local personalization changed during sync. Changes are safe; sync again to reconcile them.");
                }
                return state.getString("status");
            }
            // A new row starts at revision 1 (0 + 1); an existing row goes from n to n + 1.
            JSONObject body = new JSONObject().put("revision", revision + 1).put("payload", merged);
            if (remote == null) body.put("user_id", id);
            // The PATCH only matches while the revision is unchanged: if this sync read 7 and
            // another device has written 8, the filter matches nothing, the reply is [], and the
            // length check below raises Conflict.
            String target = remote == null ? "/rest/v1/framilton_flow_sync" : row + "&revision=eq." + revision;
            String response = request(target, remote == null ? "POST" : "PATCH", body, token);
            JSONArray saved = new JSONArray(response);
            if (saved.length() != 1) throw new CloudPayload.Conflict();
            JSONObject acknowledged = saved.getJSONObject(0);
            // The acknowledgement must echo the same user, exactly revision + 1, and a payload
            // equal to what was sent.
            if (!id.equals(acknowledged.getString("user_id")) ||
                    acknowledged.getLong("revision") != revision + 1 ||
                    !CloudPayload.equal(CloudPayload.validate(acknowledged.getJSONObject("payload")), merged)) {
                throw new IllegalStateException("Cloud acknowledgement was invalid. Local data was preserved.");
            }
            state.put("conflict", false);
            state.put("status", "Synced settings, dictionary and snippets. " +
                    DateFormat.getDateTimeInstance().format(new Date()));
            if (!store.completeCloudSync(local, merged, state)) {
                throw new IllegalStateException("Local personalization changed during sync. Changes are safe; sync again to reconcile them.");
            }
            return state.getString("status");
        } catch (Exception e) {
            // HttpFailure is an IOException, so it must be tested before the generic IOException
            // branch or every HTTP error would read as offline.
            String message = e instanceof CloudPayload.Conflict ? e.getMessage()
                    : e instanceof HttpFailure ? httpMessage((HttpFailure) e)
                    : e instanceof IOException ? "Cannot reach cloud. Local changes are safe and pending; retry when online."
                    : e.getMessage();
            if (message == null) message = "Sync failed. Local changes are safe; try again.";
            // State is re-read from the store so tokens saved by refresh are kept; only a Conflict
            // sets the conflict flag, and a failed save still returns the message.
            try { JSONObject current = store.cloudState(); current.put("conflict", e instanceof CloudPayload.Conflict)
                    .put("status", message); store.saveCloudState(current); } catch (Exception ignored) {}
            return message;
        }
    }
    private JSONObject verifiedUser(JSONObject state) throws Exception {
        // Refreshes early if the token expires within 60 seconds: expires_at = now + 30 gives now
        // + 30 < now + 60, so it refreshes; a missing expires_at reads as 0 and always refreshes.
        if (state.optLong("expires_at", 0) < System.currentTimeMillis() / 1000L + 60) refresh(state);
        try { return new JSONObject(request("/auth/v1/user", "GET", null, state.getString("access_token"))); }
        catch (HttpFailure e) {
            // A 401 gets exactly one refresh and retry; a second failure propagates.
            if (e.code != HttpURLConnection.HTTP_UNAUTHORIZED) throw e;
            refresh(state); return new JSONObject(request("/auth/v1/user", "GET", null, state.getString("access_token")));
        }
    }
    private void refresh(JSONObject state) throws Exception {
        String refresh = state.optString("refresh_token", "");
        if (refresh.isEmpty()) throw new IllegalStateException("Session expired. Sign in again; local changes are safe.");
        JSONObject reply = new JSONObject(request("/auth/v1/token?grant_type=refresh_token", "POST",
                new JSONObject().put("refresh_token", refresh), null));
        // Mutates the caller's state in place and persists it, so the caller's next request uses
        // the new access token.
        saveTokens(state, reply); store.saveCloudState(state);
    }
    private static void saveTokens(JSONObject state, JSONObject response) throws JSONException {
        // getString throws when a token is absent, and empty tokens are rejected as well.
        String access = response.getString("access_token"); String refresh = response.getString("refresh_token");
        if (access.isEmpty() || refresh.isEmpty()) throw new JSONException("Missing session");
        state.put("access_token", access).put("refresh_token", refresh)
                .put("expires_at", System.currentTimeMillis() / 1000L + Math.max(0, response.optLong("expires_in", 0)));
    }
    private void requireConfigured() { if (!configured()) throw new IllegalStateException("Cloud is not configured in this build. Local features remain available."); }
    /**
     * Carries the status code that verifiedUser and httpMessage branch on.
     */
    private static final class HttpFailure extends IOException {
        final int code; HttpFailure(int code) { super("Cloud request failed (HTTP " + code + ")"); this.code = code; }
    }
    private static String httpMessage(HttpFailure e) {
        if (e.code == HttpURLConnection.HTTP_UNAUTHORIZED || e.code == HttpURLConnection.HTTP_FORBIDDEN)
            return "Sign-in or account permission failed. Sign in again; local changes are safe.";
        if (e.code == HttpURLConnection.HTTP_NOT_FOUND)
            return "Cloud sync has not been enabled on the server. Local features remain available.";
        // Tested before the 5xx branch; 429 would not match it anyway, but it needs its own
        // wording.
        if (e.code == 429) return "Too many requests. Wait before retrying; local changes are safe.";
        if (e.code >= 500) return "Cloud is temporarily unavailable. Local changes are safe and pending.";
        return "Cloud request failed (HTTP " + e.code + "). Check your details and server setup; local changes are safe.";
    }
    private String request(String path, String method, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        try {
            connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx status ends up as an HttpFailure.
            connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
            connection.setRequestProperty("apikey", publicKey); connection.setRequestProperty("Accept", "application/json");
            // Asks the server to return the affected rows on writes, which sync relies on as its
            // acknowledgement.
            connection.setRequestProperty("Prefer", "return=representation");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Declaring the exact length lets the body stream without buffering and fixes
                // Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            // A 409 on data paths becomes a sync conflict; on auth paths it stays an ordinary
            // HttpFailure.
            if (status == HttpURLConnection.HTTP_CONFLICT && path.startsWith("/rest/")) throw new CloudPayload.Conflict();
            if (status < 200 || status >= 300) throw new HttpFailure(status);
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) {
                    // The size is checked before each write, so the buffer never grows past
                    // 1,200,000 bytes.
                    if (out.size() + read > 1_200_000) throw new IOException("Cloud response is too large");
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally { connection.disconnect(); }
    }
}
