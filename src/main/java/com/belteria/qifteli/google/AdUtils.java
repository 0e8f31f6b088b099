/*
 * Builds ads for a given Context: a banner view sized to the screen width, and an interstitial
 * load. Both use ad unit ids read from FirebaseRemoteUtils and one shared AdRequest. getBanner
 * returns a view that has already started loading, while getFullScreen reports the loaded ad only
 * through the caller's callback.
 */
package com.belteria.qifteli.google;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.belteria.qifteli.common.FirebaseRemoteUtils;

public class AdUtils {
    private final Context mContext;

    /**
     * Built once per AdUtils and reused by both the banner and the interstitial loads.
     */
    public AdRequest req = new AdRequest.Builder().build();

    public AdUtils(Context ctx) {
        mContext = ctx;
    }

    public AdView getBanner() {
        AdView adView = new AdView(mContext);
        adView.setAdUnitId(FirebaseRemoteUtils.getInstance().UNIT_ID_ADSENSE());
        // The adaptive anchored size is computed for the current orientation at the screen's full
        // width in dp.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // For example, widthPixels 1080 at density 2.625 gives 411.43, which the cast truncates to
        // 411 dp.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (dm.widthPixels / dm.density)));
        adView.loadAd(req);
        return adView;
    }

    public void getFullScreen(InterstitialAdLoadCallback fullScreenCallback) {
        InterstitialAd.load(mContext, FirebaseRemoteUtils.getInstance().UNIT_ID_ADSENSE_FULLSCREEN(), req, fullScreenCallback);
    }
}
