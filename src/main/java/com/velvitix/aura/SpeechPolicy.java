/*
 * Static checks for speech input: one rejects a single provider and language pair, and the other
 * flags password input types so callers can block them.
 */
package com.velvitix.aura;

import android.text.InputType;

public final class SpeechPolicy {
    private SpeechPolicy() {}

    public static boolean supportsProviderLanguage(String provider, String language) {
        // False only for provider "xai" with language ta-IN in any letter case; every other pair
        // passes.
        return !"xai".equals(provider) || !"ta-IN".equalsIgnoreCase(language);
    }

    // True for password fields, text or numeric.
    public static boolean blockedInputType(int inputType) {
        // Masking splits the packed value into its class and variation parts, so flags in other
        // bits don't affect the comparison.
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        return cls == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || cls == InputType.TYPE_CLASS_NUMBER
                        && variation
                                == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }
}
