/*
 * Runs one dictation at a time, through a cloud session when Offline is off and the speech
 * provider isn't "system", or else through the platform SpeechRecognizer, which runs on the device
 * when Offline is on. Start, stop and teardown of the platform path run on the main thread. A
 * generation counter, bumped on each start and each release, lets late recognizer callbacks and
 * timers see that their attempt is over. Each start posts a four-minute warning and a five-minute
 * stop; stop or end of speech enters a finishing phase with an eight-second result timeout, and
 * fail releases everything before reporting.
 */
package com.velvitix.aura;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class SpeechSession {
    public interface Callback {
        void onState(String text);

        default void onLevel(float value) {}

        void onPartial(String text);

        void onResult(String text);

        void onError(String message);
    }

    private final Context context;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private OpenAiSpeechSession cloud;
    /**
     * Volatile because isActive and destroy may be called from any thread.
     */
    private volatile boolean active;
    private volatile boolean destroyed;
    /**
     * Set once stopping begins; it silences the Listening state and level updates until release
     * clears it.
     */
    private boolean finishing;
    /**
     * The one pending timeout; schedule replaces it, so the finishing timeout takes the place of
     * the five-minute stop.
     */
    private Runnable deadline;
    private Runnable warning;
    /**
     * Listeners and timers capture this value and act only while it still matches.
     */
    private int generation;

    public SpeechSession(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public boolean isActive() {
        // Counts a running cloud session too, so a second start is refused while either path is
        // busy.
        return active || cloud != null && cloud.isActive();
    }

    public void start() {
        onMain(this::startOnMain);
    }

    private void startOnMain() {
        if (destroyed || isActive()) return;
        AuraStore route = new AuraStore(context);
        // A fresh store is read on each start, so the current provider and Offline settings pick
        // the path; the cloud session is created on first use and reused.
        if (!route.flag("offline", false)
                && !"system".equals(route.speechProvider())) {
            if (cloud == null) cloud = new OpenAiSpeechSession(context, callback);
            cloud.start();
            return;
        }
        // The permission is checked only on the platform path; the cloud session is started
        // without this check.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onError("Microphone permission is required. Open Setup to allow it.");
            return;
        }
        // Taking a new generation before anything can fail means callbacks from any earlier
        // recognizer no longer pass current().
        int request = ++generation;
        active = true;
        finishing = false;
        try {
            AuraStore settings = new AuraStore(context);
            String language = settings.language();
            boolean offline = settings.flag("offline", false);
            if (offline) {
                // On-device recognition needs API level 31 (S) and an installed on-device service;
                // without them the attempt fails rather than falling back to network recognition.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
                    fail(
                            "On-device recognition is unavailable. Install an on-device"
                                    + " speech service, or disable Offline in Setup.");
                    return;
                }
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
            } else {
                if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                    fail("No speech recognition service is available. Check Setup.");
                    return;
                }
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            }
            recognizer.setRecognitionListener(
                    new RecognitionListener() {
                        // Ignores callbacks from a recognizer that has since been released.
                        private boolean current() {
                            return !destroyed && active && generation == request;
                        }

                        @Override
                        public void onReadyForSpeech(
                                Bundle params) {
                            if (current() && !finishing) callback.onState("Listening");
                        }

                        @Override
                        public void onBeginningOfSpeech() {}

                        @Override
                        public void onRmsChanged(float rmsdB) {
                            // Maps decibels linearly onto 0 to 1 and clamps: rmsdB -2 gives 0, 4
                            // gives 0.5, and 10 or more gives 1. NaN and infinite readings are
                            // dropped.
                            if (current() && !finishing && Float.isFinite(rmsdB)) {
                                callback.onLevel(
                                        Math.max(
                                                0f,
                                                Math.min(
                                                        1f,
                                                        (rmsdB + 2f)
                                                                / 12f)));
                            }
                        }

                        @Override
                        public void onBufferReceived(byte[] buffer) {}

                        @Override
                        public void onEndOfSpeech() {
                            // End of speech enters the finishing phase, which arms the
                            // eight-second timeout for the result.
                            if (current()) awaitResult(request);
                        }

                        @Override
                        public void onError(int error) {
                            if (current()) fail(errorMessage(error));
                        }

                        @Override
                        public void onResults(Bundle results) {
                            if (!current()) return;
                            String text = firstResult(results);
                            // Released before the callback runs, so a new start made from inside
                            // onResult finds the session inactive and can proceed.
                            release();
                            if (text.isEmpty()) {
                                callback.onError("No speech was recognized. Try again.");
                            } else {
                                callback.onResult(text);
                            }
                        }

                        @Override
                        public void onPartialResults(Bundle results) {
                            if (current()) callback.onPartial(firstResult(results));
                        }

                        @Override
                        public void onEvent(int eventType, Bundle params) {}
                    });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            callback.onState("Listening");
            warning =
                    () -> {
                        if (generation == request && active && !finishing) {
                            callback.onState("One minute left. Finish when ready");
                        }
                    };
            // The warning fires at four minutes, one minute before the stop scheduled at five;
            // both check the generation, so a later attempt ignores them.
            main.postDelayed(warning, 240000L);
            schedule(
                    () -> {
                        if (generation == request && active) stop();
                    },
                    300000L);
            recognizer.startListening(intent);
        } catch (RuntimeException exception) {
            fail(
                    "Speech recognition could not start. Check microphone permission and your"
                            + " speech service.");
        }
    }

    public void stop() {
        // A running cloud session is stopped directly on the calling thread; otherwise the
        // platform recognizer is stopped on the main thread.
        if (cloud != null && cloud.isActive()) {
            cloud.stop();
            return;
        }
        onMain(
                () -> {
                    // Ignored when nothing is listening, when already finishing, or after destroy,
                    // so repeated stop calls don't re-arm the timeout.
                    if (!active || finishing || destroyed) return;
                    // Called before stopListening so the eight-second timeout replaces the
                    // five-minute deadline even if the recognizer never reports back.
                    awaitResult(generation);
                    try {
                        recognizer.stopListening();
                    } catch (RuntimeException exception) {
                        fail("Speech recognition could not finish. Try again.");
                    }
                });
    }

    private void awaitResult(int request) {
        // Both onEndOfSpeech and stop may call this; only the first call removes the warning and
        // arms the timeout.
        if (finishing) return;
        finishing = true;
        if (warning != null) main.removeCallbacks(warning);
        callback.onState("Finishing");
        schedule(
                () -> {
                    if (active && generation == request) {
                        fail("Speech recognition timed out. Try again.");
                    }
                },
                8000L);
    }

    public void cancel() {
        // Release reports nothing to the callback, unlike fail.
        if (cloud != null) cloud.cancel();
        onMain(this::release);
    }

    public void destroy() {
        // Set at once, before the main-thread release, so callbacks arriving in between are
        // ignored, fail stays silent and later starts return early.
        destroyed = true;
        if (cloud != null) cloud.destroy();
        onMain(this::release);
    }

    private void fail(String message) {
        release();
        if (!destroyed) callback.onError(message);
    }

    private void release() {
        // Bumping the generation invalidates the listener and any timer that was already running
        // when it was removed.
        generation++;
        active = false;
        finishing = false;
        if (deadline != null) main.removeCallbacks(deadline);
        if (warning != null) main.removeCallbacks(warning);
        deadline = null;
        warning = null;
        // The field is cleared before teardown so a re-entrant call sees no recognizer; each step
        // swallows its own runtime exception, so destroy still runs if cancel throws.
        SpeechRecognizer previous = recognizer;
        recognizer = null;
        if (previous != null) {
            try {
                previous.cancel();
            } catch (RuntimeException ignored) {
            }
            try {
                previous.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void schedule(Runnable runnable, long delay) {
        if (deadline != null) main.removeCallbacks(deadline);
        deadline = runnable;
        main.postDelayed(runnable, delay);
    }

    private void onMain(Runnable runnable) {
        // Runs inline on the main thread, so the change is done before the call returns there;
        // other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else main.post(runnable);
    }

    private static String firstResult(Bundle results) {
        ArrayList<String> values =
                results == null
                        ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A null bundle, missing list, empty list or null first entry all give an empty string;
        // otherwise the top hypothesis is returned trimmed.
        return values == null || values.isEmpty() || values.get(0) == null
                ? ""
                : values.get(0).trim();
    }

    private static String errorMessage(int error) {
        // Network and network-timeout codes share one message, as do no-match and speech timeout;
        // every unlisted code gets the generic fallback.
        return switch (error) {
            case SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                    "The speech service could not connect. Check your connection and try again.";
            case SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "No speech was recognized. Try again.";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    "Microphone permission is required. Open Setup to allow it.";
            case SpeechRecognizer.ERROR_AUDIO ->
                    "The microphone is unavailable. Close other recording apps and try again.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                    "The speech service is busy. Try again shortly.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                    "The selected language is unavailable. Install its speech model or choose"
                            + " another language in Setup.";
            default -> "Speech recognition stopped. Try again or check Setup.";
        };
    }
}
