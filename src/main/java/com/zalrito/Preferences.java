/*
 * Generic settings screen that shows the XML resource id passed under EXTRA_PREF_SCREEN_ID,
 * defaulting to shared_pref_screen. Its values are stored in the prefs_filename file.
 */
package com.zalrito;

import android.os.Bundle;

import com.ixvovo.commons.activity.IBSLegacyPreferenceActivity;

public class Preferences extends IBSLegacyPreferenceActivity {

	public static String EXTRA_PREF_SCREEN_ID = "PrefScreenResourceId";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int resId = getIntent().getIntExtra(EXTRA_PREF_SCREEN_ID, R.xml.shared_pref_screen);
		getPreferenceManager().setSharedPreferencesName(getString(R.string.prefs_filename));
		addPreferencesFromResource(resId);
	}
}
