/*
 * Lets the user view and edit a plane's performance figures: cruise, climb and descent speeds,
 * climb and descent rates, average fuel flow and fuel type. onViewCreated binds the views, fetches
 * the plane from the hosting EditPlaneActivity and attaches a number-picker dialog to each numeric
 * field. onViewStateRestored fills the fields and unit labels from the plane in its own units, and
 * loads fuelTypeCodes. commitToEditedPlane, run from onPause, parses the fields back into the
 * plane. Because fuelTypeCodes is only set in onViewStateRestored, a commit relies on that method
 * having run first.
 */
package com.zalrito.fragments.plane_edit;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.zalrito.EditPlaneActivity;
import com.zalrito.R;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A fragment displaying the performances of a plane being edited (speeds, rates, fuel flow and fuel type)
 * 
 * @see Plane
 */
public class PlanePerfsFragment extends IBSFragment implements EditPlaneActivity.PlaneEditorFragment {
	/**
	 * Fetched again from the activity in onViewCreated and in commitToEditedPlane;
	 * onViewStateRestored uses the copy from onViewCreated without a null check.
	 */
	private Plane editedPlane;

	private EditText cruiseSpeedEdt;
	/**
	 * The unit labels are filled in onViewStateRestored and later read back as the number picker's
	 * label text.
	 */
	private TextView cruiseSpeedUnitTxt;

	private EditText climbSpeedEdt;
	private TextView climbSpeedUnitTxt;

	private EditText descentSpeedEdt;
	private TextView descentSpeedUnitTxt;

	private EditText climbRateEdt;
	private TextView climbRateUnitTxt;

	private EditText descentRateEdt;
	private TextView descentRateUnitTxt;

	private EditText avgFuelFlowEdt;
	private TextView fuelFlowUnitTxt;

	/**
	 * Positions match the entries of fuelTypeCodes one for one.
	 */
	private Spinner fuelTypeSpnr;

	// Codes of fuel types, in the order of the spinner
	private String[] fuelTypeCodes;

