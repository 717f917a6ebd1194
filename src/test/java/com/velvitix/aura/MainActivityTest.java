/*
 * Drives MainActivity through Robolectric, with static helpers that other test classes reuse.
 * recognizerInstalled registers a service answering the speech recognition intent, view finds
 * widgets by tag under the content root, and recognize delivers a result to the newest recognizer
 * and then drains the main looper. The tests walk the setup button through each step as the
 * permission, the accessibility service and a recognizer appear, and they also check back
 * navigation, a settings switch persisted in AuraStore, and the composer's processed text.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Adds a service component with an intent filter for RecognitionService.SERVICE_INTERFACE, so
     * any query for installed recognizers finds one; the "IfNotPresent" call makes repeated use
     * harmless.
     */
    static void recognizerInstalled() {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * The cast is unchecked, and findViewWithTag returns null for an unknown tag, so a wrong tag
     * shows up as a NullPointerException or ClassCastException at first use rather than here.
     */
    static <T> T view(MainActivity activity, String tag) {
        return (T) activity.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    /**
     * Wraps the single phrase as the only recognition candidate and idles the main looper, so any
     * UI update the activity posts has run before the caller asserts.
     */
    static void recognize(String words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void setupButtonFollowsTheSetupActionStepByStep() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Set up Framilton Flow", activity.getTitle().toString());
        Button action = view(activity, "setup_action");
        assertEquals("Allow microphone", action.getText().toString());
        action.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted on the application shadow before the callback, and the
        // callback gets empty arrays, so the step only advances if the activity rereads the real
        // permission state.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // The button is looked up afresh after every step, so each assertion reads whatever view
        // currently carries the tag.
        action = view(activity, "setup_action");
        assertEquals("Enable Framilton Flow bubble", action.getText().toString());
        action.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Connecting the accessibility service by reflection and then cycling pause/resume is what
        // lets the activity notice the service on resume and move to the provider step.
        AuraAccessService service = Robolectric.setupService(AuraAccessService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        controller.pause().resume();
        action = view(activity, "setup_action");
        assertEquals("Choose speech provider", action.getText().toString());
        action.performClick();
        assertEquals("Settings", activity.getTitle().toString());

        // A recognizer is installed only now; reshowing "setup" makes the activity re-evaluate and
        // offer the practice step.
        recognizerInstalled();
        activity.show("setup");
        action = view(activity, "setup_action");
        assertEquals("Try a practice field", action.getText().toString());
        action.performClick();
        assertEquals("Try voice typing", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.practice_message) != null);
        // The service is destroyed here, so it does not stay connected into later tests.
        service.onDestroy();
    }

    /**
     * Back returns to the screen each screen was opened from: settings opened from the dictionary
     * goes back to the dictionary, then home. Sign-in opened from the library returns to the
     * library, which the test checks through the private screen field rather than the title.
     */
    @Test public void backFollowsReturnDestination() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("dictionary");
        activity.show("settings");
        activity.onBackPressed();
        assertEquals("Dictionary", activity.getTitle().toString());
        activity.onBackPressed();
        assertEquals("Framilton Flow", activity.getTitle().toString());

        ((View) view(activity, "library")).performClick();
        ((View) view(activity, "login")).performClick();
        assertEquals("Sign in", activity.getTitle().toString());
        activity.onBackPressed();
        assertEquals("library", ReflectionHelpers.getField(activity, "screen"));
        activity.onBackPressed();
        assertEquals("home", ReflectionHelpers.getField(activity, "screen"));
    }

    /**
     * The switch starts checked, and a fresh AuraStore read with default true returns false, which
     * proves the click wrote a stored value instead of only toggling the widget.
     */
    @Test public void settingsSwitchChangesTheFlagTheBubbleReads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("settings");
        Switch fast = view(activity, "bubble_fast");
        assertTrue(fast.isChecked());
        fast.performClick();
        assertFalse(new AuraStore(activity).flag("bubble_fast", true));
    }

    /**
     * Permission and recognizer are set up before the activity is built; the button is clicked
     * twice before the recognized phrase is pushed, and the composed view must show the filler
     * dropped, the first letter capitalised and a final period added.
     */
    @Test public void composerShowsProcessedTextForARecognizedPhrase() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recognizerInstalled();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.show("composer");
        ((Button) view(activity, "composer_action")).performClick();
        ((Button) view(activity, "composer_action")).performClick();
        recognize("um send the notes to priya");
        assertEquals("Send the notes to priya.", ((TextView) view(activity, "composed")).getText().toString());
    }
}
