/*
 * Holds the remote personalization document as a revision and a validated payload, plus the static
 * checks around a sync. These confirm the local profile's owner before capture, decode Firestore's
 * typed map encoding into plain JSON, and choose the payload to write. Revision 0 stands for a
 * document that does not exist yet. Decoded documents always carry revision 1 or more, and merge
 * uses that distinction to detect a remote copy that vanished.
 */
package com.velvitix.aura;

import java.util.Iterator;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class FirebaseProfile {
    final long revision;
    final JSONObject payload;

    static boolean ownerMatches(String owner, String uid) {
        // The owner is compared with SubscriptionPolicy.accountId(uid), not the raw uid. A null or
        // empty uid never matches.
        return uid != null && !uid.isEmpty()
            && SubscriptionPolicy.accountId(uid).equals(owner);
    }

    static JSONObject capture(String owner, String uid, Supplier<JSONObject> local) {
        // Check the owner before reading local data.
        if (!ownerMatches(owner, uid))
            throw new ReviewRequired();
        // The supplier runs only after the owner check has passed.
        return CloudPayload.validate(local.get());
    }

    static final class ReviewRequired extends IllegalStateException {
        ReviewRequired() {
            super("Review this device's personalization before pairing it with this account.");
        }
    }

    FirebaseProfile(long revision, JSONObject payload) {
        if (revision < 0 || revision >= 9_007_199_254_740_991L)
            throw new IllegalArgumentException("Invalid Firebase revision.");
        this.revision = revision;
        this.payload = CloudPayload.validate(payload);
    }

    static FirebaseProfile decode(JSONObject document) throws JSONException {
        JSONObject fields = document.optJSONObject("fields");
        // Only an empty document is accepted without fields, and it decodes to revision 0 with an
        // empty payload.
        if (fields == null) {
            if (document.length() != 0)
                throw new IllegalArgumentException("Invalid Firebase profile.");
            return new FirebaseProfile(0, CloudPayload.empty());
        }
        String text = fields.getJSONObject("revision").getString("integerValue");
        // Bound the digits before parsing.
        if (!text.matches("[1-9][0-9]{0,15}"))
            throw new IllegalArgumentException("Invalid Firebase revision.");
        long revision = Long.parseLong(text);
        if (revision >= 9_007_199_254_740_991L)
            throw new IllegalArgumentException("Invalid Firebase revision.");
        return new FirebaseProfile(revision,
            map(fields.getJSONObject("payload"), 0));
    }

    private static JSONObject map(JSONObject typed, int depth)
            throws JSONException {
        // The payload map is depth 0 and nested maps may reach depth 2, so at most three levels of
        // maps are accepted.
        if (depth > 2 || typed.length() != 1)
            throw new IllegalArgumentException("Invalid Firebase profile.");
        JSONObject fields = typed.getJSONObject("mapValue").optJSONObject("fields");
        JSONObject out = new JSONObject();
        // A mapValue without fields decodes to an empty object.
        if (fields == null) return out;
        for (Iterator<String> keys = fields.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONObject value = fields.getJSONObject(key);
            if (value.length() != 1)
                throw new IllegalArgumentException("Invalid Firebase profile.");
            // Only maps, strings and booleans are accepted; any other typed value rejects the
            // whole profile.
            if (value.opt("mapValue") != null)
                out.put(key, map(value, depth + 1));
            else if (value.opt("stringValue") instanceof String)
                out.put(key, value.opt("stringValue"));
            else if (value.opt("booleanValue") instanceof Boolean)
                out.put(key, value.opt("booleanValue"));
            else
                throw new IllegalArgumentException("Invalid Firebase profile.");
        }
        return out;
    }

    static JSONObject merge(JSONObject state, JSONObject localNow,
            FirebaseProfile remote, int resolution) throws JSONException {
        JSONObject baseline = state.optJSONObject("baseline");
        if (resolution != 0) {
            JSONObject reviewedLocal = state.getJSONObject("conflict_local");
            JSONObject reviewedRemote = state.getJSONObject("conflict_remote");
            // A resolution is honoured only if the reviewed copies still equal the current local
            // and remote ones at the reviewed revision. If the remote was rewritten since the
            // review, the revision differs and a new conflict is raised.
            if (state.getLong("conflict_revision") != remote.revision
                    || !CloudPayload.equal(localNow, reviewedLocal)
                    || !CloudPayload.equal(remote.payload, reviewedRemote))
                throw new CloudPayload.Conflict();
            return resolution == 1 ? localNow : remote.payload;
        }
        if (remote.revision == 0) {
            // A stored baseline with no remote document means the remote copy disappeared after an
            // earlier sync, which is treated as a conflict. Without a baseline this is a first
            // upload of the local copy.
            if (baseline != null)
                throw new CloudPayload.Conflict();
            return CloudPayload.validate(localNow);
        }
        // Otherwise a three-way merge runs against the last synced baseline, which may be null
        // after re-pairing.
        return CloudPayload.merge(baseline, localNow, remote.payload);
    }
}
