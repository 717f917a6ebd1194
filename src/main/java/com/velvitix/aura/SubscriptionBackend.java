/*
 * Sends bearer-authenticated HTTPS requests for subscription data. call POSTs to one of a fixed
 * set of named Cloud Functions in the configured Firebase project and returns its result object.
 * profile GETs one Firestore document by uid. Both go through request, which rejects a malformed
 * project id or empty token before any network work, caps the response size and parses the body as
 * JSON. The project id comes from the app's firebase_project_id string resource.
 */
package com.velvitix.aura;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SubscriptionBackend {
    private final String project;

    SubscriptionBackend(Context context) {
        int id =
                context.getResources()
                        .getIdentifier(
                                "firebase_project_id",
                                "string",
                                context.getPackageName());
        // getIdentifier returns 0 when the resource doesn't exist; that leaves the project empty,
        // and request then refuses to run.
        project = id == 0 ? "" : context.getString(id).trim();
    }

    JSONObject call(String function, String token, JSONObject data) throws Exception {
        // Only these five function names are accepted; anything else throws before a URL is built,
        // so the name can't add other path segments.
        if (!"verifyPlayPurchase".equals(function)
                && !"billingStatus".equals(function)
                && !"deletePersonalization".equals(function)
                && !"writePersonalization".equals(function)
                && !"getEntitlement".equals(function)) {
            throw new IllegalArgumentException();
        }
        JSONObject response =
                request(
                        "https://asia-south1-"
                                + project
                                + ".cloudfunctions.net/"
                                + function,
                        token,
                        new JSONObject().put("data", data));
        // The payload is wrapped as {"data": ...}, and the reply must carry a result object and no
        // error key, or the call throws.
        JSONObject result = response.optJSONObject("result");
        if (result == null || response.has("error")) {
            throw new IllegalStateException(
                    "Subscription service unavailable. Retry or restore later.");
        }

        return result;
    }

    JSONObject profile(String uid, String token) throws Exception {
        // The uid must be 1 to 128 letters, digits, underscores or hyphens, so it can't add path
        // segments or query text to the document URL.
        if (!uid.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalArgumentException();

        return request(
                "https://firestore.googleapis.com/v1/projects/"
                        + project
                        + "/databases/(default)/documents/framilton_flow_profiles/"
                        + uid,
                token,
                null);
    }

    // POSTs data when given, otherwise GETs; a missing document (404 on GET) yields an empty object.
    private JSONObject request(String address, String token, JSONObject data) throws Exception {
        // The project must start with a lowercase letter, have 4 to 28 lowercase letters, digits
        // or hyphens in the middle, and end with a letter or digit, so 6 to 30 characters in all.
        if (!project.matches("[a-z][a-z0-9-]{4,28}[a-z0-9]") || token.isEmpty()) {
            throw new IllegalStateException("Sign in to check your subscription.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            // Redirects aren't followed, so a 3xx reply lands in the non-2xx error below rather
            // than being repeated with the Authorization header.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (data != null) {
                byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the exact byte count of the UTF-8 body, so the
                // connection doesn't buffer the body again.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (data == null && code == 404) return new JSONObject();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException(
                        "Subscription service unavailable. Retry or restore later.");
            }
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Reading stops with an error once the body would pass 2,097,152 bytes (2
                    // MiB); a body of exactly that size is still accepted.
                    if (out.size() + read > 2_097_152)
                        throw new IllegalStateException(
                                "Invalid subscription response.");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Disconnects in every case, including after the 404 early return and after failures.
            connection.disconnect();
        }
    }
}
