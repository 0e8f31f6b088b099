// A plain stand-in for com.google.android.gms.ads.FullScreenContentCallback, not the real Google
// Mobile Ads library. Every method is an empty hook for subclasses.
package com.google.android.gms.ads;

public class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
