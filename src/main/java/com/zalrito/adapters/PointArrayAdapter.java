package com.zalrito.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.graphics.Symbol;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Waypoint;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Waypoint list row with an optional distance and bearing from a reference location that callers
 * set.
 */
public class PointArrayAdapter extends ArrayAdapter<Waypoint> {
	private static String[] ISO_COUNTRY_CODES = null;
	private static String[] ISO_COUNTRY_NAMES = null;
	private Context context;
	private Location location;

	public PointArrayAdapter(Context context) {
		super(context, android.R.id.text1);
		this.context = context;
		// The country arrays are static but reloaded by each constructor; the two arrays must stay
		// parallel, with a name at the same index as its code.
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
	
	public Location getLocation() {
		return location;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new view is inflated every time and convertView is ignored, so rows are never
		// recycled.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.search_wpt_result, parent, false);
			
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
		Waypoint wpt = this.getItem(position);
		// Attach that waypoint to element's tags
		if (wpt != null)
			view.setTag(wpt);
		
		// Get and set Waypoint's name
		if (nameTxt != null)
			nameTxt.setText(wpt.getName());
		
		// Get and set Waypoint's description
		if (descTxt != null)
			descTxt.setText(wpt.getDescription());
		
		// Let's set the point's type symbol
		if (typeSymbol != null) {
			typeSymbol.setSymbol(wpt.getType());
			typeSymbol.setValue(45);
		}
		
		// Extract country from country code
		if (countryTxt != null) {
			// A code missing from the ISO list shows an empty country rather than failing.
			int countryIdx = ArrayUtils.indexOf(ISO_COUNTRY_CODES, wpt.getCountry());
			countryTxt.setText(countryIdx != -1? ISO_COUNTRY_NAMES[countryIdx] : "");
		}
			
		// OK, do we have a defined location we should calculate distance from? 
		if (location != null) {
			// Index 0 receives the distance in the current unit and index 1 the bearing in
			// degrees.
			float[] result = new float[3]; // will contain distance and bearing
			
			// Compute the distance
			FALocation.distanceBetween(location.getLatitude(), location.getLongitude(), wpt.getLatitude(), wpt.getLongitude(), FALocation.getDistanceUnit(), result);
			
			if (distanceTxt != null)
				distanceTxt.setText(String.format("%3.0f", result[0]));
			if (distanceUnitTxt != null)
				distanceUnitTxt.setText(FALocation.getDispayedDistanceUnit());
			if (bearingTxt != null)
				bearingTxt.setText(String.format("%3.0f%s", result[1], context.getString(R.string.bearing_gauge_unit)));
			if (directionSymbol != null)
				directionSymbol.setValue(result[1] - location.getBearing());
		} else if (distanceBlockLyt != null)
			distanceBlockLyt.setVisibility(View.GONE);
		
		return view;
	}
}
