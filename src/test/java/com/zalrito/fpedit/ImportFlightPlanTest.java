/*
 * Checks how ManageFlightPlansActivity imports flight plans and saves each one as a .fpn file in
 * the flight plan folder. A file picked through importFP is passed to a loader activity,
 * GpxFPLoader or NavigationFPLoader, and that loader's result is handed back to the manager. Plans
 * opened through ACTION_VIEW are read from http or file URIs. A name that is already taken gets a
 * " - 1" suffix. The failure cases check that the error dialog shows why and that the folder stays
 * empty.
 */
package com.zalrito.fpedit;

import static com.zalrito.fpedit.FpFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.ManageFlightPlansActivity;
import com.zalrito.R;
import com.zalrito.navigation.FlightPlanLoader;
import com.zalrito.navigation.GpxFPLoader;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.NavigationFPLoader;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.DataTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Date;

import stubs.server.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
public class ImportFlightPlanTest {

    private Application app;
    private File fpDir;

    @Before
    public void setUp() throws Exception {
        // Every test starts with storage mounted and keeps the flight plan folder that the saved
        // files are checked in.
        DataTestSupport.mountStorage();
        app = RuntimeEnvironment.getApplication();
        fpDir = flightPlanDir(app);
    }

    /**
     * Both the manager and the file picker show their entries in android.R.id.list.
     */
    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    @Test
    public void importsAGpxRoutePickedInTheFilePicker() throws Exception {
        // A GPX route with three points. The route is named Trip, but the saved plan is named
        // after the file, "trip".
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"test\">\n"
                + " <rte><name>Trip</name>\n"
                + "  <rtept lat=\"45.0\" lon=\"5.0\"><name>LFAA</name></rtept>\n"
                + "  <rtept lat=\"45.0\" lon=\"5.5\"><name>RP1</name></rtept>\n"
                + "  <rtept lat=\"45.5\" lon=\"5.5\"><name>LFBB</name></rtept>\n"
                + " </rte>\n</gpx>\n";
        Files.write(new File(Environment.getExternalStorageDirectory(), "trip.gpx").toPath(), gpx.getBytes("UTF-8"));

        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class).setup().get();
        assertEquals(0, list(a).getAdapter().getCount());
        // importFP is called directly with null and must start the file picker.
        a.importFP(null);
        Intent pick = shadowOf(a).getNextStartedActivity();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ListView files = list(picker);
        int row = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((File) files.getAdapter().getItem(i)).getName().equals("trip.gpx")) row = i;
        }
        // Clicking the file row sets the picker's result, which is then handed back to the
        // manager.
        shadowOf(files).performItemClick(row);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent load = shadowOf(a).getNextStartedActivity();
        // A file ending in .gpx leads the manager to start GpxFPLoader.
        assertEquals(GpxFPLoader.class.getName(), load.getComponent().getClassName());
        Activity loader = Robolectric.buildActivity(GpxFPLoader.class, load).setup().get();
        // The loader does its work and finishes with RESULT_OK during setup.
        assertEquals(Activity.RESULT_OK, shadowOf(loader).getResultCode());
        shadowOf(a).receiveResult(load, Activity.RESULT_OK, shadowOf(loader).getResultIntent());

        // The saved file takes the imported file's base name: trip.gpx becomes trip.fpn.
        Navigation saved = read(new File(fpDir, "trip.fpn"));
        assertEquals("trip", saved.getName());
        assertEquals("LFAA RP1 LFBB", points(saved));
        assertEquals(1, list(a).getAdapter().getCount());
    }

    @Test
    public void importsANavReportsFileThroughNavigationFPLoader() throws Exception {
        // A tab-separated reports file with a header line, a column line and two rows, with
        // coordinates written with degree signs.
        String nav = "Reports\t2\n"
                + "Lieu\tIdent\tNom\tLatitude\tLongitude\tElevation\tTsv\tAltitude\tArrivee\tObservation\n"
                + "x-A-FR\tLFAA\tDepart\tN45\u00b000'00\"\tE005\u00b000'00\"\t\t10\t3500\t\t\n"
                + "x-A-FR\tLFBB\tArrival\tN45\u00b030'00\"\tE005\u00b030'00\"\t\t\t\t\t\n";
        File file = new File(Environment.getExternalStorageDirectory(), "alps.nav");
        // Written as ISO-8859-1, so the degree sign is stored as one byte.
        Files.write(file.toPath(), nav.getBytes("ISO-8859-1"));

        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class).setup().get();
        a.importFP(null);
        // The picker is skipped: the manager receives a result whose data is the file URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent load = shadowOf(a).getNextStartedActivity();
        assertEquals(NavigationFPLoader.class.getName(), load.getComponent().getClassName());
        Activity loader = Robolectric.buildActivity(NavigationFPLoader.class, load).setup().get();
        // The loader's result code is passed on as it is, not forced to RESULT_OK.
        shadowOf(a).receiveResult(load, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());

        assertEquals("LFAA LFBB", points(read(new File(fpDir, "alps.fpn"))));
        assertEquals(1, list(a).getAdapter().getCount());

        // The same file imported again takes the next free name and leaves the first plan.
        shadowOf(a).receiveResult(load, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        assertEquals("alps - 1", read(new File(fpDir, "alps - 1.fpn")).getName());
        assertEquals("alps", read(new File(fpDir, "alps.fpn")).getName());
    }

    @Test
    public void viewedPlansFromHttpAndFilesAreSavedWithoutOverwriting() throws Exception {
        File served = new File(app.getCacheDir(), "www");
        served.mkdirs();
        File plan = write(nav(app, "Shared", wpt("LFCC", 46, 5, "AF.AD"), wpt("LFDD", 46.5, 6, "AF.AD")),
                new File(served, "shared.fafpln"));
        // Serves the folder's files over HTTP under the host files.example.
        LocalWebServer.start().serveFiles("files.example", served);

        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example/shared.fafpln"))).setup().get();
        // The download runs off the main thread, so the test polls until the file appears. The
        // file is named after the plan, "Shared", and not after the URL's file name "shared".
        DataTestSupport.waitFor(() -> new File(fpDir, "Shared.fpn").exists());
        assertEquals("LFCC LFDD", points(read(new File(fpDir, "Shared.fpn"))));

        // The same plan handed as a file takes the next free name.
        ManageFlightPlansActivity b = Robolectric.buildActivity(ManageFlightPlansActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(plan))).setup().get();
        assertEquals("Shared - 1", read(new File(fpDir, "Shared - 1.fpn")).getName());
        // The second manager lists both plans, the downloaded one and the renamed copy.
        assertEquals(2, list(b).getAdapter().getCount());
    }

    @Test
    public void failedImportsTellWhyAndSaveNothing() throws Exception {
        // Nothing listens on port 81: the download fails and the error is shown on the UI thread.
        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example:81/shared.fafpln"))).setup().get();
        // The error dialog appears only after the failed download, so the test polls for it.
        DataTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) shown.findViewById(android.R.id.message);
        // The expected prefix is the error string formatted with empty arguments and trimmed; the
        // actual text is the assertion's failure message.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(
                a.getString(R.string.unable_to_import_flight_plan_error_pcs_pcs, "", "").trim()));

        // A loader that fails hands back its message, which is shown.
        File bad = new File(app.getCacheDir(), "bad.gpx");
        Files.write(bad.toPath(), "<gpx></gpx>".getBytes("UTF-8"));
        Intent load = new Intent(a, GpxFPLoader.class).putExtra(FlightPlanLoader.KEY_FP_PATH, bad.getAbsolutePath());
        Activity loader = Robolectric.buildActivity(GpxFPLoader.class, load).setup().get();
        // An empty gpx element makes the loader finish with a code other than RESULT_OK.
        assertTrue(shadowOf(loader).getResultCode() != Activity.RESULT_OK);
        // Starting the load intent for a result registers its request, so the receiveResult call
        // below can be matched to it.
        a.startActivityForResult(load, 2);
        shadowOf(a).receiveResult(load, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
        shown = (AlertDialog) ShadowDialog.getLatestDialog();
        message = (TextView) shown.findViewById(android.R.id.message);
        // The dialog shows the loader's KEY_STATUS_MESS text exactly as it was returned.
        assertEquals(shadowOf(loader).getResultIntent().getStringExtra(FlightPlanLoader.KEY_STATUS_MESS), message.getText().toString());

        // A received file that holds something other than a plan is refused with the opening error.
        File notAPlan = new File(app.getCacheDir(), "date.fafpln");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(notAPlan))) {
            // Writes a serialized Date into a .fafpln file, which is an object of the wrong type
            // for a plan.
            out.writeObject(new Date());
        }
        Robolectric.buildActivity(ManageFlightPlansActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(notAPlan))).setup();
        message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.fp_edit_error_opening), message.getText().toString());
        // None of the three failures may leave a file in the flight plan folder.
        assertEquals(0, fpDir.list().length);
    }
}
