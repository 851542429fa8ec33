/*
 * Maps nine checkboxes by index to nine filter entries saved as one semicolon-joined string, with
 * DEFAULT_FILTER used when no value was ever stored. One more checkbox is saved as a separate
 * boolean. saveSettings is public and is also run from onPause, so the saved state always matches
 * the boxes at that point.
 */
package com.zalrito.fragments.aip_subsc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.zalrito.R;
import com.ixvovo.commons.activity.IBSFragment;

public class PointTypesSubscriptionsFrgmnt extends IBSFragment {
	private static final int[] FILTER_CBOX_IDS = new int[] {
		R.id.filterAfAdCb,
		R.id.filterAfAhCb,
		R.id.filterAfUlCb,
		R.id.filterWpRnCb,
		R.id.filterWpRpCb,
		R.id.filterWpItCb,
		R.id.filterWpObsCb,
		R.id.filterWpOtherCb,
		R.id.filterExcludeNonIcaoCb
	};
	
	/**
	 * Some entries hold several codes; entry 3 is saved whole, followed by ";", and on load it
	 * only matches that exact run of codes.
	 */
	private static final String[] FILTER_ITEMS = new String[] {
		"AF.AD",
		"AF.H",
		"AF.UL",
		"RN.VOR;RN.NDB;RN.VOR-DME;RN.VORTAC;RN.TACAN",
		"RP",
		"IT",
		"PL.OBSTACLE",
		"PL.CITY;US;OTHER",
		"EXCL_NON_ICAO"
	};

	/**
	 * Same text as entry 8 of FILTER_ITEMS.
	 */
	public static final String EXCL_NON_ICAO = "EXCL_NON_ICAO";
	/**
	 * Default ticks entries 0, 3, 4, 5 and 8.
	 */
	public static final String DEFAULT_FILTER = 
			FILTER_ITEMS[0] + ";" + FILTER_ITEMS[3] + ";" + FILTER_ITEMS[4] + ";" +
			FILTER_ITEMS[5] + ";" + FILTER_ITEMS[8] + ";";
	
	@Override
	public int getLayoutId() {
		return R.layout.pt_type_subscriptions;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		CheckBox cb;
		String subscripStr;
		SharedPreferences settings = getActivity().getSharedPreferences(
				getString(R.string.prefs_filename), Activity.MODE_PRIVATE);

		// An empty stored value counts as saved and unticks every box; the default applies only
		// when the key is absent.
		if (settings.contains(
				getString(R.string.pref_key_aip_filter))) {
			subscripStr = settings.getString(getString(R.string.pref_key_aip_filter), "");
		} else {
			subscripStr = DEFAULT_FILTER;
		}
		
		for (int i = 0; i < FILTER_ITEMS.length; i++) {
			boolean state = false;
			if (subscripStr.contains(FILTER_ITEMS[i] + ";")) 
				state = true;
			cb = (CheckBox) getView().findViewById(FILTER_CBOX_IDS[i]);
			cb.setChecked(state);
		}		
		
		// The airspace box is ticked when its boolean has never been stored.
		cb = (CheckBox) getView().findViewById(R.id.filterAspAllCb);
		cb.setChecked(settings.getBoolean(
				getString(R.string.pref_key_aip_download_airspaces), true));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		saveSettings();
	}
	
	public void saveSettings() {
		CheckBox cb;
		String subscripStr = "";
		
		SharedPreferences settings = getActivity().getSharedPreferences(
				getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		// The loop runs over FILTER_CBOX_IDS and uses the same index into FILTER_ITEMS, so the two
		// arrays must stay paired.
		for (int i = 0; i < FILTER_CBOX_IDS.length; i++) {
			cb = (CheckBox) getView().findViewById(FILTER_CBOX_IDS[i]);
			if (cb.isChecked()) {
				subscripStr += FILTER_ITEMS[i] + ";";
			}
		}
		
		edit.putString(getString(R.string.pref_key_aip_filter), subscripStr);
		
		cb = (CheckBox) getView().findViewById(R.id.filterAspAllCb);
		// The filter string and the boolean go through one editor and are saved together by a
		// single apply().
		edit.putBoolean(getString(R.string.pref_key_aip_download_airspaces), cb.isChecked());
		edit.apply();
	}
}
