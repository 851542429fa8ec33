/*
 * Checks the moving map screen against a running navigation manager: tiles served from an
 * installed map folder, centring on a GPS fix, the airspace list, the long-press actions on
 * airfields and plan points, and the overlays dialog storing its choices in preferences and the
 * database. Helpers write a blank PNG tile, take the MovingMap out of its container, start a
 * two-point plan through the manager's Messenger, long-press the map centre and pick an action by
 * its title. Tests idle the main looper after each step and poll with DataTestSupport.waitFor
 * where a result arrives from another thread. tearDown stops the manager after each test.
 */
package com.zalrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import com.zalrito.fragments.SelectMapOverlaysFrgmnt;
import java.util.List;
import java.lang.reflect.Field;
import android.view.View;
import android.view.ViewGroup;
import com.zalrito.map.DirectoryArrayTileProviderModule;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import android.widget.FrameLayout;

import com.zalrito.fragments.EditDbPointFragment;
import com.zalrito.map.FATileProvider;
import com.zalrito.map.LongPressHandlerOverlay;
import com.zalrito.map.MovingMap;
import com.zalrito.map.ShadowZoomButtons;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.navigation.Waypoint;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.utils.FileUtils;
import com.zalrito.utils.maps.OsmMapUtils;

import java.io.File;
import android.widget.TextView;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class MovingMapActivityTest {

    /**
     * The plane position and map centre used by the tests; the zoom-11 tile and the PARIS CTR box
     * below are both placed around this point.
     */
    private static final double LAT = 48.6, LON = 2.3;

    /** Writes a PNG tile z/x/y.png into folder and returns the file. */
    static File writeTile(File folder, int z, int x, int y) throws Exception {
        // Writes the tile as z/x/y.png under the folder, the layout that the map directory below
        // reads with extension png.
        File tile = new File(folder, z + "/" + x + "/" + y + ".png");
        tile.getParentFile().mkdirs();
        // A blank 256 by 256 bitmap: its pixels do not matter, only that the provider loads this
        // file.
        Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(tile)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return tile;
    }

    /** The map view of the moving map screen. */
    static MovingMap map(MovingMapActivity activity) {
        // The MovingMap is the first child of the map container.
        return (MovingMap) ((FrameLayout) activity.findViewById(R.id.mapContainer)).getChildAt(0);
    }

    /** Loads into NavManager, and starts, a plan from ZZAA to ZZBB (48.7N 2.6E). */
    private static void flyPlan(NavManager navManager) throws Exception {
        // ZZAA at 48.5N 2.0E to ZZBB at 48.7N 2.6E; the leg's midpoint is exactly 48.6N 2.3E, the
        // LAT, LON used elsewhere.
        Navigation plan = new Navigation(RuntimeEnvironment.getApplication());
        plan.addLeg(new Leg(new Waypoint(48.5, 2.0, "ZZAA", "Departure"), new Waypoint(48.7, 2.6, "ZZBB", "Arrival")));
        // Binds straight to the service's binder, then sends load (3, 3) and start (3, 1), the
        // codes NavManagerTest documents.
        Messenger navMessenger = new Messenger(navManager.onBind(null));
        navMessenger.send(Message.obtain(null, 3, 3, 0, plan));
        navMessenger.send(Message.obtain(null, 3, 1, 0));
        // Idled so that the manager handles both messages before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Stops the navigation manager that each test starts, whether the test passed or failed.
        NavRig.stopNavManager();
    }

    @Test
    public void showsThePlaneOnTheInstalledMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tile column and row at zoom 11 that contain LAT, LON; the directory below serves
        // only zoom 11, so this is the one tile it can supply.
        int x = OsmMapUtils.getXTile(LON, 11), y = OsmMapUtils.getYTile(LAT, 11);
        File folder = new File(FileUtils.getAppDirPath(app, FileUtils.MAPS_SUBDIR), "france");
        File tile = writeTile(folder, 11, x, y);
        MapDirectory dir = new MapDirectory();
        dir.setName("france");
        dir.setPath(folder.getAbsolutePath());
        dir.setFileExtension("png");
        dir.setMinZoom(11);
        dir.setMaxZoom(11);
        dir.setActive(true);
        // Stored as active in the map table before the screen starts, so the tile provider built
        // during setup includes this folder.
        FAApplication.getSharedDatabase().insertOrUpdate("map", dir.getRecord());

        // A CTR around the plane, up to 3000 ft
        NavRig.writeCtrTile(7, "PARIS CTR",
                new double[][] {{2.2, 48.5}, {2.4, 48.5}, {2.4, 48.7}, {2.2, 48.7}, {2.2, 48.5}}, "airspaces_048-002.obj");

        // The CTR written just above is a box from 2.2E to 2.4E and from 48.5N to 48.7N: its pairs
        // give longitude first and repeat the first point to close the ring, so LAT, LON lies
        // inside it.
        NavManager navManager = NavRig.startNavManager();
        MovingMapActivity activity = Robolectric.buildActivity(MovingMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MovingMap map = map(activity);

        // Tile from the installed folder
        FATileProvider provider = (FATileProvider) map.getTileProvider();
        MapTile mapTile = new MapTile(11, x, y);
        Drawable d = null;
        // The provider returns null until a tile has loaded, so it is asked up to 100 times, 50 ms
        // apart: about 5 seconds at most.
        for (int i = 0; i < 100 && d == null; i++) {
            d = provider.getMapTile(mapTile);
            if (d == null) Thread.sleep(50);
        }
        assertNotNull(d);
        // Robolectric's bitmap description names the file the bitmap was decoded from, which shows
        // the drawable came from this tile.
        String desc = ShadowBitmap.visualize(((BitmapDrawable) d).getBitmap());
        assertTrue(desc, desc.contains(tile.getAbsolutePath()));

        // GPS fix while navigating: the map centres on the plane
        new Messenger(navManager.onBind(null)).send(Message.obtain(null, 3, 1, 0));
        // The start (3, 1) just above goes out on a fresh Messenger with no plan loaded in this
        // test; idling lets the manager handle it before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(5);
        fix.setAltitude(500);
        fix.setSpeed(50);
        fix.setBearing(90);
        // Stamped with the current time, so the fix is fresh when it arrives.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager passes the fix to registered listeners, the same path a real
        // GPS update takes.
        shadowOf(lm).simulateLocation(fix);
        // The map holds still for a few seconds after it was last scrolled
        DataTestSupport.waitFor(() -> Math.abs(map.getMapCenter().getLatitude() - LAT) <= 0.01);
        // Within 0.01 degree of the fix, which is about 0.6 nm of latitude.
        assertEquals(LAT, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(LON, map.getMapCenter().getLongitude(), 0.01);

        // The airspace list shows the CTR the plane is in
        ViewGroup aspLayout = (ViewGroup) activity.findViewById(R.id.mapAspLayout);
        // Filled once the airspace check has run after the fix; it must hold exactly one row, the
        // PARIS CTR written above.
        DataTestSupport.waitFor(() -> aspLayout.getChildCount() > 0);
        assertEquals(1, aspLayout.getChildCount());
        assertEquals("PARIS CTR", ((TextView) aspLayout.getChildAt(0).findViewById(R.id.mapasp_asp_name_txt)).getText().toString());

        // Every overlay draws: plane, track, points, compass, airspaces (above zoom 9)
        map.draw(new android.graphics.Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Long-presses the middle of the map and returns the titles of the actions offered. */
    private static AlertDialog longPress(MovingMapActivity activity, MovingMap map) {
        // Sends the press at the view's centre to every LongPressHandlerOverlay; each caller first
        // centres the map on the point it wants to hit.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof LongPressHandlerOverlay) {
                // ACTION_DOWN at time 0 with no meta state; only the position matters here.
                o.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0), map);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog, so each call must open a new one for the caller to see
        // this press's choices.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int indexOf(AlertDialog dialog, String title) {
        ListView list = dialog.getListView();
        // A linear scan that compares each adapter item with the title using equals, so the title
        // must match exactly, with its placeholders filled in.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) return i;
        }
        // fail throws, so the -1 below is never returned.
        fail(title + " not offered");
        return -1;
    }

    private static void choose(AlertDialog dialog, String title) {
        // Clicks by position with a null view and id 0, then idles so that the chosen action runs.
        dialog.getListView().performItemClick(null, indexOf(dialog, title), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressOffersGotoBriefingAndNewWaypoint() throws Exception {
        // An airfield of type AF.AD placed exactly at LAT, LON, where the map is centred below, so
        // the long press lands on it.
        ContentValues cv = new ContentValues();
        cv.put("country_code", "FR");
        cv.put("name", "LFPN");
        cv.put("description", "TOUSSUS LE NOBLE");
        cv.put("type", "AF.AD");
        cv.put("lat", LAT);
        cv.put("lon", LON);
        FAApplication.getSharedDatabase().insertOrUpdate("point", cv);
        NavManager navManager = NavRig.startNavManager();
        MovingMapActivity activity = Robolectric.buildActivity(MovingMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MovingMap map = map(activity);
        map.getController().setCenter(new GeoPoint(LAT, LON));
        // A flight plan passing by, flown
        flyPlan(navManager);

        AlertDialog dialog = longPress(activity, map);
        // The arrival briefing starts AfInfoActivity for a result, with the airfield as
        // ExtraAirfield and a non-negative request code.
        choose(dialog, activity.getString(R.string.arrival_briefing_pcs, "LFPN"));
        ShadowActivity.IntentForResult briefing = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AfInfoActivity.class.getName(), briefing.intent.getComponent().getClassName());
        assertEquals("LFPN", ((Waypoint) briefing.intent.getParcelableExtra("ExtraAirfield")).getName());
        assertTrue(briefing.requestCode >= 0);

        // A fresh long press before each choice, since longPress returns only the newest dialog.
        dialog = longPress(activity, map);
        choose(dialog, activity.getString(R.string.goto_pcs, "LFPN"));
        // The goto completes asynchronously, so the test waits until the activity holds a
        // navigation with a destination.
        DataTestSupport.waitFor(() -> activity.navigation != null && activity.navigation.getTo() != null);
        // Mode 3 is the goto mode, as in NavManagerTest.
        assertEquals(3, activity.navigation.getMode());
        assertEquals("LFPN", activity.navigation.getTo().getName());
        // The flight plan and the goto line draw
        map.draw(new android.graphics.Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));

        dialog = longPress(activity, map);
        // Adding a waypoint opens the edit fragment tagged edit_db_point.
        choose(dialog, activity.getString(R.string.add_waypoint_to_database));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("edit_db_point") instanceof EditDbPointFragment);
    }

    @Test
    public void longPressOnAFlownLegsPointGoesDirectToIt() throws Exception {
        NavManager navManager = NavRig.startNavManager();
        MovingMapActivity activity = Robolectric.buildActivity(MovingMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MovingMap map = map(activity);
        // Centred on ZZBB, the plan's arrival point, so the press at the centre picks that point.
        map.getController().setCenter(new GeoPoint(48.7, 2.6));
        flyPlan(navManager);

        // direct_to_pcs is filled with ZZBB so that the title matches the one the dialog lists.
        choose(longPress(activity, map), activity.getString(R.string.direct_to_pcs, "ZZBB"));
        assertEquals(Navigation.MODE_DIRECT_TO, activity.navigation.getMode());
        assertEquals("ZZBB", activity.navigation.getTo().getName());
    }

    /** The map directories the moving map's tile provider draws from. */
    @SuppressWarnings("unchecked")
    static List<MapDirectory> directories(MovingMap map) throws Exception {
        // Reads osmdroid's private mTileProviderList by reflection, so this helper works only
        // while that field keeps this name.
        Field f = MapTileProviderArray.class.getDeclaredField("mTileProviderList");
        f.setAccessible(true);
        // Returns the directories of the first directory module found, or null when the provider
        // has none.
        for (Object module : (List<Object>) f.get(map.getTileProvider())) {
            if (module instanceof DirectoryArrayTileProviderModule) {
                return ((DirectoryArrayTileProviderModule) module).getTileDirectories();
            }
        }
        return null;
    }

    private static SelectMapOverlaysFrgmnt openOverlays(MovingMapActivity activity) {
        // Called with a null view; the dialog fragment is then found by its select_map_overlays
        // tag once the looper has run.
        activity.selectOverlays(null);
        shadowOf(Looper.getMainLooper()).idle();
        return (SelectMapOverlaysFrgmnt) activity.getSupportFragmentManager().findFragmentByTag("select_map_overlays");
    }

    @Test
    public void onlineSourceChosenInOverlaysIsStoredAndFollowedByTheMap() throws Exception {
        NavRig.startNavManager();
        MovingMapActivity activity = Robolectric.buildActivity(MovingMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MovingMap map = map(activity);

        SelectMapOverlaysFrgmnt overlays = openOverlays(activity);
        // Picks the US Sectional source and confirms with OK.
        overlays.getView().findViewById(R.id.mapLrsMapUsSectional).performClick();
        overlays.getView().findViewById(R.id.okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_filename), 0);
        // The choice is stored under its display name.
        assertEquals("US Sectional", prefs.getString(activity.getString(R.string.pref_key_map_online_source), null));
        // ChartBundle serves TMS tiles: rows count from the south
        OnlineTileSourceBase source = (OnlineTileSourceBase) map.getTileProvider().getTileSource();
        int x = OsmMapUtils.getXTile(LON, 11), y = OsmMapUtils.getYTile(LAT, 11);
        // TMS counts rows from the south, so XYZ row y becomes 2^11 − 1 − y: at zoom 11, row 700
        // would be requested as 1347.
        assertEquals("http://wms.chartbundle.com/tms/1.0.0/sec/11/" + x + "/" + ((1 << 11) - 1 - y) + ".png",
                source.getTileURLString(new MapTile(11, x, y)));
    }

    @Test
    public void overlayMapsChosenInOverlaysAreStoredAndDrawn() throws Exception {
        MapDirectory dir = new MapDirectory();
        dir.setName("obstacles");
        // This test never creates the folder; the directory's database record alone puts it in the
        // overlay list and in the provider.
        dir.setPath(new File(FileUtils.getAppDirPath(RuntimeEnvironment.getApplication(), FileUtils.MAPS_SUBDIR), "obstacles").getAbsolutePath());
        dir.setMinZoom(8);
        dir.setMaxZoom(12);
        dir.setActive(true);
        // Marked as an overlay map, which the dialog lists in its overlay maps group.
        dir.setOverlayMap(true);
        // The row id is kept so that the record can be read back after the dialog closes.
        long id = FAApplication.getSharedDatabase().insertOrUpdate("map", dir.getRecord());
        NavRig.startNavManager();
        MovingMapActivity activity = Robolectric.buildActivity(MovingMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MovingMap map = map(activity);
        // The one active directory is already in the provider when the screen starts.
        assertEquals(1, directories(map).size());

        SelectMapOverlaysFrgmnt overlays = openOverlays(activity);
        ViewGroup group = (ViewGroup) overlays.getView().findViewById(R.id.mapLrsOverlayMapsGroup);
        assertEquals(View.VISIBLE, group.getVisibility());
        // The last checkbox in the group is this map, checked because the map is active.
        CheckBox cb = (CheckBox) group.getChildAt(group.getChildCount() - 1);
        assertEquals("obstacles", cb.getText().toString());
        assertTrue(cb.isChecked());
        // Unchecking the box and confirming with OK must clear the map's active flag in the
        // database and also drop it from the provider.
        cb.performClick();
        overlays.getView().findViewById(R.id.okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.database.Cursor c = FAApplication.getSharedDatabase().getMap(id);
        c.moveToFirst();
        // The record is read back through a cursor on the stored row.
        assertFalse(new MapDirectory(c).isActive());
        c.close();
        assertEquals(0, directories(map).size());
    }
}
