/*
 * Checks that NOTAM and weather downloads are split into one file per aerodrome, and that the
 * airfield screen shows them. The test seeds the point table with one airfield and subscribes to
 * one NOTAM region. A local web server answers for the NOTAM form host and the NOAA file host. The
 * test then clicks the two download buttons on the document manager, waits for the per-aerodrome
 * files, and opens AfInfoActivity for LFPG. The NOTAM feed holds one current and one expired
 * notice, and the METAR feed holds a station missing from the database, so the asserts also check
 * that both are left out.
 */
package com.zalrito.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.AfInfoActivity;
import com.zalrito.DataTestSupport;
import com.zalrito.FAApplication;
import com.zalrito.ManageDocActivity;
import com.zalrito.R;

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
public class NotamsAndWeatherTest {

    /**
     * Missing parent folders are created first because the NOAA tree is nested several levels
     * deep; the text is written as UTF-8, replacing any earlier content.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls until the file appears, then asserts with the file's name as the message, so a file
     * that never came is named in the failure.
     */
    private static void waitFor(File f) throws Exception {
        DataTestSupport.waitFor(f::exists);
        assertTrue(f.getName(), f.exists());
    }

    @Test
    public void notamsAndWeatherAreFetchedSplitPerAerodromeAndShownOnTheAirfieldScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DataTestSupport.mountStorage();
        // LFPG is the only point in the table, so it is the only aerodrome the downloaded data can
        // match.
        ContentValues lfpg = new ContentValues();
        lfpg.put("country_code", "FR"); lfpg.put("type", "AF.AD"); lfpg.put("name", "LFPG");
        lfpg.put("description", "PARIS CHARLES DE GAULLE"); lfpg.put("lat", 49.0097); lfpg.put("lon", 2.5479);
        lfpg.put("icao_aiport", 1); lfpg.put("source", "COMMAIP");
        FAApplication.getSharedDatabase().insertOrUpdate("point", lfpg);
        // The NOTAM subscription is a semicolon-terminated list with one region, the same form
        // SubscriptionsTest expects from the subscriptions screen.
        app.getSharedPreferences(app.getString(R.string.prefs_filename), 0).edit()
                .putString(app.getString(R.string.pref_key_notam_subscriptions), "FR-LFFF;").commit();

        // Dates are written in UTC and relative to now, so the data never ages: A1234 runs from
        // one day ago to two days ahead and is current, while A1000 ran from nine to five days ago
        // and has expired.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis(), day = 86400000L;
        File notams = Files.createTempDirectory("notam").toFile();
        write(new File(notams, "LFFF.txt"),
                "LFPG PARIS CHARLES DE GAULLE\tLFFA-A1234/26\t" + f.format(new Date(now - day)) + "\t" + f.format(new Date(now + 2 * day)) + "\tTWY B CLOSED\n"
                + "LFPG PARIS CHARLES DE GAULLE\tLFFA-A1000/26\t" + f.format(new Date(now - 9 * day)) + "\t" + f.format(new Date(now - 5 * day)) + "\tOLD WORKS\n");
        File noaa = Files.createTempDirectory("noaa").toFile();
        // Every hourly METAR cycle file from 00Z to 23Z gets the same content, so any cycle hour
        // requested is found. TAF cycle files exist only where h % 6 == 0, that is 00Z, 06Z, 12Z
        // and 18Z.
        for (int h = 0; h < 24; h++) {
            write(new File(noaa, String.format("data/observations/metar/cycles/%02dZ.TXT", h)),
                    "2026/12/12 05:00\nEGLL 120450Z 22012KT 9999 SCT020 09/06 Q1011\n\n2026/12/12 05:00\nLFPG 120500Z 24010KT 9999 FEW030 08/04 Q1015\n\n");
            if (h % 6 == 0) {
                write(new File(noaa, String.format("data/forecasts/taf/cycles/%02dZ.TXT", h)),
                        "2026/12/12 05:00\nTAF LFPG 120500Z 1206/1312 24010KT 9999 FEW030\n      TEMPO 1212/1218 4000 RA\n\n");
            }
        }
        // The form handler answers the NOTAM form path from the files in the notams folder, and
        // the NOAA host serves the temp tree as static files by path.
        LocalWebServer server = LocalWebServer.start();
        server.handle("notamweb.aviation-civile.gouv.fr", "/Script/IHM/Bul_FIR.php", new NotamFormHandler(notams));
        server.serveFiles("tgftp.nws.noaa.gov", noaa);

        ManageDocActivity doc = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        DataTestSupport.sandboxDrawables(doc);
        File docs = new File(Environment.getExternalStorageDirectory(), "flightassistant/documents");
        doc.findViewById(R.id.manageDocBinderDownloadNotamsBtn).performClick();
        // Each download is awaited on a file it must produce before the next button is clicked.
        waitFor(new File(docs, "NOTAM_AD_LFPG.txt"));
        doc.findViewById(R.id.manageDocBinderDownloadWeatherBtn).performClick();
        waitFor(new File(docs, "TAF_LFPG.TXT"));
        // Only LFPG, found in the point table, gets a METAR file; EGLL appears in the feed but
        // gets none.
        assertTrue(new File(docs, "METAR_LFPG.TXT").exists());
        assertFalse(new File(docs, "METAR_EGLL.TXT").exists());

        Intent intent = new Intent(app, AfInfoActivity.class).putExtra(AfInfoActivity.EXTRA_AIRFIELD_NAME, "LFPG");
        AfInfoActivity info = Robolectric.buildActivity(AfInfoActivity.class, intent).setup().get();
        ListView list = (ListView) info.findViewById(R.id.afInfoNotamList);
        // Exactly one NOTAM is listed, because the expired A1000 notice is left out.
        assertEquals(1, list.getAdapter().getCount());
        String notam = list.getAdapter().getItem(0).toString();
        assertTrue(notam, notam.contains("LFFA-A1234/26") && notam.contains("TWY B CLOSED"));
        // The METAR label starts with the station's report line, not with the timestamp line that
        // comes before it in the feed.
        assertTrue(((TextView) info.findViewById(R.id.afInfoMetarContentLbl)).getText().toString().startsWith("LFPG 120500Z"));
        assertTrue(((TextView) info.findViewById(R.id.afInfoTafContentLbl)).getText().toString().contains("TEMPO 1212/1218"));
    }
}
