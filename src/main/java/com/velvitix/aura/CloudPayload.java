/*
 * Defines, checks and merges a JSON personalization payload holding three sections: settings,
 * dictionary and snippets. validate copies a strictly checked input onto the defaults from empty()
 * and throws IllegalArgumentException for any shape or content it rejects. equal compares two
 * payloads through a key-sorted text form, so member order does not matter. merge validates its
 * inputs, combines local and remote changes key by key against a baseline, throws Conflict when
 * both sides changed the same key differently, and validates the result again.
 */
package com.velvitix.aura;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict, canonical account-personalization payload. */
public final class CloudPayload {
  private static final Set<String> STYLES = new HashSet<>(Arrays.asList(
      "original", "polished", "casual", "lowercase", "enthusiastic"));

  private CloudPayload() {}

  public static JSONObject empty() {
    try {
      return new JSONObject()
          .put("settings", new JSONObject()
              .put("language", "en-IN").put("cleanup", true)
              .put("snippets_enabled", true).put("tamil_english", false)
              .put("style.personal", "polished").put("style.work", "polished")
              .put("style.email", "polished").put("style.other", "polished"))
          .put("dictionary", new JSONObject()).put("snippets", new JSONObject());
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  public static boolean equal(JSONObject left, JSONObject right) {
    return left != null && right != null && canonical(left).equals(canonical(right));
  }

  /**
   * Builds a text form with keys sorted and nested objects handled recursively. Each leaf value is
   * tagged with its Java class name, so the number 1 and the string "1" compare as different.
   */
  private static String canonical(JSONObject value) {
    TreeMap<String, String> sorted = new TreeMap<>();
    Iterator<String> keys = value.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object member = value.opt(key);
      sorted.put(key, member instanceof JSONObject
          ? canonical((JSONObject) member)
          : JSONObject.quote(String.valueOf(member)) + ":"
              + (member == null ? "null" : member.getClass().getName()));
    }
    StringBuilder result = new StringBuilder("{");
    for (Map.Entry<String, String> entry : sorted.entrySet()) {
      result.append(JSONObject.quote(entry.getKey())).append(':').append(entry.getValue()).append(',');
    }
    return result.append('}').toString();
  }

  public static JSONObject validate(JSONObject input) {
    try {
      // Rejects a payload whose serialized UTF-8 form is over 1 MiB or which does not have exactly
      // three top-level members. A missing section then makes getJSONObject throw, which ends in
      // the same error.
      if (input == null || input.toString().getBytes(StandardCharsets.UTF_8).length > 1_048_576
          || input.length() != 3) {
        throw invalid();
      }
      // Starting from the defaults means settings are overwritten by the checked values, while
      // dictionary and snippets start empty.
      JSONObject result = empty();
      for (String category : new String[]{"settings", "dictionary", "snippets"}) {
        JSONObject source = input.getJSONObject(category);
        JSONObject destination = result.getJSONObject(category);
        // Settings need exactly 8 members, and every key must be one of the known ones, so all 8
        // defaults are replaced. Dictionary and snippets may each hold up to 128 entries.
        if ((category.equals("settings") && source.length() != 8)
            || (!category.equals("settings") && source.length() > 128)) {
          throw invalid();
        }
        HashSet<String> spoken = new HashSet<>();
        // Together with spoken, this rejects any second key that differs from an earlier one only
        // in letter case.
        TreeSet<String> localIdentifiers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Object value = source.get(key);
          if (category.equals("settings")) {
            if (key.equals("language")) {
              if (!(value instanceof String) || !Arrays.asList(AuraStore.LANG_CODES).contains(value)) {
                throw invalid();
              }
            } else if (key.equals("cleanup") || key.equals("snippets_enabled")
                || key.equals("tamil_english")) {
              if (!(value instanceof Boolean)) throw invalid();
            } else if (Arrays.asList("style.personal", "style.work", "style.email", "style.other").contains(key)) {
              if (!(value instanceof String) || !STYLES.contains(value)) throw invalid();
            } else throw invalid();
          } else {
            // Entry keys must be non-empty, at most 60 code points, free of leading or trailing
            // whitespace and of newlines. Values must be non-blank, with at most 4000 code points
            // for snippets and 120 for dictionary entries.
            if (!(value instanceof String) || !validText(key) || !validText((String) value)
                || key.isEmpty() || key.codePointCount(0, key.length()) > 60 || !key.equals(key.trim())
                || key.contains("\n")
                || !spoken.add(key.toLowerCase(Locale.ROOT)) || !localIdentifiers.add(key)
                || ((String) value).trim().isEmpty()
                || ((String) value).codePointCount(0, ((String) value).length())
                    > (category.equals("snippets") ? 4000 : 120)) throw invalid();
          }
          destination.put(key, value);
        }
      }
      return result;
    } catch (JSONException error) {
      throw invalid();
    }
  }

  /**
   * Rejects a NUL character and any surrogate that is not part of a high-low pair, so every string
   * that passes is well-formed UTF-16.
   */
  static boolean validText(String value) {
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      if (current == 0) return false;
      if (Character.isHighSurrogate(current)) {
        if (index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1))) index++;
        else return false;
      } else if (Character.isLowSurrogate(current)) return false;
    }
    return true;
  }

  /** Thrown when local and remote copies both changed and cannot be merged automatically. */
  public static final class Conflict extends IllegalStateException {
    public Conflict() {
      super("Both devices changed personalization. Choose which copy to keep before syncing.");
    }
  }

  public static JSONObject merge(JSONObject baseline, JSONObject local, JSONObject remote) {
    local = validate(local);
    remote = validate(remote);
    // With no baseline, nothing shows which side changed, so the two copies must already be
    // identical.
    if (baseline == null) {
      if (equal(local, remote)) return local;
      throw new Conflict();
    }
    baseline = validate(baseline);
    JSONObject result = empty();
    try {
      for (String category : new String[]{"settings", "dictionary", "snippets"}) {
        JSONObject base = baseline.getJSONObject(category), mine = local.getJSONObject(category);
        JSONObject theirs = remote.getJSONObject(category), output = result.getJSONObject(category);
        TreeSet<String> keys = new TreeSet<>();
        for (JSONObject object : new JSONObject[]{base, mine, theirs}) {
          Iterator<String> keyIterator = object.keys();
          while (keyIterator.hasNext()) keys.add(keyIterator.next());
        }
        for (String key : keys) {
          // A key missing from a side reads as null, so a deletion counts as a value in the
          // comparison.
          Object origin = base.opt(key), ours = mine.opt(key), server = theirs.opt(key), chosen;
          // Example: a base value of "x", a local "y" and a remote "x" keep "y". A base "x", local
          // "x" and remote deleted picks null, so the key is dropped. Local "y" with remote "z"
          // throws Conflict.
          if (Objects.equals(ours, server) || Objects.equals(server, origin)) chosen = ours;
          else if (Objects.equals(ours, origin)) chosen = server;
          else throw new Conflict();
          if (chosen != null) output.put(key, chosen);
        }
      }
      // The merged result is checked again because the union of both sides can break the limits,
      // for example more than 128 entries or keys that clash only in letter case.
      return validate(result);
    } catch (JSONException error) {
      throw invalid();
    }
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Cloud personalization is invalid or unsupported. Local data was preserved.");
  }
}
