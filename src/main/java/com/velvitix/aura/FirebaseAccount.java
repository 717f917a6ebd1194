/*
 * Connects the app to Firebase Auth through Google sign-in with Credential Manager, and handles
 * sign-out and account deletion. Each public request passes through begin, which refuses work when
 * the instance already has a request running or another request holds the process-wide backend
 * slot. Each request ends in finish, which reports the callback at most once and only while the
 * owning Activity is alive. Sign-in goes from the system picker to a Google ID token and then to
 * Firebase signInWithCredential. Deletion refreshes the ID token, deletes cloud personalization on
 * a worker thread, deletes the Firebase user, then clears credential state. Auth state changes and
 * backend completions are forwarded to the session listener.
 */
package com.velvitix.aura;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Owns the Firebase account lifecycle and Credential Manager Google sign-in. */
public final class FirebaseAccount {
    /**
     * Receives a request's outcome as a success flag and a message meant for the user.
     */
    public interface Callback { void complete(boolean success, String message); }

    /**
     * Weak reference to the most recently configured instance. The static finishBackend uses it to
     * reach a session listener without holding the instance alive.
     */
    private static WeakReference<FirebaseAccount> latest =
            new WeakReference<>(null);
    /**
     * Held weakly so the account never keeps the Activity alive. A cleared reference makes alive()
     * false.
     */
    private final WeakReference<Activity> activity;
    /**
     * Application context, used for resources, Firebase and Credential Manager because it outlives
     * the Activity.
     */
    private final Context context;
    /**
     * Context passed to Credential Manager. Its base is the Activity only while a picker request
     * is in flight, and the application context at all other times.
     */
    private final MutableContextWrapper credentialContext;
    private final String webClientId;
    /**
     * Posts every Task and Credential Manager callback to the main looper, so state, pending and
     * cancellation are only touched on the UI thread.
     */
    private final Executor main = command ->
            new Handler(Looper.getMainLooper()).post(command);
    private final FirebaseAccountState state = new FirebaseAccountState();
    /**
     * Stays null when resources are missing or initialization fails, which makes configured()
     * false.
     */
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private CredentialManager credentials;
    /**
     * Signal for the current Credential Manager call, so close can cancel it.
     */
    private CancellationSignal cancellation;
    /**
     * Callback of the request in flight. finish and close both clear it.
     */
    private Callback pending;
    private Runnable sessionChanged;

    /**
     * Reads four string resources and reuses the default FirebaseApp when one already exists. If
     * any value is empty or setup throws, the instance stays unconfigured and every request fails
     * in begin.
     */
    public FirebaseAccount(Activity owner) {
        activity = new WeakReference<>(owner);
        context = owner.getApplicationContext();
        credentialContext = new MutableContextWrapper(context);
        webClientId = resource("firebase_google_web_client_id");
        String projectId = resource("firebase_project_id");
        String apiKey = resource("firebase_api_key");
        String appId = resource("firebase_app_id");
        // Without complete Firebase resources the account stays unconfigured.
        if (projectId.isEmpty() || apiKey.isEmpty() || appId.isEmpty() ||
                webClientId.isEmpty()) {
            return;
        }
        try {
            FirebaseApp app;
            try {
                // getInstance throws IllegalStateException when no default app has been
                // initialized yet, and the catch then creates one from the resources.
                app = FirebaseApp.getInstance();
            } catch (IllegalStateException absent) {
                app = FirebaseApp.initializeApp(context,
                        new FirebaseOptions.Builder()
                                .setProjectId(projectId).setApiKey(apiKey)
                                .setApplicationId(appId).build(),
                        FirebaseApp.DEFAULT_APP_NAME);
            }
            auth = FirebaseAuth.getInstance(app);
            credentials = CredentialManager.create(context);
            // Registered only once Firebase and Credential Manager are both set up.
            latest = new WeakReference<>(this);
            // Fires on sign-in and sign-out and forwards the change to the session listener.
            authListener = stored -> notifySessionChanged();
            auth.addAuthStateListener(authListener);
        } catch (RuntimeException broken) {
            auth = null;
            credentials = null;
        }
    }

    /**
     * Looks up a string by name at run time. getIdentifier returns 0 when no such resource exists,
     * and that becomes an empty string. Values are trimmed, so a whitespace-only value also counts
     * as missing.
     */
    private String resource(String name) {
        int id = context.getResources().getIdentifier(
                name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id).trim();
    }

    public boolean configured() { return auth != null && credentials != null; }

    /**
     * Receives the uid and token, both empty when nobody is signed in.
     */
    interface TokenCallback { void complete(String uid, String token); }

