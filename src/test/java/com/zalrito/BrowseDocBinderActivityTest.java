/*
 * Robolectric tests of the document binder. The first test seeds an aerodrome row and a NOTAM
 * subscription, then writes a NOTAM file that is valid around the current time and METAR cycle
 * files for every hour. A local web server serves these under the hosts the app requests. The test
 * goes from the document manager to the binder, searches, opens the aerodrome's info screen and
 * reloads the documents until the files appear. The second test opens the binder in another mode,
 * loads a plan and a fix, and checks the plan, nearby and all-aerodrome lists.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.navigation.Waypoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubs.server.LocalWebServer;
import stubs.server.NotamFormHandler;

@RunWith(RobolectricTestRunner.class)
public class BrowseDocBinderActivityTest {

    @After
    public void stopNavManager() {
        NavRig.stopNavManager();
    }

    @Test
    public void binderFindsAnAerodromeOpensItsDocumentsAndReloadsNotamsThenWeather() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Storage is mounted first because the reload below writes its files under external
        // storage.
        DataTestSupport.mountStorage();
        ContentValues cv = new ContentValues();
        // The name LFOB begins with "LFO", the text typed into the search below, which must find
        // exactly this one row.
        cv.put("country_code", "FR"); cv.put("type", "AF.AD"); cv.put("name", "LFOB"); cv.put("description", "BEAUVAIS TILLE");
        cv.put("lat", 49.4544); cv.put("lon", 2.1128); cv.put("icao_aiport", 1); cv.put("source", "COMMAIP");
        FAApplication.getSharedDatabase().insertOrUpdate("point", cv);
        app.getSharedPreferences(app.getString(R.string.prefs_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_notam_subscriptions), "FR-LFFF;").commit();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formatting in UTC keeps the NOTAM times independent of the JVM's time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        File notams = Files.createTempDirectory("notam").toFile();
        // The NOTAM is valid from one hour before now (3600000 ms) until one day after (86400000
        // ms), so it is current whenever the test runs; its fields are separated by tabs.
        Files.write(new File(notams, "LFFF.txt").toPath(), ("LFOB BEAUVAIS\tLFFA-A0042/26\t" + f.format(new Date(now - 3600000))
                + "\t" + f.format(new Date(now + 86400000)) + "\tRWY 04 CLOSED\n").getBytes(StandardCharsets.UTF_8));
        File noaa = Files.createTempDirectory("noaa").toFile();
        // One file is written for each hour from 00Z to 23Z, so a cycle file exists whatever the
        // hour; h = 5 gives cycles/05Z.TXT.
        for (int h = 0; h < 24; h++) {
            File m = new File(noaa, String.format("data/observations/metar/cycles/%02dZ.TXT", h));
            // mkdirs creates the nested cycle directory on the first pass; on later passes the
            // directory already exists and nothing changes.
            m.getParentFile().mkdirs();
            Files.write(m.toPath(), "2026/12/12 05:00\nLFOB 120500Z 21008KT CAVOK 07/03 Q1016\n\n".getBytes(StandardCharsets.UTF_8));
        }
        LocalWebServer server = LocalWebServer.start();
        // The form handler builds its NOTAM replies from the files in the notams directory, while
        // the weather host serves the METAR files as static paths.
        server.handle("notamweb.aviation-civile.gouv.fr", "/Script/IHM/Bul_FIR.php", new NotamFormHandler(notams));
        server.serveFiles("tgftp.nws.noaa.gov", noaa);

        NavRig.startNavManager();
        ManageDocActivity doc = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        doc.findViewById(R.id.manageDocBinderBrowseBtn).performClick();
        // The intent recorded from the browse button is reused, so the binder starts exactly as
        // the document manager launches it.
        Intent intent = shadowOf(doc).getNextStartedActivity();
        BrowseDocBinderActivity binder = Robolectric.buildActivity(BrowseDocBinderActivity.class, intent).setup().get();
        DataTestSupport.sandboxDrawables(binder);

        ((TextView) binder.findViewById(R.id.nameSearchTxt)).setText("LFO");
        final ListView list = (ListView) binder.findViewById(R.id.resultListPoint);
        // The search runs asynchronously, so the test polls until the list has results before it
        // counts them.
        DataTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // performItemClick needs a row view, a position and an id, so the row is built from the
        // adapter first.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent info = shadowOf(binder).getNextStartedActivity();
        assertEquals(AfInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("LFOB", ((Waypoint) info.getParcelableExtra(AfInfoActivity.EXTRA_AIRFIELD)).getName());

        binder.reloadDocs(null);
        File docs = new File(Environment.getExternalStorageDirectory(), "flightassistant/documents");
        final File metar = new File(docs, "METAR_LFOB.TXT");
        // The fetch runs in the background and only the METAR file is awaited; the NOTAM file is
        // expected to exist by then, since NOTAMs are fetched before the weather.
        DataTestSupport.waitFor(metar::exists);
        assertTrue(new File(docs, "NOTAM_AD_LFOB.txt").exists());
        assertTrue(metar.exists());
    }

    /**
     * Inserts an aerodrome row with the same fields as the first test, varying only the name, the
     * description and the position.
     */
    private static void airfield(String name, String desc, double lat, double lon) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("country_code", "FR"); cv.put("type", "AF.AD"); cv.put("name", name); cv.put("description", desc);
        cv.put("lat", lat); cv.put("lon", lon); cv.put("icao_aiport", 1); cv.put("source", "COMMAIP");
        FAApplication.getSharedDatabase().insertOrUpdate("point", cv);
    }

    @Test
    public void binderFromTheNavDrawerListsTheFlightPlansNearbyAndAllAerodromes() throws Exception {
        airfield("ZZAF", "ALPHA FIELD", 45.02, 5.3);
        airfield("ZZFA", "FAR FIELD", 47.0, 8.0);
        NavRig.startNavManager();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseDocBinderActivity.class).putExtra("ExtraFlagMode", 1);
        BrowseDocBinderActivity binder = Robolectric.buildActivity(BrowseDocBinderActivity.class, intent).setup().get();
        // Lets pending main-looper work finish before the plan and the second message are sent.
        NavRig.idle();
        binder.messageNavManager(3, 3, 0, NavRig.plan());
        binder.messageNavManager(3, 1, 0, null);
        // The fix at 45.0, 5.25 lies about 0.05 degrees from ZZAF, far closer than ZZFA.
        NavRig.fix(45.0, 5.25, 1000.0);

        ListView plan = (ListView) binder.findViewById(R.id.browserDocNavWptsList);
        assertEquals(1, plan.getAdapter().getCount());
        assertEquals("ZZAF", ((Waypoint) plan.getAdapter().getItem(0)).getName());
        // The plan list holds only ZZAF, and the label shown when no navigation is loaded is
        // hidden.
        assertEquals(View.GONE, binder.findViewById(R.id.browseDocNoNavLoadedLbl).getVisibility());
        final ListView nearby = (ListView) binder.findViewById(R.id.browserDocNearbyWptsList);
        // The nearby adapter can still be null until the asynchronous lookup sets it, so null is
        // checked before the count.
        DataTestSupport.waitFor(() -> nearby.getAdapter() != null && nearby.getAdapter().getCount() == 2);
        assertEquals("ZZAF", nearby.getAdapter().getView(0, null, nearby).getTag() instanceof Waypoint
                ? ((Waypoint) nearby.getAdapter().getView(0, null, nearby).getTag()).getName() : null);
        ExpandableListView all = (ExpandableListView) binder.findViewById(R.id.browseDocExpLstView);
        // Both seeded aerodromes lead to two groups in the expandable list of all aerodromes.
        assertEquals(2, all.getExpandableListAdapter().getGroupCount());
    }
}
