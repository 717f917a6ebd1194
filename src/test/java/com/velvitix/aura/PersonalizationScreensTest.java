/*
 * Joins MainActivity to the accessibility bubble harness from BubbleTest, with that class's focus
 * shadow installed through @Config. Setup focuses a field before the activity is built, and
 * teardown disconnects the bubble. Each test edits a personalization screen through tagged views,
 * then dictates through the bubble and checks the text pasted into the focused field, so the edit
 * is seen end to end through the shared store.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Edits on the dictionary, snippets and styles screens, seen in what the bubble pastes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BubbleTest.FocusShadow.class)
public class PersonalizationScreensTest {
    /**
     * A BubbleTest instance serves only as a helper; its store, service and text field are what
     * these tests read.
     */
    private final BubbleTest bubble = new BubbleTest();
    private MainActivity activity;

    @Before public void start() {
        bubble.focusedField();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void stop() { bubble.disconnect(); }

    /**
     * Opens the screen named by kind and fills the views tagged kind_key and kind_value before
     * clicking kind_add, so "dictionary" and "snippets" share one path.
     */
    private void add(String kind, String key, String value) {
        activity.show(kind);
        ((EditText) MainActivityTest.view(activity, kind + "_key")).setText(key);
        ((EditText) MainActivityTest.view(activity, kind + "_value")).setText(value);
        ((Button) MainActivityTest.view(activity, kind + "_add")).performClick();
    }

    @Test public void aDictionaryEntryChangesWhatTheBubblePastes() {
        add("dictionary", "gonna", "going to");
        bubble.dictate("we are gonna ship it");
        assertEquals("We are going to ship it.", bubble.text.getText().toString());
    }

    @Test public void aSnippetCommandInsertsTheSnippet() {
        add("snippets", "sig", "Best regards, Asha");
        bubble.dictate("insert sig");
        assertEquals("Best regards, Asha", bubble.text.getText().toString());
    }

    @Test public void aStyleChosenForWorkAppliesToAWorkApp() {
        activity.show("styles");
        ((RadioButton) MainActivityTest.view(activity, "style.work:lowercase")).performClick();
        // A node in com.slack puts the focus in a work app; the focus event plus idle lets the
        // bubble pick up that category before dictation.
        bubble.node("com.slack", "com.slack:id/message_input", InputType.TYPE_CLASS_TEXT);
        bubble.service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        BubbleTest.idle();
        bubble.dictate("Ship It Today.");
        assertEquals("ship it today", bubble.text.getText().toString());
    }

    /**
     * The dictionary is first filled to 128 entries, so adding one more through the screen must
     * leave 128 and show the notice instead of saving.
     */
    @Test public void aHundredTwentyNinthEntryIsRefused() throws Exception {
        JSONObject payload = bubble.store.cloudPayload();
        for (int index = 0; index < 128; index++) payload.getJSONObject("dictionary").put("word" + index, "Word");
        bubble.store.applyPayload(payload);
        add("dictionary", "one more", "One more");
        assertEquals(128, bubble.store.dictionary().size());
        assertEquals("Cloud personalization is invalid or unsupported. Local data was preserved.",
                ((TextView) MainActivityTest.view(activity, "notice")).getText().toString());
    }
}
