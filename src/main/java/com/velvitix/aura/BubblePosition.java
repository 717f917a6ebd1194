/*
 * Converts bubble positions between pixels and fractions of SCALE so placement can survive a
 * change in screen size, picks the nearer dock edge, and tells a drag from a tap.
 */
package com.velvitix.aura;

/**
 * Bubble position math and pointer drag tracking. Positions are stored as fractions of SCALE.
 */
public final class BubblePosition {
    public static final int SCALE = 10_000;

    private BubblePosition() {}

    public static int clamp(int value, int minimum, int maximum) {
        // If maximum is below minimum, the result is minimum.
        int high = Math.max(minimum, maximum);
        return Math.max(minimum, Math.min(high, value));
    }

    /**
     * Example: fraction 5000, bounds 0..1080 and length 80 give a range of 1000 and a coordinate
     * of 500.
     */
    public static int coordinate(int fraction, int minimum, int maximum, int length) {
        int range = Math.max(0, maximum - minimum - length);
        float ratio = clamp(fraction, 0, SCALE) / (float) SCALE;
        return minimum + Math.round(range * ratio);
    }

    public static int fraction(int position, int minimum, int maximum, int length) {
        int range = maximum - minimum - length;
        // When the bubble fills or overflows the span, it counts as fully right.
        if (range <= 0) return SCALE;
        // Inverse of coordinate: a position of 500 with a range of 1000 gives 5000.
        return clamp(Math.round(((position - minimum) * (float) SCALE) / range), 0, SCALE);
    }

    /** Returns 0 for left, or SCALE for right. */
    public static int dockSide(int position, int minimum, int maximum, int length) {
        int clamped = clamp(position, minimum, maximum - length);
        int left = clamped - minimum;
        int right = Math.max(minimum, maximum - length) - clamped;
        // Ties go right; for example, position 400 in 0..1080 with length 80 is 400 from the left
        // and 600 from the right, so it docks left.
        return left < right ? 0 : SCALE;
    }

    /** Separates a drag from a tap using the touch slop. */
    public static final class Drag {
        private final float slopSquared;
        private float downX;
        private float downY;
        private int originX;
        private int originY;
        private int x;
        private int y;
        private boolean active;
        private boolean moved;

        public Drag(int touchSlop) {
            slopSquared = touchSlop * (float) touchSlop;
        }

        public void begin(float downScreenX, float downScreenY, int x, int y) {
            downX = downScreenX;
            downY = downScreenY;
            originX = this.x = x;
            originY = this.y = y;
            active = true;
            moved = false;
        }

        public boolean move(float screenX, float screenY) {
            if (!active) return false;
            float deltaX = screenX - downX;
            float deltaY = screenY - downY;
            // The moved flag latches once the distance exceeds the slop and never clears mid-drag;
            // with a slop of 8, a delta of (5,5) gives 50, below 64, while (6,6) gives 72.
            moved |= deltaX * deltaX + deltaY * deltaY > slopSquared;
            if (moved) {
                x = originX + Math.round(deltaX);
                y = originY + Math.round(deltaY);
            }
            return moved;
        }

        public boolean finish() {
            boolean tap = active && !moved;
            active = false;
            return tap;
        }

        public void cancel() {
            active = false;
            moved = false;
        }

        public boolean active() { return active; }
        public boolean moved() { return moved; }
        public int x() { return x; }
        public int y() { return y; }
    }
}