    /** Returns the ID token of the signed-in account, or an empty token if the account changed meanwhile. */
    void idToken(TokenCallback callback) {
        FirebaseUser user = user();
        if (user == null) {
            callback.complete("", "");
            return;
        }
        // Captured before the asynchronous fetch so the result can be checked against whoever is
        // signed in when it arrives.
        String expectedUid = user.getUid();
        // false lets Firebase return a cached token instead of forcing a refresh.
        user.getIdToken(false).addOnCompleteListener(main, result -> {
            // Once the instance is closed or the Activity is gone, the callback is never invoked.
            if (!alive()) return;
            String token = result.isSuccessful() ?
                    result.getResult().getToken() : null;
            // A failed fetch also yields an empty token, but the uid is still the one the fetch
            // was made for.
            boolean currentUser = expectedUid.equals(uid());
            callback.complete(expectedUid,
                    currentUser && token != null ? token : "");
        });
    }
    public boolean signedIn() { return user() != null; }
    /**
     * True while this instance has a request running or any instance holds the shared backend
     * slot.
     */
    public boolean busy() {
        return state.busy() || FirebaseAccountState.backendBusy();
    }
    /**
     * The listener runs on auth state changes and when a backend request is released, but only
     * while alive() holds.
     */
    public void setSessionListener(Runnable listener) {
        sessionChanged = listener;
    }

    private void notifySessionChanged() {
        if (!alive() || sessionChanged == null) return;
        sessionChanged.run();
    }

    /**
     * Releases the shared slot only when the generation matches the current holder, so a stale or
     * repeated call notifies nobody. Being static, it notifies the latest instance rather than the
     * one that started the work.
     */
    private static void finishBackend(long generation) {
        if (!FirebaseAccountState.finishBackend(generation)) return;
        FirebaseAccount current = latest.get();
        // Notify the most recently configured instance.
        if (current != null) current.notifySessionChanged();
    }
    public String displayName() {
        FirebaseUser user = user();
        return user == null ? "" : text(user.getDisplayName());
    }
    public String email() {
        FirebaseUser user = user();
        return user == null ? "" : text(user.getEmail());
    }
    public String uid() {
        FirebaseUser user = user();
        return user == null ? "" : user.getUid();
    }
    private FirebaseUser user() {
        return auth == null ? null : auth.getCurrentUser();
    }

    private static String text(String value) { return value == null ? "" : value; }

    /**
     * Callbacks are dropped when this returns false: after close, or once the Activity has been
     * collected, is finishing or is destroyed.
     */
    private boolean alive() {
        Activity owner = activity.get();
        return !state.closed() && owner != null && !owner.isFinishing() &&
                !owner.isDestroyed();
    }

    /**
     * Returns the new generation, or -1 after reporting why the request was refused. When not
     * alive it returns -1 without calling back. The checks run in this order: configuration, then
     * the shared backend slot, then this instance's slot.
     */
    private long begin(Callback callback) {
        if (!alive()) return -1;
        if (!configured()) {
            callback.complete(false, "Google sign-in is not configured in this build.");
            return -1;
        }
        if (FirebaseAccountState.backendBusy()) {
            callback.complete(false, "Finishing the previous account request. Try again shortly.");
            return -1;
        }
        // alive() has already ruled out a closed state, so -1 here means a request is already
        // running.
        long generation = state.begin();
        if (generation < 0) {
            callback.complete(false, "An account request is already running.");
            return -1;
        }
        pending = callback;
        return generation;
    }

    private void finish(long generation, boolean success, String message) {
        // A stale generation is ignored, so a late callback from a superseded or closed request
        // cannot report twice.
        if (!state.finish(generation)) return;
        cancellation = null;
        // Never retain or reuse an Activity after its request leaves flight.
        credentialContext.setBaseContext(context);
        Callback callback = pending;
        // Cleared before the callback runs, so the callback can start a new request right away.
        pending = null;
        if (callback != null && alive()) callback.complete(success, message);
    }

