/*
 * Checks AuraStore's own rules against a store built on the Robolectric application: a settings
 * and dictionary payload survives export, validation and import; completing a sync or binding a
 * profile is refused when the stored payload changed after the caller's snapshot; AI requests stop
 * at the monthly allowance; and a save whose authorization throws writes nothing.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuraStoreTest {
    /**
     * JUnit makes a new test-class instance for every test method, so each test works on its own
     * AuraStore object.
     */
    private final AuraStore store = new AuraStore(RuntimeEnvironment.getApplication());

    @Test public void payloadRoundTripPassesValidateAndFeedsTheBubble() throws Exception {
        JSONObject payload = store.cloudPayload();
        // The asserts below show how payload keys map onto store reads: "tamil_english" answers
        // flag("translate_tamil"), and "style.personal" answers style("chat").
        payload.getJSONObject("settings").put("tamil_english", true).put("style.personal", "casual");
        payload.getJSONObject("dictionary").put("asha", "Asha");
        store.applyPayload(payload);
        // Validating the re-exported payload must give back exactly what was applied, so nothing
        // is dropped or renamed on the way through the store.
        assertTrue(CloudPayload.equal(CloudPayload.validate(store.cloudPayload()), payload));
        assertTrue(store.flag("translate_tamil", false));
        assertEquals("casual", store.style("chat"));
        assertEquals("Asha", store.dictionary().get("asha"));
    }

    /**
     * The snapshot is taken before setFlag changes the store, so it no longer matches what is
     * stored when either completion runs.
     */
    @Test public void completingASyncRefusesAPayloadThatChangedMeanwhile() throws Exception {
        JSONObject local = store.cloudPayload();
        JSONObject merged = store.cloudPayload();
        merged.getJSONObject("snippets").put("sig", "Regards");
        store.setFlag("cleanup", false);
        assertFalse(store.completeCloudSync(local, merged, new JSONObject()));
        assertFalse(store.completeFirebaseSync("u1", local, merged, new JSONObject()));
        // Both refusals leave the merged snippet unapplied, so a refused completion writes
        // nothing.
        assertTrue(store.snippets().isEmpty());

        JSONObject now = store.cloudPayload();
        // With a snapshot that matches the current store, completion applies merged, records it as
        // the baseline and leaves no pending_apply entry.
        assertTrue(store.completeFirebaseSync("u1", now, merged, new JSONObject().put("revision", 1)));
        assertEquals("Regards", store.snippets().get("sig"));
        assertTrue(CloudPayload.equal(merged, store.firebaseState("u1").getJSONObject("baseline")));
        assertFalse(store.firebaseState("u1").has("pending_apply"));
    }

    @Test public void monthlyAllowanceRefusesOnceUsed() {
        // Exactly MONTHLY_AI_ALLOWANCE reservations succeed; the next one is refused.
        for (int used = 0; used < AuraStore.MONTHLY_AI_ALLOWANCE; used++) assertTrue(store.reserveAiRequest());
        assertFalse(store.reserveAiRequest());
    }

    @Test public void bindingRefusesAChangedPayload() {
        JSONObject reviewed = store.cloudPayload();
        store.setFlag("snippets_enabled", false);
        // The reviewed payload predates the flag change, so binding is refused and the profile
        // stays unowned.
        assertFalse(store.bindFirebaseProfile("u1", reviewed));
        assertFalse(store.firebaseProfileOwned("u1"));
        assertTrue(store.bindFirebaseProfile("u1", store.cloudPayload()));
        assertTrue(store.firebaseProfileOwned("u1"));
    }

    @Test public void authorizedSaveWritesNothingWhenAuthorizationThrows() throws Exception {
        JSONObject state = new JSONObject().put("presets", new org.json.JSONArray().put("x"));
        // The authorization callback throws, the exception reaches the caller, and the saved state
        // for "u1" stays empty.
        assertThrows(IllegalStateException.class, () -> store.saveItemsStateAuthorized("u1", state,
                () -> { throw new IllegalStateException("refused"); }));
        assertEquals(0, store.savedItemsState("u1").length());
    }
}
