/*
 * Guards AI rewriting of user text on both sides of the call. canSend blocks text that is blank,
 * over MAX_CHARS, looks technical, holds control characters or starts with a snippet command, and
 * it also blocks the "original" style. accepts then checks a rewrite against its reference.
 * Numbers, negations, hedges and acronyms must survive, and the content words must stay identical.
 * Only articles and a few auxiliaries may change, along with case, punctuation and spacing.
 */
package com.velvitix.aura;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Pure guardrails for AI rewriting.
public final class WritingGuard {
    /**
     * Upper bound on characters, shared with TranslationGuard.accepts.
     */
    public static final int MAX_CHARS = 12_000;

    /**
     * Flags URLs, e-mail-like tokens, slashes, backticks, double quotes, CLI flags, snake_case,
     * file names with known extensions and camelCase words. camelCase uses a case-sensitive group,
     * so "iPhone" matches but "Hello" does not. It also flags braces, angle brackets, equals
     * signs, calls such as "f()", shell variables, and text that starts with a common command
     * name.
     */
    private static final Pattern TECHNICAL = Pattern.compile("(?iu)(?:" +
            "https?://|www\\.|[\\p{L}\\p{N}.+_-]+@[\\p{L}\\p{N}._-]+|[/\\\\`\"\u201C\u201D]|" +
            "(?:^|\\s)--[\\p{L}]|" +
            "[\\p{L}\\p{N}]+_[\\p{L}\\p{N}_]+|" +
            "\\b[\\p{L}\\p{N}_-]+\\.(?:py|js|jsx|ts|tsx|json|sh|java|md|html|css|xml|yaml|" +
            "yml|sql|txt|csv|pdf|docx|apk)\\b|" +
            "(?-i:\\b[A-Za-z]*[a-z][A-Z][A-Za-z0-9]*\\b)|" +
            "[{}<>=]|\\p{L}\\w*\\(\\)|(?:^|\\s)\\$\\s*[\\p{L}_]|" +
            "^(?:sudo|npm|pip|git|curl|adb|python|java|node)\\s)");
    /**
     * A single-quoted phrase at word boundaries, such as " 'run it'.", also counts as technical.
     */
    private static final Pattern QUOTED = Pattern.compile(
            "(?:^|\\s)['\u2018][^'\u2019\\n]+['\u2019](?:$|[\\s.,!?])");
    /**
     * Matches the whole text, across lines, when it starts with "insert" or "snippet" followed by
     * whitespace and more text.
     */
    private static final Pattern SNIPPET = Pattern.compile(
            "(?isu)^\\s*(?:insert|snippet)\\s+.+$");
    private static final Pattern NUMBER = Pattern.compile(
            "[+-]?[\\p{N}]+(?:[.,:/-][\\p{N}]+)*(?:%|‰)?");
    /**
     * Letters with combining marks and internal apostrophes form one word, so "don't" stays whole;
     * a digit run is a separate word.
     */
    private static final Pattern WORD = Pattern.compile(
            "[\\p{L}\\p{M}]+(?:['\u2019][\\p{L}\\p{M}]+)*|[\\p{N}]+");
    /**
     * Compared lowercase with counts and order, so adding or dropping a "not" rejects the rewrite.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "(?iu)\\b(?:no|not|never|neither|nor|cannot|without|none|nothing|nobody|" +
                    "nowhere|hardly|barely|scarcely|\\p{L}+n't)\\b");
    private static final Pattern UNCERTAIN = Pattern.compile(
            "(?iu)\\b(?:maybe|might|may|could|possibly|probably|perhaps|approximately|" +
                    "about|almost|roughly|likely|unlikely|guess|think|believe|assume|" +
                    "seems?|apparently|potentially|presumably|estimated?|unsure|uncertain)\\b");
    /**
     * A capital run bounded by anything other than letters, digits or underscore; "USB" qualifies
     * but "USB_2" does not.
     */
    private static final Pattern ACRONYM = Pattern.compile(
            "(?<![\\p{L}\\p{N}_])[A-Z]{2,}[A-Z0-9]*(?![\\p{L}\\p{N}_])");
    private static final Pattern CONTROLS = Pattern.compile(
            "[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\u202A-\\u202E\\u2066-\\u2069]");
    /**
     * The only words a rewrite may add, drop or change.
     */
    private static final Set<String> GRAMMAR = new HashSet<>(Arrays.asList("a", "an",
            "the", "am", "is", "are", "has", "have", "do", "does"));

    private WritingGuard() {}

    public static boolean canSend(String raw, String local, String style) {
        // Snippet commands, technical text and control characters are never sent for rewriting.
        return !"original".equalsIgnoreCase(style) && bounded(raw) && bounded(local) &&
                !SNIPPET.matcher(raw).matches() && !technical(raw) && !technical(local) &&
                !CONTROLS.matcher(raw).find() && !CONTROLS.matcher(local).find();
    }

    public static boolean technical(String text) {
        return text != null && (TECHNICAL.matcher(text).find() || QUOTED.matcher(text).find());
    }

    public static boolean accepts(String reference, String candidate) {
        if (!bounded(reference) || !bounded(candidate) || technical(candidate) ||
                CONTROLS.matcher(candidate).find() ||
                candidate.length() > reference.length() * 2L + 160) return false;
        // Curly apostrophes are unified so that "don’t" and "don't" compare equal.
        String before = reference.replace('\u2019', '\'');
        String after = candidate.replace('\u2019', '\'');
        if (!tokens(NUMBER, before, false).equals(tokens(NUMBER, after, false))) return false;
        if (!tokens(NEGATION, before, true).equals(tokens(NEGATION, after, true))) return false;
        if (!tokens(UNCERTAIN, before, true).equals(tokens(UNCERTAIN, after, true))) return false;
        // Each source acronym must appear as a whole token in the candidate, though the candidate
        // may add others.
        for (String acronym : tokens(ACRONYM, before, false))
            if (!tokens(ACRONYM, after, false).contains(acronym)) return false;
        // "she have a cat" against "She has a cat." gives content words [she, cat] on both sides,
        // so it passes.
        return contentWords(before).equals(contentWords(after));
    }

    /**
     * Rejects null, blank or over-12,000-character values.
     */
    private static boolean bounded(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= MAX_CHARS;
    }

    private static List<String> tokens(Pattern pattern, String value, boolean lower) {
        List<String> result = new ArrayList<>();
        // With lower set, matching runs on the Locale.ROOT lowercase text, so the returned tokens
        // are lowercase.
        Matcher matcher = pattern.matcher(lower ? value.toLowerCase(Locale.ROOT) : value);
        while (matcher.find()) result.add(matcher.group());
        return result;
    }

    private static List<String> contentWords(String value) {
        List<String> words = tokens(WORD, value, true);
        // removeAll drops every occurrence of each grammar word, not just the first.
        words.removeAll(GRAMMAR);
        return words;
    }
}