    /** Signs in to Firebase with a Google account chosen in the system picker. */
    public void signIn(Callback callback) {
        // Consent is checked before begin, so a refusal here does not occupy the request slot.
        AuraStore store = new AuraStore(context);
        if (!store.flag(PrivacyConsent.ACCOUNT, false)) {
            callback.complete(false, "Review the beta age confirmation, "
                    + "Terms and Privacy Policy before Google sign-in.");
            return;
        }
        long generation = begin(callback);
        if (generation < 0) return;
        cancellation = new CancellationSignal();
        // The picker is shown from the Activity, so the wrapper points at it for this call only.
        credentialContext.setBaseContext(activity.get());
        try {
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(new GetSignInWithGoogleOption.Builder(
                            webClientId).build()).build();
            credentials.getCredentialAsync(credentialContext, request, cancellation, main,
                    new CredentialManagerCallback<GetCredentialResponse,
                            GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse response) {
                            // Ignores a response that arrives after close or after the request was
                            // superseded.
                            if (!state.active(generation)) return;
                            credentialContext.setBaseContext(context);
                            try {
                                Credential credential =
                                        response.getCredential();
                                // Only a custom credential of the Google ID token type is
                                // accepted. Any other credential ends the request.
                                if (!(credential instanceof CustomCredential) ||
                                        !GoogleIdTokenCredential
                                                .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                                                        credential.getType())) {
                                    finish(generation, false,
                                            "Google returned an unsupported credential. Try signing in again.");
                                    return;
                                }
                                GoogleIdTokenCredential google =
                                        GoogleIdTokenCredential.createFrom(
                                                ((CustomCredential) credential).getData());
                                // Claims the process-wide slot so that sign-in and deletion from
                                // any instance cannot overlap. -1 means another instance holds it.
                                long backendGeneration =
                                        FirebaseAccountState.beginBackend();
                                if (backendGeneration < 0) {
                                    finish(generation, false,
                                            "Another account request is finishing. Try again shortly.");
                                    return;
                                }
                                try {
                                    auth.signInWithCredential(GoogleAuthProvider
                                                    .getCredential(google.getIdToken(), null))
                                            .addOnCompleteListener(main, result -> {
                                                // The slot is released before finish, so the
                                                // callback can start another request without being
                                                // refused by backendBusy.
                                                finishBackend(backendGeneration);
                                                finish(generation, result.isSuccessful(),
                                                        result.isSuccessful() ?
                                                                "Signed in with Google." :
                                                                authError(result.getException()));
                                            });
                                } catch (RuntimeException failure) {
                                    finishBackend(backendGeneration);
                                    throw failure;
                                }
                            } catch (Exception invalidResponse) {
                                finish(generation, false,
                                        "Google sign-in could not verify the credential. Try again.");
                            }
                        }
                        // Maps known exception types to specific messages and everything else to
                        // the connection message. finish drops the report if the generation is
                        // stale.
                        @Override public void onError(GetCredentialException error) {
                            String message = "Google sign-in failed. Check your connection and try again.";
                            if (error instanceof GetCredentialCancellationException) {
                                message = "Google sign-in cancelled.";
                            } else if (error instanceof NoCredentialException) {
                                message = "No Google account is available. Add an account on this device and try again.";
                            } else if (error instanceof
                                    GetCredentialProviderConfigurationException) {
                                message = "Google sign-in is unavailable. Update Google Play services and try again.";
                            }
                            finish(generation, false, message);
                        }
                    });
        } catch (RuntimeException unavailable) {
            finish(generation, false,
                    "Google sign-in could not start. Check Google Play services and try again.");
        }
    }

    /**
     * Firebase sign-out is synchronous. The request ends only after the credential-state clear
     * reports back.
     */
    public void signOut(Callback callback) {
        long generation = begin(callback);
        if (generation < 0) return;
        try {
            auth.signOut();
            clearCredentialState(generation, "Signed out.");
        } catch (RuntimeException signOutFailed) {
            finish(generation, false, "Firebase could not sign out. Try again.");
        }
    }

    public void deleteAccount(Callback callback) {
        long generation = begin(callback);
        if (generation < 0) return;
        FirebaseUser user = user();
        if (user == null) {
            finish(generation, false, "Sign in before deleting your Firebase account.");
            return;
        }
        // Requires the last sign-in to be within 5 × 60,000 = 300,000 ms. For example, a sign-in 6
        // minutes ago gives 360,000 > 300,000 and is refused. Missing metadata is treated as too
        // old.
        if (user.getMetadata() == null || System.currentTimeMillis() -
                user.getMetadata().getLastSignInTimestamp() > 5 * 60_000L) {
            finish(generation, false,
                    "For account security, sign out and sign in again immediately before deleting your account.");
            return;
        }
        // The shared slot is held across the whole chain, from token refresh to user.delete, and
        // each exit path below releases it.
        long deletionGeneration = FirebaseAccountState.beginBackend();
        if (deletionGeneration < 0) {
            finish(generation, false, "Another account request is finishing. Try again shortly.");
            return;
        }
        // true forces a fresh token from Firebase instead of a cached one.
        user.getIdToken(true).addOnCompleteListener(main, tokenTask -> {
            // If the request was closed or superseded meanwhile, the slot is released without a
            // report.
            if (!state.active(generation)) {
                finishBackend(deletionGeneration);
                return;
            }
            if (!tokenTask.isSuccessful() ||
                    tokenTask.getResult().getToken() == null) {
                finishBackend(deletionGeneration);
                finish(generation, false, "Sign in again before deleting cloud personalization and your account.");
                return;
            }
            String token = tokenTask.getResult().getToken();
            // Runs the backend call off the main thread and posts its result back through main.
            new Thread(() -> {
                boolean cloudPersonalizationDeleted = false;
                try {
                    // Sends the uid the token was obtained for alongside the token. Any exception
                    // leaves the flag false.
                    new SubscriptionBackend(context).call("deletePersonalization",
                            token, new JSONObject()
                                    .put("expectedUid", user.getUid()));
                    cloudPersonalizationDeleted = true;
                } catch (Exception ignored) { }
                // Copied into an effectively final local because the flag is reassigned and the
                // lambda must capture it.
                boolean deleted = cloudPersonalizationDeleted;
                main.execute(() -> {
                    if (!state.active(generation)) {
                        finishBackend(deletionGeneration);
                        return;
                    }
                    // The Firebase user is deleted only after the cloud deletion succeeds.
                    if (!deleted) {
                        finishBackend(deletionGeneration);
                        finish(generation, false,
                                "Cloud personalization could not be deleted. "
                                + "Your Firebase identity is still present; retry when online.");
                        return;
                    }
                    try {
                        user.delete().addOnCompleteListener(main, deleteTask -> {
                            // Released before the active check, so a close during deletion still
                            // frees the shared slot.
                            finishBackend(deletionGeneration);
                            if (!state.active(generation)) return;
                            if (!deleteTask.isSuccessful()) {
                                finish(generation, false, "Cloud personalization "
                                        + "was deleted, but your Firebase identity "
                                        + "remains. " + authError(deleteTask.getException()));
                                return;
                            }
                            clearCredentialState(generation, "Firebase account and cloud personalization deleted. "
                                    + "Google Play subscriptions must be cancelled separately.");
                        });
                    } catch (RuntimeException deletionFailed) {
                        finishBackend(deletionGeneration);
                        finish(generation, false,
                                "Cloud personalization was deleted, but identity "
                                + "deletion failed. Sign in again and retry.");
                    }
                });
            }, "Flow-account-deletion").start();
        });
    }

    /**
     * Reports success even when clearing fails, because the sign-out or deletion has already
     * happened, and only adds a note about picker state. A fresh signal lets close cancel the
     * clear.
     */
    private void clearCredentialState(long generation, String successMessage) {
        cancellation = new CancellationSignal();
        try {
            credentials.clearCredentialStateAsync(new ClearCredentialStateRequest(),
                    cancellation, main, new CredentialManagerCallback<Void,
                            ClearCredentialException>() {
                        @Override public void onResult(Void result) {
                            finish(generation, true, successMessage);
                        }
                        @Override public void onError(ClearCredentialException error) {
                            finish(generation, true, successMessage +
                                    " Google account picker state could not be cleared.");
                        }
                    });
        } catch (RuntimeException clearFailed) {
            finish(generation, true, successMessage +
                    " Google account picker state could not be cleared.");
        }
    }

    /**
     * Turns an auth exception into a user-facing message. A null or unrecognized error gets the
     * generic message.
     */
    private static String authError(Exception error) {
        if (error instanceof FirebaseAuthRecentLoginRequiredException) {
            return "For account security, sign out, sign in again, then retry deletion.";
        }
        if (error instanceof FirebaseNetworkException) {
            return "Cannot reach Firebase. Check your connection and try again.";
        }
        if (error instanceof FirebaseAuthException) {
            String code = ((FirebaseAuthException) error).getErrorCode();
            if ("ERROR_OPERATION_NOT_ALLOWED".equals(code)) {
                return "Google sign-in is not enabled for this Firebase project.";
            }
            if ("ERROR_USER_DISABLED".equals(code)) return "This Firebase account is disabled. Contact support.";
            if ("ERROR_TOO_MANY_REQUESTS".equals(code)) {
                return "Too many account requests. Wait a moment and try again.";
            }
            if ("ERROR_INVALID_CREDENTIAL".equals(code) ||
                    "ERROR_INVALID_API_KEY".equals(code)) {
                return "Firebase could not verify Google sign-in. Check this build's Firebase configuration.";
            }
        }
        return "Firebase could not complete the account request. Try again.";
    }

    /**
     * close moves the state to closed and advances its generation, so every later active or finish
     * check fails. It clears latest only if it still points here, which keeps a newer instance
     * registered. It also cancels any picker or clear request in flight.
     */
    public void close() {
        state.close();
        pending = null;
        sessionChanged = null;
        if (auth != null && authListener != null) auth.removeAuthStateListener(authListener);
        authListener = null;
        if (latest.get() == this) latest.clear();
        if (cancellation != null) cancellation.cancel();
        cancellation = null;
        credentialContext.setBaseContext(context);
        activity.clear();
    }
}
