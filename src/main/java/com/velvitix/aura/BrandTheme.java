/*
 * Holds the app's shared look-and-feel constants: display names, font family and asset paths,
 * packed ARGB colors, spacing and corner radii, type sizes, and motion values; the class cannot be
 * instantiated.
 */
package com.velvitix.aura;

/**
 * Canonical design system foundation.
 */
public final class BrandTheme {

    public static final String COMPANY = "Quillmere Technologies";
    public static final String PRODUCT = "Quillmere Flow";
    public static final String FONT_FAMILY = "Chivo";
    public static final String FONT_REGULAR_ASSET = "fonts/chivo-regular.ttf";
    public static final String FONT_BOLD_ASSET = "fonts/chivo-bold.ttf";

    /**
     * Each color is a 32-bit ARGB int whose top byte is 0xFF, meaning fully opaque.
     */
    public static final int PRIMARY = 0xFF09747A;
    public static final int PRIMARY_PRESSED = 0xFF07585D;
    public static final int OVERLAY_BACKGROUND = 0xFF142423;
    public static final int OVERLAY_TEXT = 0xFFFFFFFF;
    public static final int OVERLAY_MUTED = 0xFFDCE6E3;
    public static final int OVERLAY_ACCENT = 0xFF72D6D2;
    public static final int ACCENT_PANEL = 0xFFE7F3F2;
    public static final int SUCCESS = 0xFF176B43;
    public static final int WARNING = 0xFF855300;
    public static final int ERROR = 0xFFB42318;

    public static final int BACKGROUND = 0xFFF6F9F8;
    public static final int SURFACE = 0xFFFFFFFF;
    public static final int SURFACE_SUBTLE = 0xFFF0F7F5;
    public static final int CONTROL_BORDER = 0xFF79918F;
    public static final int BORDER = 0xFFDCE6E3;
    public static final int TEXT = 0xFF142423;
    public static final int TEXT_SECONDARY = 0xFF526562;
    public static final int ON_PRIMARY = 0xFFFFFFFF;

    /**
     * Spacing steps run 4, 8, 12, 16, 24 and 32, and radii run 8, 12 and 16; no unit is attached
     * here.
     */
    public static final int SPACE_XL = 24;
    public static final int SPACE_XXL = 32;
    public static final int RADIUS_LG = 16;
    public static final int RADIUS_MD = 12;
    public static final int SPACE_LG = 16;
    public static final int SPACE_SM = 8;
    public static final int SPACE_MD = 12;
    public static final int SPACE_XS = 4;
    public static final int RADIUS_SM = 8;

    public static final int TYPE_TITLE = 24;
    public static final int TYPE_LABEL = 12;
    public static final int TYPE_BODY = 14;

    /**
     * Motion durations as plain ints, with the fast value shorter than the normal one.
     */
    public static final int MOTION_FAST = 120;
    public static final int MOTION_NORMAL = 180;
    public static final int WORDMARK = 0xFF111111;

    /**
     * The private constructor keeps this a constants-only holder.
     */
    private BrandTheme() {
    }
}
