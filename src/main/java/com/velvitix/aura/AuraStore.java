/*
 * Keeps settings, provider keys, the monthly AI counter, dictation history and sync state in one
 * private preferences file named aura, with JSON kept as text. Readers parse that text through
 * object and array, which return an empty value when the text is missing or damaged, so callers
 * never see a parse error from a read. Writers that read before they write, such as the AI
 * counter, the history append and the sync completions, hold the static LOCK so two threads cannot
 * both act on the same old value. Payload writes pass CloudPayload.validate before writePayload
 * stages them, so a refused payload leaves every key as it was.
 */
package com.velvitix.aura;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings and personalization, in one SharedPreferences file. The flags cleanup,
 * snippets_enabled and translate_tamil, the language, the styles, the dictionary and the snippets
 * are also the synced payload, so cloudPayload is built from them and applyPayload writes them.
 * Every method may run on any thread; the read-compare-write steps hold one process-wide lock.
 */
public final class AuraStore {
    /**
     * Language choices shown in Settings; en-IN, the first, is also what language() returns when
     * nothing is stored.
     */
    static final String[] LANG_CODES = {"en-IN", "ta-IN"};
    /** AI rewrites per calendar month, counted on this device. */
    static final int MONTHLY_AI_ALLOWANCE = 300;
    /** Dictation turns kept in the history. */
    static final int HISTORY_LIMIT = 50;
    /** Firebase conflicts kept for review per account. */
    private static final int CONFLICT_LIMIT = 10;
    /**
     * Static, so every AuraStore in the process shares it; all instances open the same file, so a
     * lock per instance would not keep their read-compare-write steps apart.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    public AuraStore(Context context) {
        // The application context keeps the store from holding an activity alive, and every
        // instance reaches the same file.
        prefs = context.getApplicationContext().getSharedPreferences("aura", Context.MODE_PRIVATE);
    }

    public boolean flag(String key, boolean fallback) { return prefs.getBoolean(key, fallback); }

    /**
     * commit writes synchronously, so the value is on disk before the call returns and a read from
     * another instance sees it.
     */
    public void setFlag(String key, boolean value) { prefs.edit().putBoolean(key, value).commit(); }

    public int number(String key, int fallback) { return prefs.getInt(key, fallback); }

    public void setNumber(String key, int value) { prefs.edit().putInt(key, value).commit(); }

    public String language() { return prefs.getString("language", "en-IN"); }

    /** Chat apps use the payload's personal style; unknown categories use other. */
    public String style(String category) {
        // A category with no stored style reads as polished.
        return prefs.getString(styleKey(category), "polished");
    }

    /**
     * Worked mapping: chat gives style.personal, email and work give style.email and style.work,
     * and anything else, including null and personal itself, gives style.other.
     */
    private static String styleKey(String category) {
        if ("chat".equals(category)) return "style.personal";
        if ("email".equals(category) || "work".equals(category)) return "style." + category;
        return "style.other";
    }

    public Map<String, String> dictionary() { return entries("dictionary"); }

    public Map<String, String> snippets() { return entries("snippets"); }

    /**
     * Copies the stored JSON object into a TreeMap, so entries come back sorted by key; optString
     * turns non-string values into text, and a missing or damaged object gives an empty map.
     */
    private Map<String, String> entries(String key) {
        Map<String, String> result = new TreeMap<>();
        JSONObject stored = object(key);
        for (Iterator<String> keys = stored.keys(); keys.hasNext();) {
            String name = keys.next();
            result.put(name, stored.optString(name));
        }
        return result;
    }

    public String speechProvider() { return prefs.getString("speech_provider", "system"); }

    public void setSpeechProvider(String provider) {
        prefs.edit().putString("speech_provider", provider).commit();
    }

    public String writingProvider() { return prefs.getString("writing_provider", "openai"); }

    public void setWritingProvider(String provider) {
        prefs.edit().putString("writing_provider", provider).commit();
    }

    /**
     * One key per provider under key.<provider>; an empty string means no key, which is what
     * MainActivity's provider check tests for.
     */
    public String providerKey(String provider) { return prefs.getString("key." + provider, ""); }

    public void setProviderKey(String provider, String key) {
        // null is stored as an empty string and other keys are trimmed, so pasted whitespace alone
        // does not count as a key.
        prefs.edit().putString("key." + provider, key == null ? "" : key.trim()).commit();
    }

