/*
 * Screen for managing the maps stored in the shared database. Loading resources starts a
 * MapIndexerAsynckTask and binds a cursor from getMaps() to the list. The reorder and checkbox
 * handlers write through DataHelper and requery that same cursor, so the list refreshes in place.
 * When the indexer reports through taskFinished, the cursor is requeried and the "no map" text is
 * toggled by row count. On destroy, the cursor is closed and the current time is saved to
 * preferences.
 */
package com.zalrito;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalrito.adapters.OrganizeMapItemAdapter;
import com.zalrito.db.DataHelper;
import com.zalrito.map.MapIndexerAsynckTask;
import com.zalrito.tools.AsyncTaskObserver;
import com.ixvovo.commons.log.Log;

public class OrganiseMapsActivity extends FARootActivity implements AsyncTaskObserver {

	/**
	 * Shared by the adapter and every handler; a requery refreshes the list without rebinding it.
	 */
	private Cursor mapCursor;
	/**
	 * Assigned in reloadMaps, so the handlers below rely on onLoadResources having run first.
	 */
	private DataHelper db;

	@Override
	public void taskFinished(final AsyncTask<Void, Integer, Boolean> task, final boolean success) {

		Log.v(this, "Async task \"%s\" finished...", task.getClass().getSimpleName());
		// Only the indexer's completion changes the list; other tasks are just logged.
		if (task instanceof MapIndexerAsynckTask) {
			mapCursor.requery();
			if (mapCursor.getCount() != 0) {
				findViewById(R.id.mapMgmtNoMapTxt).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.mapMgmtNoMapTxt).setVisibility(View.VISIBLE);
			}
		}
	}

	public void onLoadResources() {

		setContentView(R.layout.organize_maps);
		reloadMaps();
	}

	public void onLoadWidget(final View view) {
	}

	@Override
	protected void onDestroy() {

		try {
			// Inside a try, so a failed close does not skip the preference write and
			// super.onDestroy below.
			mapCursor.close();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		final SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// Stores the moment the screen closed, in epoch milliseconds, under the background-maps
		// key.
		editor.putLong(getString(R.string.pref_key_background_maps_preferences), System.currentTimeMillis());
		editor.apply();
		super.onDestroy();
	}

	private void reloadMaps() {

		// The indexer runs in the background with this activity as observer, so the cursor queried
		// below may predate indexing until taskFinished requeries it.
		new MapIndexerAsynckTask(this, this).execute();

		final ListView list = (ListView) findViewById(R.id.list);
		list.setDividerHeight(6);
		
		db = FAApplication.getSharedDatabase();
		mapCursor = db.getMaps();
		final OrganizeMapItemAdapter adapter = new OrganizeMapItemAdapter(this, mapCursor);

		list.setAdapter(adapter);

		if (mapCursor.getCount() != 0) {
			findViewById(R.id.mapMgmtNoMapTxt).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.mapMgmtNoMapTxt).setVisibility(View.VISIBLE);
		}

	}

	public void upDownBtnClicked(final View view) {

		if (view.getId() == R.id.mapItemDownBtn) {
			// The move buttons carry the map's row id as an Integer tag.
			db.moveMapDown((Integer) view.getTag());
		}
		else if (view.getId() == R.id.mapItemUpBtn) {
			db.moveMapUp((Integer) view.getTag());
		}
		mapCursor.requery();
	}

	public void checkBoxClicked(final View view) {

		final ContentValues cv = new ContentValues();
		final int value = ((CheckBox) view).isChecked() ? 1 : 0;
		// Picks the column from the checkbox id; any other id falls through to "overlay". For
		// example, checking the upscale box writes upscale=1.
		final String what = (view.getId() == R.id.mapItemActiveCBx) ? "active"
				: ((view.getId() == R.id.mapItemGoogleTilesCbx) ? "google_tiles"
						: ((view.getId() == R.id.mapItemUpscaleCBx) ? "upscale" : "overlay"));
		cv.put(what, value);

		// Here the tag is a Long row id, unlike the Integer used by the move buttons.
		db.updateRecordWithId("map", (Long) view.getTag(), cv);

		mapCursor.requery();
	}

}
