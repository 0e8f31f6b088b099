// A plain stand-in for com.google.android.gms.analytics.Tracker, not the real Google Analytics
// library. It sends nothing over the network; each hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    static final String TAG = "GAv4";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Nothing is collected, so there is nothing to switch.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Logs the hit with the tracking id and the current screen name added.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hit.put("&cd", screenName);
        Log.i(TAG, "Hit sent: " + hit);
    }
}
