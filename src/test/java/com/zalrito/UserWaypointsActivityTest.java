/*
 * Tests the user waypoint screen end to end against the shared database. The first test seeds one
 * user point and one point from another source. It then adds and deletes a point by long press on
 * the map, imports a tab-separated file through the import dialog, the file picker result and the
 * loader service, exports to a tab-separated file and deletes all user points. Each step is
 * checked by counting user points by name. The second test feeds the loader a file without
 * position columns and expects an error dialog and no import. The helpers idle the main looper
 * after each action so that dialogs and database work settle.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalrito.db.DataHelper;
import com.zalrito.db.DbPointLoader;
import com.zalrito.fragments.UserWaypointsListFrgmnt;
import com.zalrito.map.LongPressHandlerOverlay;
import com.zalrito.map.ShadowZoomButtons;
import com.zalrito.tools.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SandboxDrawableInflaterShadow.class, ShadowZoomButtons.class})
public class UserWaypointsActivityTest {

    // Counts the points stored with source USER under the given name, closing the cursor before
    // the count is returned.
    private static int userPoints(DataHelper db, String name) {
        Cursor c = db.getPointsFromSource("USER", null, null, name);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog longPressMap(UserWaypointsActivity a) {
        ViewGroup container = (ViewGroup) a.findViewById(R.id.map);
        // The MapView is taken as the first child of the map container.
        MapView map = (MapView) container.getChildAt(0);
        for (Overlay o : map.getOverlays()) {
            if (o instanceof LongPressHandlerOverlay) {
                // Each long-press overlay gets a press at the map centre, and the dialog this
                // opens is returned as the latest dialog.
                o.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
            }
        }
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog menu, String title) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Menu entries are matched by their exact title text.
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Fails the test when no entry carries the title.
        throw new AssertionError(title + " not offered");
    }

    // Presses the positive button of the most recent dialog, as a confirmation.
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void userWaypointsAreListedEditedOnTheMapImportedExportedAndDeleted() throws Exception {
        DataTestSupport.mountStorage();
        DataHelper db = FAApplication.getSharedDatabase();
        ContentValues cv = new ContentValues();
        // A user point; the same values are then reused with a different source, so the second
        // point changes type, name, position and source but keeps the country code.
        cv.put("country_code", "FR"); cv.put("type", "US"); cv.put("name", "FARM"); cv.put("lat", 48.6); cv.put("lon", 2.3);
        cv.put("source", "USER");
        db.insertOrUpdate("point", cv);
        cv.put("type", "AF.AD"); cv.put("name", "LFPO"); cv.put("lat", 48.72); cv.put("lon", 2.38); cv.put("source", "COMMAIP");
        db.insertOrUpdate("point", cv);
        Context app = getApp();
        // The map reopens at a saved zoom of 10 and a saved centre, so the long presses below fall
        // on a fixed view.
        app.getSharedPreferences(app.getString(R.string.prefs_filename), 0).edit()
                .putInt(app.getString(R.string.pref_key_map_last_zoom), 10)
                .putInt(app.getString(R.string.pref_key_map_last_center_lat), 45000000)
                .putInt(app.getString(R.string.pref_key_map_last_center_lon), 5000000).commit();

        UserWaypointsActivity a = Robolectric.buildActivity(UserWaypointsActivity.class).setup().get();
        idle();
        ListFragment list = (ListFragment) a.getSupportFragmentManager().findFragmentByTag(UserWaypointsListFrgmnt.class.getCanonicalName());
        // Only the USER point is listed; the COMMAIP point is not.
        assertEquals(1, list.getListAdapter().getCount());

        // Add on the map by long press, then edit the new point in the point editor
        a.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        choose(longPressMap(a), a.getString(R.string.add_waypoint_to_database));
        // The add entry opens the point editor under the tag edit_db_point, and its OK button
        // saves the name typed into it.
        DialogFragment editor = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("edit_db_point");
        ((EditText) editor.getDialog().findViewById(R.id.edit_pt_pt_name_fld)).setText("HOME");
        editor.getDialog().findViewById(R.id.okBtn).performClick();
        idle();
        assertEquals(1, userPoints(db, "HOME"));

        // Delete it by long press
        choose(longPressMap(a), a.getString(R.string.delete_user_point_pcs, "HOME"));
        // The delete entry names the point, and the point is removed only once this dialog is
        // confirmed.
        confirm();
        assertEquals(0, userPoints(db, "HOME"));

        // Import a tab-separated file through the file picker and the import service
        File file = new File(Environment.getExternalStorageDirectory(), "points.txt");
        Files.write(file.toPath(), "name\tlat\tlon\tdescription\nWP1\t48.1\t2.1\tFirst\nWP2\t48.2\t2.2\tSecond\n"
                .getBytes(StandardCharsets.UTF_8));
        // importPoints opens the import dialog, whose OK button starts the file picker.
        a.importPoints(null);
        idle();
        DialogFragment importer = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("import_points");
        importer.getDialog().findViewById(R.id.ok_button).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result is handed straight to the import dialog, which then starts the
        // loader service for the picked file.
        importer.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent load = shadowOf(a).getNextStartedService();
        assertEquals(DbPointLoader.class.getName(), load.getComponent().getClassName());
        // Robolectric only records started services, so the test builds the loader from the
        // captured intent and runs its start command itself.
        Robolectric.buildService(DbPointLoader.class, load).create().startCommand(0, 1);
        // Waits until the last row is stored and the loader has shown its toast; the two data rows
        // give a count of 2 in the done message.
        DataTestSupport.waitFor(() -> userPoints(db, "WP2") == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, userPoints(db, "WP1"));
        assertEquals(1, userPoints(db, "WP2"));
        assertEquals(a.getString(R.string.import_done_format, 2), ShadowToast.getTextOfLatestToast());

        // A row whose last column is empty is imported too
        Files.write(file.toPath(), "name\tlat\tlon\tdescription\nWP3\t48.3\t2.3\t\n".getBytes(StandardCharsets.UTF_8));
        // The same intent is reused, so the loader reads the same path, now rewritten with a row
        // that ends in a tab.
        Robolectric.buildService(DbPointLoader.class, load).create().startCommand(0, 1);
        DataTestSupport.waitFor(() -> userPoints(db, "WP3") == 1);
        assertEquals(1, userPoints(db, "WP3"));

        // Export to the tab-separated file
        a.exportPoints(null);
        // exportPoints is expected to write exactly one file whose name begins with
        // user_waypoints, in the flightassistant folder on external storage.
        File[] exports = new File(Environment.getExternalStorageDirectory(), "flightassistant")
                .listFiles((d, n) -> n.startsWith("user_waypoints"));
        assertEquals(1, exports.length);
        String exported = new String(Files.readAllBytes(exports[0].toPath()), StandardCharsets.UTF_8);
        // The header fixes the column order, and the WP1 row shows that an imported point gets
        // type US and keeps its description.
        assertTrue(exported, exported.startsWith("country_code\tregion_code\tname\tdescription\ttype\tlat\tlon"));
        assertTrue(exported, exported.contains("\tWP1\tFirst\tUS\t48.1\t2.1\t") && exported.contains("\tFARM\t"));
        // Only USER points are exported, so LFPO from COMMAIP is absent.
        assertFalse(exported.contains("LFPO"));

        // Delete all
        a.deleteAllPoints(null);
        // After the confirmation no user point is left, but the COMMAIP point remains.
        confirm();
        assertEquals(0, userPoints(db, null));
        assertTrue(db.recordWithKeyExists("point", "name", "LFPO"));
    }

    private static Context getApp() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void anImportFileWithoutPositionColumnsIsRefusedAndTheScreenSaysWhy() throws Exception {
        DataTestSupport.mountStorage();
        UserWaypointsActivity a = Robolectric.buildActivity(UserWaypointsActivity.class).setup().get();
        File file = new File(Environment.getExternalStorageDirectory(), "names.txt");
        Files.write(file.toPath(), "name\tdescription\nWP1\tFirst\n".getBytes(StandardCharsets.UTF_8));
        // The loader is started directly with the file path, without the dialog and the picker.
        Intent load = new Intent(a, DbPointLoader.class).putExtra(DbPointLoader.FILEPATH_KEY, file.getPath());
        Robolectric.buildService(DbPointLoader.class, load).create().startCommand(0, 1);
        // Without lat and lon columns the loader shows a dialog instead of importing, and the test
        // waits for that dialog.
        DataTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        android.widget.TextView message = (android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the missing-key error, and WP1 is not stored.
        assertEquals(a.getString(R.string.import_missing_key_error), message.getText().toString());
        assertEquals(0, userPoints(FAApplication.getSharedDatabase(), "WP1"));
    }
}
