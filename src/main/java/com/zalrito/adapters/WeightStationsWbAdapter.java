/*
 * Renders each WeightStation as a flight-preparation row with one editable value: fuel content for
 * tanks and weight for every other type. The first time a station is shown, getView picks a value,
 * trying the actual value, then the default value, then capacity or max load, and writes that
 * choice back into the station. Tapping the value opens a number picker bounded by the station's
 * own limits. The chosen number becomes both the actual and the default value.
 */
package com.zalrito.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment.NumberPickerDialogHandler;
import com.zalrito.R;
import com.zalrito.WbCalcActivity;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units.FuelUnit;
import com.zalrito.navigation.Units.MomentUnit;
import com.zalrito.navigation.WeightStation;

public class WeightStationsWbAdapter extends ArrayAdapter<WeightStation> {

	/**
	 * Supplies the fuel and moment units for labels, decimals and picker bounds.
	 */
	private Plane plane;
	/**
	 * Must be a WbCalcActivity, since the picker listener casts it to reach the fragment manager.
	 */
	private Context context;

	public WeightStationsWbAdapter(Context context, Plane plane) {
		super(context, R.layout.weight_station_item_narrow);
		this.plane = plane;
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Inflation and view lookup happen only for new rows; a recycled row brings its ViewHolder
		// in the tag.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.weight_station_flight_prep, null);
			ViewHolder holder = new ViewHolder();

			holder.typeImage = (ImageView) view.findViewById(R.id.wghtstation_type_image);
			holder.valueFld = (EditText)view.findViewById(R.id.wghtstation_value_fld);
			holder.nameTxt = (TextView) view.findViewById(R.id.wghtstation_name_txt);
			holder.valueTypeTxt = (TextView)view.findViewById(R.id.wghtstation_value_type_txt);
			holder.unitTxt = (TextView)view.findViewById(R.id.wghtstation_unit_txt);
			view.setTag(holder);
		}
		ViewHolder holder = (ViewHolder)view.getTag();
		WeightStation ws = getItem(position);
		//El texto del nombre
		holder.nameTxt.setText(ws.getName());

		//Los decimales
		String digits = "%.0f";

		// Tank rows show content in l or gal, with one decimal for gallons.
		if(ws.getType()==WeightStation.WsType.TANK) {
			holder.valueTypeTxt.setText(R.string.content);
			holder.unitTxt.setText(plane.getFuelUnit()==FuelUnit.L?R.string.l:R.string.gal);
			if(plane.getFuelUnit()==FuelUnit.GAL) digits = "%.1f";
			// -1 marks an unset value. For example, with actual -1, default 30 and capacity 40 the
			// row shows "30" and actual becomes 30; with both at -1 it shows "40" and actual
			// becomes 40.
			if(ws.getActualFuel()==-1 && ws.getDefaultValue()==-1) { //Si no está seteado el valor actual de combustible, lo asignamos el máximo
				holder.valueFld.setText(String.format(digits, ws.getFuelCapacity()));
				ws.setActualFuel(ws.getFuelCapacity());
			} else if(ws.getActualFuel()==-1) {
				holder.valueFld.setText(String.format(digits, ws.getDefaultValue()));
				ws.setActualFuel(ws.getDefaultValue()); //Asignamos el valor por defecto
			} else {
				holder.valueFld.setText(String.format(digits, ws.getActualFuel()));
			}
		} else {
			holder.valueTypeTxt.setText(R.string.weight);
			holder.unitTxt.setText(plane.getMomentUnit()==MomentUnit.KG_M?R.string.kg:R.string.lb);			
			// Non-tank rows follow the same fallback, with max load in place of fuel capacity.
			if(ws.getActualWeight()==-1 && ws.getDefaultValue()==-1) { //Si no está seteado el valor actual de peso, lo asignamos el máximo
				holder.valueFld.setText(String.format("%.0f", ws.getMaxLoad()));
				ws.setActualWeight(ws.getMaxLoad());
			} else if(ws.getActualWeight()==-1) {
				holder.valueFld.setText(String.format(digits, ws.getDefaultValue()));
				ws.setActualWeight(ws.getDefaultValue());
			} else {
				holder.valueFld.setText(String.format("%.0f", ws.getActualWeight()));
			}
		}

