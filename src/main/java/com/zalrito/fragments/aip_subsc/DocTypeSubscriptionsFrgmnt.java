/*
 * Maps seven checkboxes by index to seven document-type strings kept in shared preferences.
 * onResume ticks each box whose string, followed by ";", appears in the stored value, or in
 * DEFAULT_FILTER if nothing was ever saved. onPause rebuilds that value from the ticked boxes, so
 * both arrays must keep the same order and length.
 */
package com.zalrito.fragments.aip_subsc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.zalrito.R;
import com.zalrito.docs.DocType;
import com.ixvovo.commons.activity.IBSFragment;

public class DocTypeSubscriptionsFrgmnt extends IBSFragment {
	private static final int[] FILTER_CBOX_IDS = new int[] {
		R.id.filterVacCb,
		R.id.filterAirportDiagCb,
		R.id.filterUlChartsCb,
		R.id.filterAirportParkingChartCb,
		R.id.filterGroundMovementChartCb,
		R.id.filterOtherDocumentsCb,
		R.id.filterAirportTextCb
	};
	
	private static final String[] FILTER_ITEMS = new String[] {
		DocType.CHART_VAC.asString(),
		DocType.CHART_AIRP_DIAG.asString(),
		DocType.CHART_UL_AF.asString(),
		DocType.CHART_APDC.asString(),
		DocType.CHART_GMC.asString(),
		DocType.MISC_DOC.asString(),
		DocType.AIRP_TEXT.asString()
	};

	/**
	 * The default covers indices 0, 1, 3, 4 and 5, so the UL chart and airport text boxes start
	 * unticked.
	 */
	public static final String DEFAULT_FILTER = 
			FILTER_ITEMS[0] + ";" + FILTER_ITEMS[1] + ";" +	FILTER_ITEMS[3] + ";" +
			FILTER_ITEMS[4] + ";" + FILTER_ITEMS[5] + ";";
	
	@Override
	public int getLayoutId() {
		return R.layout.doc_type_subscriptions;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		CheckBox cb;
		String subscripStr;
		SharedPreferences settings = getActivity().getSharedPreferences(
				getString(R.string.prefs_filename), Activity.MODE_PRIVATE);

		// A stored empty string counts as saved, so every box is unticked; the default applies
		// only when the key is absent.
		if (settings.contains(
				getString(R.string.pref_key_doc_subscriptions))) {
			subscripStr = settings.getString(getString(R.string.pref_key_doc_subscriptions), "");
		} else {
			subscripStr = DEFAULT_FILTER;
		}
		
		for (int i = 0; i < FILTER_ITEMS.length; i++) {
			boolean state = false;
			// Matching needs the trailing ";", so an item only counts when the stored string holds
			// it followed by ";".
			if (subscripStr.contains(FILTER_ITEMS[i] + ";")) 
				state = true;
			// getView() must be non-null here, which holds during onResume once the layout is
			// inflated.
			cb = (CheckBox) getView().findViewById(FILTER_CBOX_IDS[i]);
			cb.setChecked(state);
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		CheckBox cb;
		String subscripStr = "";
		
		SharedPreferences settings = getActivity().getSharedPreferences(
				getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		for (int i = 0; i < FILTER_CBOX_IDS.length; i++) {
			cb = (CheckBox) getView().findViewById(FILTER_CBOX_IDS[i]);
			if (cb.isChecked()) {
				// With the first and third boxes ticked, this builds CHART_VAC.asString() + ";" +
				// CHART_UL_AF.asString() + ";".
				subscripStr += FILTER_ITEMS[i] + ";";
			}
		}
		
		edit.putString(getString(R.string.pref_key_doc_subscriptions), subscripStr);
		edit.apply();
	}
}
