/*
 * Binds cursor rows of map directories to the map_item layout for ordering and toggling maps. Each
 * row is turned into a MapDirectory and shows rank, name and zoom, plus description and source
 * when the map has a source URL. The four checkboxes are tagged with the map id and the move
 * buttons with the rank, so a click handler can read from the tag which map or rank a widget
 * stands for. The cursor position hides move-up on the first row and move-down on the last.
 */
package com.zalrito.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapTileType;

public class OrganizeMapItemAdapter extends ResourceCursorAdapter {

	public OrganizeMapItemAdapter(Context context, Cursor c) {
		// The last argument is false, so the adapter does not requery automatically when the data
		// changes.
		super(context, R.layout.map_item, c, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh;

		// The holder is built once per view and stored in its tag, so recycled views reuse the
		// looked-up children.
		if (view.getTag() == null) {
			vh = new ViewHolder();
			vh.rankFld = (TextView) view.findViewById(R.id.mapItemMapRankTxt);
			vh.mapNameFld = (TextView) view.findViewById(R.id.mapItemMapName);
			vh.mapActiveCb = (CheckBox) view.findViewById(R.id.mapItemActiveCBx);
			vh.googleTilesCb = (CheckBox) view.findViewById(R.id.mapItemGoogleTilesCbx);
			vh.overlayCb = (CheckBox) view.findViewById(R.id.mapItemOverlayCbx);
			vh.upscaleCb = (CheckBox) view.findViewById(R.id.mapItemUpscaleCBx);
			vh.zoomFld = (TextView) view.findViewById(R.id.mapItemZoomFld);
			vh.moveUpBtn = (ImageButton) view.findViewById(R.id.mapItemUpBtn);
			vh.moveDownBtn = (ImageButton) view.findViewById(R.id.mapItemDownBtn);
			vh.descriptionFld = (TextView) view.findViewById(R.id.mapItemDescriptionFld);
			vh.sourceFld = (TextView) view.findViewById(R.id.mapItemFromFld);
			view.setTag(vh);
		}

		vh = (ViewHolder) view.getTag();
		final MapDirectory map = new MapDirectory(cursor);
		vh.rankFld.setText(Integer.toString(map.getRank()));
		vh.mapNameFld.setText(map.getName());

		// Without a source URL, description and source are hidden and the Google tiles box shows
		// unless the type is MBTILES; with one, that box is always hidden and the source shows
		// only if getDisplaySource returns non-null.
		if (map.getSourceUrl() == null || map.getSourceUrl().isEmpty()) {
			vh.descriptionFld.setVisibility(View.GONE);
			vh.sourceFld.setVisibility(View.GONE);

			if (map.getSourceType() == MapTileType.MBTILES)
				vh.googleTilesCb.setVisibility(View.GONE);
			else
				vh.googleTilesCb.setVisibility(View.VISIBLE);
		} else {
			vh.descriptionFld.setVisibility(View.VISIBLE);
			vh.sourceFld.setVisibility(View.VISIBLE);
			vh.descriptionFld.setText(map.getDescription());
			String providedBy = map.getDisplaySource(context);
			if (providedBy != null) {
				vh.sourceFld.setText(providedBy);
				vh.sourceFld.setVisibility(View.VISIBLE);
			} else
				vh.sourceFld.setVisibility(View.GONE);
			vh.googleTilesCb.setVisibility(View.GONE);
		}

		// The upscale option is offered only for the DEFAULT tile type.
		if (map.getSourceType() == MapTileType.DEFAULT)
			vh.upscaleCb.setVisibility(View.VISIBLE);
		else
			vh.upscaleCb.setVisibility(View.GONE);

		// Checked states and tags are set on every bind because a recycled row may still carry the
		// previous map's values.
		vh.mapActiveCb.setChecked(map.isActive());
		vh.mapActiveCb.setTag(map.getId());
		vh.overlayCb.setChecked(map.isOverlayMap());
		vh.overlayCb.setTag(map.getId());
		vh.googleTilesCb.setChecked(map.isGoogleTiles());
		vh.googleTilesCb.setTag(map.getId());
		vh.upscaleCb.setChecked(map.isUpscaledTiles());
		vh.upscaleCb.setTag(map.getId());

		vh.zoomFld.setText(map.getDisplayZoom(context));

		// E.g. with three rows, row 0 hides move-up, row 2 hides move-down and row 1 shows both.
		if (cursor.isFirst())
			vh.moveUpBtn.setVisibility(View.GONE);
		else
			vh.moveUpBtn.setVisibility(View.VISIBLE);
		vh.moveUpBtn.setTag(map.getRank());

		if (cursor.isLast())
			vh.moveDownBtn.setVisibility(View.GONE);
		else
			vh.moveDownBtn.setVisibility(View.VISIBLE);
		vh.moveDownBtn.setTag(map.getRank());
	}

	private final static class ViewHolder {
		TextView rankFld;
		TextView mapNameFld;
		CheckBox mapActiveCb;
		CheckBox overlayCb;
		CheckBox googleTilesCb;
		CheckBox upscaleCb;
		TextView zoomFld;
		ImageButton moveUpBtn;
		ImageButton moveDownBtn;
		TextView descriptionFld;
		TextView sourceFld;
	}
}
