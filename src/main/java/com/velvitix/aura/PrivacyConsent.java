/*
 * Holds the consent revision and the preference key built from it.
 */
package com.velvitix.aura;

final class PrivacyConsent {
    static final String REVISION = "2026-11-08";
    static final String ACCOUNT = "consent.account." + REVISION;
}
