/*
 * Shows four subscription tabs and reports back to the launching screen whether the kind of
 * settings edit it asked for happened. A listener on the app's private preferences sets one of
 * three flags as watched keys change. If the launching intent carries EXPECTED_EDIT_KEY, a
 * matching flag sets RESULT_OK. Checkbox clicks are forwarded to the content filter tab so it
 * saves its settings.
 */
package com.zalrito;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalrito.fragments.aip_subsc.AipSubscriptionsFrgmnt;
import com.zalrito.fragments.aip_subsc.DocTypeSubscriptionsFrgmnt;
import com.zalrito.fragments.aip_subsc.NotamsSubscriptionsFrgmnt;
import com.zalrito.fragments.aip_subsc.PointTypesSubscriptionsFrgmnt;
import com.ixvovo.commons.activity.IBSTabActivity;

public class ManageSubscriptionsActivity extends IBSTabActivity {
	/**
	 * Intent extra naming the expected edit; its value is one of the three codes below.
	 */
	public static String EXPECTED_EDIT_KEY = "ExpectedEditKey";
	public static int EXPECTED_EDIT_AIP_REGION = 0;
	public static int EXPECTED_EDIT_AIP_FILTER = 1;
	public static int EXPECTED_EDIT_FIR = 2;
	
	/**
	 * The flags are only ever set to true here, so once a key has changed, later changes to other
	 * keys never clear the result.
	 */
	private boolean changedAipRegion = false;
	private boolean changedAipFilter = false;
	private boolean changedFir = false;
	
	private SharedPreferences.OnSharedPreferenceChangeListener pretChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Detect which field was changed
			if (key.equals(getString(R.string.pref_key_aip_subscriptions))) {
				changedAipRegion = true;
			}

			// A change to the airspace download key also counts as a filter change.
			if (key.equals(getString(R.string.pref_key_aip_filter)) ||
					key.equals(getString(R.string.pref_key_aip_download_airspaces))) {
				changedAipFilter = true;
			}

			if (key.equals(getString(R.string.pref_key_notam_subscriptions))) {
				changedFir = true;
			}

			// Check if we expect a different field to change and set result accordingly
			if (getIntent().hasExtra(EXPECTED_EDIT_KEY)) {
				int expectedChange = getIntent().getIntExtra(EXPECTED_EDIT_KEY, EXPECTED_EDIT_AIP_REGION);
				// Region and filter are treated alike: expecting the filter (1) when only the
				// region key changed still gives RESULT_OK.
				if (expectedChange == EXPECTED_EDIT_AIP_REGION || expectedChange == EXPECTED_EDIT_AIP_FILTER) {
					if (changedAipRegion || changedAipFilter) {
						ManageSubscriptionsActivity.this.setResult(RESULT_OK);
					}
				} else if (expectedChange == EXPECTED_EDIT_FIR) {
					if (changedFir) {
						ManageSubscriptionsActivity.this.setResult(RESULT_OK);
					}
				}
			}				
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);
		// Kept in a field because SharedPreferences holds its listeners only weakly; a listener
		// without a strong reference could be collected and stop firing.
		settings.registerOnSharedPreferenceChangeListener(pretChangeListener);

		setContentView(R.layout.frame_layout);
		setFragmentContainerId(R.id.frame_layout);

		addTab(getString(R.string.community_aip), AipSubscriptionsFrgmnt.class);
		addTab(getString(R.string.content_filter), PointTypesSubscriptionsFrgmnt.class);
		addTab(getString(R.string.notams), NotamsSubscriptionsFrgmnt.class);
		addTab(getString(R.string.documents), DocTypeSubscriptionsFrgmnt.class);

	}

	public void checkboxChanged(View v) {
		// We know the click comes from a checkbox belonging to TAB 2... Retrieve
		// instance of tab 2 and notify it to save settings
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(PointTypesSubscriptionsFrgmnt.class.getCanonicalName());
		// The fragment is looked up by its canonical class name as tag; if that tab is not there,
		// the click saves nothing.
		if (fragment != null) {
			PointTypesSubscriptionsFrgmnt tab2 = (PointTypesSubscriptionsFrgmnt) fragment;
			tab2.saveSettings();
		}

	}

}
