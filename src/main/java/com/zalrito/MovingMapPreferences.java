/*
 * Moving-map settings screen that reads and writes the shared preferences file named by
 * prefs_filename. onCreate loads the XML screen and enables the layout choice only on large or
 * bigger screens. It gives each colour entry a click handler that opens a colour dialog for that
 * entry's key, and makes the airspace entry launch AirspacePrefsActivity.
 */
package com.zalrito;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import com.zalrito.tools.PreferenceColorDialog;
import com.ixvovo.commons.activity.IBSLegacyPreferenceActivity;
import com.ixvovo.commons.log.Log;

public class MovingMapPreferences extends IBSLegacyPreferenceActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name must be set before addPreferencesFromResource, so that the loaded entries
		// are bound to that file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.prefs_filename));
		addPreferencesFromResource(R.xml.moving_map_prefs);

		Preference pref = getPreferenceScreen().findPreference(getString(R.string.pref_key_moving_map_lyt));
		if (pref != null) {
			final FAApplication app = (FAApplication) getApplication();
			// Android's size classes rise from small to xlarge, so this enables the layout choice
			// on large and xlarge screens.
			if (FAApplication.displayMetrics.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				pref.setEnabled(true);
			}
			else {
				pref.setEnabled(false);
			}
		}

		final int[] colorPreferences = { R.string.pref_key_map_plane_color, R.string.pref_key_map_speed_vector_color, R.string.pref_key_map_flight_plan_color, R.string.pref_key_map_goto_color, R.string.pref_key_map_af_point_color, R.string.pref_key_map_rnav_point_color, R.string.pref_key_map_other_point_color,
				R.string.pref_key_map_track_color, R.string.pref_key_map_compass_color };

		// Each key in the array must exist in moving_map_prefs, because findPreference's result is
		// used without a null check.
		for (final int prefNameId : colorPreferences) {
			final Preference colorPref = findPreference(getString(prefNameId));
			colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {

					// Passing the file name and key makes the dialog edit the same stored value
					// that the entry represents.
					final PreferenceColorDialog dialog = new PreferenceColorDialog(MovingMapPreferences.this, getString(R.string.prefs_filename), preference.getKey());
					dialog.setTitle(preference.getTitle());
					dialog.show();
					// Returning true marks the click as handled.
					return true;
				}
			});
		}

		/*
		 * open airspace preferences
		 */

		final Preference airspacePref = findPreference(getString(R.string.pref_key_map_airspace_preferences));
		airspacePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {

				Log.v(MovingMapPreferences.this, "Showing airspace preferences...");
				final Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AirspacePrefsActivity.class);
				MovingMapPreferences.this.startActivityForResult(intent, RESULT_OK);
				return true;
			}
		});
	}
}
