/*
 * Checks that settings changed on the preference screens reach the code that uses them. One test
 * goes from the start screen's menu to the global preferences. It sets the maps folder through the
 * file picker and switches on metric altitude. The other test sets the HSI layout, the heading-bug
 * colour and the FMS header, then opens the HSI and FMS screens to check what they show. The nav
 * manager and the altitude unit are static state, so tearDown resets both after each test.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Units;
import com.zalrito.tools.ColorPickerDialog;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The settings screens store each value under the key that its reader reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stops the nav manager and puts the altitude unit back to FT. The metric checkbox changes a
     * static unit that would otherwise carry over into later tests.
     */
    @After
    public void tearDown() {
        NavRig.stopNavManager();
        FALocation.setAltitudeUnit(Units.AltitudeUnit.FT);
    }

    /**
     * Opens the preferences file named by R.string.prefs_filename in private mode; the test reads
     * the saved heading-bug colour back from it.
     */
    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
    }

    /**
     * Calls the preference's click listener directly instead of going through a screen's click
     * dispatch. A preference with no listener makes this throw NullPointerException.
     */
    private static void click(Preference p) {
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void globalSettingsFromTheStartScreenReachTheirReaders() {
        NavRig.startNavManager();
        // The nav manager is started before ControlActivity is built, and tearDown stops it again.
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        Menu menu = new RoboMenu(control);
        control.onCreateOptionsMenu(menu);
        // The preferences item is not clicked; only the intent attached to it is taken and then
        // used to build GlobalPreferences.
        Intent intent = menu.findItem(R.id.prefs_mnu).getIntent();
        assertEquals(GlobalPreferences.class.getName(), intent.getComponent().getClassName());
        GlobalPreferences global = Robolectric.buildActivity(GlobalPreferences.class, intent).setup().get();

        click(global.findPreference(global.getString(R.string.pref_key_maps_directory)));
        Intent picker = shadowOf(global).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The maps-directory preference must open the picker in folder mode, with the
        // PickDirectory extra set to true.
        assertTrue(picker.getBooleanExtra("PickDirectory", false));

        // In the picker, a long press offers to select a folder; a dismissed menu leaves the
        // listed folder as it was.
        File maps = new File(RuntimeEnvironment.getApplication().getCacheDir(), "maps");
        // Creates a charts subfolder, so the picker has a folder row to long-press.
        new File(maps, "charts").mkdirs();
        ActivityController<FilePickerActivity> pc = Robolectric.buildActivity(FilePickerActivity.class,
                new Intent(picker).putExtra("FilePath", maps.getPath())).setup();
        ListView files = (ListView) pc.get().findViewById(android.R.id.list);
        View charts = null;
        // The same index is used for the adapter item and for the child view, which holds while
        // the list shows its rows from the first one.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((File) files.getItemAtPosition(i)).getName().equals("charts")) charts = files.getChildAt(i);
        }
        files.showContextMenuForChild(charts);
        // The first context menu is dismissed without a choice, then a pause and resume must leave
        // the shown path at the maps folder.
        ShadowDialog.getLatestDialog().dismiss();
        pc.pause().resume();
        assertEquals(maps.getPath(), ((TextView) pc.get().findViewById(R.id.filePickerPath)).getText().toString());
        files.showContextMenuForChild(charts);
        // Choosing the select item on a second long press must return the charts folder as the
        // FilePath result.
        pc.get().onContextItemSelected(new RoboMenuItem(R.id.selectItemMnu));
        assertEquals(new File(maps, "charts").getPath(), shadowOf(pc.get()).getResultIntent().getStringExtra("FilePath"));
        // The result is handed straight to the global screen with a path of its own, and
        // getAppDirPath for the maps subfolder must then return that path.
        shadowOf(global).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("FilePath", "/sdcard/my_maps"));
        assertEquals("/sdcard/my_maps", FileUtils.getAppDirPath(global, FileUtils.MAPS_SUBDIR));

        ((CheckBoxPreference) global.findPreference(global.getString(R.string.pref_key_use_metric_alt_unit))).setChecked(true);
        // Checking the metric-altitude box must switch the static altitude unit to metres at once,
        // without a restart.
        assertEquals(Units.AltitudeUnit.M, FALocation.getAltitudeUnit());
    }

    @Test
    @Config(qualifiers = "large")
    public void hsiAndFmsSettingsChangeTheirDisplays() {
        HsiPreferences hsiPrefs = Robolectric.buildActivity(HsiPreferences.class).setup().get();
        ((ListPreference) hsiPrefs.findPreference(hsiPrefs.getString(R.string.pref_key_hsi_lyt))).setValue("hsi_fms");
        click(hsiPrefs.findPreference(hsiPrefs.getString(R.string.pref_key_hsi_heading_bug_color)));
        ColorPickerDialog colors = (ColorPickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The child at index 2 of the dialog's view is driven as the red channel. Both setProgress
        // and the dialog's own onProgressChanged are called, so the dialog gets the new value of
        // 255.
        SeekBar red = (SeekBar) ((android.view.ViewGroup) shadowOf(colors).getView()).getChildAt(2);
        red.setProgress(255);
        colors.onProgressChanged(red, 255, true);
        colors.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NavRig.idle();
        // The default of 0 is not Color.RED, so a colour that was never saved fails the assertion.
        assertEquals(Color.RED, prefs().getInt(hsiPrefs.getString(R.string.pref_key_hsi_heading_bug_color), 0));

        // Preferences shows the screen whose XML id is passed in EXTRA_PREF_SCREEN_ID, here the
        // FMS settings.
        Intent fmsSettings = new Intent(RuntimeEnvironment.getApplication(), Preferences.class)
                .putExtra(Preferences.EXTRA_PREF_SCREEN_ID, R.xml.fms_prefs);
        Preferences fmsPrefs = Robolectric.buildActivity(Preferences.class, fmsSettings).setup().get();
        ((CheckBoxPreference) fmsPrefs.findPreference(fmsPrefs.getString(R.string.pref_key_fms_show_header))).setChecked(true);

        NavRig.startNavManager();
        HsiActivity hsi = Robolectric.buildActivity(HsiActivity.class).setup().get();
        NavRig.idle();
        // Sends the NavRig plan to the nav manager, then idles so the HSI can lay out its views.
        hsi.messageNavManager(3, 3, 0, NavRig.plan());
        NavRig.idle();
        // With the hsi_fms layout chosen above, the altitude stub is shown, the next-waypoint
        // block is hidden, and the FMS list holds 2 rows for the NavRig plan.
        assertEquals(View.VISIBLE, hsi.findViewById(R.id.altLayoutStub).getVisibility());
        assertEquals(View.GONE, hsi.findViewById(R.id.nextBlock).getVisibility());
        assertEquals(2, ((ListView) hsi.findViewById(R.id.fmsListView)).getCount());

        FMSActivity fms = Robolectric.buildActivity(FMSActivity.class).setup().get();
        // The header is visible only because fms_show_header was checked earlier in this test.
        assertEquals(View.VISIBLE, fms.findViewById(R.id.fmsHeaderFlightSummary).getVisibility());
    }
}
