/*
 * Checks AI translations of Tamil text into English before they are used. shouldHold decides
 * whether a translation result must be held back, and accepts decides whether a candidate may
 * stand in for its source. accepts first rejects candidates on basic checks: empty, too long,
 * still containing Tamil, holding no Latin letter, holding control characters, or flagged by
 * WritingGuard.technical. It then requires that the source's intent words, numbers and capitalised
 * literals all survive into the candidate.
 */
package com.velvitix.aura;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Conservative validator for AI translations of Tamil text.
final class TranslationGuard {
    /**
     * Any character in the Unicode Tamil block, U+0B80 to U+0BFF.
     */
    private static final Pattern TAMIL = Pattern.compile("[\\u0B80-\\u0BFF]");
    /**
     * A signed digit run, optionally joined by . , : / or - and ending in % or ‰, so "+3.5%" and
     * "12/05" each form one token.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?[\\p{N}]+(?:[.,:/-][\\p{N}]+)*(?:%|‰)?");
    /**
     * Runs of two or more capitals not touching other Latin letters, plus one fixed name matched
     * in any case.
     */
    private static final Pattern LITERAL = Pattern.compile(
            "(?<![A-Za-z])[A-Z]{2,}[A-Z0-9]*(?![A-Za-z])|(?i:Brindlewick)");
    /**
     * C0 controls other than tab, LF and CR, plus DEL and the bidirectional embedding, override
     * and isolate marks.
     */
    private static final Pattern CONTROL = Pattern.compile(
            "[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\u202A-\\u202E\\u2066-\\u2069]");
    /**
     * Negation, hedging and modal words, including any word ending in n't.
     */
    private static final Pattern ENGLISH_INTENT = Pattern.compile(
            "(?i)(?<![A-Za-z])(?:no|not|never|neither|nor|cannot|without|none|nothing|nobody|" +
                    "nowhere|hardly|barely|scarcely|[A-Za-z]+n't|maybe|might|may|could|possibly|" +
                    "probably|perhaps|approximately|about|almost|roughly|likely|unlikely|guess|" +
                    "think|believe|assume|seems?|apparently|potentially|presumably|estimated?|" +
                    "unsure|uncertain|must|should|shall|will|would|can|need|ought)(?![A-Za-z])");

    private TranslationGuard() {}

    // Holds the result when a translation was requested but the AI result is missing, empty or still Tamil.
    static boolean shouldHold(boolean translationRequested, boolean usedAi, String result) {
        // Never holds when no translation was requested; otherwise a non-AI, blank or still-Tamil
        // result is held.
        return translationRequested && (!usedAi || result == null || result.trim().isEmpty() ||
                hasTamil(result));
    }

    private static boolean preservesEnglishIntent(String source, String candidate) {
        // Curly apostrophes become straight ones so that "don’t" matches the n't alternative.
        List<String> before = tokens(ENGLISH_INTENT, source.replace('\u2019', '\'')
                .toLowerCase(Locale.ROOT));
        List<String> after = tokens(ENGLISH_INTENT, candidate.replace('\u2019', '\'')
                .toLowerCase(Locale.ROOT));
        int matched = 0;
        // Intent words from the source must appear in order within the candidate, which may add
        // more. For example, source [not] against candidate [can, not] gives matched = 1 and
        // passes.
        for (String word : after) if (matched < before.size() && word.equals(before.get(matched))) matched++;
        return matched == before.size();
    }

    static boolean hasTamil(String text) { return text != null && TAMIL.matcher(text).find(); }

    static boolean accepts(String source, String candidate) {
        // The 4L keeps the length bound in long arithmetic. A 10-character source allows at most
        // 200 characters.
        if (source == null || source.isEmpty() || candidate == null || candidate.trim().isEmpty() ||
                candidate.length() > WritingGuard.MAX_CHARS ||
                candidate.length() > source.length() * 4L + 160 || hasTamil(candidate) ||
                !Pattern.compile("[A-Za-z]").matcher(candidate).find() || CONTROL.matcher(candidate).find() ||
                WritingGuard.technical(candidate)) return false;
        if (!preservesEnglishIntent(source, candidate)) return false;
        // Numbers must match exactly and in order, so "1,5" against "1.5" fails.
        if (!tokens(NUMBER, source).equals(tokens(NUMBER, candidate))) return false;
        // This is a plain substring test, so the literal may sit inside a longer word in the
        // candidate.
        for (String literal : tokens(LITERAL, source)) if (!candidate.contains(literal)) return false;
        return true;
    }

    /**
     * Returns every non-overlapping match in order, or an empty list if there are none.
     */
    private static List<String> tokens(Pattern pattern, String text) {
        List<String> values = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) values.add(matcher.group());
        return values;
    }
}
