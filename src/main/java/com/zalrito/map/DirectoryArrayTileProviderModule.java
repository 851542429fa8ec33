package com.zalrito.map;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zalrito.FAApplication;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapTileType;
import com.zalrito.utils.maps.OsmMapUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * A tile provider module loading map tiles from a list of map directories (TMS folders or MBTiles databases),
 * combining the tiles of all directories able to serve the requested zoom.
 */
public class DirectoryArrayTileProviderModule extends MapTileModuleProviderBase {

  /**
   * Passed to the osmdroid base as its loader thread count and pending queue size.
   */
  private static int THREAD_POOL_SIZE = 8;

  private static int PENDING_QUEUE_SIZE = 32;
  
  private static String GET_TILE_SQL = "SELECT tile_data from tiles where zoom_level = ? AND tile_column = ? AND tile_row= ?;";
  private static String TILE_DATA = "tile_data";

  /* Current tiles directories in use */
  private ArrayList<MapDirectory> tileDirectories;
  
  // ===========================================================
  // Fields
  // ===========================================================

  // min & max zoom level for current tile directory 
  private int minZoomLevel = 0;

  private int maxZoomLevel = 18;

  /**
   * Open read-only handles keyed by directory name; two directories with the same name share one
   * slot, and the later one replaces the earlier.
   */
  private Map<String, SQLiteDatabase> mbTileDbs = new HashMap<String, SQLiteDatabase>();

  private Context context;

  // ===========================================================
  // Constructors
  // ===========================================================

  public DirectoryArrayTileProviderModule(Context context, ArrayList<MapDirectory> tileDirectories) {
    super(THREAD_POOL_SIZE, PENDING_QUEUE_SIZE);
    this.context = context;
    setTileDirectories(tileDirectories);
  }

  // ===========================================================
  // Getter & Setter
  // ===========================================================

  public ArrayList<MapDirectory> getTileDirectories() {
    return tileDirectories;
  }

  /**
   * A list of tile directories to load maps from
   * @param tileDirectories
   */
  public void setTileDirectories(ArrayList<MapDirectory> tileDirectories) {
    this.tileDirectories = tileDirectories;
    if (this.tileDirectories!=null && this.tileDirectories.size()>0) {
      // Starting values are inverted so the min and max loops narrow them down to the union of the
      // base maps' ranges.
      minZoomLevel = 18;
      maxZoomLevel = 0;
      for (MapDirectory directory : this.tileDirectories) {
        if (directory.getSourceType() == MapTileType.MBTILES) {
          SQLiteDatabase mbTileDb = SQLiteDatabase.openDatabase(directory.getPath(), null, SQLiteDatabase.OPEN_READONLY);
          mbTileDbs.put(directory.getName(), mbTileDb);
        }
        // Overlay maps still get their database opened; they are only excluded from the zoom
        // range.
        if (!directory.isOverlayMap()) { // Overlay maps does not change provider zoom level
          minZoomLevel = Math.min(minZoomLevel, directory.getMinZoom());
          maxZoomLevel = Math.max(maxZoomLevel, directory.getMaxZoom());
          Log.v(this, "Adding %smap \"%s\", zoom, %d-%d(folder \"%s\").", 
              directory.isOverlayMap() ? "overlay " : " " ,directory.getName(), minZoomLevel, maxZoomLevel, directory.getPath()); 
        }
      }
    }
    // If no maps available, use defaults
    else {
      minZoomLevel = 0;
      maxZoomLevel = 18;
    }
  }

  // ===========================================================
  // Methods from SuperClass/Interfaces
  // ===========================================================

  @Override
  public void setTileSource(ITileSource pTileSource) {
    // Ignore: we're handling it
  }

  @Override
  public int getMinimumZoomLevel() {
    return this.minZoomLevel;
  }

  @Override
  public int getMaximumZoomLevel() {
    return this.maxZoomLevel;
  }

  @Override
  public boolean getUsesDataConnection() {
    return false;
  }

  @Override
  protected String getName() {
    return "FlightAssistant Map Directories Provider";
  }

  @Override
  protected String getThreadGroupName() {
    return "famapsprovider";
  }

  @Override
  protected Runnable getTileLoader() {
    return new TileLoader();
  }

