/*
 * Pure JVM tests of the text rules. The process helper fixes the fourth argument to true and
 * supplies one snippet, sig, so each case varies only the raw text, language, style and
 * dictionary. Snippet, dictionary, protected-text, style and language cases go through
 * TextProcessor.process, followed by package categories and the two guards' send, hold and accept
 * decisions. The last tests build a model response with a reasoning item followed by a message,
 * and check how responseText joins or discards its parts.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The text rules: TextProcessor, WritingGuard, TranslationGuard and AuraWriter.responseText. */
public class TextRulesTest {
    private static String process(String raw, String language, String style, Map<String, String> dictionary) {
        return TextProcessor.process(raw, language, style, true, dictionary, Map.of("sig", "Best regards"));
    }

    /**
     * "Insert SIG." matches despite its case and final period, but an extra word after the name
     * leaves the text to ordinary cleanup.
     */
    @Test public void snippetCommandsIgnoreCaseAndEndingPunctuation() {
        assertEquals("Best regards", process("Insert SIG.", "en-IN", "polished", Map.of()));
        assertEquals("Insert sig now.", process("insert sig now", "en-IN", "polished", Map.of()));
    }

    /**
     * "new york" wins over the shorter "york", so Yorkshire is never produced, and "ai" is
     * replaced only as a whole word.
     */
    @Test public void longerDictionaryEntriesWinAndMatchWholeWordsOnly() {
        assertEquals("she said AI loves New York City",
                process("she said ai loves new york", "en-IN", "original",
                        Map.of("ai", "AI", "york", "Yorkshire", "new york", "New York City")));
    }

    /**
     * With a URL present, only the outer spaces are removed: the filler stays and "open" is not
     * replaced from the dictionary.
     */
    @Test public void protectedTextIsLeftAsSpoken() {
        assertEquals("um open https://example.com/a", process(" um open https://example.com/a ", "en-IN",
                "polished", Map.of("open", "Open")));
    }

    /**
     * casual drops the final period, enthusiastic ends with "!", and lowercase lowers everything
     * and drops the period, yet keeps the period and a dictionary capital in "call Asha.". A
     * question keeps its "?", and "um," alone is returned unchanged.
     */
    @Test public void stylesShapeEnglishAfterFillerCleanup() {
        assertEquals("Hello there", process("um hello there.", "en-IN", "casual", Map.of()));
        assertEquals("Great work!", process("great work", "en-IN", "enthusiastic", Map.of()));
        assertEquals("hello world", process("Hello World.", "en-IN", "lowercase", Map.of()));
        assertEquals("call Asha.", process("call asha.", "en-IN", "lowercase", Map.of("asha", "Asha")));
        assertEquals("Is it done?", process("is it done?", "en-IN", "polished", Map.of()));
        assertEquals("um,", process("um,", "en-IN", "polished", Map.of()));
    }

    /**
     * For ta-IN the filler and the original wording survive; only the dictionary replacement
     * applies.
     */
    @Test public void otherLanguagesKeepOnlyDictionaryChanges() {
        assertEquals("um vanakkam Asha", process("um vanakkam asha", "ta-IN", "polished", Map.of("asha", "Asha")));
    }

    /**
     * Package names map to categories, and a null package gives "other".
     */
    @Test public void categoriesFollowThePackageInOrder() {
        assertEquals("email", TextProcessor.category("com.google.android.gm"));
        assertEquals("work", TextProcessor.category("com.microsoft.teams"));
        assertEquals("chat", TextProcessor.category("org.telegram.messenger"));
        assertEquals("other", TextProcessor.category(null));
    }

    /**
     * canSend refuses the style "Original", a snippet command and text containing a file name.
     * accepts allows a grammar fix, but not a dropped negation, a changed number, a changed
     * acronym case, a dropped hedge or an added word.
     */
    @Test public void writingGuardSendsOnlyPlainProseAndAcceptsOnlyFaithfulEdits() {
        assertTrue(WritingGuard.canSend("she have a cat", "She have a cat.", "polished"));
        assertFalse(WritingGuard.canSend("she have a cat", "She have a cat.", "Original"));
        assertFalse(WritingGuard.canSend("insert sig", "Best regards", "polished"));
        assertFalse(WritingGuard.canSend("run build.sh now", "Run build.sh now.", "polished"));

        assertTrue(WritingGuard.accepts("she have a cat", "She has a cat."));
        assertFalse(WritingGuard.accepts("we will not ship", "We will ship."));
        assertFalse(WritingGuard.accepts("meet at 5", "Meet at 6."));
        assertFalse(WritingGuard.accepts("NASA launched it", "Nasa launched it."));
        assertFalse(WritingGuard.accepts("maybe we go", "We go."));
        assertFalse(WritingGuard.accepts("we go", "We go now."));
    }

    /**
     * shouldHold is false whenever the first flag is false; with it true, the result is held when
     * the second flag is false or when the text is still in the source script. accepts requires
     * the number 5 to survive, refuses leftover source text and swapped word order, and refuses
     * dropping the term GST.
     */
    @Test public void translationGuardHoldsAndAcceptsFaithfulEnglish() {
        assertTrue(TranslationGuard.shouldHold(true, false, "Tomorrow"));
        assertTrue(TranslationGuard.shouldHold(true, true, "நாளை"));
        assertFalse(TranslationGuard.shouldHold(true, true, "Tomorrow"));
        assertFalse(TranslationGuard.shouldHold(false, false, null));

        assertTrue(TranslationGuard.accepts("நாளை 5 மணிக்கு", "Tomorrow at 5."));
        assertFalse(TranslationGuard.accepts("நாளை 5 மணிக்கு", "Tomorrow at 6."));
        assertFalse(TranslationGuard.accepts("நாளை", "நாளை tomorrow"));
        assertFalse(TranslationGuard.accepts("might not come", "not might come"));
        assertFalse(TranslationGuard.accepts("GST நாளை", "Tax tomorrow"));
    }

    /**
     * The message is placed after a reasoning item, so responseText must find the message item
     * rather than read the first output.
     */
    private static JSONObject response(String status, JSONObject... content) throws Exception {
        JSONArray parts = new JSONArray();
        for (JSONObject part : content) parts.put(part);
        return new JSONObject().put("status", status).put("output", new JSONArray()
                .put(new JSONObject().put("type", "reasoning"))
                .put(new JSONObject().put("type", "message").put("content", parts)));
    }

    private static JSONObject part(String type, String text) throws Exception {
        return new JSONObject().put("type", type).put("text", text);
    }

    /**
     * A completed response joins its non-empty output_text parts with a newline; an incomplete
     * status, or any refusal part, yields an empty string even when other text is present.
     */
    @Test public void responseTextJoinsCompletedOutputAndDropsRefusals() throws Exception {
        assertEquals("Hi.\nBye.", AuraWriter.responseText(response("completed",
                part("output_text", "Hi."), part("output_text", ""), part("output_text", "Bye."))));
        assertEquals("", AuraWriter.responseText(response("incomplete", part("output_text", "Hi."))));
        assertEquals("", AuraWriter.responseText(response("completed",
                part("output_text", "Hi."), part("refusal", "No."))));
    }
}
