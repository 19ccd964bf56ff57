/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here; ad services are not rebuilt.
 * It answers every call that the app waits on, on the main thread, with a blank placeholder ad.
 */
package com.google.ads.mediation.admob;

/** Only names the adapter whose extras an AdRequest carries. */
public final class AdMobAdapter {
}
