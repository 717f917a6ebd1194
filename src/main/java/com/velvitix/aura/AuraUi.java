/*
 * Builds the app's shared look from BrandTheme values: color aliases, rounded GradientDrawable
 * surfaces, text views, ripple backgrounds and fully styled buttons. Sizes are given in dp and
 * turned into pixels through dp(), so every builder needs a Context. button() layers
 * buttonSurface() gradients into a state-list background, adds a ripple foreground and then calls
 * feedback(), which enforces a 48dp minimum and installs a press-scale animator only when the
 * platform allows animators. Display typefaces are loaded once into two static fields and reused
 * by text(), display() and button().
 */
package com.velvitix.aura;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

/** Shared colors, drawables and widgets for the Aura UI. */
public final class AuraUi {
    /**
     * Short aliases for BrandTheme colors, used as color ints by every builder below.
     */
    public static final int BG = BrandTheme.BACKGROUND;
    public static final int CARD = BrandTheme.SURFACE;
    public static final int LINE = BrandTheme.BORDER;
    public static final int INK = BrandTheme.TEXT;
    public static final int MUTED = BrandTheme.TEXT_SECONDARY;
    public static final int PRIMARY = BrandTheme.PRIMARY;
    public static final int ACCENT_PANEL = BrandTheme.ACCENT_PANEL;
    public static final int SURFACE_SUBTLE = BrandTheme.SURFACE_SUBTLE;

    /**
     * Filled lazily by displayTypeface(); each stays null until the first request for that weight
     * and is then reused for every later view.
     */
    private static Typeface displayMedium;
    private static Typeface displaySemibold;

    private AuraUi() {}

    /**
     * Converts dp to whole pixels, rounding to nearest: 48dp at density 2.75 gives 132, and 0.5dp
     * at density 3 gives 1.5, which rounds to 2.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable on each call, so callers can add a stroke to it without affecting
     * other surfaces; radius is already in pixels.
     */
    public static GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static TextView text(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Body text uses the medium face; display() swaps in the semibold one afterwards.
        view.setTypeface(displayTypeface(context, false));
        // Adds 2dp of extra space between lines while keeping the line-height multiplier at 1.
        view.setLineSpacing(dp(context, 2), 1f);
        return view;
    }

    public static TextView display(Context context, String value, int sp) {
        TextView view = text(context, value, sp, INK);
        view.setTypeface(displayTypeface(context, true));
        // Slightly tightened tracking for headlines.
        view.setLetterSpacing(-0.025f);
        return view;
    }

