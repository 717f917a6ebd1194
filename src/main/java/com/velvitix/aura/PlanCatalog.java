package com.velvitix.aura;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The plans the plans screen shows, with the account status and notice that go with them. */
final class PlanCatalog {
    static final class Plan {
        final String id;
        final String name;
        final String currency;
        final String description;
        final long monthlyPaise;
        final boolean byok;
        final boolean checkoutEnabled;
        final boolean active;
        final List<String> features;

        Plan(JSONObject plan) throws JSONException {
            id = text(plan, "id");
            name = text(plan, "name");
            currency = text(plan, "currency");
            description = text(plan, "description");
            if (!(plan.get("monthly_paise") instanceof Number) || plan.getLong("monthly_paise") < 0)
                throw FirebasePlans.invalid();
            monthlyPaise = plan.getLong("monthly_paise");
            byok = bool(plan, "byok");
            checkoutEnabled = bool(plan, "checkout_enabled");
            active = bool(plan, "active");
            JSONArray values = plan.getJSONArray("features");
            List<String> list = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                if (!(values.opt(index) instanceof String)) throw FirebasePlans.invalid();
                list.add(values.getString(index));
            }
            features = Collections.unmodifiableList(list);
        }

        private static String text(JSONObject plan, String key) throws JSONException {
            Object value = plan.get(key);
            if (!(value instanceof String) || ((String) value).trim().isEmpty()) throw FirebasePlans.invalid();
            return (String) value;
        }

        private static boolean bool(JSONObject plan, String key) throws JSONException {
            Object value = plan.get(key);
            if (!(value instanceof Boolean)) throw FirebasePlans.invalid();
            return (Boolean) value;
        }
    }

    final List<Plan> plans;
    final String status;
    final String notice;

    private PlanCatalog(List<Plan> plans, String status, String notice) {
        this.plans = plans;
        this.status = status;
        this.notice = notice;
    }

    /** Refuses anything but the nine normalized fields of each plan, and repeated ids. */
    static PlanCatalog parse(JSONArray normalized) {
        List<Plan> plans = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        try {
            for (int index = 0; index < normalized.length(); index++) {
                JSONObject item = normalized.getJSONObject(index);
                if (item.length() != 9) throw FirebasePlans.invalid();
                Plan plan = new Plan(item);
                if (!ids.add(plan.id)) throw FirebasePlans.invalid();
                plans.add(plan);
            }
        } catch (JSONException malformed) {
            throw FirebasePlans.invalid();
        }
        return new PlanCatalog(Collections.unmodifiableList(plans), "proposed",
                "Proposed plans. Live plans load from Firebase when available.");
    }

    PlanCatalog account(String status, String notice) { return new PlanCatalog(plans, status, notice); }

    /** The proposed catalog shipped in the app's assets, shown until a live one loads. */
    static PlanCatalog proposed(Context context) {
        try (InputStream input = context.getAssets().open("plans.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            return parse(new JSONArray(output.toString(StandardCharsets.UTF_8.name())));
        } catch (IOException | JSONException missing) {
            throw new IllegalStateException("Proposed plans are missing from this build.");
        }
    }
}
