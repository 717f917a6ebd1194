/*
 * Tracks one recording pill through its phases, and callers must pass back the generation that
 * begin returned. A release (tick) commits the session, recognition moves it to PROCESSING or
 * READY, and claimPaste grants exactly one paste.
 */
package com.velvitix.aura;

/**
 * One recording session. A released bubble is committed immediately; canceling advances the
 * generation and prevents every older completion from reaching the current session.
 */
public final class BubblePillState {

    public enum Phase {
        IDLE, RECORDING, FINISHING, READY, PROCESSING
    }

    private Phase phase = Phase.IDLE;
    private int generation;
    private boolean committed;
    private boolean attempted;

    public int begin() {
        // Returns -1 while a session is already in progress.
        if (phase != Phase.IDLE) return -1;
        ++generation;
        committed = false;
        attempted = false;
        phase = Phase.RECORDING;
        return generation;
    }

    public int generation() {
        return generation;
    }

    public Phase phase() {
        return phase;
    }

    public boolean current(int candidateGeneration) {
        return candidateGeneration == generation && phase != Phase.IDLE;
    }

    public boolean canTick() {
        return phase == Phase.RECORDING || phase == Phase.READY;
    }

    public boolean tick() {
        if (!canTick()) return false;
        committed = true;
        // A release during recording waits in FINISHING for recognition, while a release after
        // recognition goes straight to PROCESSING.
        phase = phase == Phase.RECORDING ? Phase.FINISHING : Phase.PROCESSING;
        return true;
    }

    public boolean recognized(int candidateGeneration) {
        if (!current(candidateGeneration)
                || (phase != Phase.RECORDING && phase != Phase.FINISHING)) return false;
        // Recognition before any release parks in READY; after a release it goes to PROCESSING.
        phase = committed ? Phase.PROCESSING : Phase.READY;
        return true;
    }

    public boolean claimPaste(int candidateGeneration) {
        if (!current(candidateGeneration) || phase != Phase.PROCESSING
                || !committed || attempted) return false;
        // attempted makes a second claim in the same session fail.
        attempted = true;
        return true;
    }

    public void cancel() {
        // The generation is bumped even from IDLE, so generations issued earlier stop being
        // current.
        ++generation;
        phase = Phase.IDLE;
        committed = false;
        attempted = false;
    }
}
