// A plain stand-in for com.google.android.gms.ads.AdError, not the real Google Mobile Ads library.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
