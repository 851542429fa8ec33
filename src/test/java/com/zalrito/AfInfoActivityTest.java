/*
 * Checks that the airfield information screen shows an airfield's frequencies, runways and charts,
 * and that it opens a chart. The test writes one airfield, one frequency, one runway and one chart
 * row into the shared database, all keyed by "LFPN". It creates the matching PDF files under
 * external storage. Then it opens AfInfoActivity on that waypoint and reads back the rows it
 * builds. At the end, an unknown airfield name must make the screen close.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrito.db.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AfInfoActivityTest {

    /**
     * Takes alternating key and value arguments and stores every value as a String through
     * String.valueOf, so 48.7519 becomes "48.7519". An odd number of arguments reads past the end
     * of the array and throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return cv;
    }

    @Test
    public void airfieldScreenShowsArrivalChartsAndUserDocuments() throws Exception {
        // Storage is prepared before the shared database is fetched and before any file is created
        // under the external storage directory.
        DataTestSupport.mountStorage();
        DataHelper db = FAApplication.getSharedDatabase();
        db.insertOrUpdate("point", values("country_code", "FR", "type", "AF.AD", "name", "LFPN", "description", "TOUSSUS LE NOBLE",
                "lat", 48.7519, "lon", 2.1061, "elevation", 538, "icao_aiport", 1, "source", "COMMAIP"));
        db.insertOrUpdate("frequency", values("airport_code", "LFPN", "code_type", "TWR", "description", "TOUSSUS TOUR",
                "frequency_mhz", 119.3, "source", "COMMAIP"));
        db.insertOrUpdate("runway", values("airport_code", "LFPN", "length_ft", 3599, "width_ft", 98, "surface", "ASP",
                "le_ident", "07L", "le_elevation_ft", 530, "le_heading_degT", 70, "le_displaced_threshold_ft", 0, "le_toda", 3599,
                "le_lda", 3599, "le_asda", 3599, "he_ident", "25R", "he_elevation_ft", 538, "he_heading_degT", 250,
                "he_displaced_threshold_ft", 0, "he_toda", 3599, "he_lda", 3599, "he_asda", 3599, "source", "COMMAIP"));
        // The doc_filename must match the file created below in documents, so the chart row can
        // point at a file that exists.
        db.insertOrUpdate("doc", values("country_code", "FR", "name", "LFPN", "doc_type", "CHART_VAC", "doc_name", "VAC LFPN",
                "doc_filename", "CHART_VAC_LFPN.pdf", "download_request_date", 1));
        File ext = new File(Environment.getExternalStorageDirectory(), "flightassistant");
        new File(ext, "documents").mkdirs();
        new File(ext, "user_documents").mkdirs();
        File vac = new File(ext, "documents/CHART_VAC_LFPN.pdf");
        vac.createNewFile();
        // The user document's name carries STAR and RWY25, and the second chart button is expected
        // to show star_pcs filled with "RWY25".
        new File(ext, "user_documents/CHART_STAR_LFPN_RWY25.pdf").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AfInfoActivity.class)
                .putExtra(AfInfoActivity.EXTRA_AIRFIELD, db.getWaypoint("FR", "LFPN"));
        AfInfoActivity a = Robolectric.buildActivity(AfInfoActivity.class, intent).setup().get();
        // Runs the work posted to the main looper, so the frequency, runway and chart lists are
        // filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout freqs = (LinearLayout) a.findViewById(R.id.afInfoFreqsList);
        assertEquals(1, freqs.getChildCount());
        // The 119.3 stored in the database is shown with three decimals, as "119.300".
        assertEquals("119.300", ((TextView) freqs.getChildAt(0).findViewById(R.id.freqBlockFreq)).getText().toString());
        LinearLayout rwys = (LinearLayout) a.findViewById(R.id.afInfoRunwaysList);
        assertEquals(1, rwys.getChildCount());
        // One runway row shows both ends joined by a slash: le_ident "07L" and he_ident "25R" give
        // "07L/25R".
        assertEquals("07L/25R", ((TextView) rwys.getChildAt(0).findViewById(R.id.rwyBlockId)).getText().toString());

        LinearLayout charts = (LinearLayout) a.findViewById(R.id.afInfoChartsLayout);
        // The database chart comes first at index 0 and the user document second at index 1; the
        // assertions depend on this order.
        assertEquals(2, charts.getChildCount());
        Button vacBtn = (Button) charts.getChildAt(0).findViewById(R.id.afInfoShowChartBtn);
        assertEquals("VAC LFPN", vacBtn.getText().toString());
        assertEquals(a.getString(R.string.star_pcs, "RWY25"),
                ((Button) charts.getChildAt(1).findViewById(R.id.afInfoShowChartBtn)).getText().toString());

        // Clicking the VAC button must start an ACTION_VIEW for application/pdf whose URI path is
        // the absolute path of the file created above.
        vacBtn.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(vac.getAbsolutePath(), view.getData().getPath());

        // Opened with an aerodrome name that is not known, the screen closes.
        intent = new Intent(RuntimeEnvironment.getApplication(), AfInfoActivity.class)
                .putExtra(AfInfoActivity.EXTRA_AIRFIELD_NAME, "LFXX");
        // isFinishing is read right after setup, so the activity must call finish while it is
        // being created.
        assertTrue(Robolectric.buildActivity(AfInfoActivity.class, intent).setup().get().isFinishing());
    }
}
