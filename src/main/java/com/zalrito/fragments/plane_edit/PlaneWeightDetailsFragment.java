package com.zalrito.fragments.plane_edit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.zalrito.EditPlaneActivity;
import com.zalrito.R;
import com.zalrito.adapters.WeightStationsEditAdapter;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.WeightStation;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A fragment displaying the weight details of a plane being edited (i.e. weight stations)
 * 
 * @see Plane
 * @see WeightStation
 */
public class PlaneWeightDetailsFragment extends IBSFragment implements EditPlaneActivity.PlaneEditorFragment {
	private Plane editedPlane;
	private EditText mtowTxtFld, mlwTxtFld;
	private WeightStationsEditAdapter adapter;

	private String[] loadTypes;
	private String[] loadNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment's menu
		setHasOptionsMenu(true);
		// Weight stations names & codes
		loadTypes = getActivity().getResources().getStringArray(R.array.weight_station_type_codes);
		loadNames = getActivity().getResources().getStringArray(R.array.weight_station_types);
	};

	/** Lays out the list of weight stations and the MTOW & MLW fields */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Allow the ListView header to be seen
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because a ListView header gets its layout params from the
		// list.
		final View v = inflater.inflate(R.layout.weight_details_header, null);

		final ListView list = (ListView) view.findViewById(R.id.wghtdetails_stations_lst);
		// The header must be added before setAdapter in onViewStateRestored, which older ListViews
		// require.
		list.addHeaderView(v);

		mtowTxtFld = (EditText) view.findViewById(R.id.planeWghtMtowFld);
		mlwTxtFld = (EditText) view.findViewById(R.id.planeWghtMlwFld);
		setNumberPicker(mtowTxtFld);
		setNumberPicker(mlwTxtFld);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		View view = getView();
		// The plane is read here rather than in onViewCreated, so the views are bound before any
		// value is displayed.
		editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();

		// MTOW & MLW behaviour set in redisplay...
		final TextView mlwUnitTxt = (TextView) view.findViewById(R.id.planeWghtMlwUnitTxt);
		final TextView mtowUnitTxt = (TextView) view.findViewById(R.id.planeWghtMtowUnitTxt);
		if (editedPlane.getMomentUnit() == Units.MomentUnit.KG_M) {
			mlwUnitTxt.setText(R.string.kg);
			mtowUnitTxt.setText(R.string.kg);
		} else {
			mlwUnitTxt.setText(R.string.lb);
			mtowUnitTxt.setText(R.string.lb);
		}

		// WS
		final List<WeightStation> weightStations = new ArrayList<WeightStation>();
		// A plane with no stations gets the default set, which is only saved into the plane at the
		// next commit.
		if (editedPlane.getWeightStations() == null || editedPlane.getWeightStations().size() <= 0) {
			weightStations.addAll(PlaneUtils.getDefaultWeightStations(getActivity(), editedPlane));
		} else {
			weightStations.addAll(editedPlane.getWeightStations());
		}
		// A new adapter is built at each restore, so stations are filled again from the plane and
		// not duplicated.
		adapter = new WeightStationsEditAdapter(getActivity(), editedPlane, this);
		for (WeightStation ws : weightStations) {
			adapter.add(ws);
		}
		final ListView list = (ListView) view.findViewById(R.id.wghtdetails_stations_lst);
		list.setAdapter(adapter);

		redisplay();
	}

	@Override
	public int getLayoutId() {
		return R.layout.plane_weight_details_fragment;
	}

	/**
	 * @see com.zalrito.EditPlaneActivity.PlaneEditorFragment#commitToEditedPlane()
	 */
	@Override
	public void commitToEditedPlane() {
		editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();
		if (editedPlane != null) {
			Log.v(this, "Committing edits into plane...");

			// Weight stations list
			List<WeightStation> newStations = new ArrayList<WeightStation>();
			// The adapter order, already sorted by rank, becomes the plane's station order.
			for (int i = 0; i < adapter.getCount(); i++) {
				newStations.add(adapter.getItem(i));
			}
			editedPlane.setWeightStations(newStations);
		} else {
			Log.v(this, "editedPlane = null... Will not commit into plane...");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// New weight station
		MenuItem addWs = menu.add(getString(R.string.add));
		addWs.setIcon(R.drawable.ic_action_plus);
		addWs.setTitle(R.string.add_a_new_weight_station);
		addWs.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				chooseWeightStation();
				return true;
			}
		});
		// Action bar placement only exists from Honeycomb on; older versions show the item in the
		// menu.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			addWs.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

	}

	@Override
	public void onPause() {
		// Commit data into the plane
		super.onPause();
		commitToEditedPlane();
	}

	/**
	 * Shows the popup menu of a weight station, offering only the allowed actions
	 * 
	 * @param v
	 *            View the popup is anchored to
	 * @param station
	 *            Weight station concerned
	 * @param allowDelete
	 *            Whether the station can be deleted
	 * @param allowOrderUp
	 *            Whether the station can be moved up
	 * @param allowOrderDown
	 *            Whether the station can be moved down
	 */
	public void showWsPopupMenu(View v, final WeightStation station, boolean allowDelete, boolean allowOrderUp, boolean allowOrderDown) {
		final PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.weightstation_edit_popup, popup.getMenu());

		final Menu menu = popup.getMenu();
		if (!allowDelete) {
			menu.removeItem(R.id.delete_mnu);
		}
		// Callers decide which moves are valid; moveStation does not check bounds, so move up must
		// be removed for the first station and move down for the last.
		if (!allowOrderDown) {
			menu.removeItem(R.id.move_down_mnu);
		}
		if (!allowOrderUp) {
			menu.removeItem(R.id.move_up_mnu);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean itemClicked = true;
				switch (item.getItemId()) {
				case R.id.delete_mnu:
					confirmDeleteStation(station);
					break;

				case R.id.move_up_mnu:
					moveStation(station, -1);
					break;

				case R.id.move_down_mnu:
					moveStation(station, +1);
					break;

				default:
					Log.v(PlaneWeightDetailsFragment.this, "Unknown popup menu \"%s\"... Ignored.", item.getTitle());
					itemClicked = false;
					break;
				}
				return itemClicked;
			}
		});
		popup.show();
	}

	/** Alert the user asking him to confirm weight station deletion */
	public void confirmDeleteStation(final WeightStation station) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String message = String.format(getString(R.string.really_want_to_delete_weight_station_pcs), station.getName());
		builder.setIcon(R.drawable.icon).setTitle(R.string.delete_weight_station).setMessage(message).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal only changes the adapter; the plane sees it on the next commit.
						final int p = adapter.getPosition(station);
						adapter.remove(station);
						// Stations of the same type that follow move up one rank, so ranks stay 0..n-1.
						for (int i = p; i < adapter.getCount(); i++) {
							final WeightStation w = adapter.getItem(i);
							if (w.getType() == station.getType()) {
								w.setRank(w.getRank() - 1);
							}
						}
					}
				});
		builder.show();
	}

	/** Swaps the rank of the station with the one of its neighbour in the list, then re-sorts */
	private void moveStation(final WeightStation station, int inc) {
		final int stationIdx = adapter.getPosition(station);
		// inc is -1 or +1; the neighbour must exist, which the popup menu guarantees by hiding
		// invalid moves.
		final WeightStation swapped = adapter.getItem(stationIdx + inc);
		final int stationRank = station.getRank();
		// Ranks are exchanged rather than list positions, so the sort below produces the new
		// order.
		station.setRank(swapped.getRank());
		swapped.setRank(stationRank);
		adapter.sort(new WeightStation.WsComparator());
		logWeightStations();
	}

	private void redisplay() {
		// Fields
		mtowTxtFld.setText(String.format(Locale.getDefault(), "%.0f", editedPlane.getMtow()));
		mlwTxtFld.setText(String.format(Locale.getDefault(), "%.0f", editedPlane.getMlw()));

		// Weight stations
		adapter.sort(new WeightStation.WsComparator());
		adapter.notifyDataSetChanged();
	}

	/** Function called to associate the text field opening the number picker to a value on the edited plane */
	private void setNumberPicker(final EditText edit) {

		final int textId = edit.getId();

		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder().setFragmentManager(getChildFragmentManager())
						.setStyleResId(R.style.BetterPickersDialogFragment).setPlusMinusVisibility(View.GONE).setDecimalVisibility(
								View.GONE).setMinNumber(0).setMaxNumber(100000).addNumberPickerDialogHandler(
								new NumberPickerDialogFragment.NumberPickerDialogHandler() {

									@Override
									public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
										// Set it on the edited plane
										if (textId == R.id.planeWghtMlwFld) {
											// Decimals are hidden, so fullNumber is a whole value
											// from 0 to 100000.
											editedPlane.setMlw((float) fullNumber);
										} else {
											editedPlane.setMtow((float) fullNumber);
										}
										redisplay();
									}
								});
				// The weight unit follows the moment unit: kg for kg·m, lb otherwise.
				if (editedPlane.getMomentUnit() == Units.MomentUnit.KG_M) {
					numPickerBuilder.setLabelText(getString(R.string.kg));
				} else {
					numPickerBuilder.setLabelText(getString(R.string.lb));
				}
				numPickerBuilder.show();
			}
		});
	}

	private void chooseWeightStation() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Custom_Theme_App_Dialog_Alert);
		builder.setTitle(R.string.select_weight_station).setItems(loadNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.v(PlaneWeightDetailsFragment.this, "Adding a %s weight station...", loadTypes[which]);
				// loadTypes and loadNames must have the same order so that "which" picks matching
				// code and name.
				addWeightStation(loadTypes[which], loadNames[which]);
			}
		});
		builder.show();
	}

	/**
	 * Adds a new weight station to the plane's weight definition
	 * 
	 * @param stationCode
	 *            Type code of the station
	 * @param stationName
	 *            Name of the new station
	 */
	private void addWeightStation(String stationCode, final String stationName) {
		final WeightStation.WsType type = WeightStation.WsType.fromString(stationCode);

		// Determine the rank of the new station, following the last one of that type
		int rank = 0;
		// The new station takes the rank after the last station of its type found in the list, or
		// 0 if there is none.
		for (int i = 0; i < adapter.getCount(); i++) {
			final WeightStation st = adapter.getItem(i);
			if (st.getType() == type) {
				rank = st.getRank() + 1;
			}
		}

		// Create a new weight station and add it
		final WeightStation newWs = new WeightStation();
		newWs.setType(type);
		newWs.setRank(rank);
		// Only the first station of a type keeps the plain name; e.g. rank 1 is named "Name #2".
		newWs.setName(rank == 0 ? stationName : stationName + " #" + Integer.toString(rank + 1));
		adapter.add(newWs);
		adapter.sort(new WeightStation.WsComparator());
		logWeightStations();
	}

	/** Log every plane weight station's details with logcat, log level VERBOSE */
	private void logWeightStations() {
		Log.v(this, "Logging %d weight stations ", adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			final WeightStation station = adapter.getItem(i);
			Log.v(this, "  -> #%2d %-20s %-9s [%02d] Arm:%7.0f", i, station.getName(), station.getType(), station.getRank(), station.getArm());
		}
	}
}
