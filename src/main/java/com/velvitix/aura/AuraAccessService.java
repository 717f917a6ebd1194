/*
 * Runs an accessibility service that floats a draggable dictation bubble over other apps whenever
 * a focused input field or an on-screen keyboard is present. Tapping the compact bubble captures
 * the focused input node as the target and starts a SpeechSession, and the overlay expands into a
 * pill with cancel, level and tick controls driven by BubblePillState phases. Recognized text is
 * processed locally, or rewritten through AuraWriter when fast mode is off or translation is
 * requested. The text is then saved for recovery, put on the clipboard and pasted with
 * ACTION_PASTE. The target is re-validated against its captured snapshot before each of these
 * steps, and the turn token makes callbacks from an abandoned dictation do nothing. Visibility is
 * re-checked from accessibility events and from a main-thread poll paced by
 * BubblePolicy.OpeningRefresh, and the bubble's docked position is kept as anchors persisted in
 * AuraStore.
 */
package com.velvitix.aura;

import android.accessibilityservice.AccessibilityService;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class AuraAccessService extends AccessibilityService {
    private static final String TAG = "AuraAccess";
    /**
     * Set true in onServiceConnected and false in onDestroy and onUnbind; focus lookups, keyboard
     * detection and the visibility poll all stop working while it is false.
     */
    private static volatile boolean connected;
    private AuraStore store;
    private AuraWriter writer;
    private SpeechSession speech;
    private WindowManager windows;
    private View overlay;
    private View tick;
    private ProgressBar processing;
    private BubbleVisualizer visualizer;
    /**
     * Window layout of the current overlay, rebuilt by showOverlay; its x and y are then changed
     * in place by constrainOverlay and moveOverlay.
     */
    private WindowManager.LayoutParams position;
    /**
     * While a drag is active, visibility updates, polling and accessibility events for an idle
     * pill are suppressed so the bubble is not rebuilt under the finger.
     */
    private BubblePosition.Drag drag;
    private ValueAnimator dockAnimator;
    /**
     * Captured once at ACTION_DOWN so the whole gesture clamps against the same rectangles, even
     * if the keyboard changes mid-drag.
     */
    private Rect dragBounds;
    private Rect dragFullBounds;
    /**
     * Coalesces many ACTION_MOVE events into at most one overlay move per animation frame.
     */
    private boolean dragFramePending;
    /**
     * True when the current overlay is the wide recording pill, false for the compact round
     * button.
     */
    private boolean expanded;
    private boolean destroyed;
    private final BubblePillState pill = new BubblePillState();
    /**
     * Token from pill.begin(); callbacks pass it back, and pill.current(request) turns stale
     * results into no-ops.
     */
    private int turn;
    /**
     * Unprocessed recognition text, kept for the writer and for the recovery and history records.
     */
    private String raw = "";
    /**
     * Last logged readiness bitmask (0 to 3); the initial -1 matches no real value, so the first
     * check always logs.
     */
    private int contextReadiness = -1;
    /**
     * Node captured at tap time and owned by this service; releaseTarget recycles it.
     */
    private AccessibilityNodeInfo target;
    /**
     * Snapshot taken at capture; validTarget compares the live node and the current focus against
     * these values.
     */
    private String targetPackage, targetViewId;
    private int targetWindow, selectionStart, selectionEnd;
    /**
     * Anchors are in 0..SCALE units rather than pixels, converted per layout by
     * BubblePosition.coordinate so the position survives screen-size and keyboard changes.
     */
    private int anchorX = BubblePosition.SCALE, anchorY = BubblePosition.SCALE;
    /**
     * Union of input-method window bounds written by keyboardVisible and read by
     * usableBounds(true).
     */
    private final Rect keyboardBounds = new Rect();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Supplies the delays of the visibility poll; a negative delay ends polling until the next
     * request.
     */
    private final BubblePolicy.OpeningRefresh openingRefresh = new BubblePolicy.OpeningRefresh();
    /**
     * Keeps at most one visibilityCheck posted on the main handler.
     */
    private boolean visibilityPending;
    static boolean isConnected() { return connected; }
    private static void diagnostic(String event) { Log.i(TAG, event); }
    /**
     * Self-rescheduling poll; the loop stops when scheduleVisibilityCheck declines, such as a
     * negative delay, a drag or a disconnect.
     */
    private final Runnable visibilityCheck = () -> {
        updateVisibility();
        scheduleVisibilityCheck();
    };
    /**
     * The pending flag is cleared first so a later ACTION_MOVE can post the next frame.
     */
    private final Runnable dragFrame = () -> {
        dragFramePending = false;
        if (drag != null && drag.active() && dragBounds != null)
            moveOverlay(drag.x(), drag.y(), dragBounds);
    };

    /**
     * Order matters: the store must exist before the anchors are read, and connected must be true
     * before updateVisibility, which otherwise tears the overlay down.
     */
    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        store = new AuraStore(this);
        // The horizontal anchor snaps to an edge: a stored 3000 gives 0 (left side), a stored 7000
        // gives SCALE (right side); the vertical anchor keeps its stored value.
        anchorX = store.number("bubble_position_x", BubblePosition.SCALE) < 5000 ? 0 : BubblePosition.SCALE;
        anchorY = store.number("bubble_position_y", BubblePosition.SCALE);
        drag = new BubblePosition.Drag(ViewConfiguration.get(this).getScaledTouchSlop());
        windows = getSystemService(WindowManager.class);
        writer = new AuraWriter(this, 2500);
        speech = new SpeechSession(this, new SpeechSession.Callback() {
            @Override public void onState(String value) {
                // Any state other than "Listening" empties the level display; render then
                // refreshes the tick button for the new phase.
                if (!"Listening".equals(value) && visualizer != null) visualizer.clear();
                render();
            }
            @Override public void onPartial(String value) { }
            @Override public void onLevel(float level) {
                // Microphone levels are drawn only while recording, so late level callbacks cannot
                // animate the processing stage.
                if (pill.phase() == BubblePillState.Phase.RECORDING && visualizer != null)
                    visualizer.setLevel(level);
            }
            // Passes the current turn; finishRecognition still checks it against the pill, so a
            // result from a cancelled turn is dropped.
            @Override public void onResult(String value) { finishRecognition(value, turn); }
            @Override public void onError(String message) {
                diagnostic("recognition_error");
                // Resets only while a dictation is in progress, which avoids a second toast for an
                // error arriving after a reset.
                if (pill.phase() != BubblePillState.Phase.IDLE) reset(message);
            }
        });
        diagnostic("service_connected");
        connected = true;
        // Starts the opening refresh so the first polls find a field or keyboard that is already
        // on screen.
        openingRefresh.request(true);
        updateVisibility();
        scheduleVisibilityCheck();
    }

    private int dp(float value) { return AuraUi.dp(this, value); }

    private boolean acceptable(AccessibilityNodeInfo node) {
        return acceptable(node, true);
    }

    /**
     * Combines editability, enablement, focus, non-password, an allowed input type, a known
     * package and own-app rules; with requireSelection it also needs BubblePolicy.captureReady on
     * the selection indices. updateVisibility passes false so the bubble can appear before a
     * selection is ready.
     */
    private boolean acceptable(AccessibilityNodeInfo node, boolean requireSelection) {
        if (node == null) return false;
        boolean preview = BubblePolicy.previewEligible(node.isEditable(), node.isEnabled(),
                node.isFocused(), node.isPassword(),
                !SpeechPolicy.blockedInputType(node.getInputType()),
                node.getPackageName() != null, allowedOwnNode(node));
        return preview && (!requireSelection || BubblePolicy.captureReady(preview,
                node.getTextSelectionStart(), node.getTextSelectionEnd()));
    }

    /**
     * Nodes from other packages always pass; nodes from this app pass only when
     * BubblePolicy.ownPractice approves their view id.
     */
    private boolean allowedOwnNode(AccessibilityNodeInfo node) {
        return !getPackageName().equals(packageOf(node))
                || BubblePolicy.ownPractice(packageOf(node), getPackageName(),
                        node.getViewIdResourceName());
    }

    /**
     * Returns an empty string for a null node or package so equals comparisons never throw.
     */
    private static String packageOf(AccessibilityNodeInfo node) {
        return node != null && node.getPackageName() != null
                ? node.getPackageName().toString() : "";
    }

    private static void recycle(AccessibilityNodeInfo node) { if (node != null) node.recycle(); }

    /**
     * Logs the reason and returns false, so callers can write return rejectedTarget(...).
     */
    private boolean rejectedTarget(String reason) {
        diagnostic(reason);
        return false;
    }

    private AccessibilityNodeInfo focusedInput() {
        return focusedInput(true);
    }

    /**
     * Starts from the global input focus, then walks focused application windows; if that node
     * fails the checks or belongs to another window or package, it re-queries focus from the
     * window's root. Only a matched node is returned, and the caller owns and must recycle it.
     */
    private AccessibilityNodeInfo focusedInput(boolean requireSelection) {
        if (!connected) return null;
        AccessibilityNodeInfo fallback = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        boolean matched = false;
        List<AccessibilityWindowInfo> currentWindows = null;
        try {
            currentWindows = getWindows();
            for (AccessibilityWindowInfo current : currentWindows) {
                if (current.getType() != AccessibilityWindowInfo.TYPE_APPLICATION
                        || !current.isFocused()) continue;
                AccessibilityNodeInfo root = current.getRoot();
                // A root whose window id differs from its window cannot vouch for the focus, so
                // the window is skipped.
                if (root == null || root.getWindowId() != current.getId()) {
                    recycle(root);
                    continue;
                }
                try {
                    if (!acceptable(fallback, requireSelection)
                            || current.getId() != fallback.getWindowId()
                            || !packageOf(root).equals(packageOf(fallback))) {
                        recycle(fallback);
                        // Cleared before the re-query so that, if findFocus throws, the finally
                        // block does not recycle the already recycled node.
                        fallback = null;
                        fallback = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    }
                    matched = acceptable(fallback, requireSelection)
                            && current.getId() == fallback.getWindowId()
                            && root.getWindowId() == fallback.getWindowId()
                            && packageOf(root).equals(packageOf(fallback));
                } finally { recycle(root); }
                // Returning here still runs the outer finally, which recycles the window list but
                // keeps fallback because matched is true.
                if (matched) return fallback;
            }
        } finally {
            if (currentWindows != null)
                for (AccessibilityWindowInfo current : currentWindows) current.recycle();
            // Any unmatched node, including the initial global focus, is recycled here, so a null
            // result leaks no node.
            if (!matched) recycle(fallback);
        }
        return null;
    }

    /**
     * Releases any previous target, then takes ownership of the focused node and snapshots its
     * window, package, view id and selection.
     */
    private boolean captureTarget() {
        releaseTarget();
        AccessibilityNodeInfo focused = null;
        try {
            focused = focusedInput();
            if (focused == null)
                return rejectedTarget("target_rejected: input_metadata_or_window");
            target = focused;
            // Nulled after handing the node to target so the finally block does not recycle the
            // node now held in target.
            focused = null;
            targetPackage = packageOf(target);
            targetWindow = target.getWindowId();
            targetViewId = target.getViewIdResourceName();
            selectionStart = target.getTextSelectionStart();
            selectionEnd = target.getTextSelectionEnd();
        } catch (RuntimeException ignored) {
            // A failure mid-snapshot drops the half-filled target so later checks see no target.
            releaseTarget();
            return rejectedTarget("target_rejected: capture_unavailable");
        } finally { recycle(focused); }
        return true;
    }

    /**
     * Two stages: first refresh the stored node and compare it with the snapshot, then re-query
     * the current focus and require the same node with identical metadata. Moving the cursor from
     * 5,5 to 6,6 fails either stage. Callers perform the reset; this method only logs and answers.
     */
    private boolean validTarget() {
        if (target == null) return false;
        AccessibilityNodeInfo focused = null;
        try {
            if (!target.refresh() || !acceptable(target)
                    || target.getWindowId() != targetWindow
                    || !Objects.equals(targetViewId, target.getViewIdResourceName())
                    || !targetPackage.equals(packageOf(target))
                    || target.getTextSelectionStart() != selectionStart
                    || target.getTextSelectionEnd() != selectionEnd)
                return rejectedTarget("target_rejected: target_changed");
            focused = focusedInput();
            if (focused == null)
                return rejectedTarget("target_rejected: input_metadata_or_window");
            // target.equals(focused) checks identity of the underlying view; the field comparisons
            // add the window, package and selection checks.
            boolean verified = target.equals(focused)
                    && targetWindow == focused.getWindowId()
                    && targetPackage.equals(packageOf(focused))
                    && Objects.equals(targetViewId, focused.getViewIdResourceName())
                    && selectionStart == focused.getTextSelectionStart()
                    && selectionEnd == focused.getTextSelectionEnd();
            return verified || rejectedTarget("target_rejected: input_focus_changed");
        } catch (RuntimeException ignored) {
            return rejectedTarget("target_rejected: validation_unavailable");
        } finally { recycle(focused); }
    }

    /**
     * The selection and window snapshot stay as they are, but every reader checks target for null
     * first.
     */
    private void releaseTarget() {
        recycle(target);
        target = null;
        targetViewId = null;
        targetPackage = null;
    }

    /**
     * pill.cancel invalidates the current turn, so speech or writer callbacks still in flight are
     * ignored.
     */
    private void cancelWork() {
        pill.cancel();
        if (speech != null) speech.cancel();
        if (writer != null) writer.cancel();
    }

    /**
     * Tears down the dictation and then lets updateVisibility show the compact bubble or hide it;
     * after destruction the overlay is simply removed. A null message, as from the cancel button,
     * shows no toast.
     */
    private void reset(String message) {
        cancelVisibilityChecks();
        if (pill.phase() != BubblePillState.Phase.IDLE) diagnostic("dictation_reset");
        cancelWork();
        releaseTarget();
        raw = "";
        if (visualizer != null) visualizer.clear();
        if (destroyed || windows == null) removeOverlay();
        else updateVisibility();
        if (message != null) notice(message);
    }

    private void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Acts only from IDLE so repeated taps cannot start overlapping dictations.
     */
    private void compactTap() {
        diagnostic("bubble_tap");
        if (pill.phase() != BubblePillState.Phase.IDLE) return;
        if (!captureTarget()) {
            notice("Select an editable, non-password field first, then tap Framilton Flow.");
            updateVisibility();
            return;
        }
        raw = "";
        // Clears leftover text before the new turn, so recovery never mixes two dictations.
        turn = pill.begin();
        showOverlay(true);
        // showOverlay can cancel the work if adding the window fails, so speech starts only if
        // this turn is still current.
        if (pill.current(turn)) {
            diagnostic("pill_record_start");
            speech.start();
        }
    }

    /**
     * Validation comes first so a changed field resets instead of advancing the pill.
     */
    private void commit() {
        diagnostic("tick_tap");
        if (!validTarget()) {
            reset("Field changed. Select the intended field and start again.");
            return;
        }
        // Read before tick() because tick changes the phase; from RECORDING, stopping speech leads
        // to onResult and finishRecognition, while in other phases tick accepts, writing starts
        // directly.
        BubblePillState.Phase previous = pill.phase();
        if (!pill.tick()) return;
        render();
        if (previous == BubblePillState.Phase.RECORDING) speech.stop();
        else prepareWriting(turn);
    }

    /**
     * Drops stale results, resets on a changed field or blank text, and stores the text; writing
     * starts here only when the pill has moved to PROCESSING, otherwise it waits for the tick to
     * call prepareWriting.
     */
    private void finishRecognition(String value, int request) {
        diagnostic("recognition_result");
        if (!pill.current(request)) return;
        if (!validTarget()) {
            reset("Field changed. Recording discarded; start again in the intended field.");
            return;
        }
        if (value == null || value.trim().isEmpty()) {
            reset("No speech recognized. Tap Framilton Flow to try again.");
            return;
        }
        if (!pill.recognized(request)) return;
        raw = value;
        if (visualizer != null) visualizer.clear();
        render();
        if (pill.phase() == BubblePillState.Phase.PROCESSING) prepareWriting(request);
    }

    /**
     * Reads settings with defaults, processes the text locally, then either inserts it at once
     * (fast path) or asks the writer for a rewrite whose callback inserts or holds it.
     */
    private void prepareWriting(int request) {
        if (!pill.current(request) || pill.phase() != BubblePillState.Phase.PROCESSING) return;
        if (!validTarget()) {
            reset("Field changed. Start again in the intended field.");
            return;
        }
        String language = "en-IN";
        String style = "original";
        String fallback = raw;
        boolean fast = true;
        boolean translate = false;
        try {
            language = store.language();
            // The style is chosen per category derived from the target package and view id.
            style = store.style(BubblePolicy.category(targetPackage, getPackageName(), targetViewId));
            fallback = TextProcessor.process(raw, language, style, store.flag("cleanup", true),
                    store.dictionary(), store.flag("snippets_enabled", true)
                            ? store.snippets() : Collections.emptyMap());
            fast = store.flag("bubble_fast", true);
            translate = store.flag("translate_tamil", false)
                    && TranslationGuard.hasTamil(fallback) && !"original".equals(style);
            // Translation needs the writer, so it always disables the fast path.
            if (translate) fast = false;
        } catch (RuntimeException ignored) { }
        if (fast) {
            diagnostic("rewrite_local");
            insertDraft(request, fallback);
            return;
        }
        // Final copies for the callback, which may run after raw or the settings change.
        final String inserted = fallback;
        final boolean translateFinal = translate;
        try {
            // An empty or null rewrite falls back to the locally processed text; shouldHold
            // decides when a translation request must not paste untranslated text.
            writer.rewrite(raw, fallback, language, style, (written, aiUsed, cloudFailed) -> {
                if (pill.current(request)) {
                    diagnostic(aiUsed ? "rewrite_ai" : "rewrite_local");
                    if (TranslationGuard.shouldHold(translateFinal, aiUsed, written))
                        holdTranslation(request, inserted);
                    else
                        insertDraft(request, written == null || written.trim().isEmpty() ? inserted : written);
                }
            });
        } catch (RuntimeException failure) {
            // If the writer throws before calling back, the local text is used, or held when
            // translation was requested.
            if (translateFinal) holdTranslation(request, inserted);
            else insertDraft(request, inserted);
        }
    }

    /**
     * Saves the raw and processed text for recovery and pastes nothing, so untranslated text never
     * reaches the field.
     */
    private void holdTranslation(int request, String fallback) {
        if (destroyed || !pill.current(request)) return;
        try {
            store.saveBubbleRecovery(raw, fallback);
            reset("English translation unavailable. Nothing pasted. Recover the original in Framilton Flow → Settings → Last dictation.");
        } catch (RuntimeException ignored) {
            notice("English translation unavailable. Nothing pasted, and recovery could not be saved. Keep this session open and check device storage.");
        }
    }

    /**
     * Order: validate, claim the paste for this turn, save recovery and history, write the
     * clipboard, validate again, then paste. The second check covers focus changes during the
     * storage and clipboard work.
     */
    private void insertDraft(int request, String value) {
        if (destroyed || !pill.current(request) || value == null || value.isEmpty()) return;
        if (!validTarget()) {
            reset("Field or cursor changed. Start again in the intended field.");
            return;
        }
        // The pill refuses the claim when this turn may not paste, and then nothing is written
        // anywhere.
        if (!pill.claimPaste(request)) return;
        diagnostic("paste_claimed");
        boolean recovered = true;
        // Storage failures are tolerated; they only change which message the user sees.
        try { store.saveBubbleRecovery(raw, value); } catch (RuntimeException ignored) {
            recovered = false;
        }
        try { store.saveTurn(raw, value); } catch (RuntimeException ignored) { }
        ClipboardManager clipboard;
        try {
            clipboard = getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText("Framilton Flow dictation", value));
        } catch (RuntimeException failure) {
            reset(recovered ? "Clipboard unavailable. Recover your words in Framilton Flow."
                    : "Clipboard and recovery unavailable. Check Framilton Flow storage.");
            return;
        }
        if (!validTarget()) {
            reset(recovered ? "Field changed. Words saved in Framilton Flow; paste was not attempted."
                    : "Field changed. Words are on your clipboard; recovery unavailable.");
            return;
        }
        boolean pasted;
        // ACTION_PASTE inserts the clipboard content at the captured selection; a false result or
        // an exception counts as unconfirmed.
        try { pasted = target.performAction(AccessibilityNodeInfo.ACTION_PASTE); }
        catch (RuntimeException ignored) { pasted = false; }
        diagnostic(pasted ? "paste_action_accepted" : "paste_action_unconfirmed");
        // Pasted with recovery saved gives no toast; each other pasted and recovered combination
        // picks a message telling the user where the words are.
        reset(pasted ? recovered ? null
                        : "Paste requested. Recovery unavailable; check Framilton Flow storage."
                : recovered ? "Paste unconfirmed. Check the field; recover your words in Framilton Flow. Framilton Flow will not retry."
                        : "Paste unconfirmed. Check the field; words are on your clipboard. Framilton Flow will not retry.");
    }

    /**
     * Ignores events during an idle drag and events from the bubble's own window, then resets a
     * held dictation when the target's text or selection changes for reasons tied to it.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (destroyed || store == null || event == null) return;
        if (pill.phase() == BubblePillState.Phase.IDLE && drag != null && drag.active()) return;
        if (isOverlayEvent(event)) return;
        // Only selection changes in the target's window are considered; selectionChangeCancels
        // weighs the snapshot selection and whether the change is unrelated.
        if (target != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
                && event.getWindowId() == targetWindow
                && BubblePolicy.selectionChangeCancels(selectionStart, selectionEnd, true,
                        unrelatedTextChange(event))) {
            reset("Cursor changed. Recording discarded; start again in the intended field.");
        } else if (target != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                && event.getWindowId() == targetWindow && !unrelatedTextChange(event)) {
            reset("Field text changed. Recording discarded; start again in the intended field.");
        } else if (target != null && !validTarget()) {
            reset("Field or cursor changed. Recording discarded; start again in the intended field.");
        }
        // With a target, visibility is checked at once; without one, the event only feeds the
        // paced poll.
        if (target != null) {
            updateVisibility();
        } else {
            int type = event.getEventType();
            // Focus, click and window events restart the opening refresh.
            openingRefresh.request(type == AccessibilityEvent.TYPE_VIEW_FOCUSED
                    || type == AccessibilityEvent.TYPE_VIEW_CLICKED
                    || type == AccessibilityEvent.TYPE_WINDOWS_CHANGED
                    || type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            scheduleVisibilityCheck();
        }
    }

    /**
     * Skips when a check is already pending, during a drag, or after destruction; a disconnect
     * cancels polling outright.
     */
    private void scheduleVisibilityCheck() {
        if (store == null || !connected) {
            cancelVisibilityChecks();
            return;
        }
        if (visibilityPending || destroyed || (drag != null && drag.active())) return;
        int delay = openingRefresh.nextDelay();
        if (delay < 0) return;
        visibilityPending = true;
        main.postDelayed(visibilityCheck, delay);
    }

    private void cancelVisibilityChecks() {
        openingRefresh.cancel();
        main.removeCallbacks(visibilityCheck);
        visibilityPending = false;
    }

    /**
     * Refreshes the event source and lets BubblePolicy decide; a missing source or a failure
     * answers false, so the change is treated as related and the dictation resets.
     */
    private boolean unrelatedTextChange(AccessibilityEvent event) {
        AccessibilityNodeInfo source = null;
        try {
            source = event.getSource();
            return source != null && source.refresh()
                    && BubblePolicy.unrelatedTextChange(target.equals(source), source.isEditable(),
                            source.isFocused(),
                            source.getWindowId() == targetWindow
                                    && targetPackage.equals(packageOf(source)),
                            targetViewId, source.getViewIdResourceName());
        } catch (RuntimeException provenanceUnavailable) {
            return false;
        } finally { recycle(source); }
    }

    /**
     * Compares the event's window with the overlay's window; a negative id means the overlay is
     * not attached, so no event matches.
     */
    private boolean isOverlayEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo node = null;
        try {
            if (overlay == null) return false;
            node = overlay.createAccessibilityNodeInfo();
            return node != null && node.getWindowId() >= 0
                    && event.getWindowId() == node.getWindowId();
        } catch (RuntimeException ignored) {
            return false;
        }
        finally { recycle(node); }
    }

    /**
     * Clears the pending poll first, because this call is itself the check, and visibilityCheck
     * schedules the next one afterwards.
     */
    private void updateVisibility() {
        main.removeCallbacks(visibilityCheck);
        visibilityPending = false;
        if (destroyed || store == null || windows == null || (drag != null && drag.active())) return;
        // When disconnected, any dictation and the overlay are dropped and readiness is forgotten
        // so the next connect logs again.
        if (!connected) {
            cancelVisibilityChecks();
            if (target != null) { cancelWork(); releaseTarget(); raw = ""; }
            removeOverlay();
            contextReadiness = -1;
            return;
        }
        if (target != null && !validTarget()) {
            reset("Input focus changed. Recording discarded; select the intended field.");
            return;
        }
        AccessibilityNodeInfo focusedNode = null;
        boolean focused = target != null;
        boolean visibleKeyboard = false;
        try {
            visibleKeyboard = keyboardVisible();
            if (!focused) {
                focusedNode = focusedInput(false);
                focused = focusedNode != null;
            }
        } catch (RuntimeException ignored) {
        } finally { recycle(focusedNode); }
        // Field focus is 2 and keyboard is 1: a focused field with a hidden keyboard gives 2 and
        // logs "context_field_only".
        int readiness = (focused ? 2 : 0) | (visibleKeyboard ? 1 : 0);
        if (contextReadiness != readiness) {
            contextReadiness = readiness;
            diagnostic((readiness == 3) ? "context_ready"
                    : (readiness == 2) ? "context_field_only"
                            : (readiness == 1) ? "context_keyboard_only" : "context_absent");
        }
        // When the bubble must hide, an ongoing dictation is abandoned without a toast.
        if (!BubblePolicy.visible(true, focused, visibleKeyboard)) {
            if (target != null) {
                diagnostic("dictation_reset");
                cancelWork();
                releaseTarget();
                raw = "";
            }
            if (overlay != null) diagnostic("bubble_hidden");
            removeOverlay();
            return;
        }
        // Once the bubble is visible, the opening refresh stops, so polling ends until an event
        // requests it again.
        openingRefresh.cancel();
        // The pill form is used only while a target is held and the pill is not idle.
        boolean expanded = target != null && pill.phase() != BubblePillState.Phase.IDLE;
        if (overlay == null) diagnostic("bubble_shown");
        // The overlay is rebuilt only when missing or when its form changes; otherwise it is just
        // re-clamped.
        if (overlay == null || this.expanded != expanded) showOverlay(expanded);
        constrainOverlay();
    }

    // Detects a visible keyboard and records its screen bounds.
    private boolean keyboardVisible() {
        // Cleared first so a keyboard that has closed does not keep clipping the usable area.
        keyboardBounds.setEmpty();
        if (store == null || !connected) return false;
        boolean visible = false;
        try {
            for (AccessibilityWindowInfo current : getWindows()) {
                try {
                    if (current.getType() != AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
                    Rect bounds = new Rect();
                    current.getBoundsInScreen(bounds);
                    if (!bounds.isEmpty()) {
                        visible = true;
                        // Several input-method windows are merged into one rectangle.
                        keyboardBounds.union(bounds);
                    }
                } finally { current.recycle(); }
            }
        } catch (RuntimeException ignored) { }
        if (!visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Fall back to the IME insets of the current window metrics.
            try {
                WindowMetrics metrics = windows.getCurrentWindowMetrics();
                WindowInsets insets = metrics.getWindowInsets();
                if (insets.isVisible(WindowInsets.Type.ime())) {
                    visible = true;
                    Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                    Rect display = metrics.getBounds();
                    // With a display bottom of 2400 and an IME inset of 900, the keyboard
                    // rectangle spans y 1500 to 2400 across the full width.
                    if (imeInsets.bottom > 0)
                        keyboardBounds.union(display.left, display.bottom - imeInsets.bottom,
                                display.right, display.bottom);
                }
            } catch (RuntimeException ignored) { }
        }
        return visible;
    }

    private Rect usableBounds() { return usableBounds(true); }

    /**
     * On Android R and later, uses window metrics minus system bar and cutout insets that ignore
     * visibility, so the area stays put when bars hide. Earlier versions start from real metrics
     * and bar dimensions (24dp when missing), switch to stable insets once the overlay is
     * attached, and tighten for cutouts.
     */
    private Rect usableBounds(boolean avoidKeyboard) {
        Rect usable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windows.getCurrentWindowMetrics();
            usable = new Rect(metrics.getBounds());
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            usable.left += insets.left;
            usable.top += insets.top;
            usable.right -= insets.right;
            usable.bottom -= insets.bottom;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = windows.getDefaultDisplay();
            display.getRealMetrics(metrics);
            usable = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
            int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int navigationId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            usable.top += statusId == 0 ? dp(24) : getResources().getDimensionPixelSize(statusId);
            usable.bottom -= navigationId == 0 ? dp(24) : getResources().getDimensionPixelSize(navigationId);
            WindowInsets rootInsets = overlay == null ? null : overlay.getRootWindowInsets();
            if (rootInsets != null) usable.set(rootInsets.getStableInsetLeft(),
                    rootInsets.getStableInsetTop(), metrics.widthPixels - rootInsets.getStableInsetRight(),
                    metrics.heightPixels - rootInsets.getStableInsetBottom());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && overlay != null
                    && overlay.getRootWindowInsets() != null
                    && overlay.getRootWindowInsets().getDisplayCutout() != null) {
                DisplayCutout cutout = overlay.getRootWindowInsets().getDisplayCutout();
                usable.left = Math.max(usable.left, cutout.getSafeInsetLeft());
                usable.top = Math.max(usable.top, cutout.getSafeInsetTop());
                usable.right = Math.min(usable.right, metrics.widthPixels - cutout.getSafeInsetRight());
                usable.bottom = Math.min(usable.bottom, metrics.heightPixels - cutout.getSafeInsetBottom());
            }
        }
        // An 8dp margin keeps the bubble off the screen edges.
        usable.inset(dp(8), dp(8));
        if (!avoidKeyboard) return usable;
        // The keyboard clips the bottom only if its top is more than 64dp below the usable top; at
        // 1px per dp, a usable top of 50 and a keyboard top of 100 are ignored, since 100 is not
        // above 114.
        if (!keyboardBounds.isEmpty() && keyboardBounds.top > usable.top + dp(64))
            usable.bottom = Math.min(usable.bottom, keyboardBounds.top - dp(8));
        return usable;
    }

    /**
     * Skipped during a dock animation or drag so they are not fought over. Anchors are resolved
     * against the full bounds and then clamped into the keyboard-aware bounds, so the bubble
     * returns to its anchor when the keyboard hides.
     */
    private void constrainOverlay() {
        if (overlay == null || position == null || dockAnimator != null
                || (drag != null && drag.active())) return;
        Rect bounds = usableBounds();
        Rect fullBounds = usableBounds(false);
        int oldX = position.x, oldY = position.y, oldWidth = position.width, oldHeight = position.height;
        // Width is 184dp for the pill or 48dp compact, shrunk to the usable width but never below
        // 48dp.
        position.width = Math.min(dp(expanded ? 184 : 48), Math.max(dp(48), bounds.width()));
        position.height = dp(expanded ? 52 : 48);
        int movableX = bounds.right - position.width, movableY = bounds.bottom - position.height;
        int screenX = BubblePosition.coordinate(anchorX, fullBounds.left, fullBounds.right, position.width);
        position.x = BubblePosition.clamp(screenX, bounds.left, movableX);
        int screenY = BubblePosition.coordinate(anchorY, fullBounds.top, fullBounds.bottom, position.height);
        position.y = BubblePosition.clamp(screenY, bounds.top, movableY);
        // The window manager is updated only when the geometry actually changed.
        if (oldX != position.x || oldY != position.y || oldWidth != position.width
                || oldHeight != position.height)
            try { windows.updateViewLayout(overlay, position); }
            catch (RuntimeException ignored) { }
    }

    /**
     * Clamps the requested position so the whole view stays inside bounds and skips no-op updates.
     */
    private void moveOverlay(int requestedX, int requestedY, Rect bounds) {
        if (overlay == null || position == null) return;
        int x = BubblePosition.clamp(requestedX, bounds.left, bounds.right - position.width);
        int y = BubblePosition.clamp(requestedY, bounds.top, bounds.bottom - position.height);
        if (position.x == x && position.y == y) return;
        position.x = x;
        position.y = y;
        try { windows.updateViewLayout(overlay, position); } catch (RuntimeException ignored) { }
    }

    /**
     * The field is nulled before cancel() so onAnimationEnd sees a different animator and skips
     * its updateVisibility.
     */
    private void cancelMotion() {
        if (overlay != null) overlay.removeCallbacks(dragFrame);
        dragFramePending = false;
        if (dockAnimator != null) {
            ValueAnimator animator = dockAnimator;
            dockAnimator = null;
            animator.cancel();
        }
    }

    /**
     * Snaps x to the nearest side, stores y as a fraction of the full bounds, persists both
     * anchors, then moves or animates the bubble to the docked spot.
     */
    private void dockOverlay(int requestedX, int requestedY, Rect bounds, Rect fullBounds) {
        if (overlay == null || position == null) return;
        cancelMotion();
        int y = BubblePosition.clamp(requestedY, bounds.top, bounds.bottom - position.height);
        anchorX = BubblePosition.dockSide(requestedX, bounds.left, bounds.right, position.width);
        anchorY = BubblePosition.fraction(y, fullBounds.top, fullBounds.bottom, position.height);
        try {
            store.setNumber("bubble_position_x", anchorX);
            store.setNumber("bubble_position_y", anchorY);
        } catch (RuntimeException ignored) { }
        int targetX = BubblePosition.coordinate(anchorX, bounds.left, bounds.right, position.width);
        // Jumps directly when animations are disabled or the bubble is already in place.
        if (!ValueAnimator.areAnimatorsEnabled() || (position.x == targetX && position.y == y)) {
            moveOverlay(targetX, y, bounds);
            return;
        }
        int startX = position.x, startY = position.y;
        // Copied because the caller's rectangle can be cleared or reused while the animation runs.
        Rect movementBounds = new Rect(bounds);
        dockAnimator = ValueAnimator.ofFloat(0f, 1f);
        dockAnimator.setDuration(BrandTheme.MOTION_FAST);
        dockAnimator.setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f));
        dockAnimator.addUpdateListener(animation -> {
            float progress = (Float) animation.getAnimatedValue();
            moveOverlay(Math.round((targetX - startX) * progress) + startX,
                    Math.round((y - startY) * progress) + startY, movementBounds);
        });
        dockAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Only the animator still current re-checks visibility, which constrainOverlay
                // skipped while it ran.
                if (dockAnimator == animation) {
                    dockAnimator = null;
                    updateVisibility();
                }
            }
        });
        dockAnimator.start();
    }

    /**
     * Handles drag, tap and cancel by hand; the listener consumes every event, so clicks happen
     * only through performClick on a recognised tap.
     */
    private void draggable(View handle) {
        handle.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            // Multi-touch or a cancelled gesture aborts the drag without docking.
            if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP) {
                cancelMotion();
                drag.cancel();
                view.setPressed(false);
                updateVisibility();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                cancelMotion();
                // Polling is paused and any scale or fade animation reset so the drag starts from
                // a steady, fully visible bubble.
                cancelVisibilityChecks();
                overlay.animate().cancel();
                overlay.setScaleX(1f);
                overlay.setScaleY(1f);
                overlay.setAlpha(1f);
                // Refreshes keyboardBounds before the bounds of the gesture are computed.
                keyboardVisible();
                dragBounds = usableBounds();
                dragFullBounds = usableBounds(false);
                drag.begin(event.getRawX(), event.getRawY(), position.x, position.y);
                view.setPressed(true);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                boolean wasMoving = drag.moved();
                if (drag.move(event.getRawX(), event.getRawY())) {
                    if (!wasMoving) diagnostic("bubble_drag_start");
                    view.setPressed(false);
                    if (!dragFramePending) {
                        dragFramePending = true;
                        // postOnAnimation runs dragFrame on the next frame, which reads the latest
                        // drag position.
                        overlay.postOnAnimation(dragFrame);
                    }
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                // The release point is applied first so the final movement is counted.
                drag.move(event.getRawX(), event.getRawY());
                // Read before finish(), which ends the drag.
                boolean moved = drag.active() && drag.moved();
                boolean tap = drag.finish();
                cancelMotion();
                view.setPressed(false);
                if (moved) {
                    moveOverlay(drag.x(), drag.y(), dragBounds);
                    dockOverlay(drag.x(), drag.y(), dragBounds, dragFullBounds);
                    diagnostic("bubble_drag_end");
                    updateVisibility();
                } else if (tap) view.performClick();
                else updateVisibility();
                return true;
            }
            return true;
        });
        // Custom accessibility actions move the bubble without a drag gesture.
        handle.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            // Custom action ids paired by index with labels: left, right, up, down.
            private final int[] ids = {40961, 40962, 40963, 40964};
            private final String[] labels = {"Move Framilton Flow left", "Move Framilton Flow right",
                    "Move Framilton Flow up", "Move Framilton Flow down"};
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                for (int index = 0; index < ids.length; index++)
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ids[index], labels[index]));
            }
            @Override public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                for (int index = 0; index < ids.length; index++) {
                    if (action != ids[index]) continue;
                    keyboardVisible();
                    Rect movementBounds = usableBounds();
                    Rect poseBounds = usableBounds(false);
                    // Left and right jump x to an edge, up and down shift y by 48dp; dockOverlay
                    // then snaps x to a side and clamps y.
                    int nextX = index == 0 ? movementBounds.left
                            : index == 1 ? movementBounds.right - position.width : position.x;
                    int nextY = position.y + (index == 2 ? -dp(48) : index == 3 ? dp(48) : 0);
                    dockOverlay(nextX, nextY, movementBounds, poseBounds);
                    updateVisibility();
                    return true;
                }
                return super.performAccessibilityAction(host, action, arguments);
            }
        });
    }

    /**
     * Builds a focusable square button whose focused state adds a 2dp accent stroke under a
     * ripple, with a centred 20dp icon.
     */
    private View iconButton(String kind, String label, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        StateListDrawable background = new StateListDrawable();
        GradientDrawable focused = AuraUi.surface(BrandTheme.OVERLAY_BACKGROUND, dp(BrandTheme.RADIUS_MD));
        focused.setStroke(dp(2), BrandTheme.OVERLAY_ACCENT);
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[0],
                AuraUi.surface(BrandTheme.OVERLAY_BACKGROUND, dp(BrandTheme.RADIUS_MD)));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3372D6D2),
                background, null));
        button.addView(new AuraIcons(this, kind, BrandTheme.OVERLAY_TEXT),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        button.setClickable(true);
        button.setFocusable(true);
        button.setContentDescription(label);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Always removes and rebuilds the overlay, either as the compact button or as the pill with
     * cancel, level indicator and tick. It places the new view from the anchors and, on a form
     * change, plays a short scale-and-fade.
     */
    private void showOverlay(boolean recording) {
        if (destroyed || windows == null) return;
        // Computed before removeOverlay clears overlay; true only when an existing overlay
        // switches form.
        boolean wasExpanded = overlay != null && expanded != recording;
        removeOverlay();
        expanded = recording;
        if (!recording) {
            overlay = iconButton("wave", "Start Framilton Flow dictation; drag to move", this::compactTap);
            draggable(overlay);
        } else {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(2), dp(2), dp(2), dp(2));
            row.setBackground(AuraUi.surface(BrandTheme.OVERLAY_BACKGROUND, dp(BrandTheme.RADIUS_LG)));
            View cancel = iconButton("close", "Cancel and discard dictation", () -> {
                diagnostic("cancel_tap");
                reset(null);
            });
            row.addView(cancel, new LinearLayout.LayoutParams(dp(48), dp(48)));

            FrameLayout indicator = new FrameLayout(this);
            indicator.setPadding(dp(2), 0, dp(2), 0);
            indicator.setFocusable(true);
            indicator.setContentDescription("Microphone level");

            // The visualizer and spinner share one indicator cell; render shows one or the other
            // by phase.
            visualizer = new BubbleVisualizer(this);
            visualizer.setColor(BrandTheme.OVERLAY_ACCENT);
            indicator.addView(visualizer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            processing = new ProgressBar(this);
            processing.setContentDescription("Processing dictation");
            processing.setIndeterminateTintList(ColorStateList.valueOf(BrandTheme.OVERLAY_ACCENT));
            indicator.addView(processing, new FrameLayout.LayoutParams(
                    dp(20), dp(20), Gravity.CENTER));
            row.addView(indicator, new LinearLayout.LayoutParams(0, dp(48), 1f));

            tick = iconButton("tick", "Finish and insert dictation", this::commit);
            row.addView(tick, new LinearLayout.LayoutParams(dp(48), dp(48)));
            overlay = row;
        }
        overlay.setElevation(dp(3));

        // An accessibility overlay that is never focusable, so the keyboard and input focus stay
        // in the app's field; the bubble still receives its own touches.
        position = new WindowManager.LayoutParams(dp(recording ? 184 : 48), dp(recording ? 52 : 48),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            position.setFitInsetsTypes(0);
            position.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            position.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Top-left gravity makes x and y plain screen offsets, matching the bounds arithmetic.
        position.gravity = Gravity.TOP | Gravity.LEFT;
        Rect initialBounds = usableBounds();
        Rect fullBounds = usableBounds(false);
        int targetX = BubblePosition.coordinate(anchorX, fullBounds.left, fullBounds.right, position.width);
        position.x = BubblePosition.clamp(targetX, initialBounds.left, initialBounds.right - position.width);
        int targetY = BubblePosition.coordinate(anchorY, fullBounds.top, fullBounds.bottom, position.height);
        position.y = BubblePosition.clamp(targetY, initialBounds.top, initialBounds.bottom - position.height);
        try {
            windows.addView(overlay, position);
            constrainOverlay();
            render();
            if (wasExpanded && ValueAnimator.areAnimatorsEnabled()) {
                // The pivot sits at the anchor fraction, for example the right edge when anchorX
                // is SCALE, so the pill grows from the docked side.
                overlay.setPivotX(position.width
                        * (BubblePosition.clamp(anchorX, 0, BubblePosition.SCALE) / (float) BubblePosition.SCALE));
                overlay.setPivotY(position.height
                        * (BubblePosition.clamp(anchorY, 0, BubblePosition.SCALE) / (float) BubblePosition.SCALE));
                overlay.setScaleX(recording ? 0.94f : 1.06f);
                overlay.setScaleY(0.96f);
                overlay.setAlpha(0.72f);
                overlay.animate().scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(recording ? BrandTheme.MOTION_NORMAL : BrandTheme.MOTION_FAST)
                        .setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f)).start();
            }
        } catch (RuntimeException viewUnavailable) {
            // If the window cannot be added, the dictation is abandoned so no hidden recording
            // continues.
            removeOverlay();
            cancelWork();
            releaseTarget();
            raw = "";
            notice("Floating control unavailable. Check Framilton Flow accessibility setup.");
        }
    }

    /**
     * Does nothing for the compact button, which has no tick; the tick is enabled and dimmed
     * according to pill.canTick().
     */
    private void render() {
        if (tick == null) return;
        tick.setEnabled(pill.canTick());
        tick.setAlpha(pill.canTick() ? 1f : 0.4f);
        BubblePillState.Phase phase = pill.phase();
        tick.setContentDescription(phase == BubblePillState.Phase.PROCESSING ? "Preparing and inserting dictation"
                : phase == BubblePillState.Phase.FINISHING ? "Finishing recognition"
                : phase == BubblePillState.Phase.READY ? "Insert dictation" : "Finish and insert dictation");
        boolean processingStage = phase == BubblePillState.Phase.PROCESSING
                || phase == BubblePillState.Phase.FINISHING;
        if (processing != null) processing.setVisibility(processingStage ? View.VISIBLE : View.GONE);
        if (visualizer != null) {
            // INVISIBLE rather than GONE keeps the indicator cell's layout while the spinner
            // shows.
            visualizer.setVisibility(processingStage ? View.INVISIBLE : View.VISIBLE);
            if (phase != BubblePillState.Phase.RECORDING) visualizer.clear();
        }
    }

    /**
     * Stops polling, motion and drag, then drops every view reference so later callbacks and
     * render touch no detached views.
     */
    private void removeOverlay() {
        main.removeCallbacks(visibilityCheck);
        visibilityPending = false;
        cancelMotion();
        if (drag != null) drag.cancel();
        dragFullBounds = null;
        dragBounds = null;
        if (overlay != null) overlay.animate().cancel();
        if (visualizer != null) visualizer.clear();
        if (overlay != null && windows != null)
            try { windows.removeView(overlay); } catch (RuntimeException ignored) { }
        tick = null;
        overlay = null;
        visualizer = null;
        processing = null;
    }

    /**
     * The system interrupting feedback abandons any dictation.
     */
    @Override public void onInterrupt() {
        reset("Accessibility interrupted. Select a field and tap Framilton Flow to restart.");
    }

    @Override public void onDestroy() {
        // Cleared first so any work still scheduled stops finding focus or keyboard; destroyed
        // then makes reset and showOverlay stop rebuilding the overlay.
        connected = false;
        diagnostic("service_destroyed");
        cancelVisibilityChecks();
        destroyed = true;
        cancelWork();
        releaseTarget();
        raw = "";
        if (speech != null) speech.destroy();
        if (writer != null) writer.destroy();
        removeOverlay();
        super.onDestroy();
    }

    /**
     * Tears down the dictation and overlay but leaves destroyed unset, since the service object
     * itself is not destroyed here.
     */
    @Override public boolean onUnbind(Intent intent) {
        connected = false;
        cancelVisibilityChecks();
        cancelWork();
        releaseTarget();
        removeOverlay();
        return super.onUnbind(intent);
    }
}
