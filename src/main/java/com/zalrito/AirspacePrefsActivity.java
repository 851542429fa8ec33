package com.zalrito;

import android.os.Bundle;

import com.zalrito.fragments.AirspacePrefsFragment;
import com.ixvovo.commons.activity.IBSActivity;

/**
 * The airspace preferences: shows AirspacePrefsFragment, which stores the categories to show,
 * warn and alert about, and the delays, when it closes.
 */
public class AirspacePrefsActivity extends IBSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AirspacePrefsFragment()).commit();
		}
	}
}
