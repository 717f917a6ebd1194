/*
 * Loads the plan catalog from the Firestore REST list endpoint, using a project id and API key
 * read from string resources. It converts Firestore's typed field encoding into plain plan objects
 * for PlanCatalog. fetchPlans checks configuration and makes one GET with timeouts, no redirects
 * and a 64 KiB body limit. Network failures are mapped to user-facing messages. decode and typed
 * reject any document whose shape differs from the expected one by throwing the exception built by
 * invalid().
 */
package com.velvitix.aura;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirebasePlans {
    private final String projectId;
    private final String apiKey;

    public FirebasePlans(Context context) {
        projectId = resource(context, "firebase_project_id");
        apiKey = resource(context, "firebase_api_key");
    }

    private static String resource(Context context, String name) {
        // A missing resource gives id 0 and an empty string, which configured() then rejects.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id).trim();
    }

    public boolean configured() {
        // Project ids must be 6 to 30 characters, start with a lowercase letter and end with a
        // letter or digit. Keys must be 20 to 100 characters from letters, digits, underscore and
        // hyphen. Neither value can therefore contain characters that alter the URL path or query
        // built below.
        return projectId.matches("[a-z][a-z0-9-]{4,28}[a-z0-9]")
            && apiKey.matches("[A-Za-z0-9_-]{20,100}");
    }

    public PlanCatalog fetchPlans() throws Exception {
        if (!configured())
            throw new IllegalStateException("Firebase plans are not configured in this build. "
                + "Proposed plans remain visible.");
        // pageSize=4, together with decode's rejection of nextPageToken, makes a collection with
        // more plans than fit on one page fail instead of showing a partial list.
        URL url = new URL("https://firestore.googleapis.com/v1/projects/"
            + projectId + "/databases/(default)/documents/framilton_flow_plans"
            + "?pageSize=4&key=" + apiKey);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IllegalStateException("Firebase plans could not load (HTTP "
                    + status + "). Retry later; purchases remain unavailable.");
            try (InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The body is capped cumulatively: with 65,000 bytes buffered, a further
                    // 4,096-byte read throws. That IOException surfaces as the connection message
                    // below.
                    if (output.size() + read > 65_536) throw new IOException("Oversize response");
                    output.write(buffer, 0, read);
                }
                return decode(new JSONObject(output.toString("UTF-8"))).account("unverified",
                    "Live Firebase plans loaded. Membership is checked separately; "
                    + "purchases use Google Play. AI usage uses your own key.");
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot reach Firebase plans. Check your connection "
                + "and retry; proposed plans remain visible.");
        } finally {
            connection.disconnect();
        }
    }

    static PlanCatalog decode(JSONObject response) throws JSONException {
        JSONArray documents = response.optJSONArray("documents");
        // A follow-up page token means the catalog did not fit on one page, so it is rejected.
        if (documents == null || response.opt("nextPageToken") != null)
            throw invalid();
        JSONArray normalized = new JSONArray();
        for (int index = 0; index < documents.length(); index++) {
            JSONObject document = documents.optJSONObject(index);
            if (document == null) throw invalid();
            JSONObject fields = document.getJSONObject("fields");
            JSONObject plan = new JSONObject();
            for (String key : new String[] {"id", "name", "currency", "description"})
                plan.put(key, typed(fields, key, "stringValue"));
            Object amount = typed(fields, "monthly_paise", "integerValue");
            // Firestore encodes integers as strings. The pattern allows 0 or up to ten digits
            // without a leading zero, so the largest value, 9,999,999,999, fits in a long.
            if (!(amount instanceof String) || !((String) amount).matches("0|[1-9][0-9]{0,9}"))
                throw invalid();
            try { plan.put("monthly_paise", Long.parseLong((String) amount)); }
            catch (NumberFormatException overflow) { throw invalid(); }
            for (String key : new String[] {"byok", "checkout_enabled", "active"})
                plan.put(key, typed(fields, key, "booleanValue"));
            Object features = typed(fields, "features", "arrayValue");
            if (!(features instanceof JSONObject)) throw invalid();
            JSONArray values = ((JSONObject) features).optJSONArray("values");
            JSONArray copied = new JSONArray();
            if (values == null) throw invalid();
            for (int feature = 0; feature < values.length(); feature++) {
                JSONObject value = values.optJSONObject(feature);
                // Each feature entry must hold exactly one typed key; its stringValue is copied.
                if (value == null || value.length() != 1) throw invalid();
                copied.put(value.opt("stringValue"));
            }
            plan.put("features", copied);
            normalized.put(plan);
        }
        return PlanCatalog.parse(normalized);
    }

    private static Object typed(JSONObject fields, String name, String type)
            throws JSONException {
        // The field must exist and hold exactly one key, of the requested type. The raw value is
        // returned, which is a string for integerValue.
        JSONObject value = fields.getJSONObject(name);
        if (value.length() != 1 || value.opt(type) == null) throw invalid();
        return value.opt(type);
    }

    /**
     * Builds the exception without throwing it; callers throw the result.
     */
    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Firebase returned an invalid plan catalog. "
            + "Retry later; purchases remain unavailable.");
    }
}
