// A plain stand-in for com.google.android.gms.ads.AdRequest, not the real Google Mobile Ads
// library. It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