	/**
	 * Might be called for instance at onPause()...
	 * 
	 * @see com.zalrito.EditPlaneActivity.PlaneEditorFragment#commitToEditedPlane()
	 */
	@Override
	public void commitToEditedPlane() {
		Log.v(this, "Committing edits into plane...");
		// Fetched again on each commit so edits go into whatever plane the activity holds now; a
		// null plane only logs a warning.
		editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();
		if (editedPlane != null) {
			final Units.SpeedUnit speedUnit = editedPlane.getSpeedUnit();
			final Units.VerticalSpeedUnit vSpeedUnit = editedPlane.getVerticalSpeedUnit();
			final Units.FuelUnit fuelUnit = editedPlane.getFuelUnit();
			// Holds the text currently being parsed, so the error log and toast show the value
			// that failed.
			String tmp = null;

			try {
				// Parsing uses the default locale's decimal separator; DecimalFormat.parse reads a
				// leading number and throws ParseException when the text does not start with one,
				// for example an empty field.
				final DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.getDefault()));
				float fTmp;

				// The six fields are parsed in one try block, so a failure stops at that field:
				// setters already called keep their new values and the later fields are left
				// unchanged.
				tmp = cruiseSpeedEdt.getText().toString();
				// Turns a typed comma into the locale separator; under an English locale "12,5"
				// becomes "12.5" and parses as 12.5.
				tmp = tmp.replace(',', DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
				fTmp = df.parse(tmp).floatValue();
				editedPlane.setCruiseSpeed(fTmp, speedUnit);

				tmp = climbSpeedEdt.getText().toString();
				tmp = tmp.replace(',', DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
				fTmp = df.parse(tmp).floatValue();
				editedPlane.setClimbSpeed(fTmp, speedUnit);

				tmp = descentSpeedEdt.getText().toString();
				tmp = tmp.replace(',', DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
				fTmp = df.parse(tmp).floatValue();
				editedPlane.setDescentSpeed(fTmp, speedUnit);

				tmp = climbRateEdt.getText().toString();
				tmp = tmp.replace(',', DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
				fTmp = df.parse(tmp).floatValue();
				editedPlane.setClimbRate(fTmp, vSpeedUnit);

				tmp = descentRateEdt.getText().toString();
				tmp = tmp.replace(',', DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
				fTmp = df.parse(tmp).floatValue();
				editedPlane.setDescentRate(fTmp, vSpeedUnit);

				tmp = avgFuelFlowEdt.getText().toString();
				// Here a dot is mapped instead; under a locale whose separator is a comma, "12.5"
				// becomes "12,5" and still parses as 12.5.
				tmp = tmp.replace('.', DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
				fTmp = df.parse(tmp).floatValue();
				editedPlane.setAvgFuelFlow(fTmp, fuelUnit);

			} catch (ParseException e) {
				// After logging, the user sees a long toast with the rejected text, and the method
				// goes on to commit the fuel type.
				final String errMess = String.format("Got %s - %s while converting fuel flow \"%s\" to decimal... Skipping.",
						e.getClass().getSimpleName(), e.getMessage(), tmp);
				Log.e(this, e, errMess);
				final String toast = getString(R.string.text_not_a_number_error) + "(" + tmp + ")";
				Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();

			} catch (NumberFormatException e) {
				final String errMess = String.format("Got %s - %s while converting \"%s\" to decimal... Skipping.",
						e.getClass().getSimpleName(), e.getMessage(), tmp);
				Log.e(this, e, errMess);
				final String toast = getString(R.string.text_not_a_number_error) + "(" + tmp + ")";
				Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
			}

			// Fuel type : retrieve the code of fuel
			tmp = fuelTypeCodes[fuelTypeSpnr.getSelectedItemPosition()];
			editedPlane.setFuelType(Units.FuelType.fromString(tmp));

		} else {
			Log.w(this, "editedPlane = null... Nothing to commit.");
		}
	}

	/** This method is called just before onViewStateRestored: binds the views */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This plane is the one onViewStateRestored reads to fill the fields.
		editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();

		cruiseSpeedEdt = (EditText) getView().findViewById(R.id.edtPlnCruiseSpeed);
		climbSpeedEdt = (EditText) getView().findViewById(R.id.edtPlnClimbSpeed);
		descentSpeedEdt = (EditText) getView().findViewById(R.id.edtPlnDescentSpeed);
		climbRateEdt = (EditText) getView().findViewById(R.id.edtPlnClimbRate);
		descentRateEdt = (EditText) getView().findViewById(R.id.edtPlnDescentRate);
		avgFuelFlowEdt = (EditText) getView().findViewById(R.id.edtPlnAvgFuelFlow);

		// Each field opens a picker when clicked; the picker checks which field it belongs to when
		// it opens.
		setNumberPicker(cruiseSpeedEdt);
		setNumberPicker(climbSpeedEdt);
		setNumberPicker(descentSpeedEdt);
		setNumberPicker(climbRateEdt);
		setNumberPicker(descentRateEdt);
		setNumberPicker(avgFuelFlowEdt);

		cruiseSpeedUnitTxt = (TextView) getView().findViewById(R.id.edtPlnCruiseSpeedUnit);
		climbSpeedUnitTxt = (TextView) getView().findViewById(R.id.edtPlnClimbSpeedUnit);
		descentSpeedUnitTxt = (TextView) getView().findViewById(R.id.edtPlnDescentSpeedUnit);
		climbRateUnitTxt = (TextView) getView().findViewById(R.id.edtPlnClimbRateUnit);
		descentRateUnitTxt = (TextView) getView().findViewById(R.id.edtPlnDescentRateUnit);
		fuelFlowUnitTxt = (TextView) getView().findViewById(R.id.edtPlnAvgFuelFlowUnit);
		fuelTypeSpnr = (Spinner) getView().findViewById(R.id.edtPlnFuelType);
	}

	/** Associates the aircraft value into the edit texts */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Speeds are shown rounded to whole units, for example 105.6 shows as "106", so committing
		// without edits stores 106.
		final Units.SpeedUnit sUnit = editedPlane.getSpeedUnit();
		cruiseSpeedEdt.setText(String.format("%.0f", editedPlane.getCruiseSpeed(sUnit)));
		climbSpeedEdt.setText(String.format("%.0f", editedPlane.getClimbSpeed(sUnit)));
		descentSpeedEdt.setText(String.format("%.0f", editedPlane.getDescentSpeed(sUnit)));

		final Units.VerticalSpeedUnit vSpeedUnit = editedPlane.getVerticalSpeedUnit();
		final String vSpeedFmt;
		// Feet per minute are shown as integers; any other unit gets one decimal, for example 2.54
		// shows as "2.5".
		if (vSpeedUnit == Units.VerticalSpeedUnit.FT_MN) {
			vSpeedFmt = "%.0f";
		} else {
			vSpeedFmt = "%.1f";
		}
		climbRateEdt.setText(String.format(vSpeedFmt, editedPlane.getClimbRate(vSpeedUnit)));
		descentRateEdt.setText(String.format(vSpeedFmt, editedPlane.getDescentRate(vSpeedUnit)));

		cruiseSpeedUnitTxt.setText(editedPlane.getSpeedUnit().getDisplayStringId());
		climbSpeedUnitTxt.setText(editedPlane.getSpeedUnit().getDisplayStringId());
		descentSpeedUnitTxt.setText(editedPlane.getSpeedUnit().getDisplayStringId());
		climbRateUnitTxt.setText(editedPlane.getVerticalSpeedUnit().getDisplayStringId());
		descentRateUnitTxt.setText(editedPlane.getVerticalSpeedUnit().getDisplayStringId());

		// One decimal in the default locale, which is the format the dot-to-separator mapping in
		// commitToEditedPlane reads back.
		avgFuelFlowEdt.setText(String.format(Locale.getDefault(), "%.1f", editedPlane.getAvgFuelFlow(editedPlane.getFuelUnit())));

		fuelTypeCodes = getResources().getStringArray(R.array.fuel_type_codes);
		// Finds the spinner position whose code matches the plane's fuel type; -1 means the code
		// is not in the resource array, and the view then throws instead of showing a wrong
		// selection.
		final int idx = ArrayUtils.indexOf(fuelTypeCodes, editedPlane.getFuelType().asString(), 0);
		if (idx >= 0) {
			fuelTypeSpnr.setSelection(idx);
		} else {
			throw new IllegalArgumentException(String.format("Could not find code for %s as a FuelType... Cannot display plane.", editedPlane
					.getFuelType().asString()));
		}

		// Fuel flow is per hour, so the label is the fuel unit followed by "/h.".
		final String fuelFlowUnit = String.format("%s/h.", getString(editedPlane.getFuelUnit().getDisplayStringId()));
		fuelFlowUnitTxt.setText(fuelFlowUnit);
	}

	@Override
	public int getLayoutId() {
		return R.layout.plane_perfs_fragment;
	}

	@Override
	public void onPause() {
		// Commit into the edited plane
		super.onPause();
		// Runs after the base pause handling, so edits reach the plane each time the fragment
		// leaves the foreground.
		commitToEditedPlane();
	}

	/** Function called to make the text field open a number picker writing its value back into the field */
	private void setNumberPicker(final EditText edit) {

		edit.getId();

		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sign toggle is hidden, so the picker offers only non-negative values.
				boolean allowPlusMinus = false; // No negative wanted here...
				boolean allowDecimal;

				// Initialise with default units...
				String unit = "";
				// Defaults apply to no field in this class, because each bound field matches
				// exactly one of the branches below.
				allowDecimal = false;

				// Fuel flow ? one decimal digit
				if (edit == avgFuelFlowEdt) {
					allowDecimal = true;
					unit = fuelFlowUnitTxt.getText().toString();
				}

				// Speeds ? no decimal
				if (edit == cruiseSpeedEdt || edit == climbSpeedEdt || edit == descentSpeedEdt) {
					allowDecimal = false;
					// All three speed fields share one unit, so the cruise label serves them all.
					unit = cruiseSpeedUnitTxt.getText().toString();
				}

				// Rates ? decimals only if m/s
				if (edit == climbRateEdt || edit == descentRateEdt) {
					unit = climbRateUnitTxt.getText().toString();
					// Decimals only in metres per second, which matches the one-decimal format the
					// rates get in onViewStateRestored.
					allowDecimal = (editedPlane.getVerticalSpeedUnit() == Units.VerticalSpeedUnit.M_S) ? true : false;
				}

				// The anonymous handler needs a final copy of the flag.
				final boolean fAllowDecimal = allowDecimal;

				// The dialog is shown through the child fragment manager, with values limited to
				// 0–100000.
				NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder().setFragmentManager(getChildFragmentManager())
						.setStyleResId(R.style.BetterPickersDialogFragment).setPlusMinusVisibility(allowPlusMinus ? View.VISIBLE
								: View.GONE).setDecimalVisibility(allowDecimal ? View.VISIBLE : View.GONE).setLabelText(unit)
						.setMinNumber(0).setMaxNumber(100000)
						.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandler() {

							@Override
							public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
								// Integer and decimal parts are recombined, for example 12 and 0.5
								// give 12.5; that prints "12.5" with decimals and "13" without,
								// since String.format rounds half up.
								final float value = (number + (float) decimal) * (isNegative ? -1 : 1);
								final String strValue;
								if (fAllowDecimal) {
									strValue = String.format("%.1f", value);
								} else {
									strValue = String.format("%.0f", value);
								}
								// Only the text field changes here; the plane takes the value at
								// the next commit.
								edit.setText(strValue);
							}
						});

				numPickerBuilder.show();
			}
		});
	}
}
