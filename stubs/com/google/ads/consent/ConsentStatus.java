/*
 * Stand-in for the Google consent SDK, which is not served here. It answers on the main thread:
 * the consent update reports the status last chosen in the form (UNKNOWN at first) with the
 * location unknown, and the form is a plain dialog offering the options the builder enabled.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
