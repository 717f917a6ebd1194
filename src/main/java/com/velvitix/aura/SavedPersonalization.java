/*
 * Keeps per-account lists of saved presets and workflows inside the store's saved-items state,
 * read and written under the signed-in account's uid. items reads one list. save checks the plan
 * limit and the name, then appends a named snapshot of the store's cloud payload. remove writes
 * the list back without the entry whose id matches. Every method first requires a non-empty uid,
 * and save also needs an authorization, whose consume is called from the callback handed to the
 * store's authorized write.
 */
package com.velvitix.aura;

import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedPersonalization {
    private final AuraStore store;
    private final FirebaseAccount account;

    SavedPersonalization(AuraStore store, FirebaseAccount account) {
        this.store = store;
        this.account = account;
    }

    /**
     * Throws instead of returning an empty uid, so the methods here never read or write state
     * under an empty uid.
     */
    private String uid() {
        String uid = account.uid();
        if (uid.isEmpty()) throw new IllegalStateException("Sign in to access your local saved items.");

        return uid;
    }

    /**
     * The flag picks the list key, workflows when true and presets otherwise; a missing list comes
     * back as a new empty array, never null.
     */
    JSONArray items(boolean workflow) {
        JSONObject state = store.savedItemsState(uid());
        JSONArray values = state.optJSONArray(workflow ? "workflows" : "presets");
        return values == null ? new JSONArray() : values;
    }

    void save(String name, boolean workflow, PaidCreation authorization) {
        // The uid is captured once, before the slow steps, so the checks further down can tell
        // whether the account changed in the meantime.
        String uid = uid();
        JSONObject state = store.savedItemsState(uid());
        String key = workflow ? "workflows" : "presets";
        JSONArray values = state.optJSONArray(key);
        if (values == null) values = new JSONArray();
        if (authorization == null)
            throw new IllegalStateException("Verify membership for this save.");
        // The authorization's plan at the current elapsed-realtime clock and the existing list
        // size go to PresetPolicy.canCreate before the list is changed.
        PresetPolicy.canCreate(
                authorization.plan(uid, SystemClock.elapsedRealtime()), workflow, values.length());
        String value = PresetPolicy.name(name);
        try {
            for (int index = 0; index < values.length(); index++) {
                // Duplicates are compared case-insensitively against the value PresetPolicy.name
                // returned, so saving "Notes" when "notes" exists throws.
                if (value.equalsIgnoreCase(values.getJSONObject(index).getString("name"))) {
                    throw new IllegalArgumentException("That name is already saved.");
                }
            }
            // Each entry gets a random UUID id, which remove later matches on, plus a snapshot of
            // the store's cloud payload for the chosen kind.
            values.put(new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", value)
                    .put(
                            "payload",
                            PresetPolicy.snapshot(
                                    store.cloudPayload(), workflow)));
            state.put(key, values);
            // The account is checked again before the write and once more inside the write's
            // callback, so a switch during the snapshot or the write throws instead of carrying on
            // under the other account.
            if (!uid.equals(account.uid()))
                throw new IllegalStateException("Account changed. Save again with the intended account.");
            store.saveItemsStateAuthorized(uid, state, () -> {
                if (!uid.equals(account.uid()))
                    throw new IllegalStateException("Account changed. Save again with the intended account.");
                authorization.consume(account.uid(), SystemClock.elapsedRealtime());
            });
        } catch (JSONException exception) {
            // Any JSON failure becomes an IllegalStateException whose message says the existing
            // items remain.
            throw new IllegalStateException("Could not save this item. Existing items remain.");
        }
    }

    void remove(String id, boolean workflow) {
        String uid = uid();
        JSONObject state = store.savedItemsState(uid());
        String key = workflow ? "workflows" : "presets";
        JSONArray values = state.optJSONArray(key);
        JSONArray kept = new JSONArray();
        // With no list under the key there is nothing to remove and nothing is written. Otherwise
        // every entry whose id differs is kept, so an unknown id writes back an unchanged copy,
        // without any authorization.
        if (values == null) return;
        try {
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.getJSONObject(index);
                if (!id.equals(item.getString("id"))) kept.put(item);
            }
            state.put(key, kept);
            store.saveItemsState(uid, state);
        } catch (JSONException exception) {
            throw new IllegalStateException("Could not remove this item. Existing items remain.");
        }
    }
}
