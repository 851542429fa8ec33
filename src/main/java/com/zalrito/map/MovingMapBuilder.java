/*
 * Creates the moving map view with a tile provider chosen by whether the shared database lists any
 * maps. With stored maps it reads tiles only through a directory-based module and turns off the
 * data connection. Otherwise it pairs a filesystem cache with a downloader for the online source
 * named in the preferences, and it shows a usage warning at most once per calendar day.
 * getTileSource turns a source name into its tile servers.
 */
package com.zalrito.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zalrito.FAApplication;
import com.zalrito.MapViewRessourceProxy;
import com.zalrito.R;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.log.Log;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MovingMapBuilder {

	public static MovingMap build(final Activity activity) {
		MovingMap map = null;

		MapViewRessourceProxy resProxy = new MapViewRessourceProxy(activity.getApplicationContext());

		// Any row in the maps result switches to offline mode, while a null cursor or zero rows
		// selects online tiles.
		Cursor maps = FAApplication.getSharedDatabase().getMaps();

		if (maps != null && maps.getCount() != 0) {
			FATileProvider tileProviderArray = new FATileProvider(activity, new MapTileModuleProviderBase[] { new DirectoryArrayTileProviderModule(
					activity, null) });

			// Each build starts the new provider with an empty tile cache.
			tileProviderArray.clearTileCache();

			map = new MovingMap(activity, resProxy, tileProviderArray);

			// Tiles come only from local files, so no network fetch is attempted.
			map.setUseDataConnection(false);
		} else {
			Context applicationContext = activity.getApplicationContext();
			IRegisterReceiver registerReceiver = new SimpleRegisterReceiver(applicationContext);

			SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.prefs_filename), Context.MODE_PRIVATE);

			// The source name comes from preferences and defaults to Mapnik, which getTileSource
			// resolves through its fallback branch to the OpenStreetMap servers.
			final ITileSource tileSource = getTileSource(settings.getString(activity.getString(R.string.pref_key_map_online_source), "Mapnik"));

			org.osmdroid.tileprovider.modules.TileWriter tileWriter = new org.osmdroid.tileprovider.modules.TileWriter();

			org.osmdroid.tileprovider.modules.MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(registerReceiver, tileSource);

			org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck networkAvailabliltyCheck = new NetworkAvailabliltyCheck(activity);

			org.osmdroid.tileprovider.modules.MapTileDownloader downloaderProvider = new MapTileDownloader(tileSource, tileWriter, networkAvailabliltyCheck);

			// The filesystem cache is listed before the downloader, so stored tiles are tried
			// first, and the downloader saves fetched tiles through the TileWriter.
			FATileProvider tileProviderArray = new FATileProvider(activity, new MapTileModuleProviderBase[] { fileSystemProvider, downloaderProvider });

			tileProviderArray.clearTileCache();

			map = new MovingMap(activity, resProxy, tileProviderArray);

			long now = System.currentTimeMillis();
			// The default of -1 makes the warning appear on the first online build.
			long lastWarning = settings.getLong(activity.getString(R.string.pref_key_last_shown_online_map_warning), -1);

			// Show the online map warning at most once a day
			if (lastWarning < (now - 86400000)) {
				SimpleMessageDialog.show(activity, R.drawable.icon, R.string.using_online_map_title, R.string.using_online_map_description, R.string.ok);

				SharedPreferences.Editor editor = settings.edit();

				// The stored time is rounded down to midnight UTC of the current day, so the check
				// above passes on the first build of any later UTC day. For example, showing at
				// 15:00 on day D stores 00:00 D; at 01:00 on D+1 the limit of now minus one day is
				// 01:00 D, which is later, so the warning shows again.
				editor.putLong(activity.getString(R.string.pref_key_last_shown_online_map_warning), (now / 86400000) * 86400000);

				// apply saves the preference without blocking the calling thread.
				editor.apply();
			}
		}

		return map;
	}

	public static ITileSource getTileSource(String tileSource) {
		Log.v(null, "MovingMapBuilder: Using %s online source", tileSource);

		String[] urls;
		ITileSource myTileSource;

		// Every source uses zoom levels 5 to 18, 256-pixel tiles and PNG images. The two US chart
		// names use ChartBundleOnlineTileSource. Any other name, including the default, falls back
		// to the OpenStreetMap servers and keeps that name as the source name.
		if ("US Sectional".equals(tileSource)) {
			urls = new String[] { "http://wms.chartbundle.com/tms/1.0.0/sec/" };

			myTileSource = new ChartBundleOnlineTileSource(tileSource, 5, 18, 256, ".png", urls);
		} else if ("US World Aeronautical".equals(tileSource)) {
			urls = new String[] { "http://wms.chartbundle.com/tms/1.0.0/wac/" };

			myTileSource = new ChartBundleOnlineTileSource(tileSource, 5, 18, 256, ".png", urls);
		} else if ("Mapquest".equals(tileSource)) {
			// Several base URLs serve the same tiles, which gives the source alternatives to
			// request from.
			urls = new String[] { "http://otile1.mqcdn.com/tiles/1.0.0/map/", "http://otile2.mqcdn.com/tiles/1.0.0/map/",
					"http://otile3.mqcdn.com/tiles/1.0.0/map/", "http://otile4.mqcdn.com/tiles/1.0.0/map/" };

			myTileSource = new XYTileSource(tileSource, 5, 18, 256, ".png", urls);
		} else {
			urls = new String[] { "http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/" };

			myTileSource = new XYTileSource(tileSource, 5, 18, 256, ".png", urls);
		}
		return myTileSource;
	}

}
