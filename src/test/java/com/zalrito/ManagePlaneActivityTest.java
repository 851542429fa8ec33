/*
 * Runs the plane management screen through one chain of steps on a single seeded plane: the list,
 * the add and edit hand-offs, the shared file written for a selected plane, export through the
 * file picker, import from a local file and from an http URL, and confirmed deletion. setUp mounts
 * storage and saves F-ABCD, a DR400 with default weight stations and CG limits, into the shared
 * database that every later step reads. Each step uses the files and rows left by the earlier
 * ones, so the order of the steps in the test matters.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.zalrito.db.DataHelper;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import stubs.server.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SandboxDrawableInflaterShadow.class)
public class ManagePlaneActivityTest {

    /**
     * The application's shared database, which holds the seeded plane and every copy imported
     * during the test.
     */
    private DataHelper db;

    @Before
    public void setUp() {
        DataTestSupport.mountStorage();
        db = FAApplication.getSharedDatabase();
        Plane p = new Plane();
        p.setCallSign("F-ABCD");
        p.setModel("DR400");
        p.setWeightStations(PlaneUtils.getDefaultWeightStations(RuntimeEnvironment.getApplication(), p));
        p.setCgLimitsCatN(PlaneUtils.getDefaultCgLimits(RuntimeEnvironment.getApplication(), p));
        // savePlane must return a positive row id, so a failed insert stops the test here.
        assertTrue(PlaneUtils.savePlane(p, db) > 0);
    }

    /**
     * The plane list of whichever of the three screens the test has started.
     */
    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.planeMgmtPlaneList);
    }

    /**
     * Builds the screen and runs it through setup, so its list is filled before the caller checks
     * it.
     */
    private static ManagePlaneActivity startWith(Intent intent) {
        return Robolectric.buildActivity(ManagePlaneActivity.class, intent).setup().get();
    }

    @Test
    public void listsEditsExportsImportsAndDeletesPlanes() throws Exception {
        ManagePlaneActivity a = startWith(new Intent(RuntimeEnvironment.getApplication(), ManagePlaneActivity.class));
        // Only the plane saved in setUp is listed.
        assertEquals(1, list(a).getAdapter().getCount());

        // Add opens the editor for a new plane, edit hands it the selected one.
        a.menuAction(new RoboMenuItem(R.id.add_mnu));
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPlaneActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(!add.hasExtra(EditPlaneActivity.EXTRA_PLANE));
        // Clicking row 0 selects the plane that edit then hands over; its 8 stations are the
        // defaults saved in setUp.
        shadowOf(list(a)).performItemClick(0);
        a.menuAction(new RoboMenuItem(R.id.edit_mnu));
        Plane edited = shadowOf(a).getNextStartedActivity().getParcelableExtra(EditPlaneActivity.EXTRA_PLANE);
        assertEquals("F-ABCD", edited.getCallSign());
        assertEquals(8, edited.getWeightStations().size());

        // The options menu of a selected plane writes the shared .faplane file.
        shadowOf(Looper.getMainLooper()).idle();
        File shared = new File(FileUtils.getWritableAppDir(a, "temp"), "F-ABCD.faplane");
        assertTrue(shared.length() > 0);

        // Export through the file picker's answer
        a.menuAction(new RoboMenuItem(R.id.export_mnu));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's answer is simulated with receiveResult: RESULT_OK and a file URI in the app
        // cache, which the screen must then fill.
        File exported = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.faplane");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        assertTrue(exported.length() > 0);

        // A file handed by ACTION_VIEW is imported under a new call sign, with its stations.
        ManagePlaneActivity b = startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(exported)));
        assertEquals(2, list(b).getAdapter().getCount());
        // The copy is found by the localised copy_of prefix followed by the original call sign;
        // its 8 stations and 5 CG limits show that the import kept the lists written at export.
        List<Plane> copies = db.getPlanes(a.getString(R.string.copy_of) + " F-ABCD");
        assertEquals(1, copies.size());
        assertEquals(8, copies.get(0).getWeightStations().size());
        assertEquals(5, copies.get(0).getCgLimitsCatN().size());

        // An http(s) URL goes through FileDownloader.
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "www");
        served.mkdirs();
        assertTrue(exported.renameTo(new File(served, "dr400.faplane")));
        LocalWebServer.start().serveFiles("files.example", served);
        ManagePlaneActivity c = startWith(new Intent(Intent.ACTION_VIEW, Uri.parse("http://files.example/dr400.faplane")));
        // The download finishes off the main thread, so the count is polled until the third plane
        // appears.
        DataTestSupport.waitFor(() -> list(c).getAdapter().getCount() >= 3);
        assertEquals(3, list(c).getAdapter().getCount());

        // Delete asks first, then removes the plane.
        shadowOf(list(c)).performItemClick(0);
        c.menuAction(new RoboMenuItem(R.id.delete_mnu));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // Confirms with the positive button; the idle that follows lets the deletion and the list
        // refresh run.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(c).getAdapter().getCount());
        // The database, queried with "%", agrees that two planes remain.
        assertEquals(2, db.getPlanes("%").size());
    }
}
