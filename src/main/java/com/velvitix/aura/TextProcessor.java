/*
 * Turns raw dictated text into the text to insert, in a fixed order: snippet commands, a
 * protected-text check, whole-word dictionary replacement, a second protected check, then
 * English-only styling. A matching snippet returns its value unchanged. Protected text, a language
 * that doesn't start with "en", and the original style all stop early with the text as it stands.
 * category separately sorts an app package name into email, work, chat or other by substring
 * matches.
 */
package com.velvitix.aura;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextProcessor {
    /**
     * The style names process handles; any other style still gets filler cleanup and a capitalized
     * first letter, with no punctuation change.
     */
    public static final String[] STYLES = {
        "original", "polished", "casual", "lowercase", "enthusiastic"
    };

    private TextProcessor() {}

    public static String category(String pkg) {
        // The package is lowercased and tested in order, so one containing both "email" and
        // "slack" is email; null gives other.
        String p = pkg == null ? "" : pkg.toLowerCase(Locale.ROOT);
        if (p.equals("com.google.android.gm")
                || p.contains("outlook")
                || p.contains("email")) {
            return "email";
        }
        if (p.contains("slack") || p.contains("teams") || p.contains("discord")) {
            return "work";
        }
        if (p.contains("whatsapp")
                || p.contains("telegram")
                || p.contains("messaging")
                || p.contains("signal")
                || p.contains("instagram")) {
            return "chat";
        }
        return "other";
    }

    public static String process(
            String raw,
            String language,
            String style,
            boolean cleanup,
            Map<String, String> dictionary,
            Map<String, String> snippets) {
        if (raw == null) return "";
        String text = raw.trim();
        if (text.isEmpty()) return text;

        if (snippets != null) {
            for (Map.Entry<String, String> e : snippets.entrySet()) {
                String trigger = e.getKey();
                // Trailing runs of . ! ? are dropped before comparing, so "Insert signature."
                // matches trigger "signature" with either prefix in any case; the first match in
                // map iteration order wins.
                String command =
                        text.replaceFirst("[.!?]+$", "").trim();
                if (command.equalsIgnoreCase("insert " + trigger)
                        || command.equalsIgnoreCase("snippet " + trigger)) {
                    return e.getValue();
                }
            }
        }

        if (protectedText(text)) return text;

        if (dictionary != null && !dictionary.isEmpty()) {
            // Longest keys first so longer phrases win over their prefixes.
            ArrayList<String> keys = new ArrayList<>(dictionary.keySet());
            keys.sort((left, right) -> Integer.compare(right.length(), left.length()));
            String pattern =
                    String.join(
                            "|",
                            keys.stream()
                                    .map(Pattern::quote)
                                    .toArray(String[]::new));
            // The lookarounds on letters, digits and underscore make keys match only as whole
            // words, case-insensitively and Unicode-aware; key "git" matches in "use git now" but
            // not in "github".
            Matcher m =
                    Pattern.compile(
                                    "(?iu)(?<![\\p{L}\\p{N}_])(?:"
                                            + pattern
                                            + ")(?![\\p{L}\\p{N}_])")
                            .matcher(text);
            StringBuffer result = new StringBuffer();
            while (m.find()) {
                String replacement = m.group();
                // The match is mapped back to its key by a case-insensitive scan, longest first,
                // so "GIT" takes the value stored for "git".
                for (String k : keys) {
                    if (k.equalsIgnoreCase(m.group())) {
                        replacement = dictionary.get(k);
                        break;
                    }
                }
                // quoteReplacement keeps any $ or \ in a value literal instead of reading them as
                // group references.
                m.appendReplacement(
                        result, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(result);
            text = result.toString();
        }
        // Checked again because a dictionary value may itself be a link, path or code.
        if (protectedText(text)) return text;

        boolean english =
                language != null
                        && language.startsWith("en");
        if (!english || "original".equals(style)) return text;

        if (cleanup) {
            // Only one leading um, uh or erm followed by commas or spaces is removed; "Um, send
            // it" becomes "send it".
            text = text.replaceFirst("(?iu)^(?:um|uh|erm)[, ]+", "")
                    .trim();
        }
        // When cleanup leaves nothing, as for a lone filler, the trimmed raw text is returned.
        if (text.isEmpty()) return raw.trim();
        if ("lowercase".equals(style)) {
            // If any dictionary value appears in the text, the text is returned without
            // lowercasing, so a value's own casing survives.
            if (dictionary != null) {
                for (String preferred : dictionary.values()) {
                    if (text.contains(preferred)) return text;
                }
            }
            // Trailing periods and exclamation marks are stripped, but a trailing question mark
            // stays.
            return text.toLowerCase(Locale.ROOT).replaceFirst("[.!]+$", "");
        }

        // Uppercases by code point, so a first character outside the Basic Multilingual Plane is
        // handled as one unit.
        int first = text.codePointAt(0);
        text =
                new String(Character.toChars(Character.toUpperCase(first)))
                        + text.substring(Character.charCount(first));
        // casual drops one trailing period; enthusiastic and polished add ! or . only when the
        // text doesn't already end in . ! ? or an ellipsis.
        if ("casual".equals(style)) return text.replaceFirst("\\.$", "");
        if ("enthusiastic".equals(style)) {
            return text.matches("(?s).*[.!?…]$") ? text : text + "!";
        }
        if ("polished".equals(style)) {
            return text.matches("(?s).*[.!?…]$") ? text : text + ".";
        }
        return text;
    }

    // Links, e-mail addresses, paths, quotes and code-like text are left untouched.
    private static boolean protectedText(String text) {
        // A leading $ is protected as well, as are command-line flags such as --force and file
        // names ending in common source or doc extensions.
        return text.matches(
                        "(?s).*(?:https?://|www\\.|[\\w.+-]+@[\\w.-]+|[/\\\\]|`|[\"“”]).*")
                || text.startsWith("$")
                || text.matches(
                        "(?s).*(?:--[a-zA-Z]|\\w+\\.(?:py|js|ts|json|sh|java|md)\\b).*");
    }
}
