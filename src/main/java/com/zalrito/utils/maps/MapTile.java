/*
 * Represents one slippy-map tile by zoom level and x/y index, and keeps its geographic bounding
 * box, computed through OsmMapUtils from the tile's edge coordinates. Both constructors end in
 * init, the only place the box is set, so setZoom, setX and setY change the indices without moving
 * the box. The box answers which side of the tile's center a point lies on and scales a point's
 * position within the tile to a grid.
 */
package com.zalrito.utils.maps;

import android.location.Location;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class MapTile {
    private int zoom;
    private int x;
    private int y;
    
    private BoundingBox bBox;

    
    public MapTile(int zoom, int x, int y) {
        super();
        init(zoom, x, y);
    }
        
    /**
     * Finds the tile containing the given point at this zoom, then builds it like the index
     * constructor.
     */
    public MapTile(int zoom, double latitudeDegree, double longitudeDegree) {
        int x = OsmMapUtils.getXTile(longitudeDegree, zoom);
        int y = OsmMapUtils.getYTile(latitudeDegree, zoom);
        init(zoom, x, y);
    }
    
    public GeoPoint getCenter() {
        return bBox.getCenter();
    }

    public double getNorth() {
        return bBox.getNorth();
    }
    
    public double getSouth() {
        return bBox.getSouth();
    }
    
    public double getEast() {
        return bBox.getEast();
    }
    
    public double getWest() {
        return bBox.getWest();
    }

    
        
    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
    
    private void init(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        double north, south, east, west;
                
        north = OsmMapUtils.getTileLat(y, zoom);
        // Row y gives the north edge and row y+1, the next row south, gives the south edge; column
        // x+1 likewise gives the east edge.
        south = OsmMapUtils.getTileLat(y + 1, zoom);
        west = OsmMapUtils.getTileLon(x, zoom);
        east = OsmMapUtils.getTileLon(x + 1, zoom);
        bBox = new BoundingBox(north, east, south, west);
    }
    
    public boolean pointIsNorthOfCenter(GeoPoint p) {
        // Points exactly on the center latitude count as north.
        return p.getLatitudeE6() >= bBox.getCenter().getLatitudeE6();
    }
    
    public boolean pointIsWestOfCenter(GeoPoint p) {
        // Points exactly on the center longitude count as west.
        return p.getLongitudeE6() <= bBox.getCenter().getLongitudeE6();
    }
    
    /**
     * for a point, returns the y value inside this tile scaled to gridSize,
     * or Integer.MAX_VALUE / Integer.MIN_VALUE if the point is north / south of the tile.
     */
    public int northScale(GeoPoint p, int gridSize) {
        int r;
        if (p.getLatitudeE6() > bBox.getLatNorthE6()) {
            r = Integer.MAX_VALUE;
        } else if (p.getLatitudeE6() < bBox.getLatSouthE6()) {
            r = Integer.MIN_VALUE;
        } else {
            // Measured from the south edge, so the south border maps to 0 and the north border to
            // gridSize. Example: a span of 1000 microdegrees, a point 250 above the south edge and
            // gridSize 256 give 64.
            r = (int) (((double) (p.getLatitudeE6() - bBox.getLatSouthE6()) / bBox.getLatitudeSpanE6()) * gridSize);
        }
        return r;
    }
    
    /**
     * for a point, returns the x value inside this tile scaled to gridSize,
     * or Integer.MAX_VALUE / Integer.MIN_VALUE if the point is east / west of the tile.
     */
    public int eastScale(GeoPoint p, int gridSize) {
        int r;
        if (p.getLongitudeE6() > bBox.getLonEastE6()) {
            r = Integer.MAX_VALUE;
        } else if (p.getLongitudeE6() < bBox.getLonWestE6()) {
            r = Integer.MIN_VALUE;
        } else {
            // Measured from the west edge; example: span 2000, offset 1500 and gridSize 100 give
            // 75.
            r = (int) (((double) (p.getLongitudeE6() - bBox.getLonWestE6()) / bBox.getLongitudeSpanE6()) * gridSize);
        }
        return r;
    }

    
    /**
     * Adds degree-valued accessors to the library's box, which stores edges as microdegree
     * integers, so each getter divides by 1e6.
     */
    public static class BoundingBox extends BoundingBoxE6 {
        private static final long serialVersionUID = 1377516652L;

        public BoundingBox(double north, double east, double south, double west) {
            super(north, east, south, west);
        }

        public BoundingBox(BoundingBoxE6 bbE6) {
            // Converts the source's microdegree edges back to degrees to reuse the degree
            // constructor.
            this(bbE6.getLatNorthE6() / 1e6, bbE6.getLonEastE6() / 1e6,
                    bbE6.getLatSouthE6() / 1e6, bbE6.getLonWestE6() / 1e6);
        }

        public double getNorth() {
            return mLatNorthE6 / 1e6;
        }

        public double getSouth() {
            return mLatSouthE6 / 1e6;
        }

        public double getEast() {
            return mLonEastE6 / 1e6;
        }

        public double getWest() {
            return mLonWestE6 / 1e6;
        }
        
        public Location getCenterAsLocation() {
            // Location requires a provider name; an empty one is given, and only latitude and
            // longitude are set.
            Location r = new Location("");
            r.setLatitude(this.getCenter().getLatitudeE6() / 1e6);
            r.setLongitude(this.getCenter().getLongitudeE6() / 1e6);
            return r;
        }
        
    }

}
