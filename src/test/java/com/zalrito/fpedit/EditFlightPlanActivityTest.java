/*
 * Drives the flight plan editor through its menus, dialogs, file picker and map, and checks the
 * plan file after each change. setUp writes a plan "Trip" with LFAA, LFBB and LFCC, which makes
 * two legs. start opens the editor on that file and keeps the controller, which the rotation step
 * reuses. Each change is checked by reading the file again with FpFixtures, so the tests show that
 * the editor saves at once. Helpers stand in for the user: menu picks an options item, addWaypoint
 * answers the point search, confirm presses the dialog's positive button, and longPress and choose
 * act on the map.
 */
package com.zalrito.fpedit;

import static com.zalrito.fpedit.FpFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.EditFlightPlanActivity;
import com.zalrito.R;
import com.zalrito.SearchPointActivity;
import com.zalrito.map.LongPressHandlerOverlay;
import com.zalrito.map.MovingMap;
import com.zalrito.map.ShadowZoomButtons;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units;
import com.zalrito.tools.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Registers ShadowZoomButtons for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class EditFlightPlanActivityTest {

    private Application app;
    private File fpFile;
    /**
     * Set by start and reused when the activity is saved, destroyed and rebuilt with the same
     * intent.
     */
    private ActivityController<EditFlightPlanActivity> controller;

    @Before
    public void setUp() throws Exception {
        // External storage is mounted for each test; the last test unmounts it to check that the
        // editor closes without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Three airfields give two legs, LFAA to LFBB and LFBB to LFCC, saved as Trip.fpn in the
        // flight plan folder.
        fpFile = write(nav(app, "Trip", wpt("LFAA", 45, 5, "AF.AD"), wpt("LFBB", 45.5, 5.5, "AF.AD"),
                wpt("LFCC", 46, 5, "AF.AD")), new File(flightPlanDir(app), "Trip.fpn"));
    }

    private EditFlightPlanActivity start() {
        Plane plane = new Plane();
        plane.setCallSign("F-GXYZ");
        // Passes the plan file, its folder and a Plane with a call sign; the folder is taken from
        // the file's own parent.
        Intent intent = new Intent(app, EditFlightPlanActivity.class)
                .putExtra(EditFlightPlanActivity.EXTRA_FLIGHT_PLAN_FILE, fpFile)
                .putExtra(EditFlightPlanActivity.EXTRA_FLIGHT_PLAN_DIRECTORY, fpFile.getParent())
                .putExtra("PLANE", plane);
        controller = Robolectric.buildActivity(EditFlightPlanActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Adds a waypoint the way the editor does: through the point search and its answer. */
    private static void addWaypoint(EditFlightPlanActivity a, String name, double lat, double lon) {
        menu(a, R.id.add_mnu);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchPointActivity.class.getName(), search.getComponent().getClassName());
        // Returns an RP-type waypoint as the search's answer. Where the editor inserts it depends
        // on the current leg, as the tests below check.
        shadowOf(a).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(SearchPointActivity.SELECTED_WAYPOINT_KEY, wpt(name, lat, lon, "RP")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the editor's options menu as it stands. */
    private static void menu(EditFlightPlanActivity a, int id) {
        // A new MenuBuilder is filled on every call, so the menu matches the editor's current
        // state. The assertion fails if the id is not handled.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        assertTrue(m.performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles once so a posted dialog exists, presses its positive button, then idles again so the
     * work it triggers runs.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(Activity a, int field) {
        // The field id names a gauge view; its value text sits in the child digiGaugeValueTxt.
        return ((TextView) a.findViewById(field).findViewById(R.id.digiGaugeValueTxt)).getText().toString();
    }

    /** The log's footer shows the plan's total distance and block time. */
    private static void assertTotals(EditFlightPlanActivity a) {
        Navigation n = a.getNavigation();
        // Formats the distance as "%5.1f", width 5 with one decimal, so 7.5 is expected as "  7.5"
        // and 123.45 as "123.5".
        assertEquals(String.format("%5.1f", n.getTotalDistance()), shown(a, R.id.totalDistanceFld));
        // The block time in milliseconds is formatted as a UTC time of day, which reads it as a
        // duration: 5400000 ms gives "01:30".
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        hhmm.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(hhmm.format(new Date(n.getTotalBlockTime())), shown(a, R.id.totalTimeFld));
    }

    @Test
    public void addsMovesAndRemovesWaypointsAndSavesThePlan() throws Exception {
        EditFlightPlanActivity a = start();
        ListView legs = (ListView) a.findViewById(R.id.legList);
        // The wrapped adapter is counted without the list's header and footer, so three points
        // give 2 legs.
        assertEquals(2, ((HeaderViewListAdapter) legs.getAdapter()).getWrappedAdapter().getCount());
        assertTotals(a);
        String twoLegs = shown(a, R.id.totalDistanceFld);

        // After the current leg (the first): LFAA LFBB RP1 LFCC
        addWaypoint(a, "RP1", 45.8, 5.3);
        assertEquals("LFAA LFBB RP1 LFCC", points(read(fpFile)));
        // The new point follows LFBB, and the current leg becomes 1, the leg LFBB to RP1.
        assertEquals(1, a.getCurrentLeg());
        assertEquals(3, ((HeaderViewListAdapter) legs.getAdapter()).getWrappedAdapter().getCount());
        assertTotals(a);
        // Adding RP1 must change the total distance from the two-leg value kept above.
        assertFalse(twoLegs.equals(shown(a, R.id.totalDistanceFld)));

        // Each move is written to the file at once: down swaps RP1 with LFCC, and up swaps them
        // back.
        menu(a, R.id.move_wpt_down_mnu);
        assertEquals("LFAA LFBB LFCC RP1", points(read(fpFile)));
        menu(a, R.id.move_wpt_up_mnu);
        assertEquals("LFAA LFBB RP1 LFCC", points(read(fpFile)));

        // Delete only asks for confirmation here; the answer is given after the activity is
        // rebuilt.
        menu(a, R.id.delete_mnu);
        // The confirmation is still asked after a rotation. The state is saved before the stop, as
        // the system does for this app's target SDK.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // The new activity gets the old intent and the saved bundle, and must show the
        // confirmation again.
        a = Robolectric.buildActivity(EditFlightPlanActivity.class, controller.getIntent()).setup(state).get();
        confirm();
        assertEquals("LFAA LFBB LFCC", points(read(fpFile)));
        // With RP1 removed, the total distance text returns to the two-leg value exactly.
        assertEquals(twoLegs, shown(a, R.id.totalDistanceFld));
    }

    @Test
    public void insertsAfterTheDepartureAndMovesFromTheActionsMenu() throws Exception {
        EditFlightPlanActivity a = start();
        // A current leg of -1 makes the editor insert after the departure, so RP0 goes between
        // LFAA and LFBB and the current leg becomes 0.
        a.setCurrentLeg(-1);
        addWaypoint(a, "RP0", 45.2, 5.2);
        assertEquals("LFAA RP0 LFBB LFCC", points(read(fpFile)));
        assertEquals(0, a.getCurrentLeg());

        // The row's actions menu moves the point down and back up.
        RoboMenuItem down = new RoboMenuItem(R.id.move_down_mnu);
        // The row menu item carries the leg index in EXTRA_CONTEXT_LEG. Leg 0 ends at RP0, so
        // moving it down puts RP0 after LFBB; leg 1 then ends at RP0, and moving it up restores
        // the order.
        down.setIntent(new Intent().putExtra(EditFlightPlanActivity.EXTRA_CONTEXT_LEG, 0));
        a.onContextItemSelected(down);
        assertEquals("LFAA LFBB RP0 LFCC", points(read(fpFile)));
        RoboMenuItem up = new RoboMenuItem(R.id.move_up_mnu);
        up.setIntent(new Intent().putExtra(EditFlightPlanActivity.EXTRA_CONTEXT_LEG, 1));
        a.onContextItemSelected(up);
        assertEquals("LFAA RP0 LFBB LFCC", points(read(fpFile)));
    }

    @Test
    public void editsALegInTheDialogAndShowsIt() throws Exception {
        EditFlightPlanActivity a = start();
        addWaypoint(a, "RP1", 45.8, 5.3);
        // Opens the edit dialog for the current leg 1, which ends at RP1; its fields replace the
        // name, description, altitudes and comment.
        menu(a, R.id.edit_mnu);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.legEditToName)).setText("WP1");
        ((TextView) d.findViewById(R.id.legEditToDesc)).setText("Lake");
        ((TextView) d.findViewById(R.id.legEditCruiseAlt)).setText("4500");
        ((TextView) d.findViewById(R.id.legEditArrivalAlt)).setText("3000");
        ((TextView) d.findViewById(R.id.legEditComment)).setText("Call tower\nQNH");
        // Done must save the file. The comment's single newline splits it into the 2 comments
        // checked below.
        d.findViewById(R.id.doneBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Navigation saved = read(fpFile);
        assertEquals("LFAA LFBB WP1 LFCC", points(saved));
        assertEquals("Lake", saved.getLeg(1).getTo().getDescription());
        // Altitudes are typed in feet and read back in feet, so 4500 and 3000 must come back
        // unchanged.
        assertEquals(4500, saved.getLeg(1).getCruiseAltitude(Units.AltitudeUnit.FT));
        assertEquals(3000, saved.getLeg(1).getToAltitude(Units.AltitudeUnit.FT));
        assertEquals(2, saved.getLeg(1).getComments().size());

        // The activity's own leg view uses the same field ids as the dialog, so the same lookups
        // read what it shows.
        a.showNavLeg();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WP1", ((TextView) a.findViewById(R.id.legEditToName)).getText().toString());
        assertEquals("4500", ((TextView) a.findViewById(R.id.legEditCruiseAlt)).getText().toString());
    }

    @Test
    public void reversesThePlanAndSavesItUnderANewName() throws Exception {
        EditFlightPlanActivity a = start();
        // Reversing asks for confirmation first, then starts the file picker for the new file's
        // name.
        menu(a, R.id.revert_fp_mnu);
        confirm();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker may not leave the plans' folder, and asks before a file is overwritten, also
        // after a rotation.
        new File(fpFile.getParentFile(), "old").mkdir();
        write(nav(app, "Back"), new File(fpFile.getParentFile(), "Back.fpn"));
        ActivityController<FilePickerActivity> pc = Robolectric.buildActivity(FilePickerActivity.class, pick).setup();
        ListView files = (ListView) pc.get().findViewById(android.R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Clicking the "old" folder must not move the picker, and its shown path stays at the
            // plans folder.
            if (((File) files.getAdapter().getItem(i)).getName().equals("old")) shadowOf(files).performItemClick(i);
        }
        assertEquals(fpFile.getParent(), ((TextView) pc.get().findViewById(R.id.filePickerPath)).getText().toString());
        ((TextView) pc.get().findViewById(R.id.filePickerFilename)).setText("Back");
        pc.get().onOptionsItemSelected(new RoboMenuItem(R.id.accept_mnu));
        // Accepting the name "Back" clashes with the existing Back.fpn. The picker is recreated
        // before the overwrite question is answered, so that question must outlast the rotation.
        pc.recreate();
        confirm();
        FilePickerActivity picker = pc.get();
        // The picker's result goes to the editor, which writes the reversed plan under the chosen
        // name.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Navigation back = read(new File(fpFile.getParentFile(), "Back.fpn"));
        assertEquals("LFCC LFBB LFAA", points(back));
        assertEquals("Back", back.getName());
        // The reversed copy is named Back with LFCC first, and Trip.fpn keeps its original order.
        assertEquals("LFAA LFBB LFCC", points(read(fpFile)));

        // Without storage there is no folder to save in: the editor says so and closes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Built with no extras while storage is unmounted, the editor must already be finishing
        // after setup and must show the not-mounted message.
        a = Robolectric.buildActivity(EditFlightPlanActivity.class, new Intent(app, EditFlightPlanActivity.class)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.ext_storage_not_mounted),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Long-presses the map at the given place; the dialog offers the actions. */
    private static AlertDialog longPress(MovingMap map, double lat, double lon) {
        // Centres the map on the place at zoom 12 and then presses the view's centre, so the press
        // lands on the given coordinates.
        map.getController().setZoom(12);
        map.getController().setCenter(new GeoPoint(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof LongPressHandlerOverlay) {
                // Sends a down event at the map's centre to each LongPressHandlerOverlay among the
                // map's overlays.
                o.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, String title) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the title with each adapter item and clicks the first match; if nothing
            // matches, the test fails.
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(title + " not offered");
    }

    @Test
    public void addsAndRemovesPointsByLongPressOnTheMap() throws Exception {
        EditFlightPlanActivity a = start();
        // The map item puts a MovingMap as the first child of the map frame.
        menu(a, R.id.map_mnu);
        shadowOf(Looper.getMainLooper()).idle();
        MovingMap map = (MovingMap) ((FrameLayout) a.findViewById(R.id.map)).getChildAt(0);
        assertNotNull(map);

        // The add item's title is add_point_pcs with an empty argument. The new point becomes the
        // end of leg 1, between LFBB and LFCC.
        choose(longPress(map, 45.6, 5.0), a.getString(R.string.add_point_pcs, ""));
        Navigation saved = read(fpFile);
        assertEquals(3, saved.getLegCount());
        assertEquals("Waypoint 2", saved.getLeg(1).getTo().getName());

        // A long press on LFBB's own coordinates offers to remove it by name, and then asks for
        // confirmation.
        choose(longPress(map, 45.5, 5.5), a.getString(R.string.remove_point_pcs, "LFBB"));
        confirm();
        assertEquals("LFAA Waypoint 2 LFCC", points(read(fpFile)));
    }
}