    /** Counts one AI request in this calendar month; false once the month's allowance is used. */
    public boolean reserveAiRequest() {
        synchronized (LOCK) {
            // A year-month label formatted with Locale.ROOT, so its digits do not depend on the
            // device language; the device's default time zone decides when the month turns.
            String month = new SimpleDateFormat("yyyy-MM", Locale.ROOT).format(new Date());
            // A stored month that differs from now counts as zero, so the reset happens on the
            // first request of a new month: 300 stored from last month reads as 0 and this request
            // stores 1.
            int used = month.equals(prefs.getString("ai_month", "")) ? prefs.getInt("ai_used", 0) : 0;
            // With the allowance at 300, the 301st request in one month returns false and writes
            // nothing.
            if (used >= MONTHLY_AI_ALLOWANCE) return false;
            // Month and count go in one commit so they never disagree; the method returns commit's
            // result, so a failed write also returns false.
            return prefs.edit().putString("ai_month", month).putInt("ai_used", used + 1).commit();
        }
    }

    /** The last dictation, shown in Settings → Last dictation. */
    public void saveBubbleRecovery(String raw, String processed) {
        try {
            // Replaces the single last_dictation entry; at is wall-clock milliseconds.
            prefs.edit().putString("last_dictation", new JSONObject().put("raw", raw)
                    .put("processed", processed).put("at", System.currentTimeMillis()).toString()).commit();
        } catch (JSONException error) {
            throw new IllegalStateException("Could not save the last dictation.");
        }
    }

    public JSONObject lastDictation() { return object("last_dictation"); }

    public void saveTurn(String raw, String inserted) {
        try {
            // Capped at HISTORY_LIMIT through append, which drops the oldest turns first.
            append("history", new JSONObject().put("raw", raw).put("inserted", inserted)
                    .put("at", System.currentTimeMillis()), HISTORY_LIMIT);
        } catch (JSONException error) {
            throw new IllegalStateException("Could not save the dictation turn.");
        }
    }

    /** Adds entry to the stored list under key; the oldest entries go first once it holds limit. */
    private void append(String key, JSONObject entry, int limit) {
        synchronized (LOCK) {
            JSONArray stored = array(key);
            JSONArray kept = new JSONArray();
            // Starting at length - limit + 1 leaves room for the new entry: 50 stored with limit
            // 50 starts at index 1, keeps 49 and adds one for 50; with 3 stored the start clamps
            // to 0 and all stay.
            for (int index = Math.max(0, stored.length() - limit + 1); index < stored.length(); index++)
                kept.put(stored.opt(index));
            // The whole list is rewritten as text in one commit, inside the lock, so two appends
            // cannot both start from the same old list.
            prefs.edit().putString(key, kept.put(entry).toString()).commit();
        }
    }

