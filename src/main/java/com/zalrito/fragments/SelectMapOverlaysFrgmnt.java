/*
 * Lets the user choose which map layers to show and writes the choices back when OK is pressed.
 * onCreateView fills the checkboxes from the shared preferences file, shows the online-source
 * radio group only when the database holds no maps, and adds one checkbox per overlay map row.
 * onClick later reads the same views by id: overlay checkboxes go to the "map" table, and every
 * other choice goes to the preferences in one editor. setInEditMode may be called before the view
 * exists, because onCreateView applies the stored flag when it builds the view.
 */
package com.zalrito.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.ixvovo.commons.activity.IBSDialogFragment;
import com.ixvovo.commons.log.Log;

public class SelectMapOverlaysFrgmnt extends IBSDialogFragment implements View.OnClickListener {
	/**
	 * Hides the airspace-list checkbox and the flight-items group while true; false until
	 * setInEditMode is called.
	 */
	private boolean inEditMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		getDialog().setTitle(R.string.select_map_overlays);
		DataHelper db = FAApplication.getSharedDatabase();
		SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.prefs_filename), 0);

		// The general show-points preference is only a fallback: the three waypoint-category
		// checkboxes below use it as their default when their own keys have never been written.
		boolean showPoints = settings.getBoolean(getString(R.string.pref_key_show_points), true);
		CheckBox wpAfCb = (CheckBox) view.findViewById(R.id.mapLrsWpAfCb);
		wpAfCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_afads), showPoints));

		CheckBox wpRnCb = (CheckBox) view.findViewById(R.id.mapLrsWpRnCb);
		wpRnCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_rnav), showPoints));

		CheckBox wpOtherCb = (CheckBox) view.findViewById(R.id.mapLrsWpOtherCb);
		wpOtherCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_others), showPoints));

		CheckBox fpCb = (CheckBox) view.findViewById(R.id.mapLrsFpCb);
		fpCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_flight_plan), true));

		CheckBox trackCb = (CheckBox) view.findViewById(R.id.mapLrsTrackCb);
		trackCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_track), true));

		CheckBox speedVectCb = (CheckBox) view.findViewById(R.id.mapLrsSpeedVectCb);
		speedVectCb.setChecked(settings.getBoolean(getString(R.string.pref_key_enable_speed_vector), true));

		CheckBox compassCb = (CheckBox) view.findViewById(R.id.mapLrsCompassCb);
		compassCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_compass), true));

		CheckBox airspacesCb = (CheckBox) view.findViewById(R.id.mapLrsAirspacesCb);
		airspacesCb.setChecked(settings.getBoolean(getString(R.string.pref_key_show_airspaces), true));

		CheckBox airspacesListCb = (CheckBox) view.findViewById(R.id.mapLrsAirspacesListCb);
		airspacesListCb.setChecked(settings.getBoolean(getString(R.string.pref_key_map_show_airspace_list), true));
        airspacesListCb.setVisibility(isInEditMode() ? View.GONE : View.VISIBLE);
        // The overlay checkboxes created below copy this height, so dynamically added rows line up
        // with the ones from the layout.
        int cbHeight = airspacesListCb.getLayoutParams().height;

		Cursor c = db.getMaps();
		View onlineMapsLyt = view.findViewById(R.id.mapLrsOnlineMapsGroup);
		// A null or empty cursor means no maps are stored, so an online tile source is offered
		// instead; onClick saves the radio choice only when this group is visible.
		if (c == null || c.getCount() == 0) {
			onlineMapsLyt.setVisibility(View.VISIBLE);
			RadioGroup mapSourceRdioGrp = (RadioGroup) view.findViewById(R.id.mapLrsOnlineMapsRdioGrp);
			// Any stored value other than the three names checked here, including the "Mapnik"
			// default, selects the Mapnik button.
			String onlineMapSource = settings.getString(getString(R.string.pref_key_map_online_source), "Mapnik");
			if ("Mapquest".equals(onlineMapSource)) {
				mapSourceRdioGrp.check(R.id.mapLrsMapMapquest);
			} else if ("US Sectional".equals(onlineMapSource)) {
				mapSourceRdioGrp.check(R.id.mapLrsMapUsSectional);
			} else if ("US World Aeronautical".equals(onlineMapSource)) {
				mapSourceRdioGrp.check(R.id.mapLrsMapUsWac);
			} else {
				mapSourceRdioGrp.check(R.id.mapLrsMapMapnik);
			}
		} else {
			onlineMapsLyt.setVisibility(View.GONE);
		}

		c = db.getOverlayMaps();
		ViewGroup ovlMapsLyt = (ViewGroup) view.findViewById(R.id.mapLrsOverlayMapsGroup);
		// With no overlay rows the group stays hidden, and onClick then skips the database update
		// entirely.
		if (c == null || c.getCount() == 0) {
			ovlMapsLyt.setVisibility(View.GONE);
		} else {
			ovlMapsLyt.setVisibility(View.VISIBLE);

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				CheckBox overlayCb = new AppCompatCheckBox(getActivity());
				overlayCb.setText(c.getString(c.getColumnIndexOrThrow("map_name")));
				// The row's _id is kept in the tag so onClick can update that row without querying
				// again.
				overlayCb.setTag(Integer.valueOf(c.getInt(c.getColumnIndexOrThrow("_id"))));
				// The checkbox is ticked only when the active column is exactly 1; any other value
				// leaves it unticked.
				overlayCb.setChecked(c.getInt(c.getColumnIndexOrThrow("active")) == 1 ? true : false);

				ovlMapsLyt.addView(overlayCb);
				// addView has just given the child default params from its parent, and the cast
				// assumes that parent is a LinearLayout.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) overlayCb.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.FILL_PARENT;
				lp.height = cbHeight;
				overlayCb.setLayoutParams(lp);
			}
		}

        View flightItemGroupView = view.findViewById(R.id.mapLrsFlightItemsGroup);
		// Null-checked because the layout may not contain this group.
		if (flightItemGroupView != null) {
            flightItemGroupView.setVisibility(isInEditMode() ? View.GONE : View.VISIBLE);
		}

		Button okBtn = (Button) view.findViewById(R.id.okBtn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);

		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Any other click, such as Cancel, falls through to dismiss() without saving anything.
		if (v.getId() == R.id.okBtn) {
			Log.v(this, "Changing map layers...");
			SharedPreferences settings;
			SharedPreferences.Editor editor;
			ViewGroup ovlMapsLyt = (ViewGroup) getView().findViewById(R.id.mapLrsOverlayMapsGroup);
			if (ovlMapsLyt.getVisibility() == View.VISIBLE) {
				DataHelper db = FAApplication.getSharedDatabase();
				for (int i = 0; i < ovlMapsLyt.getChildCount(); i++) {
					// The instanceof check skips any non-checkbox children that the layout itself
					// places in the group.
					if (ovlMapsLyt.getChildAt(i) instanceof CheckBox) {
						CheckBox overlayCb = (CheckBox) ovlMapsLyt.getChildAt(i);
						// The tag was set from the row's _id in onCreateView, so each checkbox
						// writes back to its own map row.
						int id = ((Integer) overlayCb.getTag()).intValue();
						ContentValues cv = new ContentValues();
						cv.put("active", Integer.valueOf(overlayCb.isChecked() ? 1 : 0));
						db.updateRecordWithId("map", id, cv);
					}
				}
			}
			settings = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
			editor = settings.edit();
			// The current time is written on every OK, whether or not any choice changed.
			editor.putLong(getString(R.string.pref_key_background_maps_preferences), System.currentTimeMillis());

			CheckBox wpAfCb = (CheckBox) getView().findViewById(R.id.mapLrsWpAfCb);
			editor.putBoolean(getString(R.string.pref_key_show_afads), wpAfCb.isChecked());

			CheckBox wpRnCb = (CheckBox) getView().findViewById(R.id.mapLrsWpRnCb);
			editor.putBoolean(getString(R.string.pref_key_show_rnav), wpRnCb.isChecked());

			CheckBox wpOtherCb = (CheckBox) getView().findViewById(R.id.mapLrsWpOtherCb);
			editor.putBoolean(getString(R.string.pref_key_show_others), wpOtherCb.isChecked());

			CheckBox fpCb = (CheckBox) getView().findViewById(R.id.mapLrsFpCb);
			editor.putBoolean(getString(R.string.pref_key_show_flight_plan), fpCb.isChecked());

			CheckBox trackCb = (CheckBox) getView().findViewById(R.id.mapLrsTrackCb);
			editor.putBoolean(getString(R.string.pref_key_show_track), trackCb.isChecked());

			CheckBox speedVectCb = (CheckBox) getView().findViewById(R.id.mapLrsSpeedVectCb);
			editor.putBoolean(getString(R.string.pref_key_enable_speed_vector), speedVectCb.isChecked());

			CheckBox compassCb = (CheckBox) getView().findViewById(R.id.mapLrsCompassCb);
			editor.putBoolean(getString(R.string.pref_key_show_compass), compassCb.isChecked());

			CheckBox airspacesCb = (CheckBox) getView().findViewById(R.id.mapLrsAirspacesCb);
			editor.putBoolean(getString(R.string.pref_key_show_airspaces), airspacesCb.isChecked());

			CheckBox airspacesListCb = (CheckBox) getView().findViewById(R.id.mapLrsAirspacesListCb);
			editor.putBoolean(getString(R.string.pref_key_map_show_airspace_list), airspacesListCb.isChecked());

            // Skipped when the group was hidden, so a stored online source is kept while offline
            // maps exist.
            if (getView().findViewById(R.id.mapLrsOnlineMapsGroup).getVisibility() == View.VISIBLE) {
				RadioGroup mapSourceRdioGrp = (RadioGroup) getView().findViewById(R.id.mapLrsOnlineMapsRdioGrp);
				int checkedBtnId = mapSourceRdioGrp.getCheckedRadioButtonId();
				String onlineSource;
				// Reverse of the mapping in onCreateView; if no button is checked the id matches
				// none and "Mapnik" is stored.
				if (checkedBtnId == R.id.mapLrsMapUsSectional) {
					onlineSource = "US Sectional";
				} else if (checkedBtnId == R.id.mapLrsMapUsWac) {
					onlineSource = "US World Aeronautical";
				} else if (checkedBtnId == R.id.mapLrsMapMapquest) {
					onlineSource = "Mapquest";
				} else {
					onlineSource = "Mapnik";
				}
				editor.putString(getString(R.string.pref_key_map_online_source), onlineSource);
			}

			// All preference changes are saved together here; the overlay rows were already
			// updated one by one above.
			editor.apply();
		}
		dismiss();
	}

	public boolean isInEditMode() {
		return inEditMode;
	}

	/**
	 * When the view does not exist yet, getView() is null and only the flag is stored;
	 * onCreateView applies it later.
	 */
	public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
        View flightItemGroupView = getView() != null ? getView().findViewById(R.id.mapLrsFlightItemsGroup) : null;
        if (flightItemGroupView != null) {
            flightItemGroupView.setVisibility(isInEditMode() ? View.GONE : View.VISIBLE);
        }
	}

	@Override
	public int getLayoutId() {
		return R.layout.select_map_overlays;
	}
}
