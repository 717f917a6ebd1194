/*
 * Keeps two guards: a per-instance request generation with busy and closed flags, and a
 * process-wide backend slot kept in static fields. Generations keep increasing, so completions
 * carrying an old number are rejected.
 */
package com.velvitix.aura;

/** Guards the account lifecycle from overlapping requests. */
final class FirebaseAccountState {
    /**
     * Counter for backend generations. The first one handed out is 1.
     */
    private static long backendGeneration;
    /**
     * Generation currently holding the backend slot, or 0 when the slot is free.
     */
    private static long backendRequest;
    private long generation;
    private boolean busy;
    private boolean closed;

    /** Backend ownership is static so it outlives any single instance. */
    static synchronized boolean backendBusy() {
        return backendRequest != 0;
    }

    static long beginBackend() {
        synchronized (FirebaseAccountState.class) {
            if (backendRequest != 0) return -1;
            backendRequest = ++backendGeneration;
            return backendRequest;
        }
    }

    static boolean finishBackend(long candidate) {
        synchronized (FirebaseAccountState.class) {
            // Non-positive candidates are refused so that -1 from a failed beginBackend can never
            // release the slot.
            if (candidate <= 0 || backendRequest != candidate) return false;
            backendRequest = 0;
            return true;
        }
    }

    long begin() {
        if (closed || busy) return -1;
        busy = true;
        return ++generation;
    }

    boolean active(long candidate) {
        return !closed && busy && generation == candidate;
    }

    boolean busy() { return busy; }
    boolean closed() { return closed; }

    boolean finish(long candidate) {
        if (!active(candidate)) return false;
        busy = false;
        return true;
    }

    void close() {
        closed = true;
        busy = false;
        // Advancing the generation makes any candidate still outstanding stop matching.
        ++generation;
    }
}
