/*
 * Unit tests for the payload rules and the Firestore decoders, needing no Android runtime. The
 * payload helper starts from CloudPayload.empty and adds dictionary pairs; typed and planDocument
 * wrap data in Firestore's REST value shapes (stringValue, integerValue as text, booleanValue,
 * mapValue, arrayValue), which FirebaseProfile.decode and FirebasePlans.decode read. Other tests
 * call CloudPayload's validate, equal and merge, FirebaseProfile.merge, SubscriptionPolicy's lease
 * and entitlement arithmetic, and PresetPolicy's limits, checking both accepted values and the
 * exception each rejected value raises.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The payload, profile, plan and membership rules. */
public class PayloadRulesTest {
    /**
     * Arguments are alternating key and value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static JSONObject payload(String... dictionary) throws Exception {
        JSONObject payload = CloudPayload.empty();
        for (int index = 0; index < dictionary.length; index += 2)
            payload.getJSONObject("dictionary").put(dictionary[index], dictionary[index + 1]);
        return payload;
    }

    /**
     * The limits shown: 128 dictionary entries pass and a 129th fails; keys equal except for case,
     * a key with a leading space, a 121-character value, language fr-FR and a missing cleanup
     * setting all fail. A 4 000-character snippet still passes.
     */
    @Test public void validateRefusesWhatBreaksTheLimits() throws Exception {
        JSONObject full = payload();
        for (int index = 0; index < 128; index++) full.getJSONObject("dictionary").put("w" + index, "W");
        CloudPayload.validate(full);
        assertThrows(IllegalArgumentException.class,
                () -> CloudPayload.validate(full.put("dictionary", full.getJSONObject("dictionary").put("x", "X"))));
        assertThrows(IllegalArgumentException.class, () -> CloudPayload.validate(payload("Asha", "A", "asha", "a")));
        assertThrows(IllegalArgumentException.class, () -> CloudPayload.validate(payload(" asha", "Asha")));
        assertThrows(IllegalArgumentException.class, () -> CloudPayload.validate(payload("asha", "x".repeat(121))));
        JSONObject language = payload();
        language.getJSONObject("settings").put("language", "fr-FR");
        assertThrows(IllegalArgumentException.class, () -> CloudPayload.validate(language));
        JSONObject missing = payload();
        missing.getJSONObject("settings").remove("cleanup");
        assertThrows(IllegalArgumentException.class, () -> CloudPayload.validate(missing));
        JSONObject snippets = payload();
        snippets.getJSONObject("snippets").put("sig", "x".repeat(4000));
        CloudPayload.validate(snippets);
    }

    /**
     * Key order is ignored, but the number 1 and the string "1" are unequal.
     */
    @Test public void equalTellsNumbersFromStrings() throws Exception {
        assertTrue(CloudPayload.equal(new JSONObject().put("a", "1").put("b", true),
                new JSONObject().put("b", true).put("a", "1")));
        assertFalse(CloudPayload.equal(new JSONObject().put("a", 1), new JSONObject().put("a", "1")));
    }

    /**
     * The first argument is the common base and the others are the two sides. With no base,
     * identical sides merge and differing sides conflict. With a base, a change made on only one
     * side wins: a becomes A2 from the left, c arrives from the right, and b, which the right
     * removed and the left left unchanged, is dropped.
     */
    @Test public void mergeTakesOneSidedChangesAndRefusesConflicts() throws Exception {
        JSONObject base = payload("a", "A", "b", "B");
        assertTrue(CloudPayload.equal(payload("a", "A"), CloudPayload.merge(null, payload("a", "A"), payload("a", "A"))));
        assertThrows(CloudPayload.Conflict.class, () -> CloudPayload.merge(null, payload("a", "A"), payload()));
        assertTrue(CloudPayload.equal(payload("a", "A2", "c", "C"),
                CloudPayload.merge(base, payload("a", "A2", "b", "B"), payload("a", "A", "c", "C"))));
        assertThrows(CloudPayload.Conflict.class,
                () -> CloudPayload.merge(base, payload("a", "X", "b", "B"), payload("a", "Y", "b", "B")));
        // Each side is valid; together they repeat a key in another case.
        assertThrows(IllegalArgumentException.class,
                () -> CloudPayload.merge(base, payload("a", "A", "b", "B", "Foo", "1"), payload("a", "A", "b", "B", "foo", "2")));
    }

