/*
 * Syncs the device's personalization payload with a per-account profile on the backend. Network
 * work runs on one worker thread and all state changes run on the main looper. A sync captures the
 * local payload on the main thread, gets an ID token, then fetches, merges and conditionally
 * writes the remote profile on the worker. It posts the outcome back to the main thread, which
 * either records a conflict for review or completes the sync through the store. The busy flag, the
 * notice text and the single retry runnable are shared across these stages. Each stage also
 * rechecks that the instance is open and still bound to the same account.
 */
package com.velvitix.aura;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class FirebasePersonalization implements AutoCloseable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final FirebaseAccount account;
    private final AuraStore store;
    private final SubscriptionBackend backend;
    /**
     * When this reports true, pairing throws and sync only updates the notice.
     */
    private final BooleanSupplier legacyEnabled;
    /**
     * A single shared runnable, so removeCallbacks(retry) cancels whichever delayed sync is
     * pending, whoever posted it.
     */
    private final Runnable retry = () -> sync(0);
    private Runnable changed;
    private boolean closed;
    /**
     * Set once a sync passes its early checks and cleared when its result is handled; it blocks
     * overlapping syncs, pairing and disabling.
     */
    private boolean busy;
    /**
     * Delayed syncs and retries are only posted while this is true.
     */
    private boolean foreground;
    /**
     * User-facing status text, overwritten by each step of pairing and sync.
     */
    String notice = "Firebase personalization sync is off.";

    FirebasePersonalization(Activity activity, FirebaseAccount account,
        AuraStore store, Runnable changed, BooleanSupplier legacyEnabled) {
        this.account = account;
        this.store = store;
        backend = new SubscriptionBackend(activity);
        this.changed = changed;
        this.legacyEnabled = legacyEnabled;
        // An existing profile owner that does not match the signed-in account is invalidated
        // before any sync can use it.
        if (!store.firebaseProfileOwner().isEmpty()
                && !store.firebaseProfileOwned(account.uid()))
            store.invalidateFirebaseProfileOwner();
    }

    boolean busy() { return busy; }

    JSONObject state() {
        // When signed out this returns a fresh empty object, so enabled() reads false.
        return account.signedIn() ? store.firebaseState(account.uid())
            : new JSONObject();
    }

    boolean enabled() { return state().optBoolean("enabled", false); }
    private void notifyChanged() { if (!closed && changed != null) changed.run(); }

    boolean needsReview() {
        return account.signedIn() && !store.firebaseProfileOwned(account.uid());
    }

    void identityChanged() {
        // Force an explicit review before sync can resume.
        store.invalidateFirebaseProfileOwner();
        // Any sync still in flight is discarded by the ownership check when its result reaches the
        // main thread.
        main.removeCallbacks(retry);
        notice = "Account changed. Review the device profile before Firebase sync can resume.";
    }

    void pairAndEnable(String expected, JSONObject reviewedBeforeAuthorization) {
        // expected is the uid the user reviewed against; it must be non-empty and still be the
        // signed-in account.
        if (!current(expected) || expected.isEmpty())
            throw new IllegalStateException("Account changed. Review pairing again.");
        if (busy || legacyEnabled.getAsBoolean())
            throw new IllegalStateException("Pause legacy sync and wait for current requests before pairing.");
        try {
            JSONObject previous = state();
            // When re-pairing, archive any unresolved handoff journal and
            // drop the old baseline.
            if (needsReview()) {
                // The unresolved journal's before and after copies are archived as a conflict at
                // the stored revision. The journal, baseline and conflict flag are then cleared,
                // so the next merge starts without a shared baseline.
                JSONObject journal = previous.optJSONObject("pending_apply");
                if (journal != null)
                    store.archiveFirebaseConflict(expected,
                        journal.getJSONObject("before"),
                        journal.getJSONObject("after"),
                        previous.optLong("revision", 0));
                previous.remove("pending_apply");
                previous.remove("baseline");
                previous.put("conflict", false);
            }
            // Disabled state is saved first, so if binding fails or throws, sync stays off.
            // enabled is written only after the profile is bound.
            previous.put("enabled", false);
            store.saveFirebaseState(expected, previous);
            if (!store.bindFirebaseProfile(expected, reviewedBeforeAuthorization))
                throw new IllegalStateException("Device personalization changed during preview. Sync remains paused; review the new copy before pairing.");
            previous.put("enabled", true);
            store.saveFirebaseState(expected, previous);
        } catch (JSONException e) {
            throw new IllegalStateException("Could not pair this device safely. Existing data remains.");
        }
        // Runs an ordinary merge right after pairing.
        sync(0);
    }

    void enable(boolean value) {
        // Only pausing is accepted here; enabling goes through pairAndEnable after the profile
        // preview.
        if (value)
            throw new IllegalStateException("Preview the device profile before enabling Firebase sync.");
        if (!account.signedIn())
            throw new IllegalStateException("Sign in with Google before enabling Firebase sync.");
        if (busy)
            throw new IllegalStateException("Wait for the current Firebase sync to finish.");
        try {
            JSONObject parsed = state();
            parsed.put("enabled", value);
            store.saveFirebaseState(account.uid(), parsed);
            notice = value ? "Firebase sync pending. Local changes remain saved."
                : "Firebase sync paused. Local data remains.";
        } catch (JSONException e) {
            throw new IllegalStateException("Could not save Firebase sync choice.");
        }
        // Pausing cancels a pending retry, but a sync already in flight still finishes and posts
        // its result.
        if (value) sync(0); else main.removeCallbacks(retry);
        notifyChanged();
    }

    void foreground() {
        foreground = true;
        sync(0);
    }

    void background() { foreground = false; main.removeCallbacks(retry); }

    void localChanged() {
        if (closed) return;
        // Debounces edits: each change restarts a 1.5 s timer. A burst of edits therefore yields
        // one sync 1.5 s after the last edit, and only in the foreground.
        main.removeCallbacks(retry);
        if (foreground) main.postDelayed(retry, 1500);
    }

    private boolean current(String uid) {
        return !closed && uid.equals(account.uid());
    }

    /**
     * resolution 0 is an ordinary merge. After a reviewed conflict, 1 keeps the device copy and
     * any other non-zero value keeps the remote copy.
     */
    void sync(final int resolution) {
        try {
            syncInternal(resolution);
        } catch (RuntimeException failure) {
            // Keep local data untouched and retry later rather than immediately.
            busy = false;
            notice = "Firebase sync could not open its saved state. Existing local data was preserved; retry later.";
            schedule();
            notifyChanged();
        }
    }

    private void syncInternal(final int resolution) {
        if (closed || busy || !account.signedIn()) return;
        if (legacyEnabled.getAsBoolean()) {
            notice = "Pause legacy sync before Firebase sync can run.";
            notifyChanged();
            return;
        }
        final String uid = account.uid();
        JSONObject parsed = state();
        // A disabled state returns silently without touching the notice.
        if (!parsed.optBoolean("enabled", false)) return;
        // While a conflict is recorded, only a sync with an explicit resolution may proceed.
        if (resolution == 0 && parsed.optBoolean("conflict", false)) {
            notice = "Firebase copies need review before syncing.";
            notifyChanged();
            return;
        }
        // Capture the local snapshot before any asynchronous work starts.
        final JSONObject local;
        try {
            // ReviewRequired means the stored owner does not match this uid. Other runtime
            // failures from validation propagate to sync's catch.
            local = FirebaseProfile.capture(store.firebaseProfileOwner(), uid,
                store::cloudPayload);
        } catch (FirebaseProfile.ReviewRequired required) {
            notice = required.getMessage();
            notifyChanged();
            return;
        }
        // busy is set only after every early return, so those paths never leave it stuck.
        busy = true;
        notice = "Syncing Firebase personalization…";
        notifyChanged();
        account.idToken((boundUid, token) -> {
            // If the account changed or the token belongs to another uid, busy is released and, in
            // the foreground, a fresh sync starts for whoever is signed in now.
            if (!current(uid) || !uid.equals(boundUid)) {
                busy = false;
                if (foreground) sync(0);
                return;
            }
            // The worker only reads captured locals and reports back through main.post; it never
            // writes stored state itself.
            worker.execute(() -> {
                FirebaseProfile remote = null;
                JSONObject merged = null;
                String error = null;
                boolean review = false;
                long saved = 0;
                try {
                    // Ownership is rechecked off the main thread because the account may have
                    // changed while the token was fetched.
                    if (!current(uid) || !store.firebaseProfileOwned(uid))
                        throw new IllegalStateException("Account changed.");
                    // Revision 0 means no remote document exists yet, so the condition below
                    // always writes in that case to create it.
                    remote = FirebaseProfile.decode(backend.profile(uid, token));
                    saved = remote.revision;
                    merged = FirebaseProfile.merge(
                        parsed, local, remote, resolution);
                    // Unchanged copies skip the write so the revision is not bumped.
                    if (remote.revision == 0
                            || !CloudPayload.equal(merged, remote.payload)) {
                        if (!current(uid) || !store.firebaseProfileOwned(uid))
                            throw new IllegalStateException("Account changed.");
                        // A conditional write: applied is false when the stored revision no longer
                        // equals expectedRevision, which is treated as a conflict. For example, if
                        // the remote revision was 7, the reply must report 8.
                        JSONObject reply = backend.call("writePersonalization", token,
                            new JSONObject().put("expectedUid", uid)
                            .put("expectedRevision", remote.revision)
                            .put("payload", merged));
                        if (!Boolean.TRUE.equals(reply.opt("applied")))
                            throw new CloudPayload.Conflict();
                        if (!(reply.opt("revision") instanceof Number))
                            throw new IllegalStateException("Invalid Firebase acknowledgement.");
                        saved = reply.getLong("revision");
                        // The server must acknowledge exactly one revision step.
                        if (saved != remote.revision + 1)
                            throw new IllegalStateException("Invalid Firebase acknowledgement.");
                    }
                } catch (CloudPayload.Conflict conflict) {
                    // Conflicts thrown by merge land here as well, after decode has already set
                    // remote.
                    review = true; error = "Firebase and device copies differ. Both are preserved for review.";
                } catch (Exception e) {
                    error = "Firebase sync unavailable. Local changes are saved and pending; retry when online.";
                }
                // The results are copied into finals for the main-thread lambda.
                final FirebaseProfile reviewed = remote;
                final JSONObject handoff = merged;
                final String finalError = error;
                final boolean finalReview = review;
                final long finalRevision = saved;
                main.post(() -> {
                    // busy is cleared before any return, so every outcome releases it.
                    busy = false;
                    if (!current(uid) || !store.firebaseProfileOwned(uid)) {
                        if (foreground) sync(0);
                        return;
                    }
                    try {
                        JSONObject next = store.firebaseState(uid);
                        // Both copies and the remote revision are stored so a later sync with a
                        // resolution can verify that neither side changed since the review.
                        if (finalReview && reviewed != null) {
                            store.archiveFirebaseConflict(uid, local, reviewed.payload,
                                reviewed.revision);
                            next.put("conflict", true).put("conflict_local", local)
                                .put("conflict_remote", reviewed.payload)
                                .put("conflict_revision", reviewed.revision);
                            store.saveFirebaseState(uid, next);
                        } else if (finalError == null) {
                            next.put("revision", finalRevision).put("conflict", false);
                            // The store is given the captured local copy and the merged result. A
                            // false return means local edits happened after capture, so a retry is
                            // scheduled instead of reporting success.
                            if (!store.completeFirebaseSync(
                                    uid, local, handoff, next)) {
                                notice = "Local edits changed during sync. They remain saved; retrying safely.";
                                schedule();
                                notifyChanged();
                                return;
                            }
                        }
                        notice = finalError == null ? "Firebase settings, dictionary and snippets synced."
                            : finalError;
                    } catch (RuntimeException | JSONException failure) {
                        notice = "Firebase sync could not save recovery state. Local data remains; retry later.";
                    }
                    // After a conflict no retry is scheduled; sync waits for the user to choose a
                    // resolution.
                    if (!finalReview) schedule();
                    notifyChanged();
                });
            });
        });
    }

    private void schedule() {
        main.removeCallbacks(retry);
        // A 30 s retry is posted only in the foreground; any earlier pending retry is replaced.
        if (foreground && !closed)
            main.postDelayed(retry, 30_000);
    }

    @Override
    public void close() {
        // Pending token callbacks and worker results see closed through current() and drop their
        // work.
        closed = true;
        changed = null;
        // This removes every callback posted to the main handler, including sync results not yet
        // handled, and shutdownNow interrupts the worker.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }
}
