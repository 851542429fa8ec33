/*
 * Drives the document manager screen under Robolectric to check two chart actions. A chart
 * download with no airport to fetch for stops with a dialog and starts no service. The reset
 * button deletes chart files and their database records. The test first turns off the Wi-Fi-only
 * download preference through the screen's own Preferences menu, then builds a fresh
 * ManageDocActivity for the rest of the test. Storage is mounted and drawables are sandboxed
 * before each activity is used.
 */
package com.zalrito.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.zalrito.DataTestSupport;
import com.zalrito.FAApplication;
import com.zalrito.ManageDocActivity;
import com.zalrito.Preferences;
import com.zalrito.R;
import com.zalrito.db.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    @Test
    public void chartDownloadEndsAtTheCutOffAndPurgeDeletesTheChartsThatAreThere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DataTestSupport.mountStorage();
        ManageDocActivity doc = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        DataTestSupport.sandboxDrawables(doc);
        // Before the preference is changed, the chart download button starts disabled.
        assertFalse(doc.findViewById(R.id.manageDocBinderDownloadChartsBtn).isEnabled());

        // No Wi-Fi here: allow chart downloads on any network in the screen's settings
        RoboMenu menu = new RoboMenu(doc);
        // The options menu is created into a RoboMenu so the prefs item's own intent can launch
        // the Preferences screen as the menu would.
        doc.onCreateOptionsMenu(menu);
        Preferences prefs = Robolectric.buildActivity(Preferences.class, menu.findItem(R.id.prefs_mnu).getIntent()).setup().get();
        CheckBoxPreference wifiOnly = (CheckBoxPreference) prefs.findPreference(app.getString(R.string.pref_key_only_download_docs_on_wifi));
        // The Wi-Fi-only option is checked by default, and unchecking it writes the new value to
        // the shared preferences.
        assertTrue(wifiOnly.isChecked());
        wifiOnly.setChecked(false);
        // A new screen is built after the change so it starts from the updated setting, not from
        // the state of the first instance.
        doc = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        DataTestSupport.sandboxDrawables(doc);

        doc.findViewById(R.id.manageDocBinderDownloadChartsBtn).performClick();
        // The outcome of the click may arrive later, so the test polls until the latest dialog
        // shows the no-airport abort message instead of asserting right after the click.
        DataTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && app.getString(R.string.chart_download_aborted_no_airport).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.chart_download_aborted_no_airport),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No service was started, so the download stopped before any fetch began, and the button
        // is usable again.
        assertNull(shadowOf(doc).getNextStartedService());
        assertTrue(doc.findViewById(R.id.manageDocBinderDownloadChartsBtn).isEnabled());

        // One chart row goes in the doc table, and three files go on storage. AIRP_DIAG_LFPG.pdf
        // has no row, so its deletion shows that reset also removes chart files without a record.
        // The METAR file must survive.
        DataHelper db = FAApplication.getSharedDatabase();
        ContentValues cv = new ContentValues();
        cv.put("country_code", "FR"); cv.put("name", "LFPG"); cv.put("doc_type", "CHART_VAC");
        cv.put("doc_name", "VAC"); cv.put("doc_filename", "CHART_VAC_LFPG.pdf"); cv.put("download_request_date", 1);
        db.insertOrUpdate("doc", cv);
        File docs = new File(Environment.getExternalStorageDirectory(), "flightassistant/documents");
        docs.mkdirs();
        String[] names = {"CHART_VAC_LFPG.pdf", "AIRP_DIAG_LFPG.pdf", "METAR_LFPG.TXT"};
        for (String n : names) new File(docs, n).createNewFile();

        // The checks follow the click with no wait, so the reset is expected to finish within the
        // click itself.
        doc.findViewById(R.id.manageDocBinderResetChartsBtn).performClick();
        assertFalse(new File(docs, names[0]).exists());
        assertFalse(new File(docs, names[1]).exists());
        assertTrue(new File(docs, names[2]).exists());
        assertFalse(db.recordWithKeyExists("doc", "name", "LFPG"));
    }
}
