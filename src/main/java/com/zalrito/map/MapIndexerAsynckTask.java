package com.zalrito.map;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.zalrito.FAApplication;
import com.zalrito.db.DataHelper;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapTileType;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Brings the map table in line with the maps on storage: maps whose folder (or MBTiles file) is
 * gone are removed, maps found in the maps folder that the table does not hold yet are added
 * (a TMS folder <z>/<x>/<y>.<ext> or an .mbtiles file), and the ranks are packed.
 */
public class MapIndexerAsynckTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String MBTILES_EXT = ".mbtiles";

	private Activity activity;
	private AsyncTaskObserver observer;

	public MapIndexerAsynckTask(Activity activity, AsyncTaskObserver observer) {
		this.activity = activity;
		this.observer = observer;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		DataHelper db = FAApplication.getSharedDatabase();
		db.markAllMapsDeleted();

		// Known maps stay when their files are still there, or while they are being downloaded.
		Cursor c = db.getMaps();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			MapDirectory map = new MapDirectory(c);
			if (map.getDirectoryStatus() != MapDirectory.Status.AVAILABLE || new File(map.getPath()).exists()) {
				ContentValues cv = new ContentValues();
				cv.put("deleted", 0);
				db.updateRecordWithId("map", map.getId(), cv);
			}
		}
		c.close();

		File mapsDir = new File(FileUtils.getAppDirPath(activity, FileUtils.MAPS_SUBDIR));
		File[] files = mapsDir.listFiles();
		boolean success = true;
		if (files != null) {
			// New maps are ranked in the order of their names.
			Arrays.sort(files);
			for (File file : files) {
				String[] args = { file.getAbsolutePath() };
				Cursor existing = db.getMaps("map_folder = ?", args);
				boolean known = existing.getCount() > 0;
				existing.close();
				if (known) {
					continue;
				}
				MapDirectory map = file.isDirectory() ? indexTmsFolder(file) : indexMbTiles(file);
				if (map != null) {
					ContentValues cv = map.getRecord();
					// Without a rank the new map goes after the others.
					cv.remove("rank");
					try {
						db.insertOrUpdate("map", cv);
						Log.i(this, "Added map \"%s\" (%s, zoom %d-%d)...", map.getName(), map.getPath(), map.getMinZoom(), map.getMaxZoom());
					} catch (Exception e) {
						Log.e(this, e, "Could not add map %s...", file.getAbsolutePath());
						success = false;
					}
				}
			}
		}
		db.packMaps();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (observer != null) {
			observer.taskFinished(this, result);
		}
	}

	/**
	 * A TMS folder holds one folder per zoom level, one folder per column in each, and one tile
	 * file per row; null if the folder holds no zoom level.
	 */
	private MapDirectory indexTmsFolder(File folder) {
		int minZoom = Integer.MAX_VALUE;
		int maxZoom = Integer.MIN_VALUE;
		String extension = null;
		File[] zooms = folder.listFiles();
		if (zooms != null) {
			for (File zoomDir : zooms) {
				if (!zoomDir.isDirectory() || !zoomDir.getName().matches("\\d+")) {
					continue;
				}
				int zoom = Integer.parseInt(zoomDir.getName());
				minZoom = Math.min(minZoom, zoom);
				maxZoom = Math.max(maxZoom, zoom);
				if (extension == null) {
					extension = findTileExtension(zoomDir);
				}
			}
		}
		if (minZoom == Integer.MAX_VALUE) {
			Log.w(this, "Folder %s holds no zoom level... Ignoring.", folder.getAbsolutePath());
			return null;
		}
		MapDirectory map = new MapDirectory();
		map.setName(folder.getName());
		map.setPath(folder.getAbsolutePath());
		map.setSourceType(MapTileType.DEFAULT);
		map.setMinZoom(minZoom);
		map.setMaxZoom(maxZoom);
		if (extension != null) {
			map.setFileExtension(extension);
		}
		map.setActive(true);
		return map;
	}

	private String findTileExtension(File zoomDir) {
		File[] columns = zoomDir.listFiles();
		if (columns != null) {
			for (File column : columns) {
				File[] tiles = column.listFiles();
				if (tiles != null) {
					for (File tile : tiles) {
						int dot = tile.getName().lastIndexOf('.');
						if (tile.isFile() && dot > 0) {
							return tile.getName().substring(dot + 1);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * An MBTiles file: its name, format and zoom range come from its metadata, or from its tiles
	 * when the metadata lacks them; null if the file is not an MBTiles database.
	 */
	private MapDirectory indexMbTiles(File file) {
		if (!file.getName().toLowerCase().endsWith(MBTILES_EXT)) {
			return null;
		}
		MapDirectory map = new MapDirectory();
		map.setName(file.getName().substring(0, file.getName().length() - MBTILES_EXT.length()));
		map.setPath(file.getAbsolutePath());
		map.setSourceType(MapTileType.MBTILES);
		map.setFileExtension("png");
		map.setActive(true);
		SQLiteDatabase mbTiles = null;
		try {
			mbTiles = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = mbTiles.rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null);
			if (c.moveToFirst() && !c.isNull(0)) {
				map.setMinZoom(c.getInt(0));
				map.setMaxZoom(c.getInt(1));
			}
			c.close();
			c = mbTiles.rawQuery("SELECT name, value FROM metadata", null);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				String name = c.getString(0);
				String value = c.getString(1);
				if (value == null || value.isEmpty()) {
					continue;
				}
				if ("name".equals(name)) {
					map.setName(value);
				} else if ("format".equals(name)) {
					map.setFileExtension(value);
				} else if ("minzoom".equals(name) && value.matches("\\d+")) {
					map.setMinZoom(Integer.parseInt(value));
				} else if ("maxzoom".equals(name) && value.matches("\\d+")) {
					map.setMaxZoom(Integer.parseInt(value));
				} else if ("description".equals(name)) {
					map.setDescription(value);
				}
			}
			c.close();
		} catch (Exception e) {
			Log.e(this, e, "File %s is not an MBTiles database... Ignoring.", file.getAbsolutePath());
			map = null;
		} finally {
			if (mbTiles != null) {
				mbTiles.close();
			}
		}
		return map;
	}
}
