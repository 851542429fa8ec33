/*
 * Edits the identification text and the four unit choices of the plane held by EditPlaneActivity.
 * onViewCreated caches the text fields, spinners and unit code arrays from resources.
 * onViewStateRestored fills the fields and selects each spinner at the index where the plane's
 * unit code sits in its array, throwing IllegalArgumentException when a code is absent.
 * commitToEditedPlane, run on pause, maps each selected spinner position back through the same
 * array to a unit and writes everything into the plane.
 */
package com.zalrito.fragments.plane_edit;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrito.EditPlaneActivity;
import com.zalrito.R;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

import org.apache.commons.lang3.ArrayUtils;

public class PlaneIdFragment extends IBSFragment implements EditPlaneActivity.PlaneEditorFragment {
    private Plane editedPlane;
    private EditText callSignTxt;
    private EditText manufacturerTxt;
    private EditText modelTxt;
    private Spinner speedUnitSpnr;
    /**
     * Codes are read by position: index i is the code for spinner position i in both directions,
     * so the spinner entries and each code array must list units in the same order.
     */
    private String[] speedUnitCodes;
    private Spinner verticalSpeedUnitSpnr;
    private String[] verticalSpeedUnitCodes;
    private Spinner momentUnitSpnr;
    private String[] momentUnitCodes;
    private Spinner fuelUnitSpnr;
    private String[] fuelUnitCodes;

    @Override
    public void commitToEditedPlane() {
        Log.v(this, "Committing edits into plane...");

        // The plane is fetched again on each commit and, unlike PlaneCgLimitsFragment, is not
        // null-checked, so the activity must hold a plane here.
        editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();

        editedPlane.setCallSign(callSignTxt.getText().toString());
        editedPlane.setManufacturer(manufacturerTxt.getText().toString());
        editedPlane.setModel(modelTxt.getText().toString());

        // The selected position indexes the code array, and fromString turns that code into the
        // unit; for example, position 1 picks speedUnitCodes[1].
        Units.SpeedUnit su = Units.SpeedUnit.fromString(speedUnitCodes[speedUnitSpnr.getSelectedItemPosition()]);
        editedPlane.setSpeedUnit(su);

        Units.VerticalSpeedUnit vsu = Units.VerticalSpeedUnit.fromString(verticalSpeedUnitCodes[verticalSpeedUnitSpnr.getSelectedItemPosition()]);
        editedPlane.setVerticalSpeedUnit(vsu);

        Units.MomentUnit mu = Units.MomentUnit.fromString(momentUnitCodes[momentUnitSpnr.getSelectedItemPosition()]);
        editedPlane.setMomentUnit(mu);

        Units.FuelUnit fu = Units.FuelUnit.fromString(fuelUnitCodes[fuelUnitSpnr.getSelectedItemPosition()]);
        editedPlane.setFuelUnit(fu);
    }

    @Override
    public int getLayoutId() {
        return R.layout.plane_spec_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callSignTxt = (EditText) getView().findViewById(R.id.edtPlnCallSign);
        manufacturerTxt = (EditText) getView().findViewById(R.id.edtPlnManufacturer);
        modelTxt = (EditText) getView().findViewById(R.id.edtPlnModel);
        speedUnitSpnr = (Spinner) getView().findViewById(R.id.edtPlnSpeedUnit);
        verticalSpeedUnitSpnr = (Spinner) getView().findViewById(R.id.edtPlnVerticalSpeedUnit);
        momentUnitSpnr = (Spinner) getView().findViewById(R.id.edtPlnMomentUnit);
        fuelUnitSpnr = (Spinner) getView().findViewById(R.id.edtPlnFuelUnit);

        // Loaded here so onViewStateRestored has them for the index lookups.
        speedUnitCodes = getResources().getStringArray(R.array.speed_unit_codes);
        verticalSpeedUnitCodes = getResources().getStringArray(R.array.vertical_speed_unit_codes);
        momentUnitCodes = getResources().getStringArray(R.array.moment_unit_codes);
        fuelUnitCodes = getResources().getStringArray(R.array.fuel_unit_codes);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();

        callSignTxt.setText(editedPlane.getCallSign());
        modelTxt.setText(editedPlane.getModel());
        manufacturerTxt.setText(editedPlane.getManufacturer());

        // ArrayUtils.indexOf returns -1 when the plane's code is not in the array; in that case
        // restoring fails with an IllegalArgumentException naming the code.
        int idx = ArrayUtils.indexOf(speedUnitCodes, editedPlane.getSpeedUnit().asString(), 0);
        if (idx < 0)
            throw new IllegalArgumentException(String.format("Could not find code for %s as a SpeedUnit... Cannot display plane.", editedPlane
                    .getSpeedUnit().asString()));
        else
            speedUnitSpnr.setSelection(idx);

        idx = ArrayUtils.indexOf(verticalSpeedUnitCodes, editedPlane.getVerticalSpeedUnit().asString(), 0);
        if (idx < 0)
            throw new IllegalArgumentException(String.format("Could not find code for %s as a VerticalSpeedUnit... Cannot display plane.",
                    editedPlane.getVerticalSpeedUnit().asString()));
        else
            verticalSpeedUnitSpnr.setSelection(idx);

        idx = ArrayUtils.indexOf(momentUnitCodes, editedPlane.getMomentUnit().asString(), 0);
        if (idx < 0)
            throw new IllegalArgumentException(String.format("Could not find code for %s as a MomentUnit... Cannot display plane.", editedPlane
                    .getMomentUnit().asString()));
        else
            momentUnitSpnr.setSelection(idx);

        // All four units use the same lookup, and one unknown code stops the restore before any
        // later spinner is set.
        idx = ArrayUtils.indexOf(fuelUnitCodes, editedPlane.getFuelUnit().asString(), 0);
        if (idx < 0)
            throw new IllegalArgumentException(String.format("Could not find code for %s as a FuelUnit... Cannot display plane.", editedPlane
                    .getFuelUnit().asString()));
        else
            fuelUnitSpnr.setSelection(idx);
    }

    @Override
    public void onPause() {
        super.onPause();

        // We want to save the changes to the plane when the fragment gets paused.
        commitToEditedPlane();
    }
}
