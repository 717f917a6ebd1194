/*
 * Static subscription helpers: which product ids count, a hashed account id, how long a
 * server-granted lease may be relied on locally, and whether a plan record is still entitled. None
 * of them keep state, so each result depends only on its arguments.
 */
package com.velvitix.aura;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Locale;

final class SubscriptionPolicy {
    static boolean product(String id) {
        return "flow_pro".equals(id) || "flow_ultra".equals(id);
    }

    /**
     * Returns the SHA-256 of the uid's UTF-8 bytes as 64 lowercase hex characters, two per byte;
     * masking with 0xff keeps negative bytes as two digits, so byte -1 prints as ff.
     */
    static String accountId(String uid) {
        if (uid == null || uid.isEmpty())
            throw new IllegalArgumentException("Sign in before subscribing.");
        try {
            byte[] hash =
                    MessageDigest.getInstance("SHA-256")
                            .digest(uid.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            for (byte value : hash)
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The lease is expires minus serverNow minus roundTrip, floored at 0; for example serverNow
     * 1,000, expires 61,000 and roundTrip 500 give 59,500. A missing server time, a past expiry,
     * an expiry at or above the upper bound, or a negative round trip gives 0.
     */
    static long leaseMillis(long serverNow, long expires, long roundTrip) {
        if (serverNow <= 0L
                || expires <= serverNow
                || expires >= 9_007_199_254_740_991L
                || roundTrip < 0L) return 0L;
        return Math.max(0L, expires - serverNow - roundTrip);
    }

    static boolean liveLease(long checked, long remaining, long now) {
        // Live only while the time since the check, on now's clock, is below remaining; if now is
        // before checked, the lease counts as expired.
        return checked >= 0L && remaining > 0L && now >= checked && now - checked < remaining;
    }

    static boolean entitled(
            String plan, String status, boolean active, String expires, long now) {
        // Requires the active flag, plan pro or ultra, one of four statuses (both spellings of
        // cancelled), and an ISO-8601 expiry strictly after now; an unparsable expiry means not
        // entitled.
        if (!active || (!"pro".equals(plan) && !"ultra".equals(plan))) return false;
        if (!"active".equals(status)
                && !"cancelled".equals(status)
                && !"canceled".equals(status)
                && !"grace".equals(status)) return false;
        try {
            return Instant.parse(expires).toEpochMilli() > now;
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
