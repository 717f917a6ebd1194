package com.velvitix.aura;

/**
 * Pure decisions for the overlay bubble.
 */
public final class BubblePolicy {
    private BubblePolicy() {}

    /**
     * ownPackage must be non-null; activePackage may be null.
     */
    public static boolean ownPractice(String activePackage, String ownPackage, String viewId) {
        return ownPackage.equals(activePackage)
                && (ownPackage.concat(":id/practice_message").equals(viewId)
                || ownPackage.concat(":id/practice_email").equals(viewId));
    }

    public static String category(String activePackage, String ownPackage, String viewId) {
        if (ownPractice(activePackage, ownPackage, viewId)) {
            return viewId.endsWith("practice_email") ? "email" : "chat";
        }
        return TextProcessor.category(activePackage);
    }

    /** Keyboard visibility does not affect whether the overlay is shown. */
    public static boolean visible(boolean serviceEnabled, boolean inputVisible, boolean keyboardVisible) {
        return serviceEnabled && inputVisible;
    }

    public static boolean previewEligible(boolean editable, boolean onScreen, boolean inputActive,
            boolean secure, boolean supportedType, boolean packageEnabled, boolean ownPracticeAllowed) {
        return editable && onScreen && inputActive && !secure && supportedType
                && packageEnabled && ownPracticeAllowed;
    }

    /** A failed IME selection API is unproven, never a cursor at the start. */
    public static boolean captureReady(boolean previewEligible, int start, int end) {
        // A selection of (-1, -1) counts as ready, but a mixed pair such as (3, -1) does not.
        return previewEligible && ((start >= 0 && end >= 0) || (start == -1 && end == -1));
    }

    /** Android reports -1/-1 when no text input has selection data to describe. */
    public static boolean selectionChangeCancels(int start, int end,
            boolean sameActiveWindow, boolean proveDifferentSource) {
        return start == -1 && end == -1 && sameActiveWindow && !proveDifferentSource;
    }

    /** True when a different, unfocused editable input in the same context changed. */
    public static boolean unrelatedTextChange(boolean sameInput, boolean editableSource,
            boolean focusedSource, boolean samePackage, String targetId, String sourceId) {
        // A null or empty id on either side never counts as unrelated.
        return !sameInput && editableSource && !focusedSource && samePackage
                && targetId != null && !targetId.isEmpty() && sourceId != null
                && !sourceId.isEmpty() && !targetId.equals(sourceId);
    }

    /**
     * A bounded series of delayed refreshes; an opening request allows the full series.
     */
    public static final class OpeningRefresh {
        private static final int[] DELAYS = {48, 80, 160, 320};
        private int attempt;
        private int limit;

        /**
         * When idle, starts a series of one delay (48) or all four. While running, an opening
         * request raises the limit to the full series without restarting it.
         */
        public void request(boolean opening) {
            if (limit == 0) {
                attempt = 0;
                limit = opening ? DELAYS.length : 1;
            } else if (opening) {
                limit = DELAYS.length;
            }
        }

        /**
         * An opening series yields 48, 80, 160, 320, then -1 and resets to idle.
         */
        public int nextDelay() {
            if (attempt >= limit) {
                cancel();
                return -1;
            }
            return DELAYS[attempt++];
        }

        public boolean active() {
            return limit != 0;
        }

        public void cancel() {
            attempt = 0;
            limit = 0;
        }
    }
}
