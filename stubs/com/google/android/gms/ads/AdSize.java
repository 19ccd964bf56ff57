/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here; ad services are not rebuilt.
 * It answers every call that the app waits on, on the main thread, with a blank placeholder ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /** Height in dp of the placeholder banner. */
    final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(50);
    }
}
