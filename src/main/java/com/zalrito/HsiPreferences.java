/*
 * Edits the preferences that HsiActivity reads, in the same named preferences file. The layout
 * choice is enabled only on large or bigger screens, the same test HsiActivity uses before
 * applying it. Each of the four color preferences opens a color dialog that stores its value under
 * that preference's own key.
 */
package com.zalrito;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.zalrito.tools.PreferenceColorDialog;
import com.ixvovo.commons.activity.IBSLegacyPreferenceActivity;

public class HsiPreferences extends IBSLegacyPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource, so that the inflated
        // preferences read and write the shared file and not the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.prefs_filename));
        addPreferencesFromResource(R.xml.hsi_prefs);

        Preference pref = getPreferenceScreen().findPreference(getString(R.string.pref_key_hsi_lyt));
        if(pref != null) {
            FAApplication application = (FAApplication)getApplication();
            if(FAApplication.displayMetrics.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                pref.setEnabled(true);
            } else {
                pref.setEnabled(false);
            }
        }

        int[] colorPreferences = {
                R.string.pref_key_hsi_heading_bug_color,
                R.string.pref_key_hsi_next_heading_color,
                R.string.pref_key_hsi_cdi_color,
                R.string.pref_key_hsi_graduations_color
        };

        for(int prefNameId : colorPreferences) {
            Preference colorPref = findPreference(getString(prefNameId));
            // One handler serves all four entries because it reads the key and title from the
            // clicked preference.
            colorPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    PreferenceColorDialog dialog = new PreferenceColorDialog(HsiPreferences.this,
                            getString(R.string.prefs_filename), preference.getKey());
                    dialog.setTitle(preference.getTitle());
                    dialog.show();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
}
