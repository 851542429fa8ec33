/*
 * Shows waypoint rows from a database cursor in the search_wpt_result layout and supplies a new
 * cursor for each filter text. bindView reads name, description, type, country code, lat and lon
 * by column name, so any column missing from the cursor is skipped. Country codes become names
 * through two parallel string arrays matched by index. When a location has been set and lat and
 * lon exist, distance and bearing from it are shown; otherwise that block is hidden. The filter
 * query is chosen by wptSource first, then by whether a location is set.
 */
package com.zalrito.adapters;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.graphics.Symbol;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.log.Log;

import org.apache.commons.lang3.ArrayUtils;

public class PointCursorAdapter extends CursorAdapter implements Filterable {
	/**
	 * Static and shared by all instances, reloaded by each constructor; codes and names are
	 * parallel, so code i goes with name i.
	 */
	private static String[] ISO_COUNTRY_CODES = null;
	private static String[] ISO_COUNTRY_NAMES = null;
	private DataHelper dbHelper;
	private Location location;
	private String[] allowedTypes;
	private String wptSource;

	public PointCursorAdapter(Context context, Cursor c) {
		super(context, c);
		
		dbHelper = FAApplication.getSharedDatabase();
		
		ISO_COUNTRY_CODES = context.getResources().getStringArray(R.array.iso_country_codes);
		ISO_COUNTRY_NAMES = context.getResources().getStringArray(R.array.iso_country_names);
	}
	
	/**
	 * Set the position to use to compute distances & bearings.
	 * 
	 * @param l	The new location
	 */
	public void setLocation(Location l) {
		this.location = l;
	}
	
	public Location getLocation()
	{
		return this.location;
	}
	
	public String[] getAllowedTypes() {
		return allowedTypes;
	}

	public void setAllowedTypes(String[] allowedTypes) {
		// The array is copied, so later changes by the caller do not alter the filter; a null
		// argument throws NullPointerException here.
		this.allowedTypes = allowedTypes.clone();
	}
	
	public String getWptSource() {
		return wptSource;
	}

	public void setWptSource(String wptSource) {
		this.wptSource = wptSource;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewGroup topView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.search_wpt_result, parent, false);
		// CursorAdapter also calls bindView after newView, so a new row is bound twice from the
		// same cursor row.
		this.bindView(topView, context, cursor);
		return topView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Let's get all elements involved
		TextView nameTxt = (TextView) view.findViewById(R.id.searchResultPtName);					
		TextView descTxt = (TextView) view.findViewById(R.id.searchResultPtDesc);					
		TextView countryTxt = (TextView) view.findViewById(R.id.searchResultPtCountry);				
		TextView distanceTxt = (TextView) view.findViewById(R.id.searchResultDistTo);				
		TextView distanceUnitTxt = (TextView) view.findViewById(R.id.searchResultDistanceUnit);		
		TextView bearingTxt = (TextView) view.findViewById(R.id.searchResultBearingTo);				
		ViewGroup distanceBlockLyt = (ViewGroup) view.findViewById(R.id.searchResultDistBearingBlock);
		Symbol typeSymbol = (Symbol) view.findViewById(R.id.searchResultPtTypeSymbol);				
		Symbol directionSymbol = (Symbol) view.findViewById(R.id.searchResultBearingSymbol);
		
		// Retrieve the Waypoint set
		Waypoint wpt = new Waypoint(cursor);
		
		// Attach that waypoint to element's tags
		if (wpt != null)
			view.setTag(wpt);
		
		String[] header = cursor.getColumnNames();
		
		// Columns are looked up by name on every bind; indexOf gives -1 when the cursor lacks that
		// column.
		int idx = ArrayUtils.indexOf(header, "name");
		
		// Get and set Waypoint's name
		if (nameTxt != null && idx != -1)
			nameTxt.setText(cursor.getString(idx));
		
		idx = ArrayUtils.indexOf(header, "description");

		// Get and set Waypoint's description
		if (descTxt != null && idx != -1)
			descTxt.setText(cursor.getString(idx));
		
		idx = ArrayUtils.indexOf(header, "type");
			
		// Let's set the point's type symbol
		if (idx != -1 && typeSymbol != null) {
			
			// Verbose log of whether the type symbol is visible and its current size.
			Log.v(this, "Type symbol is %svisible (w = %d, h = %d)...", 
					typeSymbol.getVisibility() != View.VISIBLE? "NOT " : "",
					typeSymbol.getWidth(), typeSymbol.getHeight());
			
			typeSymbol.setSymbol(cursor.getString(idx));
			typeSymbol.setValue(45);
		}
		
		idx = ArrayUtils.indexOf(header, "country_code");
		
		// Extract country from country code
		if (idx != -1 && countryTxt != null) {
			// E.g. if the row's code is at index 3 of the codes array, names[3] is shown; an
			// unknown code shows an empty string.
			int countryIdx = ArrayUtils.indexOf(ISO_COUNTRY_CODES, cursor.getString(idx));
			countryTxt.setText(countryIdx != -1? ISO_COUNTRY_NAMES[countryIdx] : "");
		}
			
		int idxLat = ArrayUtils.indexOf(header, "lat");
		int idxLon = ArrayUtils.indexOf(header, "lon");
		
		// OK, do we have a defined location we should calculate distance from? 
		if (idxLat != -1 && idxLon != -1 && location != null) {
			// Made visible again because a recycled row may have hidden it.
			if (distanceBlockLyt != null)
				distanceBlockLyt.setVisibility(View.VISIBLE);
			// result[0] is the distance in the current unit and result[1] the bearing; "%3.0f"
			// rounds to a whole number padded to width 3, e.g. 7.6 becomes "  8".
			float[] result = new float[3]; // will contain distance and bearing
			
			// Compute the distance
			FALocation.distanceBetween(location.getLatitude(), location.getLongitude(), cursor.getDouble(idxLat), cursor.getDouble(idxLon), FALocation.getDistanceUnit(), result);

			distanceTxt.setText(String.format("%3.0f", result[0]));
			bearingTxt.setText(String.format("%3.0f%s", result[1], context.getString(R.string.bearing_gauge_unit)));
			// The arrow is relative to the location's heading, e.g. bearing 90 and heading 30 give
			// 60.
			directionSymbol.setValue(result[1] - location.getBearing());
			distanceUnitTxt.setText(FALocation.getDispayedDistanceUnit());
		} else if (distanceBlockLyt != null)
			distanceBlockLyt.setVisibility(View.GONE);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor c;
		
		// A set wptSource wins and an empty constraint becomes "%"; otherwise a name search of up
		// to 100 rows from offset 0 within allowedTypes runs, or, when a location is set, a query
		// around it with coordinates narrowed to float.
		if (wptSource != null)
			c = dbHelper.getPointsFromSource(wptSource, null, null, (constraint.length() > 0)? constraint.toString() : "%");
		else if (location == null)
			c = dbHelper.getPointsByName(100, 0, allowedTypes, constraint.toString());
		else
			c = dbHelper.getPointsFromPivot(((float) location.getLatitude()), (float) location.getLongitude(), 100, 0, allowedTypes, constraint.toString());
		return c;
	}
}