    /**
     * Dictionary strings are wrapped as stringValue, but non-string values are passed through
     * unchanged, which lets a test inject an already typed field. Settings copy the defaults from
     * CloudPayload.empty, typed booleanValue or stringValue, and the revision is stored as
     * integerValue text.
     */
    private static JSONObject typed(long revision, JSONObject dictionary) throws Exception {
        JSONObject fields = new JSONObject();
        for (java.util.Iterator<String> keys = dictionary.keys(); keys.hasNext();) {
            String key = keys.next();
            fields.put(key, dictionary.get(key) instanceof String
                    ? new JSONObject().put("stringValue", dictionary.get(key)) : dictionary.get(key));
        }
        JSONObject settings = new JSONObject();
        JSONObject empty = CloudPayload.empty().getJSONObject("settings");
        for (java.util.Iterator<String> keys = empty.keys(); keys.hasNext();) {
            String key = keys.next();
            settings.put(key, new JSONObject().put(empty.get(key) instanceof Boolean ? "booleanValue" : "stringValue",
                    empty.get(key)));
        }
        return new JSONObject().put("fields", new JSONObject()
                .put("revision", new JSONObject().put("integerValue", String.valueOf(revision)))
                .put("payload", new JSONObject().put("mapValue", new JSONObject().put("fields", new JSONObject()
                        .put("settings", new JSONObject().put("mapValue", new JSONObject().put("fields", settings)))
                        .put("dictionary", new JSONObject().put("mapValue", new JSONObject().put("fields", fields)))
                        .put("snippets", new JSONObject().put("mapValue", new JSONObject()))))));
    }

    /**
     * An empty document decodes to revision 0, yet a typed document at revision 0 is refused. A
     * document without fields and a dictionary value typed integerValue are also refused.
     */
    @Test public void profileDecodeReadsTypedDocumentsAndRefusesOthers() throws Exception {
        assertEquals(0, FirebaseProfile.decode(new JSONObject()).revision);
        FirebaseProfile profile = FirebaseProfile.decode(typed(3, new JSONObject().put("asha", "Asha")));
        assertEquals(3, profile.revision);
        assertTrue(CloudPayload.equal(payload("asha", "Asha"), profile.payload));
        assertThrows(IllegalArgumentException.class, () -> FirebaseProfile.decode(new JSONObject().put("name", "x")));
        assertThrows(IllegalArgumentException.class, () -> FirebaseProfile.decode(typed(0, new JSONObject())));
        assertThrows(IllegalArgumentException.class, () -> FirebaseProfile.decode(
                typed(1, new JSONObject().put("n", new JSONObject().put("integerValue", "1")))));
    }

    /**
     * The review records both conflicting payloads at remote revision 2. It is honoured only while
     * local still equals conflict_local: the last argument 1 keeps Local and 2 takes Remote, but a
     * local edit made after the review raises Conflict. An empty baseline against an empty
     * revision-0 remote also raises Conflict. ownerMatches compares the stored owner with
     * accountId(uid), so the raw uid does not match.
     */
    @Test public void profileMergeHonoursOnlyAnUnchangedReviewAndNeverRecreatesSilently() throws Exception {
        FirebaseProfile remote = new FirebaseProfile(2, payload("a", "Remote"));
        JSONObject review = new JSONObject().put("conflict_local", payload("a", "Local"))
                .put("conflict_remote", payload("a", "Remote")).put("conflict_revision", 2);
        assertTrue(CloudPayload.equal(payload("a", "Local"), FirebaseProfile.merge(review, payload("a", "Local"), remote, 1)));
        assertTrue(CloudPayload.equal(payload("a", "Remote"), FirebaseProfile.merge(review, payload("a", "Local"), remote, 2)));
        assertThrows(CloudPayload.Conflict.class, () -> FirebaseProfile.merge(review, payload("a", "Edited"), remote, 1));
        assertThrows(CloudPayload.Conflict.class, () -> FirebaseProfile.merge(
                new JSONObject().put("baseline", payload()), payload(), new FirebaseProfile(0, payload()), 0));
        assertFalse(FirebaseProfile.ownerMatches("uid-1", "uid-1"));
        assertTrue(FirebaseProfile.ownerMatches(SubscriptionPolicy.accountId("uid-1"), "uid-1"));
    }

    /**
     * monthly_paise is carried as integerValue text, as Firestore's REST form encodes integers;
     * the other fields are fixed strings and true.
     */
    private static JSONObject planDocument(String id, String paise) throws Exception {
        JSONObject fields = new JSONObject();
        for (String key : new String[] {"id", "name", "currency", "description"})
            fields.put(key, new JSONObject().put("stringValue", key.equals("id") ? id : "x"));
        fields.put("monthly_paise", new JSONObject().put("integerValue", paise));
        for (String key : new String[] {"byok", "checkout_enabled", "active"})
            fields.put(key, new JSONObject().put("booleanValue", true));
        fields.put("features", new JSONObject().put("arrayValue", new JSONObject()
                .put("values", new JSONArray().put(new JSONObject().put("stringValue", "f")))));
        return new JSONObject().put("fields", fields);
    }

