// A plain stand-in for com.google.android.gms.ads.AdView, not the real Google Mobile Ads library.
// It is an empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Serves nothing; the view stays empty.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
