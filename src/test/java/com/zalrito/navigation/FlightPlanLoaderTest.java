/*
 * Writes a flight plan file into the cache directory, starts a loader activity with that file's
 * path in its intent, and reads back the result the activity sets. The load helper requires
 * RESULT_OK and a serialized list of legs, while the one-point GPX case reads a failure code and a
 * status message instead. Consecutive points are paired into legs, so each three-point plan gives
 * two legs. Column values and GPX elements are traced to the fields of the legs and their
 * waypoints.
 */
package com.zalrito.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalrito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Loading a flight plan from a .nav ("Reports" table) file and from a GPX route, the way
 * ManageFlightPlansActivity starts the loaders.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightPlanLoaderTest {

    private Activity start(Class<? extends FlightPlanLoader> loader, String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), loader);
        intent.putExtra(FlightPlanLoader.KEY_FP_PATH, f.getAbsolutePath());
        // Running create, start and resume lets the loader read the file and set its result before
        // the test inspects it.
        return Robolectric.buildActivity(loader, intent).create().start().resume().get();
    }

    private ArrayList<Leg> load(Class<? extends FlightPlanLoader> loader, String name, byte[] content) throws Exception {
        Activity a = start(loader, name, content);
        // Checking the result code first makes a failed load fail here instead of at the cast of a
        // missing extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<Leg> legs = (ArrayList<Leg>) shadowOf(a).getResultIntent().getSerializableExtra(FlightPlanLoader.KEY_FLIGHT_PLAN);
        assertNotNull(legs);
        return legs;
    }

    @Test
    public void loadsNavReportsFile() throws Exception {
        // A "Navigation" line, a "Reports" line with the row count, a header row, then one
        // tab-separated row per point, with coordinates in degrees, minutes and seconds.
        String nav = "Navigation\n"
                + "Reports\t3\n"
                + "Lieu\tIdent\tNom\tLatitude\tLongitude\tElevation\tTsv\tAltitude\tArrivee\tObservation\n"
                + "x-A-FR\tZZAA\tDepart field\tN45\u00b000'00\"\tE005\u00b000'00\"\t660\t12,5\t3500\t\tCall tower|QNH 1013\n"
                + "x-E-FR\tZZRP\tReport point\tN45\u00b000'00\"\tE005\u00b030'00\"\t\t10\t4500\t\t\n"
                + "x-A-FR\tZZBB\tArrival field\tN45\u00b030'00\"\tE005\u00b030'00\"\t1302\t\t\t3000\t\n";
        // The degree sign is a single byte in ISO-8859-1, and this is the encoding the file is
        // written in.
        ArrayList<Leg> legs = load(NavigationFPLoader.class, "plan.nav", nav.getBytes("ISO-8859-1"));

        assertEquals(2, legs.size());
        Leg first = legs.get(0);
        assertEquals("ZZAA", first.getFrom().getName());
        assertEquals("Depart field", first.getFrom().getDescription());
        // Lieu "x-A-FR" gives the type AF.AD and the country FR, while "x-E-FR" below gives RP.
        assertEquals("AF.AD", first.getFrom().getType());
        assertEquals("FR", first.getFrom().getCountry());
        assertEquals(660, first.getFrom().getElevation(Units.AltitudeUnit.FT));
        assertEquals("ZZRP", first.getTo().getName());
        assertEquals("RP", first.getTo().getType());
        // E005°30'00" is 5 + 30/60 = 5.5 degrees.
        assertEquals(5.5, first.getTo().getLongitude(), 1e-9);
        assertEquals(3500, first.getCruiseAltitude(Units.AltitudeUnit.FT));
        // Tsv "12,5" uses a decimal comma: 12.5 minutes is 12.5 × 60 × 1000 = 750000 ms.
        assertEquals(750000, first.getEte());
        // The Observation text is split at '|', and index 1 is the part after it.
        assertEquals("QNH 1013", first.getComment(1));

        Leg second = legs.get(1);
        assertEquals("ZZBB", second.getTo().getName());
        assertEquals(45.5, second.getTo().getLatitude(), 1e-9);
        // A row's Altitude becomes the cruise of the leg starting at that point (4500 at ZZRP),
        // and Arrivee becomes the altitude at the end of the leg reaching it (3000 at ZZBB).
        assertEquals(4500, second.getCruiseAltitude(Units.AltitudeUnit.FT));
        assertEquals(3000, second.getToAltitude(Units.AltitudeUnit.FT));
        // the field elevation comes from the Elevation column, not from the arrival altitude
        assertEquals(1302, second.getTo().getElevation(Units.AltitudeUnit.FT));
    }

    @Test
    public void loadsGpxRoute() throws Exception {
        // Three route points with lat/lon attributes; name and desc become the waypoint's name and
        // description.
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"test\">\n"
                + " <rte><name>Test</name>\n"
                + "  <rtept lat=\"45.0\" lon=\"5.0\"><name>ZZAA</name><desc>Depart</desc></rtept>\n"
                + "  <rtept lat=\"45.0\" lon=\"5.5\"><ele>1066.8</ele><name>ZZRP</name></rtept>\n"
                + "  <rtept lat=\"45.5\" lon=\"5.5\"><name>ZZBB</name><desc>Arrival</desc></rtept>\n"
                + " </rte>\n"
                + "</gpx>\n";
        ArrayList<Leg> legs = load(GpxFPLoader.class, "plan.gpx", gpx.getBytes("UTF-8"));

        assertEquals(2, legs.size());
        assertEquals("ZZAA", legs.get(0).getFrom().getName());
        assertEquals("Depart", legs.get(0).getFrom().getDescription());
        assertEquals("ZZRP", legs.get(0).getTo().getName());
        assertEquals(5.5, legs.get(0).getTo().getLongitude(), 1e-9);
        assertEquals("ZZBB", legs.get(1).getTo().getName());
        assertEquals(45.5, legs.get(1).getTo().getLatitude(), 1e-9);
        // <ele> is in metres: 1066.8 m is a 3500 ft cruise altitude, kept for the next leg
        assertEquals(3500, legs.get(0).getCruiseAltitude(Units.AltitudeUnit.FT));
        assertEquals(3500, legs.get(1).getCruiseAltitude(Units.AltitudeUnit.FT));
    }

    @Test
    public void refusesGpxRouteOfOnePoint() throws Exception {
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"test\">\n"
                + " <rte><rtept lat=\"45.0\" lon=\"5.0\"><name>ZZAA</name></rtept></rte>\n"
                + "</gpx>\n";
        Activity a = start(GpxFPLoader.class, "one.gpx", gpx.getBytes("UTF-8"));
        // A route of one point makes no leg, so the result is not RESULT_OK and the reason comes
        // back as a string extra.
        assertEquals(3, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.msg_import_fp_no_valid_leg_in_gpx_file),
                shadowOf(a).getResultIntent().getStringExtra(FlightPlanLoader.KEY_STATUS_MESS));
    }
}