    /**
     * "19900" decodes to 19 900, while "019900" with a leading zero is refused. A response with a
     * nextPageToken is refused, and so is a field carrying two value types.
     */
    @Test public void planDecodeReadsFirestoreAndRefusesOtherShapes() throws Exception {
        PlanCatalog catalog = FirebasePlans.decode(new JSONObject().put("documents", new JSONArray()
                .put(planDocument("pro", "19900"))));
        assertEquals(19900, catalog.plans.get(0).monthlyPaise);
        assertThrows(IllegalArgumentException.class, () -> FirebasePlans.decode(new JSONObject()
                .put("documents", new JSONArray().put(planDocument("pro", "019900")))));
        assertThrows(IllegalArgumentException.class, () -> FirebasePlans.decode(new JSONObject()
                .put("documents", new JSONArray()).put("nextPageToken", "more")));
        JSONObject doubleTyped = planDocument("pro", "1");
        doubleTyped.getJSONObject("fields").getJSONObject("name").put("integerValue", "1");
        assertThrows(IllegalArgumentException.class, () -> FirebasePlans.decode(new JSONObject()
                .put("documents", new JSONArray().put(doubleTyped))));
    }

    /**
     * leaseMillis(1 000, 61 000, 500) is 61 000 − 1 000 − 500 = 59 500; equal times, or a negative
     * last argument, give 0. liveLease(100, 50, now) holds for 100 ≤ now < 150. accountId gives 64
     * characters and refuses an empty uid. A canceled plan with a future end is still entitled,
     * while an end at the epoch with the last argument 1, a paused status or the unparseable date
     * "soon" is not.
     */
    @Test public void subscriptionLeasesAndEntitlements() {
        assertEquals(59_500, SubscriptionPolicy.leaseMillis(1000, 61_000, 500));
        assertEquals(0, SubscriptionPolicy.leaseMillis(61_000, 61_000, 0));
        assertEquals(0, SubscriptionPolicy.leaseMillis(1000, 61_000, -1));
        assertTrue(SubscriptionPolicy.liveLease(100, 50, 149));
        assertFalse(SubscriptionPolicy.liveLease(100, 50, 150));
        assertFalse(SubscriptionPolicy.liveLease(100, 50, 99));
        assertEquals(64, SubscriptionPolicy.accountId("uid").length());
        assertThrows(IllegalArgumentException.class, () -> SubscriptionPolicy.accountId(""));
        assertTrue(SubscriptionPolicy.entitled("pro", "canceled", true, "2030-01-01T00:00:00Z", 0));
        assertFalse(SubscriptionPolicy.entitled("pro", "active", true, "1970-01-01T00:00:00Z", 1));
        assertFalse(SubscriptionPolicy.entitled("pro", "paused", true, "2030-01-01T00:00:00Z", 0));
        assertFalse(SubscriptionPolicy.entitled("pro", "active", true, "soon", 0));
        assertTrue(SubscriptionPolicy.product("flow_ultra"));
        assertFalse(SubscriptionPolicy.product("flow_free"));
    }

    /**
     * pro allows at most 10 of one kind (9 passes, 10 throws) and none of the other, ultra allows
     * the other kind at count 4, and free allows none. Names are trimmed, and over 60 characters
     * or a line break is refused. apply with false takes the preset's settings but keeps the
     * current dictionary; with true it returns the saved payload whole.
     */
    @Test public void presetLimitsNamesAndApply() throws Exception {
        PresetPolicy.canCreate("pro", false, 9);
        assertThrows(IllegalStateException.class, () -> PresetPolicy.canCreate("pro", false, 10));
        assertThrows(IllegalStateException.class, () -> PresetPolicy.canCreate("pro", true, 0));
        PresetPolicy.canCreate("ultra", true, 4);
        assertThrows(IllegalStateException.class, () -> PresetPolicy.canCreate("free", false, 0));
        assertEquals("Focus", PresetPolicy.name("  Focus  "));
        assertThrows(IllegalArgumentException.class, () -> PresetPolicy.name("x".repeat(61)));
        assertThrows(IllegalArgumentException.class, () -> PresetPolicy.name("two\nlines"));

        JSONObject preset = PresetPolicy.snapshot(payload("a", "Saved"), false);
        preset.put("cleanup", false);
        JSONObject applied = PresetPolicy.apply(payload("b", "Current"), preset, false);
        assertFalse(applied.getJSONObject("settings").getBoolean("cleanup"));
        assertEquals("Current", applied.getJSONObject("dictionary").getString("b"));
        assertTrue(CloudPayload.equal(payload("a", "Saved"),
                PresetPolicy.apply(payload("b", "Current"), payload("a", "Saved"), true)));
    }
}
