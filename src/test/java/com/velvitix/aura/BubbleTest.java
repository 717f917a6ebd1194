/*
 * Drives AuraAccessService as Android would, with FocusShadow answering window and focus lookups
 * from a one-window tree that node() builds. The focused node's paste action inserts the clipboard
 * into a real EditText, so each test reads what the service pasted from that field. Setup builds
 * the field node before connecting, so the shadow already holds the windows when
 * onServiceConnected runs; later node() calls swap the windows on the live shadow, and a focus
 * event makes the service look again. Bubble state is read by reflection through the overlay and
 * pill fields, and idle() runs the main looper so posted work finishes before asserts.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The bubble as Android drives it; the host's focus lookup, which Robolectric lacks, is FocusShadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BubbleTest.FocusShadow.class)
public class BubbleTest {
    /** Answers input focus from the windows the test set, as the system's accessibility connection would. */
    @Implements(AccessibilityService.class)
    public static class FocusShadow extends ShadowAccessibilityService {
        /**
         * Empty until setWindows, so a lookup before any window is set finds nothing.
         */
        private List<AccessibilityWindowInfo> current = Collections.emptyList();

        @Override public void setWindows(List<AccessibilityWindowInfo> windows) { current = windows; }

        /** Copies, since the service recycles what it is given. */
        @Implementation @Override protected List<AccessibilityWindowInfo> getWindows() {
            // AccessibilityWindowInfo.obtain(window) makes a fresh copy each call, so the service
            // can recycle what it gets without touching the test's windows.
            List<AccessibilityWindowInfo> copies = new java.util.ArrayList<>();
            for (AccessibilityWindowInfo window : current) copies.add(AccessibilityWindowInfo.obtain(window));
            return copies;
        }

        /**
         * The focus type is ignored: the first focused direct child of a focused window's root is
         * returned, and null means the service sees no focused field.
         */
        @Implementation protected AccessibilityNodeInfo findFocus(int focus) {
            for (AccessibilityWindowInfo window : current)
                if (window.isFocused() && window.getRoot() != null) {
                    AccessibilityNodeInfo root = window.getRoot();
                    for (int index = 0; index < root.getChildCount(); index++)
                        if (root.getChild(index).isFocused()) return root.getChild(index);
                }
            return null;
        }
    }

    AuraAccessService service;
    EditText text;
    AccessibilityNodeInfo field;
    AuraStore store;

    /**
     * The microphone permission and the installed recognizer come before connect, and the field
     * node is built while service is still null, so node() skips the shadow update and connect()
     * passes the windows instead.
     */
    @Before public void focusedField() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivityTest.recognizerInstalled();
        text = new EditText(host);
        store = new AuraStore(host);
        field = node("com.example.notes", "com.example.notes:id/message", InputType.TYPE_CLASS_TEXT);
        service = connect();
    }

    @After public void disconnect() { service.onDestroy(); }

    /**
     * Builds one focused application window with id 7 whose root holds a single editable, enabled,
     * focused child carrying the given package, id and input type.
     */
    AccessibilityNodeInfo node(String pkg, String id, int inputType) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setFocused(true);
        shadowOf(window).setId(7);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(root).setAccessibilityWindowInfo(window);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setViewIdResourceName(id);
        node.setEditable(true);
        node.setEnabled(true);
        node.setFocused(true);
        node.setInputType(inputType);
        // The password flag follows the variation bit, so TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD yields a password node.
        node.setPassword((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        // The cursor sits at the start of the empty field.
        node.setTextSelection(0, 0);
        shadowOf(node).setAccessibilityWindowInfo(window);
        // The host app pastes the clipboard into the real field.
        shadowOf(node).setOnPerformActionListener((action, arguments) -> {
            // Only paste is handled; every other action reports failure.
            if (action != AccessibilityNodeInfo.ACTION_PASTE) return false;
            ClipboardManager clipboard = text.getContext().getSystemService(ClipboardManager.class);
            // Inserts at the EditText's cursor, or at 0 when it has no selection and
            // getSelectionStart returns -1.
            text.getText().insert(text.getSelectionStart() < 0 ? 0 : text.getSelectionStart(),
                    clipboard.getPrimaryClip().getItemAt(0).getText());
            return true;
        });
        shadowOf(root).addChild(node);
        shadowOf(window).setRoot(root);
        // Once connected, the live shadow gets the new windows, so the next focus lookup sees this
        // node.
        windows = Collections.singletonList(window);
        if (service != null) ((FocusShadow) org.robolectric.shadow.api.Shadow.extract(service)).setWindows(windows);
        return node;
    }

    /**
     * Null until the first node() call, which runs before connect() reads it.
     */
    private List<AccessibilityWindowInfo> windows;

    private AuraAccessService connect() {
        AuraAccessService connected = Robolectric.setupService(AuraAccessService.class);
        ((FocusShadow) org.robolectric.shadow.api.Shadow.extract(connected)).setWindows(windows);
        // Invoked by reflection because Robolectric's setupService does not connect an
        // accessibility service; idling then lets the service put up its bubble.
        ReflectionHelpers.callInstanceMethod(connected, "onServiceConnected");
        idle();
        return connected;
    }

    /**
     * Runs main-looper work scheduled within the next second, which covers the delayed refreshes
     * and pill ticks these tests wait on.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    View overlay() {
        // Null whenever the service has removed its bubble, which the refusal tests assert.
        return ReflectionHelpers.getField(service, "overlay");
    }

    private View control(String description) {
        List<View> found = new java.util.ArrayList<>();
        // Matches on content description, and get(0) throws when no control carries that
        // description.
        overlay().findViewsWithText((java.util.ArrayList<View>) found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Tapping the bubble starts a turn, the finish control stops listening, and the recognizer
     * then delivers the words; the final idle lets processing and the paste finish.
     */
    void dictate(String words) {
        overlay().performClick();
        idle();
        control("Finish and insert dictation").performClick();
        MainActivityTest.recognize(words);
        idle();
    }

    @Test public void tapRecordTickPastesProcessedTextAndKeepsTheTurn() {
        assertNotNull(overlay());
        // Cleanup plus the dictionary entry drops "um", capitalizes, maps asha to Asha and ends
        // with a period, and the result also lands in history.
        store.setFlag("cleanup", true);
        org.json.JSONObject payload = store.cloudPayload();
        try { payload.getJSONObject("dictionary").put("asha", "Asha"); } catch (org.json.JSONException e) { throw new AssertionError(e); }
        store.applyPayload(payload);
        dictate("um send the report to asha");
        assertEquals("Send the report to Asha.", text.getText().toString());
        assertTrue(store.history().toString().contains("Send the report to Asha."));
    }

    @Test public void cancelDiscardsTheDictation() {
        overlay().performClick();
        idle();
        // Cancelling returns the pill to IDLE, keeps the bubble up and pastes nothing.
        control("Cancel and discard dictation").performClick();
        idle();
        assertEquals(BubblePillState.Phase.IDLE,
                ((BubblePillState) ReflectionHelpers.getField(service, "pill")).phase());
        assertNotNull(overlay());
        assertEquals("", text.getText().toString());
    }

    @Test public void passwordAndUnfocusedFieldsAreRefusedWithTheNotice() {
        View bubble = overlay();
        node("com.example.notes", "com.example.notes:id/pin",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The focused field is a password, so the tap is refused with the notice, and after idling
        // the bubble is gone.
        bubble.performClick();
        assertEquals("Select an editable, non-password field first, then tap Framilton Flow.",
                ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(overlay());

        // A normal field plus a focus event brings the bubble back; unfocusing that field makes
        // the next tap refused again.
        field = node("com.example.notes", "com.example.notes:id/message", InputType.TYPE_CLASS_TEXT);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        idle();
        bubble = overlay();
        field.setFocused(false);
        ShadowToast.reset();
        bubble.performClick();
        assertEquals("Select an editable, non-password field first, then tap Framilton Flow.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test public void aiRewriteGoesThroughTheProviderAndIsPasted() throws Exception {
        // With AI on, bubble_fast off and a provider key stored, processing goes through the local
        // server's responses path.
        StandInServer.start();
        store.setFlag("ai", true);
        store.setFlag("bubble_fast", false);
        store.setProviderKey("openai", "sk-test-key");
        int before = StandInServer.calls("/v1/responses");
        dictate("the build passed on both machines");
        // Polls up to 100 times 50 ms, about five seconds, since the reply arrives off the main
        // looper.
        for (int wait = 0; wait < 100 && text.length() == 0; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("The build passed on both machines.", text.getText().toString());
        // Exactly one request reached the responses path for this dictation.
        assertEquals(before + 1, StandInServer.calls("/v1/responses"));
    }

    @Test public void untranslatedTamilIsHeldForLastDictation() {
        store.setFlag("translate_tamil", true);
        // With translation on, Tamil script that is not translated is not pasted; the raw words
        // are kept as the last dictation and the notice says where to find them.
        dictate("நாளை சந்திப்போம்");
        assertEquals("", text.getText().toString());
        assertEquals("நாளை சந்திப்போம்", store.lastDictation().optString("raw"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Settings → Last dictation"));
    }

    @Test public void onlyTheAppsPracticeFieldsAcceptTheBubble() {
        String own = service.getPackageName();
        // A practice field in the service's own package keeps the bubble, while the cloud password
        // field in that package removes it.
        node(own, service.getResources().getResourceName(R.id.practice_email), InputType.TYPE_CLASS_TEXT);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        idle();
        assertNotNull(overlay());
        node(own, own + ":id/cloud_password", InputType.TYPE_CLASS_TEXT);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        idle();
        assertNull(overlay());
    }

    @Test public void dragDocksMoveActionsMoveAndThePositionSurvivesAReconnect() {
        View bubble = overlay();
        WindowManager.LayoutParams start = (WindowManager.LayoutParams) bubble.getLayoutParams();
        float x = start.x + 10, y = start.y + 10;
        // The finger starts 10 pixels inside the bubble and is dragged to x 60 and 300 pixels up
        // before release; the bubble docks so that stored x becomes 0.
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 60, y - 300, 0));
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 60, y - 300, 0));
        idle();
        assertEquals(0, store.number("bubble_position_x", -1));
        int docked = ((WindowManager.LayoutParams) overlay().getLayoutParams()).y;

        // The action id used here moves the bubble so that stored x becomes 10000; the next id
        // asserted here moves it up from the docked y.
        overlay().performAccessibilityAction(40962, null);
        idle();
        assertEquals(10000, store.number("bubble_position_x", -1));
        overlay().performAccessibilityAction(40963, null);
        idle();
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertTrue(moved.y < docked);

        // A fresh connection reads the stored position back, giving the same x and y as before the
        // disconnect.
        service.onDestroy();
        service = connect();
        WindowManager.LayoutParams restored = (WindowManager.LayoutParams) overlay().getLayoutParams();
        assertEquals(moved.x, restored.x);
        assertEquals(moved.y, restored.y);
    }
}
