package com.zalrito.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zalrito.FAApplication;
import com.zalrito.db.DataHelper;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map overlay to show navigation points from DB
 */
public class DbPointsMapOverlay extends MarkersMapOverlay  {

  /**
   * Cap on the number of points kept; larger results are thinned by sampling.
   */
  private static final int MAX_DB_POINTS = 200;
  private String[] pointTypes = null;  

  private int lastDrawnZoom;
  private Rect lastQueryRect;
  
  /**
   * Create the overlay
   */
  public DbPointsMapOverlay(Context ctx) {
    super(ctx);
  }

  /**
   * Return point types displayed
   * @return the point types
   */
  public String[] getPointTypes() {
    return pointTypes;
  }

  /**
   * Set the point types for this overlay
   * @param pointTypes the point types to set
   */
  public void setPointTypes(String[] pointTypes) {
    this.pointTypes = pointTypes;
    // Force refresh on next draw
    points = null;
  }


  @Override
  protected void draw(Canvas c, MapView osmv, boolean shadow) {
    // Recompute points only if view bounds have changed or no points has been loaded
    if (points == null || lastQueryRect == null
        || !lastQueryRect.contains(osmv.getMapCenter().getLongitudeE6(), osmv.getMapCenter().getLatitudeE6())
        || osmv.getZoomLevel() != lastDrawnZoom) {
      refreshPoints(osmv);
    }
    super.draw(c, osmv, shadow);
  }

  /**
   * Refresh the points loaded from DB.
   * @param osmv
   */
  private void refreshPoints(MapView osmv) {

    IGeoPoint center = osmv.getMapCenter();
    int lonSpan = osmv.getLongitudeSpan();
    int latSpan = osmv.getLatitudeSpan();
    // Query data 1.5 times the span
    float minLat = (center.getLatitudeE6() - 1.5f * latSpan) / 1e6f; 
    float maxLat = (center.getLatitudeE6() + 1.5f * latSpan) / 1e6f;
    float minLon = (center.getLongitudeE6() - 1.5f * lonSpan) / 1e6f;
    float maxLon = (center.getLongitudeE6() + 1.5f * lonSpan) / 1e6f;
    int zoom = osmv.getZoomLevel();

    try {
      Log.v(this,"Querying points in (%7.5f, %7.5f)-(%7.5f,%7.5f)", minLat, minLon, maxLat, maxLon);
      DataHelper dbHelper = FAApplication.getSharedDatabase();
      // Based on zoom level, remove some POI types (airports zoom < 7, aids zoom<9, other zoom < 10
      String[] filteredPointTypes = new String[]{};
      // Iterating backwards while ArrayUtils.add appends means the filtered types come out in
      // reverse order; a null pointTypes throws and is caught below.
      for (int i=pointTypes.length-1;i>=0;i--) {
        String pointType = pointTypes[i];
        // Prefix "AF." needs zoom 7 or more, "RN." needs zoom 9 or more, and all other types need
        // zoom 10 or more.
        if ((pointType.startsWith("AF.")&&zoom<7)||(pointType.startsWith("RN.")&&zoom<9)||
            (!(pointType.startsWith("AF.")||pointType.startsWith("RN."))&&zoom<10)) { 
          Log.v(this, "Hiding point type %s as zoom = %d...", pointType, zoom); 
        } else {
          filteredPointTypes = ArrayUtils.add(filteredPointTypes, pointType);
          Log.v(this, "Showing point type %s as zoom = %d...", pointType, zoom); 
        }  
      }
      if (filteredPointTypes.length == 0) {
        Log.v(this, "No point type to display... skipping."); 
        // An empty list, not null, so the next draw does not retry at the same view; lastQueryRect
        // is not updated, however.
        points = new ArrayList<Waypoint>();
        return;
      }
      Cursor cursor = dbHelper.getPointsInRect(minLat, minLon, maxLat, maxLon, filteredPointTypes, null);
      int x = 1;
      // If too much point display only > MAX_DB_POINT points
      if (cursor.getCount() > MAX_DB_POINTS) {
        // A rounded stride, for example 500 rows / 200 gives 3; about 167 points are kept, so the
        // cap is approximate.
        x = Math.round((float)cursor.getCount()/MAX_DB_POINTS);
      } 
      if (x!=1) {
        Log.d(this, "Got %d points (> %d), will only show 1/%d point...", cursor.getCount(), MAX_DB_POINTS,x);
      }
      if (cursor != null) {
        points = new ArrayList<Waypoint>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Waypoint wpt = new Waypoint(cursor);
          points.add(wpt);
          // Stepping past the end makes the cursor report isAfterLast, which ends the loop.
          cursor.move(x);
        }
        cursor.close();
      }
      // Update last query rect (using real screen size)
      lastQueryRect = new Rect(center.getLongitudeE6() - lonSpan / 2, center.getLatitudeE6() - latSpan / 2,
          center.getLongitudeE6() + lonSpan / 2, center.getLatitudeE6() + latSpan / 2);
      lastDrawnZoom = osmv.getZoomLevel();
      Log.v(this, "LastQueryRect (l=%d, t=%d, r=%d, b=%d). Span was lon=%d, lat=%d. %d points.", lastQueryRect.left, lastQueryRect.top,
          lastQueryRect.right, lastQueryRect.bottom, lonSpan, latSpan,points.size()); 
    } catch (Exception e) {
      // Catch used to avoid crash
      Log.e(this, e, "%s exception while querying overlay points (message = %s)", e.getClass().getSimpleName(), e.getMessage());
    }
  }
}
