/*
 * Writes map tiles into the app's files directory in the layouts installed maps use, points a
 * fresh FATileProvider at one MapDirectory and checks which tile, if any, it serves at one fixed
 * position. Where a map flag matters, the same map is served twice: first without the flag,
 * expecting no tile, then with it. ShadowBitmap.visualize turns the served bitmap into text that
 * names its source file and any scaling, and that text is what the assertions search.
 */
package com.zalrito.map;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapTileType;
import com.zalrito.utils.maps.OsmMapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmap;

/** How the installed maps' tiles are found: TMS folders, Google rows, upscaling, MBTiles. */
@RunWith(RobolectricTestRunner.class)
public class TileServingTest {

    private static final double LAT = 48.6, LON = 2.3;
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 256 x 256 bitmap is enough, since only the file's presence and the fact that it
        // decodes are tested.
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static File writeTile(File folder, int z, int x, int y) throws Exception {
        // Tiles sit under folder as zoom/x/y.png, which matches the "png" extension that map()
        // sets.
        File tile = new File(folder, z + "/" + x + "/" + y + ".png");
        // Creates the zoom and x folders; a leftover folder from an earlier test does no harm.
        tile.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(tile)) {
            os.write(png());
        }
        return tile;
    }

    private static MapDirectory map(File path, MapTileType type, int minZoom, int maxZoom) {
        MapDirectory map = new MapDirectory();
        map.setName(path.getName());
        map.setPath(path.getAbsolutePath());
        map.setSourceType(type);
        map.setFileExtension("png");
        map.setMinZoom(minZoom);
        map.setMaxZoom(maxZoom);
        return map;
    }

    /** The tile the moving map's provider serves for zoom/lat/lon, or null. */
    private String serve(MapDirectory map, int zoom) throws Exception {
        // Each call builds, fills and detaches its own provider, so a flag changed on the map
        // between two calls is seen by a new provider.
        FATileProvider provider = new FATileProvider(app);
        ArrayList<MapDirectory> dirs = new ArrayList<>();
        dirs.add(map);
        provider.setTileDirectories(dirs);
        MapTile tile = new MapTile(zoom, OsmMapUtils.getXTile(LON, zoom), OsmMapUtils.getYTile(LAT, zoom));
        Drawable d = null;
        // getMapTile may return null on the first calls, so it is polled up to 60 times, 50 ms
        // apart (about 3 s), before null is taken to mean no tile.
        for (int i = 0; i < 60 && d == null; i++) {
            d = provider.getMapTile(tile);
            if (d == null) Thread.sleep(50);
        }
        provider.detach();
        return d == null ? null : ShadowBitmap.visualize(((BitmapDrawable) d).getBitmap());
    }

    @Test
    public void googleTilesCountRowsFromTheSouth() throws Exception {
        File folder = new File(app.getFilesDir(), "google");
        int x = OsmMapUtils.getXTile(LON, 11), y = OsmMapUtils.getYTile(LAT, 11);
        // The file is stored under the converted row, so it is found only when the provider reads
        // rows as Google rows.
        File tile = writeTile(folder, 11, x, OsmMapUtils.convertToGoogleY(11, y));
        MapDirectory map = map(folder, MapTileType.DEFAULT, 11, 11);
        assertNull(serve(map, 11));
        map.setGoogleTiles(true);
        String served = serve(map, 11);
        assertTrue(served, served.contains(tile.getAbsolutePath()));
    }

    @Test
    public void upscaledMapsServeTheNextZoomFromTheirLastOne() throws Exception {
        File folder = new File(app.getFilesDir(), "upscaled");
        File tile = writeTile(folder, 11, OsmMapUtils.getXTile(LON, 11), OsmMapUtils.getYTile(LAT, 11));
        MapDirectory map = map(folder, MapTileType.DEFAULT, 11, 11);
        // The map covers only zoom 11, so zoom 12 has no tile until upscaling is on; then the zoom
        // 11 file is served, scaled to 256 x 256.
        assertNull(serve(map, 12));
        map.setUpscaledTiles(true);
        String served = serve(map, 12);
        assertTrue(served, served.contains(tile.getAbsolutePath()));
        assertTrue(served, served.contains("scaled to 256 x 256"));
    }

    @Test
    public void mbTilesServeTheirTilesByTmsRow() throws Exception {
        File file = new File(app.getFilesDir(), "alps.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the tiles table is created, with the four columns that the MBTiles layout names.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        int x = OsmMapUtils.getXTile(LON, 10), y = OsmMapUtils.getYTile(LAT, 10);
        // The row goes through the same conversion as the Google folder test, so the lookup passes
        // only if the provider converts the row for MBTiles.
        db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[] { 10, x, OsmMapUtils.convertToGoogleY(10, y), png() });
        db.close();
        assertNotNull(serve(map(file, MapTileType.MBTILES, 10, 10), 10));
    }
}
