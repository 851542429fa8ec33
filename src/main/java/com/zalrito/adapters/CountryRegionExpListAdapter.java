/*
 * Backs an expandable list of countries, each optionally holding regions, with a checkbox on every
 * selectable row. Country data lives in an insertion-ordered map, either passed in or parsed from
 * "code;name;regionCode;regionName" strings by buildCountryMap. The list positions are resolved
 * against that order by getGroup and getChild, which return small name/code maps. Both row kinds
 * are built by getItemView, which pulls each checkbox's state from the CountryRegionStateHandler
 * and pushes clicks back to it. The adapter itself stores no selection state.
 */
package com.zalrito.adapters;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrito.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 
 * A custom expandable list adapter for building a list of countries and regions/states.
 * 
 * A data structure for countries/regions is created and provided to the adapter in one of two ways:
 * 1) A string array is passed to the constructor, with items of the following format:
 *    "country code;country name" or
 * 	  "country code;country name;region code;region name"
 *    If there is to be no region, then an empty region code/name may be given (i.e. "CA;Canada;;").
 * 2) A pre-built LinkedHashMap of countries can be populated, with the following relationships and keys:<br />
 * 	  <tt>
 *    LinkedHashMap<br />
 *    |+ "COUNTRY_CODE" (key) = "CA" (value, a Map)<br />
 *    | |+ "COUNTRY_NAME" (key) = "Canada" (value)<br />
 *    | +- "REGIONS" (key [this is a static constant]) = (value, a LinkedHashMap)<br />
 *    |   |+ "AB" (key) = "Alberta" (value)<br />
 *    |   |+ "BC" (key) = "British Columbia" (value)<br />
 *    |   |...<br />
 *    |+ "COUNTRY_CODE" (key) = "US" (value, a Map)<br />
 *    | |+ "COUNTRY_NAME" (key) = "United States" (value)<br />
 *    | +- "REGIONS" (key [this is a static constant]) = (value, a LinkedHashMap)<br />
 *    |   |+ "AL" (key) = "Alabama" (value)<br />
 *    |   |+ "AK" (key) = "Alaska" (value)<br />
 *    |   |...<br />
 *    |...<br />
 *    </tt><br />
 * 
 */
public class CountryRegionExpListAdapter extends BaseExpandableListAdapter {

	/**
	 * The caller owns all selection state. Country rows that are shown with a checkbox are queried
	 * and reported with a null regionCode; region rows pass both codes.
	 */
	public interface CountryRegionStateHandler {
		public boolean isCountryRegionSelected(String countryCode, String regionCode);
		public void setCountryRegionSelected(String countryCode, String regionCode, boolean isSelected);
	}
	
	// Map keys
	private static String COUNTRY_CODE = "COUNTRY_CODE";
	/**
	 * COUNTRY_NAME and REGIONS are the keys inside each stored country map. COUNTRY_CODE,
	 * REGION_CODE and REGION_NAME are used only in the short-lived maps built by getGroup and
	 * getChild.
	 */
	private static String COUNTRY_NAME = "COUNTRY_NAME";
	private static String REGION_CODE = "REGIONS_CODE";
	private static String REGION_NAME = "REGION_NAME";
	private static String REGIONS = "REGIONS";
	// View tags
	private static int COUNTRY_TAG = R.id.arrow_down;
	/**
	 * View.setTag(int, Object) requires a key that is a resource id, so two existing view ids are
	 * reused as the tag keys for the codes a checkbox carries.
	 */
	private static int REGION_TAG = R.id.arrow_up;
	
	private final Activity activity;
	/**
	 * Keyed by country code in insertion order; a group position is an index into that key order.
	 * A null map yields zero groups and zero children.
	 */
	private LinkedHashMap<String, Map<String, Object>> countries;
	private CountryRegionStateHandler stateHandler;
	
	// =================================================================================================================
    // Constructor(s)
    // =================================================================================================================
	public CountryRegionExpListAdapter(Activity activity, 
									   LinkedHashMap<String, Map<String, Object>> countries,
									   CountryRegionStateHandler stateHandler) {
		super();
		this.activity = activity;
		this.countries = countries;
		this.stateHandler = stateHandler;
	}

	public CountryRegionExpListAdapter(Activity activity, 
									   String[] countries,
									   CountryRegionStateHandler stateHandler) {
		super();
		this.activity = activity;
		// The string form is parsed once here; afterwards both constructors leave the adapter in
		// the same state.
		this.countries = buildCountryMap(countries);
		this.stateHandler = stateHandler;
	}
	