    /** Loads and caches the Chivo display faces. */
    public static Typeface displayTypeface(Context context, boolean semibold) {
        // The boolean picks which cache slot is read and later filled, so the two weights load
        // independently.
        Typeface cached = semibold ? displaySemibold : displayMedium;
        if (cached != null) return cached;
        try {
            cached = Typeface.createFromAsset(context.getAssets(), semibold
                    ? BrandTheme.FONT_BOLD_ASSET : BrandTheme.FONT_REGULAR_ASSET);
        } catch (RuntimeException missing) {
            // A missing asset must not take the shared UI down; font weights degrade,
            // but input and settings remain usable.
            cached = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        // The fallback face is cached as well, so a failed asset load is attempted only once per
        // weight.
        if (semibold) displaySemibold = cached;
        else displayMedium = cached;
        return cached;
    }

    public static RippleDrawable ripple(Context context, int fill, int radius) {
        // radius is in dp and capped at BrandTheme.RADIUS_LG before conversion, so any larger
        // request gets the same corners.
        int corner = dp(context, Math.min(radius, BrandTheme.RADIUS_LG));
        GradientDrawable base = surface(fill, corner);
        GradientDrawable focus = surface(fill, corner);
        focus.setStroke(dp(context, 2), PRIMARY);
        StateListDrawable states = new StateListDrawable();
        // The empty state set matches everything, so it has to be added after the focused entry
        // because StateListDrawable uses the first match.
        states.addState(new int[]{android.R.attr.state_focused}, focus);
        states.addState(new int[]{}, base);
        // The CARD surface serves only as the mask that confines the ripple to the rounded shape.
        // The ripple itself is PRIMARY at low alpha.
        return new RippleDrawable(ColorStateList.valueOf(0x2009747A),
                states, surface(CARD, corner));
    }

    public static Drawable heroSurface(Context context) {
        return new AuraGlassDrawable(context, null, 24, true, true);
    }

    /**
     * Interpolates each RGB channel linearly and drops alpha, so the result is always opaque;
     * amount 0 returns first and 1 returns second, and a red channel of 200 blended toward 100 at
     * 0.2 gives 200 - 20 = 180.
     */
    static int blend(int first, int second, float amount) {
        return Color.rgb(
                Math.round(Color.red(first) + (Color.red(second) - Color.red(first)) * amount),
                Math.round(Color.green(first) + (Color.green(second) - Color.green(first)) * amount),
                Math.round(Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount));
    }

    /**
     * Secondary surfaces get a two-stop tint and a 1dp outline. The unpressed primary uses three
     * stops that end darker than PRIMARY.
     */
    private static GradientDrawable buttonSurface(Context context, boolean primary, boolean pressed) {
        // Corners are fixed at 20dp for both kinds, matching the disabled surface and ripple mask
        // built in button().
        int radius = dp(context, 20);
        if (!primary) {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    pressed ? new int[]{ACCENT_PANEL, blend(ACCENT_PANEL, BrandTheme.OVERLAY_ACCENT, 0.20f)}
                            : new int[]{CARD, blend(CARD, BrandTheme.OVERLAY_ACCENT, 0.12f)});
            drawable.setCornerRadius(radius);
            drawable.setStroke(dp(context, 1), BrandTheme.CONTROL_BORDER);
            return drawable;
        }
        // Pressed primary is a two-stop gradient from PRIMARY_PRESSED toward INK with a matching
        // outline, while the resting outline is PRIMARY blended 35% toward OVERLAY_ACCENT.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                pressed ? new int[]{BrandTheme.PRIMARY_PRESSED, blend(BrandTheme.PRIMARY_PRESSED, INK, 0.18f)}
                        : new int[]{blend(PRIMARY, BrandTheme.OVERLAY_ACCENT, 0.08f), PRIMARY,
                                BrandTheme.PRIMARY_PRESSED});
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(context, 1), pressed ? BrandTheme.PRIMARY_PRESSED
                : blend(PRIMARY, BrandTheme.OVERLAY_ACCENT, 0.35f));
        return drawable;
    }

    public static AuraGlassDrawable glass(View touchTarget, int radius, boolean light) {
        // Passes the view itself as the touch target and the radius unchanged, unlike
        // heroSurface(), which passes null and a fixed 24.
        return new AuraGlassDrawable(touchTarget.getContext(), touchTarget, radius, light);
    }

    /** Honor the platform's per-app and global animation-duration controls. */
    public static boolean motionEnabled(Context context) {
        // Returns false when the system animator duration scale is zero; the context argument is
        // not consulted.
        return ValueAnimator.areAnimatorsEnabled();
    }

    /** Give every interactive surface the same restrained, reversible press response. */
    public static void feedback(View view) {
        // Keep every control at least 48dp in both directions.
        view.setMinimumHeight(Math.max(view.getMinimumHeight(), dp(view.getContext(), 48)));
        view.setMinimumWidth(Math.max(view.getMinimumWidth(), dp(view.getContext(), 48)));
        // Disabled platform settings mean disabled motion, not a shortened motion.
        if (!motionEnabled(view.getContext())) {
            // Clears any animator from an earlier call and resets scale, so a view caught partway
            // through a press does not stay shrunk.
            view.setStateListAnimator(null);
            view.setScaleX(1f);
            view.setScaleY(1f);
            return;
        }

        StateListAnimator animator = new StateListAnimator();
        // Pressed and enabled shrinks to 98% at the fast duration; the catch-all entry returns to
        // full size at the normal duration and must come last since the first matching state wins.
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                scale(view, 0.98f, BrandTheme.MOTION_FAST));
        animator.addState(new int[]{}, scale(view, 1f, BrandTheme.MOTION_NORMAL));
        view.setStateListAnimator(animator);
    }

    /**
     * Each ObjectAnimator has only an end value, so it starts from the view's current scale and a
     * release mid-press reverses smoothly from wherever it is.
     */
    private static AnimatorSet scale(View view, float value, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, value),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, value));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator(1.5f));
        return set;
    }

    public static Button button(Context context, String label, boolean filled) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTypeface(displayTypeface(context, true));
        // Disabled text is MUTED, otherwise white on filled buttons and INK on outlined ones; the
        // empty set comes second so the disabled entry can match first.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{
                MUTED, filled ? Color.WHITE : INK}));
        // Focus reuses the resting surface but replaces its outline with a thicker 3dp stroke.
        GradientDrawable focused = buttonSurface(context, filled, false);
        focused.setStroke(dp(context, 3), filled ? BrandTheme.OVERLAY_ACCENT : PRIMARY);
        StateListDrawable visuals = new StateListDrawable();
        // Order sets precedence: disabled, focused, pressed, hovered, then default, so a disabled
        // button shows the flat LINE surface whatever its focus or press state.
        visuals.addState(new int[]{-android.R.attr.state_enabled},
                surface(LINE, dp(context, 20)));
        visuals.addState(new int[]{android.R.attr.state_focused}, focused);
        visuals.addState(new int[]{android.R.attr.state_pressed},
                buttonSurface(context, filled, true));
        // Hover reuses the pressed gradient with a 2dp outline, so it differs from both resting
        // and a real press.
        GradientDrawable hover = buttonSurface(context, filled, true);
        hover.setStroke(dp(context, 2), filled ? BrandTheme.OVERLAY_ACCENT : PRIMARY);
        visuals.addState(new int[]{android.R.attr.state_hovered}, hover);
        if (filled) {
            GradientDrawable fill = buttonSurface(context, true, false);
            visuals.addState(new int[]{}, fill);
        } else {
            visuals.addState(new int[]{}, buttonSurface(context, false, false));
        }
        button.setBackground(visuals);
        // The ripple has no content layer and draws over the background; its 20dp mask keeps it
        // inside the rounded corners.
        button.setForeground(new RippleDrawable(ColorStateList.valueOf(filled ? 0x33FFFFFF : 0x2009747A),
                null, surface(CARD, dp(context, 20))));
        // The 54dp height is above the 48dp floor in feedback(), which keeps the larger value.
        button.setMinHeight(dp(context, 54));
        // Both width setters are called because View and TextView each keep their own minimum
        // width.
        button.setMinimumWidth(dp(context, 48));
        button.setMinWidth(dp(context, 48));
        button.setPadding(dp(context, 20), dp(context, 14), dp(context, 20), dp(context, 14));
        button.setGravity(Gravity.CENTER);
        // Runs last so its max() comparison sees the minimums set above.
        feedback(button);
        return button;
    }
}
