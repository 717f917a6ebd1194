/* Stand-in for Firebase Authentication, which Maven Central does not serve: it signs in the user
 * named by the stand-in Google ID token, tells its listeners on the main thread, and gives ID tokens
 * that the stand-in server (standin.StandInServer) maps back to the uid. */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class FirebaseAuth {
    public interface AuthStateListener { void onAuthStateChanged(FirebaseAuth auth); }

    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile FirebaseUser current;

    private FirebaseAuth() { }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, key -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() { return current; }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> { if (listeners.contains(listener)) listener.onAuthStateChanged(this); });
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    /** The stand-in Google ID token is "gid." and the base64url JSON of sub, email and name. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String token = credential.idToken();
            if (token == null || !token.startsWith("gid.")) throw new IllegalArgumentException();
            JSONObject claims = new JSONObject(new String(Base64.decode(token.substring(4),
                    Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
            String uid = claims.getString("sub");
            if (!uid.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalArgumentException();
            FirebaseUser user = new FirebaseUser(this, uid, claims.optString("email", null),
                    claims.optString("name", null), System.currentTimeMillis());
            current = user;
            changed();
            return Tasks.forResult(new AuthResult(user));
        } catch (Exception invalid) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed."));
        }
    }

    public void signOut() {
        current = null;
        changed();
    }

    void deleted(FirebaseUser user) {
        if (current == user) signOut();
    }

    private void changed() {
        main.post(() -> {
            for (AuthStateListener listener : new ArrayList<>(listeners)) listener.onAuthStateChanged(this);
        });
    }
}
