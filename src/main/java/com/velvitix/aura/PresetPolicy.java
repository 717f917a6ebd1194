/*
 * Enforces per-plan save limits, name rules and payload validation for saved items, with a
 * workflows flag choosing between whole payloads and settings-only items; every payload passes
 * through CloudPayload.validate.
 */
package com.velvitix.aura;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class PresetPolicy {
    /**
     * Workflows allow 5 for ultra and none otherwise; other items allow 30 for ultra, 10 for pro,
     * none for any other plan.
     */
    static int limit(String plan, boolean workflows) {
        boolean ultra = "ultra".equals(plan);
        if (workflows) return ultra ? 5 : 0;
        return ultra ? 30
                : "pro".equals(plan)
                ? 10 : 0;
    }

    /**
     * count is the number already saved: pro with 9 settings items may save, with 10 it throws; a
     * negative count also throws.
     */
    static void canCreate(String plan, boolean workflows, int count) {
        if (count < 0 || count >= limit(plan, workflows)) {
            throw new IllegalStateException("A fresh verified " + (workflows ? "Ultra"
                    : "Pro or Ultra") + " membership and an available slot are required to save a new item.");
        }
    }

    /**
     * Trimmed first, so surrounding spaces neither count toward 60 nor make a blank name pass.
     */
    static String name(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() || clean.length() > 60
                || !CloudPayload.validText(clean) || clean.contains("\n") || clean.contains("\r")) {
            throw new IllegalArgumentException("Use a name of 1\u201360 characters.");
        }
        return clean;
    }

    static JSONObject snapshot(JSONObject settings, boolean workflows) throws JSONException {
        JSONObject clean = CloudPayload.validate(settings);
        return workflows ? clean : clean.getJSONObject("settings");
    }

    /**
     * Workflows replace the whole payload; otherwise the selected keys become a new "settings"
     * object replacing the validated payload's one, and the result is validated again.
     */
    static JSONObject apply(JSONObject safePayload, JSONObject selected, boolean workflows)
            throws JSONException {
        if (workflows) return CloudPayload.validate(selected);
        JSONObject payload = CloudPayload.validate(safePayload);
        JSONObject settings = new JSONObject();
        Iterator<String> keys = selected.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            settings.put(key, selected.get(key));
        }
        payload.put("settings", settings);
        return CloudPayload.validate(payload);
    }
}
