/*
 * Runs SpeechSession's cloud dictation path under Robolectric against StandInServer. Setup grants
 * the microphone, stores the openai provider and a key through AuraStore, and points
 * ShadowAudioRecord at a synthetic tone, so start() can record without hardware. The session's
 * callback appends results and errors to two lists that the tests read only after pumping the main
 * looper. Teardown destroys the session and clears the audio source, so no recording or source
 * carries into the next test.
 */
package com.velvitix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandInServer;

/** Cloud dictation as SpeechSession runs it, recording from ShadowAudioRecord. */
@RunWith(RobolectricTestRunner.class)
public class CloudSpeechTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AuraStore store = new AuraStore(app);
    /**
     * Both lists are filled only by the callback below, so their order matches the order in which
     * the session reported.
     */
    private final List<String> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final SpeechSession session = new SpeechSession(app, new SpeechSession.Callback() {
        @Override public void onState(String text) { }
        @Override public void onPartial(String text) { }
        @Override public void onResult(String text) { results.add(text); }
        @Override public void onError(String message) { errors.add(message); }
    });

    @Before public void cloudProvider() {
        StandInServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        store.setSpeechProvider("openai");
        store.setProviderKey("openai", "sk-test-key");
        // A paced 440 Hz tone, as a microphone delivers it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter lives in the source rather than per read, so consecutive buffers
            // continue the same sine wave instead of restarting at zero.
            private int sample;
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Sample n is 8000·sin(2π·440·n/16000), a 440 Hz tone at 16 kHz; for n = 0 it is
                // 0, and it never leaves ±8000, well inside the short range.
                for (int index = 0; index < size; index++)
                    data[offset + index] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000.0));
                // The 5 ms sleep per buffer paces reads so recording time passes as it would with
                // a real microphone; an interrupt is swallowed and the buffer is still returned
                // full.
                try { Thread.sleep(5); } catch (InterruptedException ignored) { }
                return size;
            }
        });
    }

    @After public void release() {
        session.destroy();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls at most 200 times at 25 ms, about 5 s, idling the main looper each round so callbacks
     * posted there get to run; it returns quietly on timeout and leaves the caller's assertion to
     * report the failure.
     */
    private void await(List<String> list) throws InterruptedException {
        for (int wait = 0; wait < 200 && list.isEmpty(); wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test public void aStoppedDictationReachesOnResultWithTheTranscript() throws Exception {
        StandInServer.queueTranscript("meet me at five");
        session.start();
        assertTrue(session.isActive());
        // About 150 ms of audio, roughly thirty paced reads, before stopping.
        Thread.sleep(150);
        session.stop();
        await(results);
        assertEquals(List.of("meet me at five"), results);
        assertTrue(errors.isEmpty());
    }

    /**
     * Each start() breaks exactly one precondition in turn: language ta-IN with the xai provider,
     * then an empty key, then a denied microphone permission. Because the earlier condition is
     * repaired before the next start, each message can be matched to its cause by position.
     */
    @Test public void unsupportedLanguageMissingKeyAndNoMicrophoneReachOnError() throws Exception {
        store.setSpeechProvider("xai");
        store.setProviderKey("xai", "xai-key");
        org.json.JSONObject payload = store.cloudPayload();
        payload.getJSONObject("settings").put("language", "ta-IN");
        store.applyPayload(payload);
        session.start();
        store.setProviderKey("xai", "");
        payload.getJSONObject("settings").put("language", "en-IN");
        store.applyPayload(payload);
        session.start();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        store.setProviderKey("xai", "xai-key");
        session.start();
        assertEquals(3, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("The selected language is unavailable"));
        assertTrue(errors.get(1), errors.get(1).startsWith("Cloud speech needs your provider key"));
        assertTrue(errors.get(2), errors.get(2).startsWith("Microphone permission is required"));
    }
}
