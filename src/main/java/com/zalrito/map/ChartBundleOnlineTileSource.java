package com.zalrito.map;

import com.zalrito.utils.maps.OsmMapUtils;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tile source for TMS endpoints such as ChartBundle's: the URL is base/z/x/y.ext, where
 * TMS rows count from the south, so the map's row (counted from the north) is flipped.
 */
public class ChartBundleOnlineTileSource extends OnlineTileSourceBase {

	public ChartBundleOnlineTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding, String[] baseUrl) {
		super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrl);
	}

	@Override
	public String getTileURLString(MapTile tile) {
		return getBaseUrl() + tile.getZoomLevel() + "/" + tile.getX() + "/"
				+ OsmMapUtils.convertToGoogleY(tile.getZoomLevel(), tile.getY()) + imageFilenameEnding();
	}
}
