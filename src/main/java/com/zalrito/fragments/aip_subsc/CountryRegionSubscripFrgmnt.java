/*
 * Lets the user tick entries in an expandable list, with the adapter calling back into this class
 * to read and change each tick. Selections are held in memory as strings and saved to shared
 * preferences as one semicolon-joined string, under a key each subclass supplies. Subclasses also
 * supply the string-array resource that fills the list. onResume loads the list before any
 * callback may run, because subscriptions is null until then.
 */
package com.zalrito.fragments.aip_subsc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zalrito.R;
import com.zalrito.adapters.CountryRegionExpListAdapter;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

public abstract class CountryRegionSubscripFrgmnt extends IBSFragment implements CountryRegionExpListAdapter.CountryRegionStateHandler {
	
	private ArrayList<String> subscriptions;
	
	@Override
	public void setCountryRegionSelected(String cc, String rc, boolean selected) {
		// Key is the first argument alone, or both joined by a hyphen: "A" with "B" gives "A-B".
		String item = cc;
		if (rc != null)
			item = String.format("%s-%s", cc, rc);
		
		if (selected) {
			// Checking contains first keeps each key at most once.
			if (! subscriptions.contains(item))
				subscriptions.add(item);
		} else {
			if (subscriptions.contains(item))
				subscriptions.remove(item);
		}

		Log.v(this, "Saving subscriptions to %s...", getSubscriptionPrefKey());
		SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		// Each key is followed by ";": ["A", "B-C"] saves "A;B-C;". With nothing selected, saveStr
		// stays null, and putString with null removes the key.
		String saveStr = null;
		for (String s : subscriptions) {
			if (saveStr == null) 
				saveStr = s + ";"; 
			else
				saveStr += (s + ";");
		}
		edit.putString(getSubscriptionPrefKey(), saveStr);
		// The whole list is rewritten on every toggle, and apply() saves it in the background.
		edit.apply();
	}

	@Override
	public boolean isCountryRegionSelected(String cc, String rc) {
		String item = cc;
		if (rc != null)
			item = String.format("%s-%s", cc, rc);
		
		return subscriptions.contains(item);
	}

	@Override
	public final int getLayoutId() {
		return (R.layout.expandable_list);
	}

	protected abstract String getSubscriptionPrefKey();
	protected abstract int getCoutryRegionResId();

	@Override
	public void onResume() {
		super.onResume();
		
		Log.v(this, "Getting subscriptions from %s...", getSubscriptionPrefKey());
		SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		
		subscriptions = new ArrayList<>();
		if (settings.contains(getSubscriptionPrefKey())) {
			// Empty pieces are skipped, so "A;;B;" yields A and B; a missing key leaves the list
			// empty.
			String[] items = settings.getString(getSubscriptionPrefKey(), "").split(";");
			for (String s : items) {
				if (s != null && s.length() > 0)
					subscriptions.add(s);	
			}
		} 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		CountryRegionExpListAdapter adapter = new CountryRegionExpListAdapter(getActivity(),
				getResources().getStringArray(getCoutryRegionResId()), this);
		
		ExpandableListView elv = (ExpandableListView) v.findViewById(R.id.expandable_list);
		// Multiple-choice mode lets several entries stay ticked at once.
		elv.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
		elv.setAdapter(adapter);
		elv.setGroupIndicator(null);
		
		return (v);
	}
	
}
