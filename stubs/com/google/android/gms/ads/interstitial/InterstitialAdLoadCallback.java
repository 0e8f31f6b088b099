// A plain stand-in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback, not the
// real Google Mobile Ads library. Both methods are empty hooks for subclasses.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
