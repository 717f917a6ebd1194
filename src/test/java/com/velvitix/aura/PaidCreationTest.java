/*
 * Unit tests for PaidCreation and PlanCatalog.parse with no Android runtime. A PaidCreation is
 * built with a uid and a local start time and is then fed a server entitlement response; plan(uid,
 * now) reports "free" unless a matching, live, unconsumed entitlement was resolved, and consume
 * may succeed only once. The entitlement helper builds a google_play entitlement whose productId
 * is "flow_" plus the plan id, and each test then breaks one property of it. The catalog test
 * feeds complete plan objects and checks that duplicates and malformed fields are refused.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PaidCreationTest {
    /**
     * serverNow and expires are both on the server's clock, so their difference, 60 000 ms in
     * every call here, is the time the entitlement has left.
     */
    static JSONObject entitlement(String plan, String status, long serverNow, long expires) throws Exception {
        return new JSONObject().put("serverNowMillis", serverNow).put("entitlement", new JSONObject()
                .put("source", "google_play").put("active", true).put("planId", plan)
                .put("productId", "flow_" + plan).put("status", status).put("expiresAtMillis", expires));
    }

    @Test public void livePaidEntitlementGivesItsPlanAndIsConsumedOnce() throws Exception {
        PaidCreation creation = new PaidCreation("u1", 1_000);
        // The instance is created at 1 000 and resolved at 1 500, with 60 s left on a "grace"
        // entitlement, which still counts as paid.
        creation.resolve(entitlement("pro", "grace", 5_000_000, 5_060_000), 1_500);
        assertEquals("pro", creation.plan("u1", 2_000));
        // After one consume the plan falls back to free, and a second consume throws
        // IllegalStateException.
        creation.consume("u1", 2_000);
        assertEquals("free", creation.plan("u1", 2_000));
        assertThrows(IllegalStateException.class, () -> creation.consume("u1", 2_000));
    }

    @Test public void rejectedExpiredOtherUidOrMalformedEntitlementsGiveFree() throws Exception {
        PaidCreation rejected = new PaidCreation("u1", 0);
        rejected.resolve(entitlement("ultra", "active", 5_000_000, 5_060_000), 10);
        // reject() after a valid resolve withdraws the plan, even though the entitlement itself
        // was live.
        rejected.reject();
        assertEquals("free", rejected.plan("u1", 20));

        PaidCreation lease = new PaidCreation("u1", 0);
        // 60 s of entitlement less a 10 s round trip leaves a 50 s lease.
        lease.resolve(entitlement("ultra", "active", 5_000_000, 5_060_000), 10_000);
        // The 50 s lease is counted from the resolve time 10 000, so 59 999 is still inside it and
        // 60 000 is the first free instant.
        assertEquals("ultra", lease.plan("u1", 59_999));
        assertEquals("free", lease.plan("u1", 60_000));
        // A different uid sees free, and consuming under it throws, even while u1's lease is live.
        assertEquals("free", lease.plan("u2", 20_000));
        assertThrows(IllegalStateException.class, () -> lease.consume("u2", 20_000));

        PaidCreation mismatched = new PaidCreation("u1", 0);
        JSONObject wrong = entitlement("pro", "active", 5_000_000, 5_060_000);
        // planId says pro while productId names ultra; this mismatch alone makes the entitlement
        // count as free.
        wrong.getJSONObject("entitlement").put("productId", "flow_ultra");
        mismatched.resolve(wrong, 10);
        assertEquals("free", mismatched.plan("u1", 20));

        PaidCreation textual = new PaidCreation("u1", 0);
        JSONObject quoted = entitlement("pro", "active", 5_000_000, 5_060_000);
        // The same expiry as a JSON string instead of a number makes the entitlement count as
        // free.
        quoted.getJSONObject("entitlement").put("expiresAtMillis", "5060000");
        textual.resolve(quoted, 10);
        assertEquals("free", textual.plan("u1", 20));
    }

    /**
     * Builds a plan with every field parse requires, so each test can remove or retype exactly one
     * field.
     */
    static JSONObject plan(String id) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("currency", "INR").put("description", "d")
                .put("monthly_paise", 100).put("byok", true).put("checkout_enabled", false).put("active", true)
                .put("features", new JSONArray().put("f"));
    }

    /**
     * Two distinct ids parse into two plans; a repeated id, a missing byok field and a null
     * feature element each throw IllegalArgumentException.
     */
    @Test public void catalogRefusesARepeatedIdAndAMissingField() throws Exception {
        assertEquals(2, PlanCatalog.parse(new JSONArray().put(plan("pro")).put(plan("ultra"))).plans.size());
        assertThrows(IllegalArgumentException.class,
                () -> PlanCatalog.parse(new JSONArray().put(plan("pro")).put(plan("pro"))));
        JSONObject missing = plan("pro");
        missing.remove("byok");
        assertThrows(IllegalArgumentException.class, () -> PlanCatalog.parse(new JSONArray().put(missing)));
        JSONObject mistyped = plan("pro").put("features", new JSONArray().put(JSONObject.NULL));
        assertThrows(IllegalArgumentException.class, () -> PlanCatalog.parse(new JSONArray().put(mistyped)));
    }
}