    private JSONArray array(String key) {
        try {
            // A missing list reads as empty; damaged text also reads as empty, so the next append
            // replaces it.
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (JSONException damaged) {
            return new JSONArray();
        }
    }

    /** Oldest first. */
    public JSONArray history() { return array("history"); }

    /** The personalization in the shape CloudPayload.validate accepts. */
    public JSONObject cloudPayload() {
        try {
            // Uses the synced field names, so translate_tamil goes out as tamil_english, and unset
            // flags take their defaults so every field is present.
            JSONObject settings = new JSONObject()
                    .put("language", language())
                    .put("cleanup", flag("cleanup", true))
                    .put("snippets_enabled", flag("snippets_enabled", true))
                    .put("tamil_english", flag("translate_tamil", false));
            // All four style keys are read directly, so personal appears here even though style()
            // reaches it only through chat.
            for (String category : new String[] {"personal", "work", "email", "other"})
                settings.put("style." + category, prefs.getString("style." + category, "polished"));
            return new JSONObject().put("settings", settings)
                    .put("dictionary", object("dictionary")).put("snippets", object("snippets"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Validates the payload and writes it; CloudPayload's message on refusal, nothing written. */
    public void applyPayload(JSONObject payload) {
        synchronized (LOCK) {
            // prefs.edit() is created before validate runs, but when validate throws the editor is
            // never committed, so nothing changes.
            writePayload(prefs.edit(), CloudPayload.validate(payload)).commit();
        }
    }

    private static SharedPreferences.Editor writePayload(SharedPreferences.Editor editor, JSONObject valid) {
        try {
            JSONObject settings = valid.getJSONObject("settings");
            // A missing field makes these getters throw JSONException, which the catch rethrows
            // unchecked.
            editor.putString("language", settings.getString("language"))
                    .putBoolean("cleanup", settings.getBoolean("cleanup"))
                    .putBoolean("snippets_enabled", settings.getBoolean("snippets_enabled"))
                    .putBoolean("translate_tamil", settings.getBoolean("tamil_english"));
            for (String category : new String[] {"personal", "work", "email", "other"})
                editor.putString("style." + category, settings.getString("style." + category));
            // Only stages keys and returns the editor; the caller commits, so the sync completions
            // can add their state to the same commit.
            return editor.putString("dictionary", valid.getJSONObject("dictionary").toString())
                    .putString("snippets", valid.getJSONObject("snippets").toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private JSONObject object(String key) {
        try {
            // Shared by every JSON reader here: a missing key reads as {} and damaged text reads
            // as an empty object instead of throwing.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException damaged) {
            return new JSONObject();
        }
    }

    public JSONObject cloudState() { return object("cloud_state"); }

    public void saveCloudState(JSONObject state) {
        prefs.edit().putString("cloud_state", state.toString()).commit();
    }

    /**
     * Applies merged and stores it as the state's baseline, only while the payload still equals
     * local; otherwise nothing changes.
     */
    public boolean completeCloudSync(JSONObject local, JSONObject merged, JSONObject state) {
        synchronized (LOCK) {
            // The payload now is compared with the one the sync started from; if a local edit
            // landed in between, the merge is dropped and false is returned.
            if (!CloudPayload.equal(cloudPayload(), local)) return false;
            JSONObject valid = CloudPayload.validate(merged);
            try {
                // The baseline is the validated merge, written into the caller's state object, so
                // the next comparison starts from exactly what is applied below.
                state.put("baseline", valid);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            // Payload and state share one commit, so the stored baseline always matches the
            // applied payload.
            return writePayload(prefs.edit(), valid).putString("cloud_state", state.toString()).commit();
        }
    }

    public JSONObject firebaseState(String uid) { return object("firebase_state." + uid); }

    public void saveFirebaseState(String uid, JSONObject state) {
        prefs.edit().putString("firebase_state." + uid, state.toString()).commit();
    }

    public String firebaseProfileOwner() { return prefs.getString("firebase_owner", ""); }

    public boolean firebaseProfileOwned(String uid) {
        // An owner that was never stored reads as an empty string; the comparison itself belongs
        // to FirebaseProfile.ownerMatches.
        return FirebaseProfile.ownerMatches(firebaseProfileOwner(), uid);
    }

    public void invalidateFirebaseProfileOwner() { prefs.edit().remove("firebase_owner").commit(); }

    /** Records uid as the owner only while the payload still equals the reviewed one. */
    public boolean bindFirebaseProfile(String uid, JSONObject reviewed) {
        synchronized (LOCK) {
            // Binding is refused when the payload changed after it was reviewed, so an owner is
            // recorded only for the content that was shown.
            if (!CloudPayload.equal(cloudPayload(), reviewed)) return false;
            // The stored value is SubscriptionPolicy.accountId(uid), not the raw uid, and
            // ownership checks pass it to FirebaseProfile.ownerMatches.
            return prefs.edit().putString("firebase_owner", SubscriptionPolicy.accountId(uid)).commit();
        }
    }

    public void archiveFirebaseConflict(String uid, JSONObject local, JSONObject remote, long revision) {
        try {
            // One list per account holding at most CONFLICT_LIMIT entries, each with both copies
            // and the remote revision.
            append("firebase_conflicts." + uid, new JSONObject().put("local", local).put("remote", remote)
                    .put("revision", revision).put("at", System.currentTimeMillis()), CONFLICT_LIMIT);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * As completeCloudSync, for the account's Firebase state. The pending_apply journal holds the
     * payload before and after while merged is applied, and is dropped once it is.
     */
    public boolean completeFirebaseSync(String uid, JSONObject local, JSONObject merged, JSONObject next) {
        synchronized (LOCK) {
            if (!CloudPayload.equal(cloudPayload(), local)) return false;
            JSONObject valid = CloudPayload.validate(merged);
            try {
                // The journal is committed on its own before the payload write, so a stop between
                // the two leaves both sides recorded in the account's state.
                next.put("pending_apply", new JSONObject().put("before", local).put("after", valid));
                saveFirebaseState(uid, next);
                // Removed from the same object, so the state saved with the payload below carries
                // no journal.
                next.remove("pending_apply");
                next.put("baseline", valid);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            // The payload and the state without its journal go in one commit.
            return writePayload(prefs.edit(), valid)
                    .putString("firebase_state." + uid, next.toString()).commit();
        }
    }

    public JSONObject savedItemsState(String uid) { return object("saved_items." + uid); }

    public void saveItemsState(String uid, JSONObject state) {
        prefs.edit().putString("saved_items." + uid, state.toString()).commit();
    }

    /** Runs authorize first; when it throws, nothing is saved. */
    public void saveItemsStateAuthorized(String uid, JSONObject state, Runnable authorize) {
        synchronized (LOCK) {
            // authorize runs while the lock is held, so no other locked step here runs between
            // that check and the save.
            authorize.run();
            saveItemsState(uid, state);
        }
    }
}
