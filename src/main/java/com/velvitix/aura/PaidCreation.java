package com.velvitix.aura;

import org.json.JSONObject;

/**
 * A one-time authorization to create a saved item, resolved from a fresh server entitlement. It
 * grants its plan only to its own uid, while its lease is live, and only once. Resolved on the
 * request thread and read on the main thread, so every member is synchronized.
 */
final class PaidCreation {
    private final String uid;
    private final long createdAt;
    private String plan = "free";
    private long checked = -1;
    private long remaining;
    private boolean rejected;
    private boolean consumed;

    PaidCreation(String uid, long createdAt) {
        this.uid = uid;
        this.createdAt = createdAt;
    }

    /**
     * Reads the entitlement as PlaySubscriptions.refreshMembership does. The lease is shortened by
     * the round trip since this creation was made. Anything else leaves it free.
     */
    synchronized void resolve(JSONObject result, long now) {
        plan = "free";
        remaining = 0;
        checked = now;
        try {
            JSONObject e = result == null ? null : result.optJSONObject("entitlement");
            if (e == null || !"google_play".equals(e.getString("source"))
                    || !Boolean.TRUE.equals(e.opt("active"))) return;
            String value = e.getString("planId");
            String status = e.getString("status");
            if (!(e.opt("expiresAtMillis") instanceof Number)
                    || !(result.opt("serverNowMillis") instanceof Number)
                    || !("flow_" + value).equals(e.getString("productId"))
                    || (!"pro".equals(value) && !"ultra".equals(value))
                    || (!"active".equals(status) && !"grace".equals(status)
                    && !"cancelled".equals(status))) return;
            remaining = SubscriptionPolicy.leaseMillis(result.getLong("serverNowMillis"),
                    e.getLong("expiresAtMillis"), now - createdAt);
            if (remaining > 0) plan = value;
        } catch (Exception malformed) {
            plan = "free";
            remaining = 0;
        }
    }

    synchronized void reject() { rejected = true; }

    /** The resolved plan while unused, unrejected, for this uid and within the lease; else free. */
    synchronized String plan(String candidate, long now) {
        return !rejected && !consumed && uid.equals(candidate)
                && SubscriptionPolicy.liveLease(checked, remaining, now) ? plan : "free";
    }

    /** Succeeds once; otherwise throws, so the save that calls it is not written. */
    synchronized void consume(String candidate, long now) {
        if ("free".equals(plan(candidate, now)))
            throw new IllegalStateException("This membership check was already used or has expired. "
                    + "Verify membership and save again.");
        consumed = true;
    }
}