	// =================================================================================================================
    // Accessors
    // =================================================================================================================
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if ( countries != null && countries.size() > groupPosition ) {
			// Group and child positions are mapped to keys by copying the key set to an array on
			// every call, so the map's insertion order defines the row order.
			String countryCode = (String) countries.keySet().toArray()[groupPosition];
			Map<String, Object> country = countries.get(countryCode);
			if (country.containsKey(REGIONS)) {
				@SuppressWarnings("unchecked")
				Map<String, String> regions = (Map<String, String>) country.get(REGIONS);
				if ( regions.size() > childPosition ) {
					String regionCode = (String) regions.keySet().toArray()[childPosition];
					// A fresh map is built on each call; getChildView reads the region code and
					// name back out of it. Out-of-range positions, or a country without regions,
					// fall through to null.
					Map<String, String> region = new Hashtable<String, String>();
					region.put(REGION_CODE, regionCode);
					region.put(REGION_NAME, regions.get(regionCode));
					return region;
				}				
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds reports true. The list therefore treats the
		// item at a given position as the same item for as long as the data does not change.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
							 View convertView, ViewGroup parent) {
		@SuppressWarnings("unchecked")
		Map<String, String> region = (Map<String, String>) getChild(groupPosition, childPosition);
		String regionCode = region.get(REGION_CODE);
		String regionName = region.get(REGION_NAME);
		// The country code is looked up again by position so the checkbox can be tagged with both
		// codes.
		String countryCode = (String) countries.keySet().toArray()[groupPosition];
		return getItemView(convertView, regionName, false, false, false, countryCode, regionCode);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 both for an unknown position and for a country that has no REGIONS entry.
		// getGroupView relies on this to decide whether a country row expands or is itself
		// checkable.
		if ( countries != null && countries.size() > groupPosition ) {
			String countryCode = (String) countries.keySet().toArray()[groupPosition];
			Map<String, Object> country = countries.get(countryCode);
			if (country.containsKey(REGIONS)) {
				@SuppressWarnings("unchecked")
				Map<String, String> regions = (Map<String, String>) country.get(REGIONS);
				return regions.size();
			}
			return 0;
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The name comes from the stored country map; the returned map pairs it with the code
		// taken from the key order.
		if ( countries != null && countries.size() > groupPosition ) {
			String countryCode = (String) countries.keySet().toArray()[groupPosition];
			String countryName = (String) countries.get(countryCode).get(COUNTRY_NAME);
			Map<String, String> country = new Hashtable<String, String>();
			country.put(COUNTRY_CODE, countryCode);
			country.put(COUNTRY_NAME, countryName);
			return country;
		} else {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		return countries != null ? countries.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A country with regions becomes an expandable header. A country without regions gets a
		// checkbox and is reported to the handler with a null region.
		boolean hasChildren = (getChildrenCount(groupPosition) > 0);
		@SuppressWarnings("unchecked")
		Map<String, String> country = (Map<String, String>) getGroup(groupPosition);
		String countryName = country.get(COUNTRY_NAME);
		String countryCode = country.get(COUNTRY_CODE);
		
		return getItemView(convertView, countryName, true, hasChildren, isExpanded, countryCode, null);
	}

	@Override
	public boolean hasStableIds() {
		// Ids equal positions, so this holds only as long as the country map is not changed while
		// the list is displayed.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// =================================================================================================================
	// Protected/Private Methods
    // =================================================================================================================
	private View getItemView(View convertView, String text, boolean isGroup, boolean hasChildren, boolean isExpanded,
			                 String country, String region) {
		// Inflation and the theme lookup happen only for a new row. A recycled convertView already
		// has its indicator drawable, and only the per-row fields below are rebound.
		if ( convertView == null ) {
	    	convertView = activity.getLayoutInflater().inflate(R.layout.expandable_checkable_list_item, null);
	    	
	    	// Get the default indicator for the child views
	        TypedArray ta = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.expandableListViewStyle});
	        // Two steps are needed: first the theme's expandableListView style is found, then the
	        // groupIndicator drawable is read from that style. The custom indicator view then
	        // matches the platform's default arrow.
	        TypedArray ta2 = activity.getTheme().obtainStyledAttributes(ta.getResourceId(0, 0), 
	        		                                                    new int[]{android.R.attr.groupIndicator});
	        ImageView mImageView = (ImageView) convertView.findViewById( R.id.indicator );
	        mImageView.setImageDrawable(ta2.getDrawable(0));
	        // TypedArrays must be recycled after use; both are released once the drawable has been
	        // taken.
	        ta.recycle();
	        ta2.recycle();	    
	    }		
		
    	TextView tv = (TextView) convertView.findViewById(R.id.text);
    	CheckBox cb = (CheckBox) convertView.findViewById(R.id.check_box);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
        View spacer = convertView.findViewById(R.id.child_spacer);
    	
        // Everything is the same except that for children, the indicator is a space and it's indented
    	if ( isGroup ) {
            // Header rows with children show the indicator instead of a checkbox. Region rows
            // always show a checkbox and make the spacer visible to indent it.
            if ( hasChildren) {
            	cb.setVisibility(View.GONE);
            	indicator.setVisibility(View.VISIBLE);
            } else {
            	cb.setVisibility(View.VISIBLE);
            	indicator.setVisibility(View.GONE);
            }
    		spacer.setVisibility(View.GONE);
    	} else {
    		spacer.setVisibility(View.VISIBLE);
    		cb.setVisibility(View.VISIBLE);
        	indicator.setVisibility(View.GONE);
    	}
        // The label goes on whichever view is visible, so a checkable row shows its name as the
        // checkbox text and the separate TextView is hidden.
        if ( cb.getVisibility() == CheckBox.VISIBLE ) {
	    	tv.setVisibility(TextView.GONE);
			cb.setText(text);
		} else {
	    	tv.setVisibility(TextView.VISIBLE);
			tv.setText(text);
		}
        
        // Set the check to the saved state
        boolean isChecked = stateHandler.isCountryRegionSelected(country, region);
        // setChecked does not fire the click listener, so restoring the saved state here never
        // echoes back into setCountryRegionSelected.
        cb.setChecked(isChecked);
        cb.setTag(COUNTRY_TAG, country);
        cb.setTag(REGION_TAG, region);
        // A recycled view gets a new listener on each bind. The listener reads the codes from the
        // view's tags at click time, so it reports the row currently shown, not the row the view
        // was first built for.
        cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String country = (String)v.getTag(COUNTRY_TAG);
				String region = (String)v.getTag(REGION_TAG);
				boolean checked = ((CheckBox)v).isChecked();
				stateHandler.setCountryRegionSelected(country, region, checked);
			}

		});
        
