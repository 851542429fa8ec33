/*
 * Feeds an expandable list whose groups are the keys of an insertion-ordered map from string to
 * lists of map directories, with one child row per directory. Every lookup turns a group position
 * into a key by taking that index in the key set as an array, so group order is the map's
 * insertion order. Each child row is matched against the shared database by its fa_id to pick the
 * status text, its colour and which of the download and delete buttons is enabled. Button clicks
 * are passed to the owning fragment's downloadMap or deleteMap with the row's directory. A null
 * map or an out-of-range group gives zero counts, null objects or an error label.
 */
package com.zalrito.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.fragments.MapStoreFragment;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.utils.FileUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class MapStoreAdapter extends BaseExpandableListAdapter {
	/**
	 * Colour resource ids, resolved through the activity's resources only when a status is drawn:
	 * the first for installed and current, the second for installed with a newer catalogue copy,
	 * the third for any in-progress state, the last for not installed.
	 */
	private static int AVAILABLE_COLOR = R.color.forestgreen;
	private static int UPDATEABLE_COLOR = R.color.orange;
	private static int PROCESSING_COLOR = R.color.dodgerblue;
	private static int DOWNLOADABLE_COLOR = R.color.aqua;

	/**
	 * Group key to its directories; the key iteration order is the group order, so it must stay
	 * stable between calls.
	 */
	private LinkedHashMap<String, List<MapDirectory>> maps;
	private MapStoreFragment fragment;
	private Activity activity;
	private DataHelper db;

	/**
	 * The activity is taken from the fragment once here, so the fragment must already be attached;
	 * it is later used to inflate rows and resolve strings and colours.
	 */
	public MapStoreAdapter(LinkedHashMap<String, List<MapDirectory>> maps, MapStoreFragment fragment) {
		this.maps = maps;
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		db = FAApplication.getSharedDatabase();
	}
	
	@Override
	public int getGroupCount() {
		return maps != null? maps.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (maps == null || groupPosition >= maps.size())
			return 0;
		else {
			// A position maps to a key by index into a fresh array of the key set, e.g. keys [A,
			// B] with groupPosition 1 gives B; this copies all keys on each call.
			String continent = (String) maps.keySet().toArray()[groupPosition];
			List<MapDirectory> continentMaps = maps.get(continent);
			return continentMaps != null? continentMaps.size() : 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (maps == null || groupPosition >= maps.size())
			return null;
		else {
			String continent = (String) maps.keySet().toArray()[groupPosition];
			return maps.get(continent);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (maps == null || groupPosition >= maps.size())
			return null;
		else {
			String continent = (String) maps.keySet().toArray()[groupPosition];
			List<MapDirectory> continentMaps = maps.get(continent);
			if (continentMaps == null || childPosition >= continentMaps.size())
				return null;
			return continentMaps.get(childPosition);
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The id is the child position alone, so children at the same position in different groups
	 * share an id.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.expandable_list_group, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.text);
		if (maps == null || groupPosition >= maps.size())
			tv.setText(R.string.unknown_error);
		else {
			String continent = (String) maps.keySet().toArray()[groupPosition];
			tv.setText(continent);
		}
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, final ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.map_store_item, null);
		}
		// The holder is built only the first time a view is bound and is kept in its tag, so a
		// recycled row skips the findViewById lookups.
		if (view.getTag() == null) {
			final ViewHolder vh = new ViewHolder();
			vh.mapNameFld = (TextView) view.findViewById(R.id.mapStoreItemMapName);
			vh.zoomFld = (TextView) view.findViewById(R.id.mapStoreItemZoomFld);
			vh.downloadBtn = (ImageButton) view.findViewById(R.id.mapStoreItemDownloadBtn);
			vh.deleteBtn = (ImageButton) view.findViewById(R.id.mapStoreItemDeleteBtn);
			vh.descriptionFld = (TextView) view.findViewById(R.id.mapStoreItemDescriptionFld);
			vh.sourceFld = (TextView) view.findViewById(R.id.mapStoreItemFromFld);
			vh.statusFld = (TextView) view.findViewById(R.id.mapStoreItemStatusFld);
			vh.createdFld = (TextView) view.findViewById(R.id.mapStoreItemCreatedFld);
			view.setTag(vh);
		}
		final ViewHolder vh = (ViewHolder) view.getTag();
		
		// The directory comes through getChild, so rows use the same position-to-key mapping as
		// the counts.
		final MapDirectory map = (MapDirectory) getChild(groupPosition, childPosition);
		// Map name
		vh.mapNameFld.setText(map.getName());

		if (map.getDescription() == null || map.getDescription().isEmpty())
			vh.descriptionFld.setVisibility(View.GONE);
		else {
			vh.descriptionFld.setText(map.getDescription());
			vh.descriptionFld.setVisibility(View.VISIBLE);
		}

		// Map's source
		vh.sourceFld.setText(map.getDisplaySource(activity));

		// The creation date is in seconds and zero means none, which hides the field; e.g.
		// 1,500,000,000 s becomes 1,500,000,000,000 ms for Date.
		if (map.getCreationDate() != 0) {
			Date created = new Date(map.getCreationDate() * 1000);
			DateFormat df = DateFormat.getDateTimeInstance();
			String createdStr = String.format(activity.getString(R.string.created_on_pcs), df.format(created));
			vh.createdFld.setText(createdStr);
			vh.createdFld.setVisibility(View.VISIBLE);
		} else
			vh.createdFld.setVisibility(View.GONE);

		// Map's zoom range
		vh.zoomFld.setText(map.getDisplayZoom(activity));

		// Download button
		vh.downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners are replaced on every bind, so a recycled row acts on the directory it
				// now shows, held in the final local.
				fragment.downloadMap(map);
			}
		});

		// Delete button
		vh.deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.deleteMap(map);
			}
		});

		Cursor cMap = null;
		MapDirectory dbMap = null;
		// The catalogue's fa_id is the only selection argument, passed as a string.
		String[] args = { Long.toString(map.getFaId()) };

		// Only the first matching row is read into dbMap, and the cursor is closed right after,
		// before any of the status work below.
		cMap = db.getMaps("fa_id = ?", args);
		if (cMap != null && cMap.getCount() > 0) {
			cMap.moveToFirst();
			dbMap = new MapDirectory(cMap);
		}
		if (cMap != null)
			cMap.close();
		// statusId starts at -1 and is only set in the AVAILABLE case; sizeStr stays empty when
		// the download size is zero, otherwise the readable size is appended in parentheses after
		// the status.
		int statusId = -1;
		int color;
		String sizeStr = "";
		String status;
		if (map.getDownloadSize() != 0)
			sizeStr = " (" + FileUtils.humanReadableByteCount(map.getDownloadSize()) + ")";

		// OK, at this point, we have three possible situations:
		// - the map already exists within the local database. So, we have two sub-cases:
		// - the version within the OpenDir is newer than the local DB one
		// - the version within the OpenDir is the same as the local DB one
		// - the map does not exist within the local database
		if (dbMap != null) {
			// With a local copy, delete is enabled and download starts disabled; only the update
			// case below turns download back on, so the DELETING, PROCESSING and default cases
			// leave it off.
			vh.downloadBtn.setEnabled(false); // we just already have it
			vh.deleteBtn.setEnabled(true);

			switch (dbMap.getDirectoryStatus()) {
			case AVAILABLE:
				// An update is offered when the catalogue's creation time (seconds) is later than the
				// local download time (milliseconds).
				if (map.getCreationDate() * 1000 > dbMap.getDownloadDate()) {
					// E.g. catalogue creation 1,000 s is 1,000,000 ms; a local download time of
					// 999,999 ms is earlier, so an update is shown, while 1,000,000 ms or later
					// counts as up to date.
					statusId = R.string.installed_update_available;
					color = activity.getResources().getColor(UPDATEABLE_COLOR);
				}
				else {
					statusId = R.string.installed_and_up_to_date;
					color = activity.getResources().getColor(AVAILABLE_COLOR);
				}
				// The size suffix is added only in this case; in-progress states show plain status
				// text.
				status = activity.getString(statusId);
				vh.statusFld.setText(status + sizeStr);
				vh.statusFld.setTextColor(color);

				// Allow redownload of updateable maps
				if (map.getCreationDate() * 1000 > dbMap.getDownloadDate())
					vh.downloadBtn.setEnabled(true);
				else
					vh.downloadBtn.setEnabled(false);
				break;
			case DELETING:
				vh.statusFld.setText(R.string.deleting);
				vh.statusFld.setTextColor(activity.getResources().getColor(PROCESSING_COLOR));
				break;
			case PROCESSING:
				vh.statusFld.setText(R.string.post_processing);
				vh.statusFld.setTextColor(activity.getResources().getColor(PROCESSING_COLOR));
				break;
			// Any other local status is shown as downloading, in the in-progress colour.
			default:
				// Downloading or whatever
				vh.statusFld.setText(R.string.downloading_right_now);
				vh.statusFld.setTextColor(activity.getResources().getColor(PROCESSING_COLOR));
			}
		} else {
			// Not in the local database: only download is enabled and the status shows the size
			// suffix, if any.
			vh.deleteBtn.setEnabled(false);
			vh.downloadBtn.setEnabled(true);
			status = activity.getString(R.string.not_installed);
			vh.statusFld.setText(status + sizeStr);
			vh.statusFld.setTextColor(activity.getResources().getColor(DOWNLOADABLE_COLOR));
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows cannot be selected; the buttons are the only actions.
		return false;
	}

	/**
	 * Caches a child row's views; one instance lives in each row view's tag.
	 */
	private final static class ViewHolder {
		public TextView sourceFld;
		public TextView mapNameFld;
		public TextView descriptionFld;
		public TextView zoomFld;
		public ImageButton downloadBtn;
		public ImageButton deleteBtn;
		public TextView statusFld;
		public TextView createdFld;
	}


}
