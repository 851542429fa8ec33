/*
 * Static wrapper around a single Google Analytics tracker. initialize must run first to build the
 * tracker, and logEvent sends event hits only after that, silently dropping any event logged
 * earlier.
 */
package com.ixvovo.commons.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

	private Analytics() {}

	private static GoogleAnalytics googleAnalytics;
	private static Tracker tracker;
	private static boolean initialized = false;

	public static void initialize(Application app, String analyticsID) {
		googleAnalytics = GoogleAnalytics.getInstance(app);
		// setLocalDispatchPeriod takes seconds, hence 15 * 60 = 900.
		googleAnalytics.setLocalDispatchPeriod(15 * 60); // Auto dispatch every 15 minutes
		tracker = googleAnalytics.newTracker(analyticsID);
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(false);
		tracker.enableAutoActivityTracking(true);

		initialized = true;
	}

	public static void logEvent(String category, String action, String label, long value) {
		// Events with a null or empty category are dropped.
		if (!initialized || category == null || category.isEmpty())
			return;

		HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder().setCategory(category);

		// Action and label are optional and are only set when non-null, while the value is always
		// sent.
		if (action != null) hb.setAction(action);
		if (label != null) hb.setLabel(label);
		hb.setValue(value);

		tracker.send(hb.build());
	}
}
