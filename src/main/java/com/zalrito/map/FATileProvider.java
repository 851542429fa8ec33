package com.zalrito.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zalrito.map.sources.MapDirectory;

import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * A rather unusual FlightAssistant map image loader
 * 
 * When provided with a list of directories containing TMS maps, 
 * this map tile provider will load the map tile from the right directory and built a map combining
 * all maps
 * 
 */
public class FATileProvider extends MapTileProviderArray {

  public FATileProvider(Context context) {
    // The default tile source is only a placeholder, because the directory module ignores
    // setTileSource.
    super(TileSourceFactory.DEFAULT_TILE_SOURCE, null);
    // The module starts with no directories and therefore reports the default 0-18 zoom range.
    mTileProviderList.add(new DirectoryArrayTileProviderModule(context, null));
  }

  public FATileProvider(final Context pContext, final MapTileModuleProviderBase pTileProviderArray[]) {
    // This constructor adds no directory module, so setTileDirectories has no effect unless the
    // array contains one.
    super(TileSourceFactory.DEFAULT_TILE_SOURCE, null, pTileProviderArray);
  }

  @Override
  public Drawable getMapTile(final MapTile pTile) {
      return super.getMapTile(pTile);
  }

  /**
   * Forwarded to every DirectoryArrayTileProviderModule in the list; other modules are left
   * unchanged.
   */
  public void setTileDirectories(ArrayList<MapDirectory> tileDirectories) {
    for (MapTileModuleProviderBase proxy : this.mTileProviderList) {
      if (proxy instanceof DirectoryArrayTileProviderModule) {
        ((DirectoryArrayTileProviderModule) proxy).setTileDirectories(tileDirectories);
      }
    }
  }
  
}
