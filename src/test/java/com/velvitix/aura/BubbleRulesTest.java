/*
 * Exercises the pure decision helpers behind the bubble and the app's navigation without any
 * Android service: which fields may use the bubble, when a selection or text change cancels, the
 * timing series of opening refreshes, position arithmetic and drag latching, the dictation pill's
 * phases and single paste, and the choice of screens and setup steps. Every check calls static
 * methods or small state objects directly, so each case reads as an input paired with its expected
 * answer.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bubble's pure rules and the navigation rules. */
public class BubbleRulesTest {
    /**
     * The app's own package, passed as both the field's package and the own-package argument.
     */
    private static final String OWN = "com.velvitix.aura";

    @Test public void eligibilityAndOwnPracticeFields() {
        // Only a practice field in the app's own package counts: the cloud email field does not,
        // and neither does a practice field id reported from another package.
        assertTrue(BubblePolicy.ownPractice(OWN, OWN, OWN + ":id/practice_message"));
        assertFalse(BubblePolicy.ownPractice(OWN, OWN, OWN + ":id/cloud_email"));
        assertFalse(BubblePolicy.ownPractice("com.other", OWN, "com.other:id/practice_message"));
        assertEquals("email", BubblePolicy.category(OWN, OWN, OWN + ":id/practice_email"));
        assertEquals("chat", BubblePolicy.category(OWN, OWN, OWN + ":id/practice_message"));
        // All seven inputs true still gives false.
        assertFalse(BubblePolicy.previewEligible(true, true, true, true, true, true, true));
        // A true first argument with -1, -1 is ready; 3 in the second position, or a false first
        // argument, is not.
        assertTrue(BubblePolicy.captureReady(true, -1, -1));
        assertFalse(BubblePolicy.captureReady(true, 3, -1));
        assertFalse(BubblePolicy.captureReady(false, 0, 0));
        assertTrue(BubblePolicy.visible(true, true, false));
        // A number field with the password variation is blocked, the same as a text password.
        assertTrue(SpeechPolicy.blockedInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        // The lookup compares the provider id given here with a mixed-case Tamil tag and answers
        // no.
        assertFalse(SpeechPolicy.supportsProviderLanguage("xai", "TA-in"));
    }

    @Test public void selectionAndTextChangesThatCancel() {
        // A selection of -1, -1 cancels only when the fourth flag is false; a real cursor at 0, 0
        // never cancels here.
        assertTrue(BubblePolicy.selectionChangeCancels(-1, -1, true, false));
        assertFalse(BubblePolicy.selectionChangeCancels(-1, -1, true, true));
        assertFalse(BubblePolicy.selectionChangeCancels(0, 0, true, false));
        // Text changing in a field whose id differs from the dictation field's id is unrelated; a
        // null id, or a true third flag, makes it not count.
        assertTrue(BubblePolicy.unrelatedTextChange(false, true, false, true, "a:id/to", "a:id/subject"));
        assertFalse(BubblePolicy.unrelatedTextChange(false, true, false, true, "a:id/to", null));
        assertFalse(BubblePolicy.unrelatedTextChange(false, true, true, true, "a:id/to", "a:id/subject"));
    }

    @Test public void openingRefreshRunsABoundedSeries() {
        BubblePolicy.OpeningRefresh refresh = new BubblePolicy.OpeningRefresh();
        // A plain request schedules one refresh 48 ms away.
        refresh.request(false);
        assertEquals(48, refresh.nextDelay());
        // A true request starts the bounded series: 80, 160 and 320 ms, each double the last, then
        // -1 ends it and the refresh goes inactive.
        refresh.request(true);
        assertEquals(80, refresh.nextDelay());
        assertEquals(160, refresh.nextDelay());
        assertEquals(320, refresh.nextDelay());
        assertEquals(-1, refresh.nextDelay());
        assertFalse(refresh.active());
    }

    @Test public void positionsDockAndDragsLatch() {
        // The asserted values fit a fraction of the 1000-pixel span left when an 80-pixel bubble
        // sits in a 1080-pixel range: 5000 lands on pixel 500, and pixel 250 reads back as 2500.
        assertEquals(500, BubblePosition.coordinate(5000, 0, 1080, 80));
        // With a range equal to the bubble size there is no span to move in, and the answer is
        // SCALE.
        assertEquals(BubblePosition.SCALE, BubblePosition.fraction(10, 0, 80, 80));
        assertEquals(2500, BubblePosition.fraction(250, 0, 1080, 80));
        // Position 100 docks to side 0, while 500 docks to SCALE even though it lies left of the
        // range's midpoint 540.
        assertEquals(0, BubblePosition.dockSide(100, 0, 1080, 80));
        assertEquals(BubblePosition.SCALE, BubblePosition.dockSide(500, 0, 1080, 80));
        assertEquals(5, BubblePosition.clamp(1, 5, 2));

        // A drag needs more than 10 pixels of travel: moving 5 in each direction stays a tap, so
        // finish reports a tap.
        BubblePosition.Drag tap = new BubblePosition.Drag(10);
        tap.begin(100, 100, 0, 0);
        assertFalse(tap.move(105, 105));
        assertTrue(tap.finish());
        BubblePosition.Drag drag = new BubblePosition.Drag(10);
        drag.begin(100, 100, 0, 0);
        // Moving 50 pixels latches the drag; moving back to within 1 pixel of the start still
        // counts as a drag, x follows to 1 from the 0 origin, and finish is not a tap.
        assertTrue(drag.move(150, 100));
        assertTrue(drag.move(101, 100));
        assertEquals(1, drag.x());
        assertFalse(drag.finish());
    }

    @Test public void pillPhasesAndASinglePaste() {
        BubblePillState pill = new BubblePillState();
        // A second begin while a turn is live is refused with -1.
        int turn = pill.begin();
        assertEquals(-1, pill.begin());
        assertTrue(pill.recognized(turn));
        assertEquals(BubblePillState.Phase.READY, pill.phase());
        // Recognition alone gives READY without a paste; only after tick moves the pill to
        // PROCESSING can the turn claim its paste, and only once.
        assertFalse(pill.claimPaste(turn));
        assertTrue(pill.tick());
        assertEquals(BubblePillState.Phase.PROCESSING, pill.phase());
        assertTrue(pill.claimPaste(turn));
        assertFalse(pill.claimPaste(turn));

        pill.cancel();
        // After cancel a new turn begins; ticking before recognition gives FINISHING, the old
        // turn's result is ignored, and the new turn's result moves to PROCESSING.
        int next = pill.begin();
        assertTrue(pill.tick());
        assertEquals(BubblePillState.Phase.FINISHING, pill.phase());
        assertFalse(pill.recognized(turn));
        assertTrue(pill.recognized(next));
        assertEquals(BubblePillState.Phase.PROCESSING, pill.phase());
        // Cancel ends the current turn, so it no longer counts as current.
        pill.cancel();
        assertFalse(pill.current(next));
    }

    @Test public void navigationDestinationsAndSetupOrder() {
        assertEquals("Writing style", AuraNavigation.title("style_options"));
        // Unknown destinations fall back to the app title.
        assertEquals("Framilton Flow", AuraNavigation.title("unknown"));
        // Leaving dictionary for settings returns home, settings returns to dictionary, plans
        // returns to account, and the wizard with no prior screen returns to styles.
        assertEquals("home", AuraNavigation.returnDestination("dictionary", "settings"));
        assertEquals("dictionary", AuraNavigation.returnDestination("settings", "dictionary"));
        assertEquals("account", AuraNavigation.returnDestination("plans", "plans"));
        assertEquals("styles", AuraNavigation.returnDestination("wizard", null));
        // With the first flag true, setup and composer are kept and plans falls back to home; with
        // it false, every start goes to setup.
        assertEquals("setup", AuraNavigation.initialDestination(true, "setup"));
        assertEquals("composer", AuraNavigation.initialDestination(true, "composer"));
        assertEquals("home", AuraNavigation.initialDestination(true, "plans"));
        assertEquals("setup", AuraNavigation.initialDestination(false, "composer"));
        // The three flags are checked in order: microphone first, then the bubble, then the speech
        // provider, and only when all are true comes the practice field.
        assertEquals("Allow microphone", AuraNavigation.setupAction(false, false, false));
        assertEquals("Enable Framilton Flow bubble", AuraNavigation.setupAction(true, false, false));
        assertEquals("Choose speech provider", AuraNavigation.setupAction(true, true, false));
        assertEquals("Try a practice field", AuraNavigation.setupAction(true, true, true));
        assertFalse(AuraNavigation.bubbleReady(true, true, false));
        // Microphone settings are needed for true, false but not for false, false.
        assertTrue(AuraNavigation.needsMicrophoneSettings(true, false));
        assertFalse(AuraNavigation.needsMicrophoneSettings(false, false));
    }
}