		// The listener takes its station from this tag, so it is reset on every bind to match the
		// current row.
		holder.valueFld.setTag(ws);
		holder.valueFld.setOnClickListener(numbersOnClickListtener);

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
		return view;
	}

	/**
	 * Caches the looked-up views of one row for reuse.
	 */
	private static final class ViewHolder {
		ImageView typeImage;
		EditText valueFld;
		TextView unitTxt; //la unidad
		TextView valueTypeTxt; //peso o contenido
		TextView nameTxt;		
		TextView maxTxt;
	}

	/**
	 * For GAL tanks the bounds widen to whole numbers around the tank limits, e.g. unusable 1.5
	 * and capacity 26.4 give min 1 and max 27; litre tanks truncate both. Non-tank stations are
	 * capped at a positive max load, or else at 100000, with a minimum of 0.
	 */
	private OnClickListener numbersOnClickListtener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final WeightStation ws = (WeightStation)v.getTag();
			boolean allowDecimals = false;
			int min=0, max=100000; //Valores por defecto
			if(ws.getType()==WeightStation.WsType.TANK) {
				if(plane.getFuelUnit()==FuelUnit.GAL) {
					allowDecimals = true; //Si estamos en gal, sí que lo permitimos
					max = (int)Math.ceil(ws.getFuelCapacity());
					min = (int)Math.floor(ws.getUnusableFuel());
				}
				else if(ws.getType()==WeightStation.WsType.TANK) { //Tenemos el tipo tank, pero estamos en Litros
					max = (int)ws.getFuelCapacity();
					min = (int)ws.getUnusableFuel();
				}
			} else if(ws.getMaxLoad()>0) { //Para los SS que no son tanque ponemos el máximo como maxload, si no hay, entonces dejamos lo que sea.
				max = (int)ws.getMaxLoad();
			}

			final EditText edit = ((EditText)v);
			//Determinamos el mensaje correcto a mostrar:
			String message;
			// The label shows the unit only: l or gal for tanks, kg or lb for the rest.
			if(ws.getType()==WeightStation.WsType.TANK) {
				message = context.getString(plane.getFuelUnit()==FuelUnit.L?R.string.l:R.string.gal);
			} else {
				message = context.getString(plane.getMomentUnit()==MomentUnit.KG_M?R.string.kg:R.string.lb);
			}

			final boolean fAllowDecimals = allowDecimals;

			NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder()
			.setFragmentManager(((WbCalcActivity)context).getSupportFragmentManager())
			.setStyleResId(R.style.BetterPickersDialogFragment)
			.setPlusMinusVisibility(View.GONE)
			.setDecimalVisibility(fAllowDecimals?View.VISIBLE:View.GONE)
			.setLabelText(message).setMinNumber(min)
			.setMaxNumber(max)
			.addNumberPickerDialogHandler(new NumberPickerDialogHandler() {
				@Override
				public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
					float value = (float) fullNumber;
					String digits;
					if(fAllowDecimals) {
						digits = "%.1f";
					} else {
						digits = "%.0f";
					}
					//Asignamos el fullvalue a los valores de WS (es el valor por defecto), y lo guardamos en la UI
					if(ws.getType()==WeightStation.WsType.TANK) {
						ws.setActualFuel(value);
						String strValue = String.format(digits, ws.getActualFuel());
						edit.setText(strValue);
					} else {
						ws.setActualWeight(value);
						String strValue = String.format(digits, ws.getActualWeight());
						edit.setText(strValue);
					}
					// Also saved as the default, so a later bind that finds the actual value at -1
					// falls back to this number.
					ws.setDefaultValue(value);
				}
			});
			numPickerBuilder.show();
		}
	};

}
