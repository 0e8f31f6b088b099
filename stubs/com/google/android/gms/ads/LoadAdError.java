// A plain stand-in for com.google.android.gms.ads.LoadAdError, not the real Google Mobile Ads
// library.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
