/*
 * Converts between degrees and Web Mercator tile indices and computes bounding boxes for point
 * lists. The tile-index and tile-edge functions are inverse pairs used by MapTile: an index gives
 * a tile's north-west corner, and index + 1 its opposite edges.
 */
package com.zalrito.utils.maps;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public abstract class OsmMapUtils {
  
  public static int getXTile (double longitudeDegree, int zoom) {
    // Example: longitude 0 at zoom 1 gives floor(180/360*2) = 1.
    return (int) Math.floor( (longitudeDegree + 180) / 360 * (1 << zoom) ) ;
  }

  public static int getYTile (double latitudeDegree, int zoom) {
    // Example: latitude 0 at zoom 1: tan 0 + 1/cos 0 = 1 and log 1 = 0, so (1-0)/2*2 = 1.
    return (int) Math.floor( (1 - Math.log(Math.tan(Math.toRadians(latitudeDegree)) + 1 / Math.cos(Math.toRadians(latitudeDegree))) / Math.PI) / 2 * (1 << zoom) ) ;
  }
  
  public static int convertToGoogleY(int zoom, int y) {
    // Mirrors the row index vertically: at zoom 2, row 0 becomes 4-0-1 = 3.
    return (int) Math.pow(2, zoom) - y - 1;
  }
  
  public static double getTileLon(int x, int z) {
    return x / Math.pow(2.0, z) * 360.0 - 180;
  }
  
  public static double getTileLat(int y, int z) {
    double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }
  
  public static BoundingBoxE6 getBoundingBoxE6(List<GeoPoint> points) {
    BoundingBoxE6 r = null;
    if (points != null && points.size() != 0) {
      // Extremes start at opposite limits so the first point sets all four edges; null or empty
      // input returns null.
      int north = Integer.MIN_VALUE, south = Integer.MAX_VALUE,
          west = Integer.MAX_VALUE, east = Integer.MIN_VALUE;
      for (GeoPoint p : points) {
        north = Math.max(north, p.getLatitudeE6());
        south = Math.min(south, p.getLatitudeE6());
        east = Math.max(east, p.getLongitudeE6());
        west = Math.min(west, p.getLongitudeE6());
      }
      r = new BoundingBoxE6(north, east, south, west);
    }
    return r;
  }
  
  /**
   * Builds the BoundingBoxE6 for a List of Locations, or null if the list is null or empty.
   */
  public static BoundingBoxE6 getBoundingBoxE6FromLocs(List<Location> points) {
    BoundingBoxE6 r = null;
    if (points != null && points.size() != 0) {
      List<GeoPoint> newPoints = new ArrayList<GeoPoint>();
      for (Location l : points) {
        // Each Location becomes a GeoPoint so the box is computed by getBoundingBoxE6.
        newPoints.add(new GeoPoint(l));
      }
      r = getBoundingBoxE6(newPoints);
    }
    return r;
  }

}
