/*
 * Stand-in for Google Analytics, which can't be had here (see README: stubs/).
 * Trackers it makes send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        // This stub returns a new object on every call, while Google Analytics returns one shared
        // instance.
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds) {}

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
