/*
 * Exercises the flight plan manager screen. It covers listing the .fpn files of the app's flight
 * plan folder, launching the editor to create or edit a plan, and deleting with confirmation. It
 * also covers sharing the selected plan and exporting it to GPX through the file picker and
 * ExportGpxTrackService. setUp writes two plans and one unrelated text file into the folder before
 * each test. Menu actions go through a real MenuBuilder, with the main looper idled afterwards.
 * Services are run by calling onHandleIntent directly on the test thread, so their output files
 * exist once the call returns.
 */
package com.zalrito.fpedit;

import static com.zalrito.fpedit.FpFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.ControlActivity;
import com.zalrito.EditFlightPlanActivity;
import com.zalrito.ManageFlightPlansActivity;
import com.zalrito.NavRig;
import com.zalrito.R;
import com.zalrito.navigation.FALocation;
import com.zalrito.tools.ExportGpxTrackService;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManageFlightPlansActivityTest {

    private Application app;
    private File fpDir;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted before any file work, since the plans are written to the app's
        // writable folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        fpDir = flightPlanDir(app);
        write(nav(app, "Alpha", wpt("LFAA", 45, 5, "AF.AD"), wpt("LFBB", 45.5, 5.5, "AF.AD")),
                new File(fpDir, "Alpha.fpn"));
        write(nav(app, "Bravo", wpt("LFCC", 46, 5, "AF.AD"), wpt("RP1", 46, 5.2, "RP"),
                wpt("LFDD", 46.5, 6, "AF.AD")), new File(fpDir, "Bravo.fpn"));
        // A file without the .fpn extension sits in the same folder; the two-row list shows it is
        // not offered as a plan.
        Files.write(new File(fpDir, "notes.txt").toPath(), "not a plan".getBytes());
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /**
     * Builds the row view fresh from the adapter and reads its label, so the check does not need
     * the list to be laid out.
     */
    private static String row(ListView l, int i) {
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.file_picker_text))
                .getText().toString();
    }

    /** Picks an item of the manager's options menu as it stands. */
    private static void menu(ManageFlightPlansActivity a, int id) {
        // The assert fails if the item is missing or disabled for the current selection. Idling
        // the main looper lets work posted by the action run before the caller checks.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        assertTrue(m.performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsCreatesEditsAndDeletesFlightPlans() throws Exception {
        // Opened from the launcher's flight preparation page
        NavRig.startNavManager();
        app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.pref_key_disclaimer_agreed_time), System.currentTimeMillis()).commit();
        Activity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        control.findViewById(R.id.flprep_manage_fp_btn).performClick();
        // The intent the button started is replayed into a new manager activity, so the screen
        // starts with the launcher's own extras.
        Intent open = shadowOf(control).getNextStartedActivity();
        assertEquals(ManageFlightPlansActivity.class.getName(), open.getComponent().getClassName());
        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class, open).setup().get();
        ListView l = list(a);
        // Two rows in name order come from Alpha.fpn and Bravo.fpn.
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("Alpha", row(l, 0));
        assertEquals("Bravo", row(l, 1));

        menu(a, R.id.add_mnu);
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(EditFlightPlanActivity.class.getName(), create.getComponent().getClassName());
        // A new plan is opened with no file extra, but with the folder to save into.
        assertFalse(create.hasExtra(EditFlightPlanActivity.EXTRA_FLIGHT_PLAN_FILE));
        assertEquals(fpDir.getAbsolutePath(), create.getStringExtra(EditFlightPlanActivity.EXTRA_FLIGHT_PLAN_DIRECTORY));

        // Selecting row 1 (Bravo) sets the plan that the edit and delete items act on.
        shadowOf(l).performItemClick(1);
        menu(a, R.id.edit_mnu);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(new File(fpDir, "Bravo.fpn"), edit.getSerializableExtra(EditFlightPlanActivity.EXTRA_FLIGHT_PLAN_FILE));

        menu(a, R.id.delete_mnu);
        // Delete asks first, and pressing the positive button removes Bravo.fpn, so the list drops
        // to Alpha alone.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(fpDir, "Bravo.fpn").exists());
        assertEquals(1, l.getAdapter().getCount());
        assertEquals("Alpha", row(l, 0));
        NavRig.stopNavManager();
    }

    @Test
    public void sharesAndExportsTheSelectedPlanAsGpx() throws Exception {
        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class).setup().get();
        // Clicking a row, here Bravo, writes a shared copy named Bravo.fafpln in the app's temp
        // folder, which reads back as a Navigation with the same name.
        shadowOf(list(a)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        File shared = new File(FileUtils.getWritableAppDir(a, "temp"), "Bravo.fafpln");
        assertEquals("Bravo", read(shared).getName());

        // The file picker names a new file in another folder; the service writes it there.
        menu(a, R.id.export_mnu);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        File outDir = new File(app.getCacheDir(), "exports");
        outDir.mkdirs();
        // The picker is opened in outDir; typing a name and accepting gives a result intent, which
        // is handed back to the manager as the picker's answer.
        pick.putExtra(FilePickerActivity.EXTRA_FILE_PATH, outDir.getAbsolutePath());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        ((TextView) picker.findViewById(R.id.filePickerFilename)).setText("route");
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.accept_mnu));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The result starts the export service rather than writing the file itself, so the test
        // builds that service and runs the intent it got.
        Intent export = shadowOf(a).getNextStartedService();
        assertEquals(ExportGpxTrackService.class.getName(), export.getComponent().getClassName());
        ExportGpxTrackService service = Robolectric.buildService(ExportGpxTrackService.class, export).create().get();
        service.onHandleIntent(export);
        String gpx = new String(Files.readAllBytes(new File(outDir, "route.gpx").toPath()), "UTF-8");
        // A plan exports as a GPX route holding every point name, with the plan's name in a CDATA
        // section.
        assertTrue(gpx, gpx.contains("<rte>") && gpx.contains("LFCC") && gpx.contains("RP1") && gpx.contains("LFDD"));
        assertTrue(gpx.contains("<![CDATA[Bravo]]>"));
    }

    @Test
    public void gpxExportIsWrittenAtThePickedPathWithOnlyItsOwnRoute() throws Exception {
        // First a plain track export: a one-point EXTRA_TRACK written at an absolute path yields a
        // trk element in that file.
        File outDir = new File(app.getCacheDir(), "gpx");
        outDir.mkdirs();
        ExportGpxTrackService service = Robolectric.buildService(ExportGpxTrackService.class).create().get();
        ArrayList<FALocation> track = new ArrayList<>();
        track.add(new FALocation(45, 5));
        service.onHandleIntent(new Intent(app, ExportGpxTrackService.class)
                .putExtra(ExportGpxTrackService.EXTRA_FILE_NAME, new File(outDir, "flight.gpx").getAbsolutePath())
                .putExtra(ExportGpxTrackService.EXTRA_FLIGHT_NAME, "Flight")
                .putExtra(ExportGpxTrackService.EXTRA_TRACK, track));
        assertTrue(new String(Files.readAllBytes(new File(outDir, "flight.gpx").toPath()), "UTF-8").contains("<trk>"));

        // A picker answering with a file URI: the export goes to that file, not to a bare name.
        ManageFlightPlansActivity a = Robolectric.buildActivity(ManageFlightPlansActivity.class).setup().get();
        // Row 0 is Alpha, whose route ends at LFBB.
        shadowOf(list(a)).performItemClick(0);
        menu(a, R.id.export_mnu);
        Intent pick = shadowOf(a).getNextStartedActivity();
        File target = new File(outDir, "alpha.gpx");
        // Here the picker's answer carries a file URI in its data instead of an extra, and the
        // export must land at that file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        service.onHandleIntent(shadowOf(a).getNextStartedService());
        String gpx = new String(Files.readAllBytes(target.toPath()), "UTF-8");
        assertTrue(gpx, gpx.contains("<rte>") && gpx.contains("LFBB"));
        // The same service instance ran the track export before, yet the route file holds no trk,
        // so nothing carries over from one intent to the next.
        assertFalse(gpx, gpx.contains("<trk>"));
    }
}
