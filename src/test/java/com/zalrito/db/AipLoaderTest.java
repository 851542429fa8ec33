/*
 * Runs the AIP import the way the ManageDoc screen starts it. A local web server serves
 * per-country data files under a host name, the subscription preference names the countries, and a
 * click on the download button starts AipLoader, which the test then runs itself. The first test
 * checks the points, frequencies, runways and airspace tables, the per-degree airspace tile files
 * and the stored AIRAC cycle. The second checks that a country with no files on the server aborts
 * with a dialog and leaves the earlier data in place.
 */
package com.zalrito.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.zalrito.DataTestSupport;
import com.zalrito.FAApplication;
import com.zalrito.ManageDocActivity;
import com.zalrito.R;
import com.zalrito.map.airspaces.Airspace;
import com.zalrito.utils.AiracCycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.server.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
public class AipLoaderTest {

    /**
     * Creates the parent directories, then writes the lines in UTF-8, joined by newlines and
     * ending with one.
     */
    private static void write(File f, String... lines) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the row count and closes the cursor, so each query made in the asserts is released.
     */
    private static int count(DataHelper db, Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void refreshFromManageDocImportsPointsFrequenciesRunwaysAndAirspaceTiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DataTestSupport.mountStorage();
        File root = Files.createTempDirectory("aip").toFile();
        File be = new File(root, "community_aip/BE");
        // Each .dat file starts with a title line and a "Fields:" line, then a tab-separated
        // header naming the columns of the rows below. EBZU is an AF.UL point among the AF.AD and
        // RN.VOR rows.
        write(new File(be, "points.dat"), "Community AIP points BE 1812 .", "Fields:",
                "country_code\tregion_code\tname\tdescription\ttype\tlat\tlon\televation\ticao_aiport",
                "BE\t\tEBBR\tBRUSSELS NATIONAL\tAF.AD\t50.9014\t4.4844\t184\t1",
                "BE\t\tEBAW\tANTWERP\tAF.AD\t51.1894\t4.4603\t39\t1",
                "BE\t\tNIK\tNICKY\tRN.VOR\t51.16\t4.18\t0\t0",
                "BE\t\tEBZU\tZOERSEL\tAF.UL\t51.26\t4.75\t50\t0");
        write(new File(be, "frequencies.dat"), "Community AIP frequencies BE 1812 .", "Fields:",
                "airport_code\tcode_type\tdescription\tfrequency_mhz", "EBBR\tTWR\tBRUSSELS TOWER\t118.600");
        write(new File(be, "runways.dat"), "Community AIP runways BE 1812 .", "Fields:",
                "airport_code\tlength_ft\twidth_ft\tsurface\tle_ident\the_ident", "EBBR\t10535\t148\tASP\t07L\t25R");
        write(new File(be, "airspaces.dat"), "Community AIP airspaces BE 1812 .", "Fields:",
                "country_code\tname\tcategory\talt_top_reference\talt_top_unit\talt_top\talt_bottom_reference\talt_bottom_unit\talt_bottom\teast\tnorth\twest\tsouth",
                "BE\tBRUSSELS CTR\tCTR\tMSL\tFT\t2500\tGND\tFT\t0\t4.9\t51.1\t4.2\t50.7");
        // The same CTR with the same bounds is also given as JSON.
        write(new File(be, "airspaces.json"), "[{\"id\":1,\"country\":\"BE\",\"category\":\"CTR\",\"name\":\"BRUSSELS CTR\","
                + "\"altTopReference\":\"MSL\",\"altTopUnit\":\"FT\",\"altTop\":2500,\"altBottomReference\":\"GND\","
                + "\"altBottomUnit\":\"FT\",\"altBottom\":0,\"east\":4.9,\"north\":51.1,\"west\":4.2,\"south\":50.7}]");
        // Serves the root directory for the host aipdata.example, so the files above are reachable
        // under the community_aip/BE path.
        LocalWebServer.start().serveFiles("aipdata.example", root);

        DataHelper db = FAApplication.getSharedDatabase();
        ContentValues user = new ContentValues();
        user.put("country_code", "BE"); user.put("type", "AF.AD"); user.put("name", "EBAW");
        user.put("description", "MY ANTWERP"); user.put("lat", 51.19); user.put("lon", 4.46); user.put("source", "USER");
        // A user-made EBAW with its own description sits beside the EBAW in the download, and the
        // import must keep it.
        db.insertOrUpdate("point", user);
        ContentValues old = new ContentValues();
        old.put("country_code", "BE"); old.put("type", "RP"); old.put("name", "OLDRP");
        old.put("lat", 50.0); old.put("lon", 4.0); old.put("source", "COMMAIP");
        // OLDRP comes from the same COMMAIP source but is not in the new file, so the import must
        // drop it.
        db.insertOrUpdate("point", old);
        app.getSharedPreferences(app.getString(R.string.prefs_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_aip_subscriptions), "BE;").commit();

        ManageDocActivity activity = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        activity.findViewById(R.id.manageDocBinderDownloadAipBtn).performClick();
        // The click only starts the service; the test checks that the started service is AipLoader
        // and runs its start command itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AipLoader.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AipLoader.class, started).create().startCommand(0, 1);

        // The success toast carries four counts, which must read 2, 1, 1, 1 for this data.
        String expected = app.getString(R.string.successful_aip_import, 2, 1, 1, 1);
        DataTestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());

