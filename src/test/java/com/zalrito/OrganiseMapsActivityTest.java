/*
 * Checks that the map organiser indexes the maps folder and that its edits reach the moving map.
 * The test lays down a tiled folder, an MBTiles database and a stored map record with no folder.
 * It opens the organiser, reads both listed maps back through MapDirectory, then upscales one and
 * moves it up. After closing the organiser it starts the navigation service through NavRig, opens
 * the moving map and reads the directory list the map holds, so the new order and upscale flag
 * must have been stored. The service is stopped after each test.
 */
package com.zalrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.map.ShadowZoomButtons;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapTileType;
import com.zalrito.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtons.class)
public class OrganiseMapsActivityTest {

    @After
    public void tearDown() {
        // Destroys the service started through NavRig, if one was started, so it does not outlive
        // the test.
        NavRig.stopNavManager();
    }

    @Test
    public void indexesTheMapsFolderAndSetsEachMapUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File mapsDir = new File(FileUtils.getAppDirPath(app, FileUtils.MAPS_SUBDIR));
        // A TMS folder, an MBTiles file, and a map whose folder is gone
        MovingMapActivityTest.writeTile(new File(mapsDir, "france"), 9, 259, 176);
        // Two tiles at zoom 9 and 11 give the folder its zoom range, asserted below as 9 to 11
        // with png tiles.
        MovingMapActivityTest.writeTile(new File(mapsDir, "france"), 11, 1037, 706);
        // Makes sure the folder exists before SQLite creates the MBTiles file inside it.
        mapsDir.mkdirs();
        SQLiteDatabase mbTiles = SQLiteDatabase.openOrCreateDatabase(new File(mapsDir, "alps.mbtiles"), null);
        mbTiles.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        mbTiles.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        mbTiles.execSQL("INSERT INTO metadata VALUES ('name', 'Alps'), ('format', 'jpg')");
        // Tiles at zoom 8 and 10 bound the Alps range, while the name and format asserted below
        // come from the metadata rows, not from the file name.
        mbTiles.execSQL("INSERT INTO tiles VALUES (8, 133, 92, x'00'), (10, 532, 370, x'00')");
        mbTiles.close();
        MapDirectory gone = new MapDirectory();
        gone.setName("gone");
        gone.setPath(new File(mapsDir, "gone").getAbsolutePath());
        // This record points at a folder that does not exist, and the list asserted below holds
        // only two maps, so it is left out.
        FAApplication.getSharedDatabase().insertOrUpdate("map", gone.getRecord());

        ActivityController<OrganiseMapsActivity> controller = Robolectric.buildActivity(OrganiseMapsActivity.class).setup();
        OrganiseMapsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list is polled until both maps are in, before the count and contents are checked.
        DataTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.mapMgmtNoMapTxt).getVisibility());
        // Items are cursors, listed in this order: the Alps at position 0 and france at 1.
        MapDirectory alps = new MapDirectory((Cursor) list.getAdapter().getItem(0));
        MapDirectory france = new MapDirectory((Cursor) list.getAdapter().getItem(1));
        assertEquals("france", france.getName());
        assertEquals(9, france.getMinZoom());
        assertEquals(11, france.getMaxZoom());
        assertEquals("png", france.getFileExtension());
        assertEquals("Alps", alps.getName());
        assertEquals(MapTileType.MBTILES, alps.getSourceType());
        assertEquals(8, alps.getMinZoom());
        assertEquals(10, alps.getMaxZoom());
        assertEquals("jpg", alps.getFileExtension());

        // france: upscaled, then moved above the Alps
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("france", ((TextView) row.findViewById(R.id.mapItemMapName)).getText().toString());
        row.findViewById(R.id.mapItemUpscaleCBx).performClick();
        // A new view for position 1 is taken after the upscale click, before the up button is
        // pressed.
        row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.mapItemUpBtn).performClick();
        // The organiser is fully closed before the map opens, so the map reads whatever the
        // organiser left behind.
        controller.pause().stop().destroy();

        NavRig.startNavManager();
        // The moving map binds to the service that NavRig has just made available.
        MovingMapActivity map = Robolectric.buildActivity(MovingMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<MapDirectory> shown = MovingMapActivityTest.directories(MovingMapActivityTest.map(map));
        assertEquals(2, shown.size());
        assertEquals("france", shown.get(0).getName());
        assertTrue(shown.get(0).isUpscaledTiles());
        // Upscaling raises the france max zoom by one, from 11 to 12.
        assertEquals(12, shown.get(0).getMaxZoom());
        assertEquals("Alps", shown.get(1).getName());
    }
}
