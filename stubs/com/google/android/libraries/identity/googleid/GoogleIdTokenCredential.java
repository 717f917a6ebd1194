/* Stand-in for the Google ID library (Sign in with Google), which Maven Central does not serve:
 * its ID token names the device account, as "gid." and the base64url JSON of sub, email and name,
 * which the Firebase stand-in reads back. */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;
import android.util.Base64;

import androidx.credentials.CustomCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String ID_TOKEN = "id_token";
    private final String idToken;

    private GoogleIdTokenCredential(Bundle data) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        idToken = data.getString(ID_TOKEN);
    }

    public String getIdToken() { return idToken; }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data == null || data.getString(ID_TOKEN) == null)
            throw new IllegalArgumentException("No Google ID token in the credential data.");
        return new GoogleIdTokenCredential(data);
    }

    /** The subject is a stable hash of the account name, in the characters a uid allows. */
    public static GoogleIdTokenCredential forAccount(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            StringBuilder subject = new StringBuilder("g");
            for (int index = 0; index < 12; index++) subject.append(String.format("%02x", digest[index] & 0xff));
            String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
            String claims = new JSONObject().put("sub", subject).put("email", email).put("name", name).toString();
            Bundle data = new Bundle();
            data.putString(ID_TOKEN, "gid." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            return new GoogleIdTokenCredential(data);
        } catch (NoSuchAlgorithmException | JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
