/*
 * Turns destination strings into navigation decisions and labels with no platform dependency:
 * which screens are primary or guided, each screen's fallback parent, where back leads, screen
 * titles, and setup readiness and order. Destination checks call equals on string literals, so a
 * null destination is accepted and treated as unknown.
 */
package com.velvitix.aura;

/** Platform-neutral destination rules. */
public final class AuraNavigation {
    private AuraNavigation() {}

    public static boolean isPrimary(String destination) {
        return "home".equals(destination) || "dictionary".equals(destination) ||
                "styles".equals(destination) || "snippets".equals(destination);
    }

    public static boolean isGuided(String destination) {
        return "wizard".equals(destination) || "onboarding".equals(destination);
    }

    /**
     * Any destination without an explicit rule, including unknown and null ones, falls back to
     * home.
     */
    public static String parent(String destination) {
        if ("plans".equals(destination)) return "account";
        if ("style_options".equals(destination) || "wizard".equals(destination)) return "styles";
        return "home";
    }

    /**
     * Primary and unknown screens go to their parent; others go to recent when it is a different
     * known screen. Example: current plans with recent settings gives settings, while recent plans
     * gives account.
     */
    public static String returnDestination(String current, String recent) {
        if (!isKnown(current) || isPrimary(current)) return parent(current);
        if (!current.equals(recent) && isKnown(recent)) return recent;
        return parent(current);
    }

    private static boolean isKnown(String destination) {
        return isPrimary(destination) || isGuided(destination) || "library".equals(destination) ||
                "style_options".equals(destination) || "settings".equals(destination) || "setup".equals(destination) ||
                "practice".equals(destination) || "history".equals(destination) || "login".equals(destination) ||
                "account".equals(destination) || "composer".equals(destination) || "plans".equals(destination);
    }
    /**
     * Null is handled before the switch, which would otherwise throw; unlisted screens, home
     * included, get the app name.
     */
    public static String title(String screen) {
        if (screen == null) return "Framilton Flow";
        return switch (screen) {
            case "dictionary" -> "Dictionary";
            case "snippets" -> "Snippets";
            case "styles", "style_options" -> "Writing style";
            case "settings" -> "Settings";
            case "setup" -> "Set up Framilton Flow";
            case "practice" -> "Try voice typing";
            case "history" -> "History";
            case "login" -> "Sign in";
            case "account" -> "Your profile";
            case "plans" -> "Plans";
            case "composer" -> "Voice composer";
            default -> "Framilton Flow";
        };
    }

    public static boolean composerReady(boolean microphone, boolean voiceProviderAvailable) {
        return microphone && voiceProviderAvailable;
    }

    public static boolean bubbleReady(boolean microphone, boolean voiceProviderAvailable,
            boolean accessibilityEnabled) {
        return composerReady(microphone, voiceProviderAvailable) && accessibilityEnabled;
    }
    /**
     * Checks follow setup order, so the first missing step is the one named; the practice prompt
     * appears only once all three hold.
     */
    public static String setupAction(boolean microphone, boolean bubble, boolean voiceProvider) {
        if (!microphone) return "Allow microphone";
        if (!bubble) return "Enable Framilton Flow bubble";
        if (!voiceProvider) return "Choose speech provider";
        return "Try a practice field";
    }

    /**
     * Setup wins when incomplete or when it was the saved screen; otherwise only composer is
     * restored, and any other saved value, null included, opens home.
     */
    public static String initialDestination(boolean setupComplete, String saved) {
        if (!setupComplete || "setup".equals(saved)) return "setup";
        return "composer".equals(saved) ? "composer" : "home";
    }

    /**
     * True only when the permission was already requested and canAskAgain is false.
     */
    public static boolean needsMicrophoneSettings(boolean permissionAsked, boolean canAskAgain) {
        return permissionAsked && !canAskAgain;
    }
}
