/*
 * Checks that the moving map preference screen stores a picked colour and, through the airspace
 * preference screen it opens, the displayed classes and the warning delay, under the keys that are
 * read back from the shared preferences file. Preferences are clicked by calling their click
 * listeners directly. The airspace screen is built from the intent that the preference started,
 * then taken through pause, stop and destroy before its values are checked.
 */
package com.zalrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrito.tools.PreferenceColorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MovingMapPreferencesTest {

    /**
     * Finds the preference by its key string and calls its click listener directly, then idles so
     * that whatever it opens is ready.
     */
    private static void click(MovingMapPreferences activity, int keyId) {
        Preference pref = activity.findPreference(activity.getString(keyId));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coloursAndAirspacePreferencesAreStoredUnderTheirReadersKeys() {
        MovingMapPreferences activity = Robolectric.buildActivity(MovingMapPreferences.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_filename), 0);

        // A colour, picked in the colour dialog
        click(activity, R.string.pref_key_map_track_color);
        PreferenceColorDialog dialog = (PreferenceColorDialog) ShadowDialog.getLatestDialog();
        // Sets the colour on the dialog itself and confirms; the stored int must then be
        // Color.RED.
        dialog.setColor(Color.RED);
        dialog.getButton(PreferenceColorDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, prefs.getInt(activity.getString(R.string.pref_key_map_track_color), 0));

        // The airspace preferences: show classes E, F, G and not A; warn 7 minutes ahead
        click(activity, R.string.pref_key_map_airspace_preferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AirspacePrefsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AirspacePrefsActivity> controller = Robolectric.buildActivity(AirspacePrefsActivity.class, intent).setup();
        AirspacePrefsActivity airspaces = controller.get();
        CheckBox classA = (CheckBox) airspaces.findViewById(R.id.aspprefsClassADispCbx);
        CheckBox classEFG = (CheckBox) airspaces.findViewById(R.id.aspprefsClassEFGDispCbx);
        // In the starting state class A is shown and classes E, F and G are hidden; clicking each
        // box flips both.
        assertTrue(classA.isChecked());
        assertFalse(classEFG.isChecked());
        classA.performClick();
        classEFG.performClick();
        SeekBar warnDelay = (SeekBar) airspaces.findViewById(R.id.aspprefsAspWarnDelaySeekBar);
        warnDelay.setProgress(6);
        // After setProgress the listener is called by hand with fromUser true, as a drag would;
        // progress 6 is shown as 7, one more than the bar.
        shadowOf(warnDelay).getOnSeekBarChangeListener().onProgressChanged(warnDelay, 6, true);
        assertEquals("7", ((TextView) airspaces.findViewById(R.id.aspprefsAspWarnDelayTxt)).getText().toString());
        // The assertions below read values that must be in the preferences once the screen has
        // been torn down.
        controller.pause().stop().destroy();

        String shown = prefs.getString(activity.getString(R.string.pref_key_map_displayed_airspaces), "");
        // Classes are stored as one semicolon-separated string, so ;A; and ;E;F;G; match whole
        // entries.
        assertFalse(shown, shown.contains(";A;"));
        assertTrue(shown, shown.contains(";E;F;G;"));
        // The stored delay is 7, the value shown on screen, not the bar's 6.
        assertEquals(7, prefs.getInt(activity.getString(R.string.pref_key_airspace_warning_delay), 0));
    }
}