        // Fix up the group indicator
		if ( isExpanded ) {
            // The indicator drawable is driven by view state: state_expanded selects its expanded
            // image, and state_empty selects the collapsed one.
            int[] state = {android.R.attr.state_expanded};
            indicator.getDrawable().setState(state);
        } else {
            int[] state = {android.R.attr.state_empty};
            indicator.getDrawable().setState(state);
        }
        indicator.invalidate();
        
		return convertView;
	}
	
	/**
	 * Lines are grouped by country code, and countries and regions keep the order in which they
	 * first appear.
	 */
	private LinkedHashMap<String, Map<String, Object>> buildCountryMap(String[] countries) {
		LinkedHashMap<String, Map<String, Object>> countryMap = new LinkedHashMap<String, Map<String, Object>>();
		
		for(String s : countries) {
			// For example, "US;United States;AL;Alabama" splits into four fields. "CA;Canada;;"
			// splits into just ["CA","Canada"], because split drops trailing empty strings.
			String[] fields = s.split(";");
			Map<String, Object> country;
			// A repeated country code reuses the existing entry, so later lines only add regions.
			// The name from the first line is kept.
			if (! countryMap.containsKey(fields[0])) {
				country = new HashMap<String, Object>();
				country.put(COUNTRY_NAME, fields[1]);
				countryMap.put(fields[0], country);
			} else {
				country = countryMap.get(fields[0]);
			}
			// A region is added only when a non-empty region code is present. A region code
			// repeated under one country replaces the earlier region's name.
			if ( fields.length > 2 && fields[2] != null && fields[2].length() > 0 ) {
				@SuppressWarnings("unchecked")
				Map<String, String> regions;
				if ( ! country.containsKey(REGIONS) ) {
					regions = new LinkedHashMap<String, String>();
					country.put(REGIONS, regions);
				} else {
					regions = (Map<String, String>) country.get(REGIONS);
				}
				regions.put(fields[2], fields[3]);
			}
		}		
		return countryMap;
	}
	
}
