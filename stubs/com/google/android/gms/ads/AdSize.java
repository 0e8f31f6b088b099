// A plain stand-in for com.google.android.gms.ads.AdSize, not the real Google Mobile Ads library.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private AdSize() {
    }

    /**
     * No ad is ever served, so the size is never used for layout and the arguments are ignored.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
