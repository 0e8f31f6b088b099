/*
 * Lazily creates Google Analytics trackers and caches them per TrackerName, so repeated getTracker
 * calls return the same instance.
 */
package com.belteria.qifteli.google;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belteria.qifteli.R;

import java.util.HashMap;

public class MyApp extends Application {
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            // Only GLOBAL_TRACKER is ever built and cached, so for any other name the lookup below
            // returns null.
            if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
                mTrackers.put(trackerId, t);
                t.enableAdvertisingIdCollection(true);
            }
        }
        return mTrackers.get(trackerId);
    }
}