        assertEquals(1, count(db, db.getPoints("AF.AD", "BE", "EBBR", "COMMAIP")));
        assertEquals(1, count(db, db.getPoints("RN.VOR", "BE", "NIK", "COMMAIP")));
        // No AF.UL point is stored, from any source.
        assertEquals(0, count(db, db.getPoints("AF.UL", "BE", "EBZU")));
        assertEquals(0, count(db, db.getPoints("RP", "BE", "OLDRP")));
        Cursor c = db.getPointsFromSource("USER", "AF.AD", "BE", "EBAW");
        assertTrue(c.moveToFirst());
        assertEquals("MY ANTWERP", c.getString(c.getColumnIndexOrThrow("description")));
        c.close();
        assertEquals(1, count(db, db.getFrequencies("EBBR")));
        assertEquals(1, count(db, db.getRunways("EBBR")));
        // The query rectangle lies inside the CTR's box of 50.7–51.1 N and 4.2–4.9 E, so the CTR
        // is found.
        assertEquals(1, count(db, db.getAirspacesInRect(50.8, 4.3, 50.9, 4.4)));

        File tiles = app.getDir("airspaces", Context.MODE_PRIVATE);
        // By whole degrees the CTR spans latitudes 50 and 51 at longitude 4, which gives the two
        // tile names; tile 049-004 lies south of it and must not be written.
        for (String tile : new String[]{"050-004", "051-004"}) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(tiles, "airspaces_" + tile + ".obj")))) {
                @SuppressWarnings("unchecked") List<Airspace> list = (List<Airspace>) in.readObject();
                assertEquals("BRUSSELS CTR", list.get(0).getName());
            }
        }
        assertFalse(new File(tiles, "airspaces_049-004.obj").exists());
        String airac = app.getSharedPreferences(app.getString(R.string.prefs_filename), 0)
                .getString(app.getString(R.string.pref_key_last_aip_update_airac), null);
        assertNotNull(airac);
        // After a successful import, the last-update preference holds the current AIRAC cycle.
        assertEquals(AiracCycle.currentAiracCycle(), airac);
    }

    @Test
    public void anAreaMissingOnTheServerLeavesTheAipDataAsItWasAndSaysWhy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DataTestSupport.mountStorage();
        // An empty directory means the LU files are not found on the server.
        LocalWebServer.start().serveFiles("aipdata.example", Files.createTempDirectory("empty").toFile());
        DataHelper db = FAApplication.getSharedDatabase();
        ContentValues old = new ContentValues();
        old.put("country_code", "LU"); old.put("type", "AF.AD"); old.put("name", "ELLX");
        old.put("lat", 49.6); old.put("lon", 6.2); old.put("source", "COMMAIP");
        // This LU point from an earlier import must survive the failed refresh.
        db.insertOrUpdate("point", old);
        app.getSharedPreferences(app.getString(R.string.prefs_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_aip_subscriptions), "LU;").commit();

        ManageDocActivity activity = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        activity.findViewById(R.id.manageDocBinderDownloadAipBtn).performClick();
        Robolectric.buildService(AipLoader.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        DataTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog text is passed as the failure message, so a mismatch shows what the dialog
        // said.
        assertTrue(message.getText().toString(), message.getText().toString().endsWith(app.getString(R.string.aip_refresh_aborted)));
        assertEquals(1, count(db, db.getPoints("AF.AD", "LU", "ELLX", "COMMAIP")));
    }
}
