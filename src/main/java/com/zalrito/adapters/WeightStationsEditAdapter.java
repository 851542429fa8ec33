/*
 * Renders each WeightStation of a plane as an editable list row and writes each edit straight back
 * into the WeightStation objects. getView inflates or reuses a row and caches its views in a
 * ViewHolder. It tags every input with the row's station and chooses visibility, unit labels and
 * number formats from the station type and the plane's moment and fuel units. Numeric fields share
 * one click listener that opens a number picker, reads the station from the field's tag and stores
 * the chosen value according to the field id. The name field saves when it loses focus, and the
 * row's context button hands delete or reorder actions to the owning fragment.
 */
package com.zalrito.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment.NumberPickerDialogHandler;
import com.zalrito.EditPlaneActivity;
import com.zalrito.R;
import com.zalrito.fragments.plane_edit.PlaneWeightDetailsFragment;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units.FuelUnit;
import com.zalrito.navigation.Units.MomentUnit;
import com.zalrito.navigation.WeightStation;
import com.zalrito.navigation.WeightStation.WsType;
import com.ixvovo.commons.log.Log;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class WeightStationsEditAdapter extends ArrayAdapter<WeightStation>{

	/**
	 * Source of the moment and fuel units that decide labels, decimals and picker options for
	 * every row.
	 */
	private Plane plane;
	/**
	 * Used for string lookups and, in the picker listener, cast to EditPlaneActivity to reach its
	 * fragment manager.
	 */
	private Context context;

	/**
	 * Ids of the fields holding weights; the picker labels these in kg or lb.
	 */
	private static final int[] WEIGHT_FIEDLS= {R.id.wghtstation_empty_weight_fld,
		R.id.wghtstation_maxweight_fld};

	/**
	 * Ids of the fuel fields; the picker labels these in litres or US gallons.
	 */
	private static final int[] CAPACITY_FIEDLS= {R.id.wghtststation_fuel_capacity_fld,
		R.id.wghtststation_unusable_fuel_fld};

	public WeightStationsEditAdapter(Context context, Plane plane, PlaneWeightDetailsFragment fragment) {
		super(context, R.layout.weight_station_item_narrow);
		this.plane = plane;
		this.context = context;
		this.fragment = fragment;
	}

	/**
	 * Receives delete confirmations and popup menu requests from the context button.
	 */
	private PlaneWeightDetailsFragment fragment;


	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row already carries its ViewHolder as its tag, so inflation and view lookup
		// happen only when no view is passed in.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.weight_station_item, null);
			ViewHolder holder = new ViewHolder();
			holder.emptyWeightVg = (ViewGroup)view.findViewById(R.id.wghtstation_empty_viewgroup);
			holder.emptyWeightTxt = (TextView) view.findViewById(R.id.wghtstation_empty_weight_txt);
			holder.nameFld = (EditText) view.findViewById(R.id.wghtstation_name_fld);
			holder.maxLoadVg = (ViewGroup)view.findViewById(R.id.wghtstation_max_load_viewgroup);
			holder.typeImage = (ImageView) view.findViewById(R.id.wghtstation_type_image);
			holder.maxLoadVg = (ViewGroup)view.findViewById(R.id.wghtstation_max_load_viewgroup);
			holder.maxLoadFld = (EditText)view.findViewById(R.id.wghtstation_maxweight_fld);
			holder.loadUnitTxt = (TextView)view.findViewById(R.id.wghtstation_weight_unit_txt);
			holder.emptyWeightFld = (EditText)view.findViewById(R.id.wghtstation_empty_weight_fld);
			holder.emptyLoadUnitTxt = (TextView)view.findViewById(R.id.wghtstation_empty_weight_unit_txt);
			holder.armFld = (EditText)view.findViewById(R.id.wghtstation_arm_fld);
			holder.armUnitTxt = (TextView)view.findViewById(R.id.wghtstation_arm_unit_txt);
			holder.fuelCapacityFld = (EditText)view.findViewById(R.id.wghtststation_fuel_capacity_fld);
			holder.fuelCapacityUnitTxt = (TextView)view.findViewById(R.id.wghtststation_fuel_unit_txt);
			holder.unusableFuelFld = (EditText)view.findViewById(R.id.wghtststation_unusable_fuel_fld);
			holder.unusableFuelUnitTxt = (TextView)view.findViewById(R.id.wghtststation_unusable_fuel_unit_txt);
			holder.fuelLayoutVg = (ViewGroup)view.findViewById(R.id.wghtststation_fuel_viewgrp);
			holder.contextMnuBtn = (ImageButton)view.findViewById(R.id.wghtstation_ctxt_button);
			view.setTag(holder);
		}
		// Everything from here runs for new and recycled rows alike, so every tag and listener is
		// set again; otherwise a recycled row would keep writing into the station it showed
		// before.
		final ViewHolder holder = (ViewHolder)view.getTag();
		final WeightStation ws = getItem(position);
		// The station goes into the tag rather than being captured, because the focus listener
		// reads its target from the view at the moment focus is lost.
		holder.nameFld.setTag(ws);
		holder.nameFld.setImeOptions(EditorInfo.IME_ACTION_DONE);
		holder.nameFld.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Typed text is stored only when focus leaves the field, not on each keystroke.
				if(hasFocus==false) { //guardamos el nombre al perder el foco
					WeightStation w = (WeightStation)view.getTag();
					String name = ((EditText)view).getText().toString();
					Log.v(WeightStationsEditAdapter.this , "Changing \"%s\" to \"%s\"", w.getName(), name);
					w.setName(name);
				}
			}
		});

		holder.nameFld.setText(ws.getName());
		// The empty-plane row shows only the empty-weight group, and it hides the name, max load
		// and context button.
		if(ws.isEmptyPlane()) {
			holder.emptyWeightTxt.setVisibility(View.VISIBLE);
			holder.maxLoadVg.setVisibility(View.GONE);
			holder.nameFld.setVisibility(View.GONE);
			holder.emptyWeightVg.setVisibility(View.VISIBLE);
			holder.contextMnuBtn.setVisibility(View.INVISIBLE);
		} else {
			holder.emptyWeightTxt.setVisibility(View.GONE);
			holder.maxLoadVg.setVisibility(View.VISIBLE);
			holder.nameFld.setVisibility(View.VISIBLE);
			holder.emptyWeightVg.setVisibility(View.GONE);
			holder.contextMnuBtn.setVisibility(View.VISIBLE);
		}

		// Tanks have no max load, so this overrides the visibility set just above for a tank row.
		if(ws.getType()==WeightStation.WsType.TANK || ws.isEmptyPlane()) {
			holder.maxLoadVg.setVisibility(View.GONE);
		} else {
			holder.maxLoadVg.setVisibility(View.VISIBLE);
		}

		// KG_M shows kg and a whole-number arm in mm, e.g. 2150.6 becomes "2151"; otherwise lb and
		// in with one decimal, e.g. 85.26 becomes "85.3".
		if(plane.getMomentUnit()==MomentUnit.KG_M) {
			holder.loadUnitTxt.setText(R.string.kg);
			holder.emptyLoadUnitTxt.setText(R.string.kg);
			holder.armUnitTxt.setText(R.string.mm);
			holder.armFld.setText(String.format(Locale.getDefault(), "%.0f", ws.getArm()));

		} else {
			holder.loadUnitTxt.setText(R.string.lb);
			holder.emptyLoadUnitTxt.setText(R.string.lb);
			holder.armUnitTxt.setText(R.string.in);
			holder.armFld.setText(String.format(Locale.getDefault(), "%.1f", ws.getArm()));
		}

		holder.emptyWeightFld.setText(String.format(Locale.getDefault(), "%.0f" , ws.getEmptyWeight()));
		holder.maxLoadFld.setText(String.format(Locale.getDefault(), "%.0f" , ws.getMaxLoad()));

		if(ws.getType()==WeightStation.WsType.TANK) {
			holder.fuelLayoutVg.setVisibility(View.VISIBLE);
			if(plane.getFuelUnit()==FuelUnit.L) {
				holder.fuelCapacityUnitTxt.setText(R.string.l);
				holder.unusableFuelUnitTxt.setText(R.string.l);
			} else {
				holder.fuelCapacityUnitTxt.setText(R.string.gal);
				holder.unusableFuelUnitTxt.setText(R.string.gal);
			}
			String digits;
			// Litres are shown as whole numbers and gallons with one decimal, e.g. 24.56 gal
			// becomes "24.6".
			if(plane.getFuelUnit()==FuelUnit.L) {
				digits = "%.0f";
			} else {
				digits = "%.1f";
			}
			holder.fuelCapacityFld.setText(String.format(Locale.getDefault(), digits, ws.getFuelCapacity()));
			holder.unusableFuelFld.setText(String.format(Locale.getDefault(), digits, ws.getUnusableFuel()));
		} else {
			holder.fuelLayoutVg.setVisibility(View.GONE);
		}

		// The empty-plane row keeps the plane icon, and so does any type not listed in the switch.
		int id = R.drawable.ic_plane;
		if(!ws.isEmptyPlane()) {
			switch (ws.getType()) {
			case OTHER:
				id = R.drawable.ic_other;
				break;
			case LUGGAGE:
				id = R.drawable.ic_luggage;
				break;
			case PASSENGER:
				id = R.drawable.ic_pax;
				break;
			case PILOT:
				id = R.drawable.ic_pilot;
				break;
			case TANK:
				id = R.drawable.ic_fuel;
				break;
			default:
				break;
			}
		}
		holder.typeImage.setImageResource(id);

		// Attaches the shared picker listener and tags the numeric fields with this station.
		setNumberPicker(view, ws);

		//Contamos los pilotos y tanques que hay actualmente 
		int nbPilots = 0;
		int nbTanks = 0;
		// The whole list is scanned on every getView call, so the counts reflect the current
		// contents after adds, deletes or moves.
		for(int i=0;i<getCount();i++) {
			WeightStation w = getItem(i);
			if(w.getType()==WsType.TANK) nbTanks++;
			if(w.getType()==WsType.PILOT) nbPilots++;
		}

		boolean allowOrderUp = false; //Se puede ordenar un elemento hacia arriba (moverlo hacia la posicion cero)
		boolean allowOrderDown = false;//Se puede ordenar hacia abajo (hacia la última posición)
		boolean allowDelete = true;
		if(ws.isEmptyPlane()) {
			allowDelete=false;
		}
		// Tanks move only among tanks: up needs a tank directly above, and down needs a tank
		// directly below.
		if(ws.getType()==WsType.TANK && getItem(position-1).getType()==WsType.TANK) { //Los tanques sólo se ordenan entre tanques contiguos
			allowOrderUp = true;
		}

		if(position<getCount()-1 && ws.getType()==WsType.TANK && getItem(position+1).getType()==WsType.TANK) {
			allowOrderDown=true;
		}

		// The last remaining tank and the only pilot cannot be deleted; the empty-plane row never
		// can.
		if(ws.getType()==WsType.TANK && nbTanks==1) allowDelete=false;

		if(ws.getType()==WsType.PILOT && nbPilots==1) allowDelete=false; // El único piloto tampoco se puede borrar

		// The button carries the station in its tag so the fragment's menu can act on it.
		if((allowDelete || allowOrderDown || allowOrderUp)) { //si se ha de mostrar un menu, mostramos el botón.
			holder.contextMnuBtn.setVisibility(View.VISIBLE);
			holder.contextMnuBtn.setTag(ws);
		} else {
			holder.contextMnuBtn.setVisibility(View.INVISIBLE);
		}
		// With delete as the only action, the button shows a delete icon and a tap goes straight
		// to confirmation; any reorder option switches it to an overflow menu.
		if((allowDelete && !allowOrderDown && !allowOrderUp)) { //Si sólo puede borrar, mostramos el icono de borrar. Si no, el del menú.
			holder.contextMnuBtn.setImageResource(R.drawable.ic_action_delete);
		} else {
			holder.contextMnuBtn.setImageResource(R.drawable.ic_action_overflow);
		}


		//Copias finales para usarlas en el onclick del botón
		final boolean fAllowOrderDown = allowOrderDown;
		final boolean fAllowOrderUp = allowOrderUp;
		final boolean fAllowDelete = allowDelete;
		// A new listener is set on every bind, replacing the one left from the row's previous
		// station and flags.
		holder.contextMnuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((fAllowDelete && !fAllowOrderDown && !fAllowOrderUp)) {
					fragment.confirmDeleteStation(ws);
				} else {
					fragment.showWsPopupMenu(v,ws,fAllowDelete,fAllowOrderUp,fAllowOrderDown);
				}
			}
		});


		return view;
	}

	/**
	 * Caches the looked-up child views of one row so recycled rows skip findViewById.
	 */
	private static final class ViewHolder {
		ViewGroup emptyWeightVg;
		TextView emptyWeightTxt;
		EditText nameFld;
		ImageView typeImage;
		ViewGroup maxLoadVg;
		ViewGroup fuelLayoutVg;
		EditText maxLoadFld;
		TextView loadUnitTxt;
		TextView emptyLoadUnitTxt;
		EditText emptyWeightFld;
		EditText armFld;
		TextView armUnitTxt;
		EditText fuelCapacityFld;
		TextView fuelCapacityUnitTxt;
		EditText unusableFuelFld;
		TextView unusableFuelUnitTxt;
		ImageButton contextMnuBtn;
	}

	/**
	 * Shared by every numeric field of every row. Bounds default to ±100000; only the arm keeps
	 * negatives and the sign key. Decimals are allowed for the arm in LB_IN and for fuel fields in
	 * GAL. For example, a GAL unusable-fuel field gets no sign key, a minimum of 0, decimals and a
	 * gallon label.
	 */
	private OnClickListener numbersOnClickListtener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			int min=-100000, max=100000;
			boolean allowPlusMinus = true;
			boolean allowDecimals = false;
			if(v.getId()==R.id.wghtstation_arm_fld) {
				allowPlusMinus = true;
				if(plane.getMomentUnit()==MomentUnit.LB_IN) {
					allowDecimals = true; //Si estamos en in, sí que lo permitimos
				} else allowDecimals = false;
			} else {
				allowPlusMinus = false;
				min = 0; //Sólo el ARM admite valores negativos
			}

			if(v.getId()==R.id.wghtststation_fuel_capacity_fld || v.getId()==R.id.wghtststation_unusable_fuel_fld) {
				if(plane.getFuelUnit()==FuelUnit.GAL) //Si estamos en gal, sí que lo permitimos
					allowDecimals = true; 
			}


			final EditText edit = ((EditText)v);
			//Determinamos el mensaje correcto a mostrar:
			String message;
			// The label follows the field id: weight ids get kg or lb, capacity ids get l or gal,
			// and anything else (the arm) gets mm or in.
			if(ArrayUtils.contains(WEIGHT_FIEDLS, v.getId())) {
				message = context.getString(plane.getMomentUnit()==MomentUnit.KG_M?R.string.kg:R.string.lb);
			} else if(ArrayUtils.contains(CAPACITY_FIEDLS, v.getId())) {
				message = context.getString(plane.getFuelUnit()==FuelUnit.L?R.string.l:R.string.us_gal);
			} else {
				message = context.getString(plane.getMomentUnit()==MomentUnit.KG_M?R.string.mm:R.string.in);
			}



			final boolean fAllowDecimals = allowDecimals;
			// Requires the adapter to have been built with an EditPlaneActivity context; any other
			// context makes this cast throw.
			NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder()
			.setFragmentManager(((EditPlaneActivity)context).getSupportFragmentManager())
			.setStyleResId(R.style.BetterPickersDialogFragment)
			.setPlusMinusVisibility(allowPlusMinus?View.VISIBLE:View.GONE)
			.setDecimalVisibility(fAllowDecimals?View.VISIBLE:View.GONE)
			.setLabelText(message).setMinNumber(min)
			.setMaxNumber(max)
			.addNumberPickerDialogHandler(new NumberPickerDialogHandler() {
				@Override
				public void onDialogNumberSet(int reference, int number,
						double decimal, boolean isNegative, double fullNumber) {
					// Narrowed to float because the station setters take that type.
					float value = (float) fullNumber;
					//Ajustamos el número de decimales para mostrar en pantalla
					String digits;
					if(fAllowDecimals) {
						digits = "%.1f";
					} else {
						digits = "%.0f";
					}
					
					//Asignamos el valor a la UI y en el WeightStation, en función del resource ID
					
					String strValue = String.format(digits,fullNumber);
					edit.setText(strValue);
					// The target station is read from the field's tag, set in setNumberPicker, at
					// the moment a number is chosen.
					WeightStation ws = (WeightStation)edit.getTag();
					switch (edit.getId()) {
					case R.id.wghtstation_arm_fld:					
						ws.setArm(value);
						break;
					case R.id.wghtstation_empty_weight_fld:
						ws.setEmptyWeight(value);
						break;
					case R.id.wghtstation_maxweight_fld:
						ws.setMaxLoad(value);
						break;
					case R.id.wghtststation_fuel_capacity_fld:
						ws.setFuelCapacity(value);
						break;
					case R.id.wghtststation_unusable_fuel_fld:
						ws.setUnusableFuel(value);						
						break;
					// The text has already been updated above, so an unknown id changes the
					// display but no station value.
					default:
						Log.e(WeightStationsEditAdapter.this, "Unknown edit field ID %d... Ignoring.", edit.getId());
						break;
					}			
				}
			});
			numPickerBuilder.show();
		}
	};

	/**
	 * Runs on every bind so the five numeric fields of a recycled row point at the current station
	 * and not a stale one.
	 */
	private void setNumberPicker(View view, WeightStation ws) {
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.emptyWeightFld.setOnClickListener(numbersOnClickListtener);
		holder.armFld.setOnClickListener(numbersOnClickListtener);
		holder.maxLoadFld.setOnClickListener(numbersOnClickListtener);
		holder.fuelCapacityFld.setOnClickListener(numbersOnClickListtener);
		holder.unusableFuelFld.setOnClickListener(numbersOnClickListtener);

		holder.emptyWeightFld.setTag(ws);
		holder.armFld.setTag(ws);
		holder.maxLoadFld.setTag(ws);
		holder.fuelCapacityFld.setTag(ws);
		holder.unusableFuelFld.setTag(ws);

	}


}
