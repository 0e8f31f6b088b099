// A plain stand-in for com.google.android.gms.analytics.HitBuilders, not the real Google Analytics
// library.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Builds a screen view hit; Tracker.send adds the screen name.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