  // ===========================================================
  // Inner and Anonymous Classes
  // ===========================================================

  private class TileLoader extends MapTileModuleProviderBase.TileLoader {

    @Override
    public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
      // Uses the application context rather than the module's context field.
      Resources resources = FAApplication.getSharedContext().getResources();

      final MapTile tile = pState.getMapTile();

      int x = tile.getX();
      int y = tile.getY();
      int zoom = tile.getZoomLevel();
      if (tileDirectories != null && tileDirectories.size() > 0) {
        Bitmap bitmapResult = null;
        for (MapDirectory directory : tileDirectories) {
          // Only use this source if it can provide data at this zoom
          if (zoom < directory.getMinZoom() || zoom > directory.getMaxZoom()) {
            continue;
          }
          Bitmap tmpBitmap = null;
          // MBTILES
          if (directory.getSourceType() == MapTileType.MBTILES) {
            // Retrieve the right DB
            SQLiteDatabase mbTileDb = mbTileDbs.get(directory.getName()); 
            if (mbTileDb != null) {
              tmpBitmap = getMbTileBitmap(mbTileDb, tile);
            }
          } 
          // TMS
          else {
            File tileFile = getTileFile(directory, x, y, zoom);
            int fileTileZoom = zoom;
            // If upscaled tiles are used, fall back to parent zoom
            if (directory.isUpscaledTiles()) {
              // Upscaled tiles come from one zoom below, and the code below crops and enlarges
              // them.
              fileTileZoom--;
            }

            // If tiles are FA8-10, then do the same for FA9_+FA10
            if (directory.getSourceType() == MapTileType.FA_8_10) {
              // If requesting FA9 or FA11, use the zoom just below,
              // If requesting FA12, use FA10
              if (zoom == 9 || zoom == 11) {
                // For FA_8_10, zoom 9 reads 8, zoom 11 reads 10, and zoom 12 reads 10.
                fileTileZoom = zoom - 1;
              }
              if (zoom == 12) {
                fileTileZoom = 10;
              }
            }
            
            // If tiles are FA8-10-11, then do the same for FA9_+FA10+FA12
            if (directory.getSourceType() == MapTileType.FA_8_10_11) {
              // If requesting FA9, FA11 or FA12, use the zoom just below
              if (zoom == 9 || zoom == 11 || zoom==12) {
                // For FA_8_10_11, zooms 9, 11 and 12 read one level down, and zoom 13 reads 11.
                fileTileZoom = zoom - 1;
              }
              // If requesting FA13, use FA11
              if (zoom == 13) {
                fileTileZoom = 11;
              }
            }
            
            // If tiles are 11  add 12 to 11 too 
            if (directory.getSourceType() == MapTileType.FA_11) {
              // If requesting FA12 or FA13, use FA11 
              if (zoom == 12 || zoom == 13 ) {
                fileTileZoom = 11;
              }
            }
            
            // If zoom is allowed
            if (fileTileZoom == zoom) {
              Log.v(this, "  -> Using requested zoom.");
              if (tileFile.canRead() && tileFile.isFile()) {
                tmpBitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
              }
            } else {   // else use bigger tile from which we take a part
              com.zalrito.utils.maps.MapTile requestedTile = new com.zalrito.utils.maps.MapTile(tile.getZoomLevel(), tile.getX(), tile.getY());
              // The parent tile is located from the centre of the requested tile, in degrees.
              com.zalrito.utils.maps.MapTile biggerTile = new com.zalrito.utils.maps.MapTile(fileTileZoom, requestedTile.getCenter().getLatitudeE6()/1E6,
                  requestedTile.getCenter().getLongitudeE6()/1E6);
              // Recompute big tile current zoom
              int bX = biggerTile.getX();
              int bY = biggerTile.getY();
              int bZoom = biggerTile.getZoom();
              // Size of the smaller tile in the big one
              int patchSize = 256/((zoom-fileTileZoom)*2);
              // File for the bigger tile
              File biggerTileFile = getTileFile(directory, bX, bY, bZoom);
              if (biggerTileFile.exists() && biggerTileFile.canRead() && biggerTileFile.isFile()) {
                tmpBitmap = BitmapFactory.decodeFile(biggerTileFile.getAbsolutePath());
                // Get coordinate for smaller tile in the big one
                int northScale = biggerTile.northScale(requestedTile.getCenter(),256);
                int eastScale = biggerTile.eastScale(requestedTile.getCenter(),256);
                // If we found a point
                if (northScale != Integer.MAX_VALUE && northScale != Integer.MIN_VALUE &&
                    eastScale != Integer.MAX_VALUE && eastScale != Integer.MIN_VALUE) {
                  int xOrigin = eastScale - eastScale % patchSize; // Round the pixel to patchSize
                  // northScale counts up from the bottom, so it is flipped to a bitmap row
                  // measured from the top.
                  int yOrigin = (256-northScale) - (256-northScale)%patchSize; // Round the pixel to patchSize
                  Bitmap s = Bitmap.createBitmap(tmpBitmap, xOrigin, yOrigin, patchSize, patchSize); // The patch
                  // Filtering is off, so the enlarged patch keeps hard pixel edges.
                  tmpBitmap = Bitmap.createScaledBitmap(s, 256, 256, false); // Rescale it to the 256x256 format
                } else {
                  Log.e(this, "Small tile does not seem to be in big tile, (requested z=%d, x=%d, y%d, should use z=%d, x=%d, y=%d)... Ignoring.", zoom,x,y,bZoom,bX,bY);
                }
              } else {
                Log.i(this, "Large tile %s not found...", biggerTileFile.getAbsolutePath());
              }
            }
          }
          // Add result to bitmap (do not bother combining if it has no alpha and nothing to merge with)
          if (tmpBitmap != null) {
            // Directories later in the list are drawn beneath the tiles already merged, so earlier
            // directories end up on top.
            if (tmpBitmap.hasAlpha() || bitmapResult != null) {
              Bitmap newResult = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), 
                  Bitmap.Config.ARGB_8888); // Make a mutable bitmap 
              Canvas canvas = new Canvas(newResult); 
              canvas.drawBitmap(tmpBitmap, 0f, 0f, null); // Merge the second
              if (bitmapResult!=null) {
                canvas.drawBitmap(bitmapResult, 0f, 0f, null); // Merge first tile
              }
              bitmapResult = newResult;
            } 
            // No bitmap & no combine -> only result
            else {
              // An opaque tile with nothing merged yet is returned immediately, and later
              // directories are never consulted.
              return new BitmapDrawable(resources, tmpBitmap);
            }
          }
        }
        // If we got a tile, return it
        if (bitmapResult != null) {
          return new BitmapDrawable(resources, bitmapResult);
        }
      }
      Log.w(this, "Tile [Z=%2d, x=%4d, y=%4d] not found ...", tile.getZoomLevel(), tile.getX(), tile.getY());
      // Null tells the provider array that this module has no tile.
      return null;
    }

    private Bitmap getMbTileBitmap(SQLiteDatabase mbTileDb, MapTile tile) {
      Bitmap bm = null;
      String[] params = new String[] { Integer.toString(tile.getZoomLevel()), Integer.toString(tile.getX()),
          Integer.toString(OsmMapUtils.convertToGoogleY(tile.getZoomLevel(), tile.getY())) };
      Cursor c = mbTileDb.rawQuery(GET_TILE_SQL, params);
      int tileDataIdx = c.getColumnIndex(TILE_DATA);
      // With no matching row the result stays null, and the cursor is still closed.
      if (c.getCount() > 0) {
        c.moveToFirst();
        byte[] data = c.getBlob(tileDataIdx);
        if (data != null) {
          bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
      }
      c.close();
      return bm;
    }

    private File getTileFile(MapDirectory directory, int x, int y, int zoom) {
      StringBuilder sb = new StringBuilder();
      sb.append(directory.getPath());
      sb.append('/');
      sb.append(zoom);
      sb.append('/');
      sb.append(x);
      sb.append('/');
      // The path layout is path/zoom/x/y.ext, and Y is flipped for directories marked as Google
      // tiles.
      sb.append(directory.isGoogleTiles() ? OsmMapUtils.convertToGoogleY(zoom, y) : y); // Convert for Google tms
      sb.append('.');
      sb.append(directory.getFileExtension());
      String filePath = sb.toString();
      return new File(filePath);
    }
  }
}
