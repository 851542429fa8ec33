/*
 * Edits one waypoint in a dialog and writes it to the shared database as a user point. The
 * waypoint comes from setEditedWaypoint or from the saved-instance bundle in onCreate, and it is
 * drawn once the view exists. displayEditedWaypoint fills the spinners and text fields, while
 * coordBtnClicked steps the latitude or longitude on the waypoint itself and redraws only the
 * coordinate labels. save copies the spinner and text values back, inserts or updates the row,
 * stores the chosen country in preferences and reports to the target fragment; cancel only reports
 * cancellation. Both end by dismissing the dialog.
 */
package com.zalrito.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.MovingMapActivity;
import com.zalrito.R;
import com.zalrito.UserWaypointsActivity;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.activity.IBSDialogFragment;
import com.ixvovo.commons.log.Log;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class EditDbPointFragment extends IBSDialogFragment {
    /**
     * Bundle key under which onSaveInstanceState stores the waypoint and onCreate reads it back.
     */
    private String EDITED_WP_KEY = "editedWp";
    
    /**
     * Spinner, text and arrow-button changes are all applied to this same object. save and
     * coordBtnClicked use it without a null check, so it must be set before the user can press
     * those buttons.
     */
    private Waypoint editedWaypoint;
    
    private Button saveBtn;
    private Button cancelBtn;
    private Spinner ptTypeSpnr;
    /**
     * save indexes this array by the type spinner's position, so its order has to match the
     * spinner's items. displayEditedWaypoint maps an unknown type to the last entry.
     */
    private String[] ptTypeCodes;
    private Spinner countrySpnr;
    /**
     * Indexed by the country spinner's position in the same way; the first entry is the fallback
     * country.
     */
    private String[] isoCountryCodes;
    private EditText ptNameTxt;
    private EditText ptDescTxt;
    private TextView ptLatDegTxt;
    private TextView ptLatMinTxt;
    private TextView ptLatSecTxt;
    private TextView ptLonDegTxt;
    private TextView ptLonMinTxt;
    private TextView ptLonSecTxt;
    /**
     * coordBtnClicked tells these arrow buttons apart by object identity.
     */
    private ImageButton latDegUp, latDegDown, latMinUp, latMinDown, latSecUp, latSecDown;
    private ImageButton lonDegUp, lonDegDown, lonMinUp, lonMinDown, lonSecUp, lonSecDown;
    
    public Waypoint getEditedWaypoint() {
        return editedWaypoint;
    }
    
    /**
     * Redraws the fields at once when the view already exists; otherwise onCreateView draws the
     * waypoint after it has looked up its widgets.
     */
    public void setEditedWaypoint(Waypoint editedWaypoint) {
        this.editedWaypoint = editedWaypoint;
        if (getView() != null) {
            displayEditedWaypoint();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists, so that displayEditedWaypoint, the country fallback and
        // save can index them.
        ptTypeCodes = getResources().getStringArray(R.array.db_point_types);
        isoCountryCodes = getResources().getStringArray(R.array.iso_country_codes);
        
        if (savedInstanceState != null && savedInstanceState.containsKey(EDITED_WP_KEY)) {
            // getView() is still null here, so this only stores the waypoint; onCreateView draws
            // it.
            setEditedWaypoint((Waypoint)(savedInstanceState.getParcelable(EDITED_WP_KEY)));
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        ptTypeSpnr = (Spinner)mainView.findViewById(R.id.edit_pt_point_type_spnr);
        countrySpnr = (Spinner)mainView.findViewById(R.id.edit_pt_country_spnr);
        ptNameTxt = (EditText)mainView.findViewById(R.id.edit_pt_pt_name_fld);
        ptDescTxt = (EditText)mainView.findViewById(R.id.edit_pt_pt_desc_fld);
        ptLatDegTxt = (TextView)mainView.findViewById(R.id.edit_pt_lat_deg_txt);
        ptLatMinTxt = (TextView)mainView.findViewById(R.id.edit_pt_lat_min_txt);
        ptLatSecTxt = (TextView)mainView.findViewById(R.id.edit_pt_lat_sec_txt);
        ptLonDegTxt = (TextView)mainView.findViewById(R.id.edit_pt_lon_deg_txt);
        ptLonMinTxt = (TextView)mainView.findViewById(R.id.edit_pt_lon_min_txt);
        ptLonSecTxt = (TextView)mainView.findViewById(R.id.edit_pt_lon_sec_txt);
        saveBtn = (Button)mainView.findViewById(R.id.okBtn);
        cancelBtn = (Button)mainView.findViewById(R.id.cancelBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(v);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });
        latDegUp = (ImageButton)mainView.findViewById(R.id.edit_pt_lat_deg_up_btn);
        latDegDown = (ImageButton)mainView.findViewById(R.id.edit_pt_lat_deg_down_btn);
        latMinUp = (ImageButton)mainView.findViewById(R.id.edit_pt_lat_min_up_btn);
        latMinDown = (ImageButton)mainView.findViewById(R.id.edit_pt_lat_min_down_btn);
        latSecUp = (ImageButton)mainView.findViewById(R.id.edit_pt_lat_sec_up_btn);
        latSecDown = (ImageButton)mainView.findViewById(R.id.edit_pt_lat_sec_down_btn);
        lonDegUp = (ImageButton)mainView.findViewById(R.id.edit_pt_lon_deg_up_btn);
        lonDegDown = (ImageButton)mainView.findViewById(R.id.edit_pt_lon_deg_down_btn);
        lonMinUp = (ImageButton)mainView.findViewById(R.id.edit_pt_lon_min_up_btn);
        lonMinDown = (ImageButton)mainView.findViewById(R.id.edit_pt_lon_min_down_btn);
        lonSecUp = (ImageButton)mainView.findViewById(R.id.edit_pt_lon_sec_up_btn);
        lonSecDown = (ImageButton)mainView.findViewById(R.id.edit_pt_lon_sec_down_btn);
        
        // All twelve arrow buttons share one handler, which works out from the sender which
        // coordinate, part and direction to change.
        ImageButton[] coordinateBtns = new ImageButton[] { latDegUp, latDegDown, latMinUp, latMinDown, latSecUp, latSecDown, lonDegUp, lonDegDown, lonMinUp, lonMinDown, lonSecUp, lonSecDown };
        for (ImageButton btn : coordinateBtns) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coordBtnClicked(v);
                }
            });
        }
        
        // Draws a waypoint that was set before the view existed, including one restored in
        // onCreate.
        if (editedWaypoint != null) {
            displayEditedWaypoint();
        }
        
        return mainView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is stored when no waypoint is set, and onCreate then restores nothing.
        if (editedWaypoint != null) {
            bundle.putParcelable(EDITED_WP_KEY, editedWaypoint);
        }
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.edit_user_point;
    }
    
    @Override
    public void onDestroyView() {
        // Each time the view goes away, whether after a save, a cancel or otherwise, a hosting
        // MovingMapActivity gets a direct onActivityResult call with this fixed request code and
        // RESULT_OK. Other hosts are not told.
        if (getActivity() instanceof MovingMapActivity) {
            ((MovingMapActivity)getActivity()).onActivityResult(1452369, Activity.RESULT_OK, null);
        }
        super.onDestroyView();
    }
    
    private void displayEditedWaypoint() {
        // A waypoint without a country takes the last country used in save, read from preferences.
        // It takes the first code when that stored value is missing or no longer listed. The
        // lookup is skipped while the fragment is detached.
        if (getActivity() != null && (editedWaypoint.getCountry() == null || editedWaypoint.getCountry().isEmpty())) {
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
            String country = prefs.getString(getString(R.string.pref_key_last_used_edit_point_country), isoCountryCodes[0]);
            if (ArrayUtils.contains(isoCountryCodes, country)) {
                editedWaypoint.setCountry(country);
            } else {
                editedWaypoint.setCountry(isoCountryCodes[0]);
            }
        }
        
        // An unknown or null type selects the last spinner item. For example, with five codes, a
        // type absent from the list selects position 4.
        int idxType = Arrays.asList(ptTypeCodes).indexOf(editedWaypoint.getType());
        if (idxType < 0) {
            idxType = ptTypeCodes.length - 1;
        }
        ptTypeSpnr.setSelection(idxType);
        
        // This misses when the waypoint's country is not in the list, or was left empty while
        // detached; position 0 is used then.
        int idxCountry = Arrays.asList(isoCountryCodes).indexOf(editedWaypoint.getCountry());
        if (idxCountry < 0) {
            idxCountry = 0;
        }
        countrySpnr.setSelection(idxCountry);
        
        ptNameTxt.setText(editedWaypoint.getName());
        ptDescTxt.setText(editedWaypoint.getDescription());
        // The dialog title shows the point name through the waypoint_pcs format string.
        getDialog().setTitle(String.format(getString(R.string.waypoint_pcs), editedWaypoint.getName()));
        
        displayEditedWaypointCoordinates();
    }
    
    /**
     * Redraws only the six coordinate labels, so arrow presses do not disturb unsaved name,
     * description or spinner edits.
     */
    private void displayEditedWaypointCoordinates() {
        // Each part is truncated to an int for display. Degrees go through Math.abs, since the
        // hemisphere letter comes from the sign of the full coordinate.
        int degLat = (int)editedWaypoint.extractLatitudePart(FALocation.CoordinatePart.DEGREES);
        int minLat = (int)editedWaypoint.extractLatitudePart(FALocation.CoordinatePart.MINUTES);
        int secLat = (int)editedWaypoint.extractLatitudePart(FALocation.CoordinatePart.SECONDS);
        int degLon = (int)editedWaypoint.extractLongitudePart(FALocation.CoordinatePart.DEGREES);
        int minLon = (int)editedWaypoint.extractLongitudePart(FALocation.CoordinatePart.MINUTES);
        int secLon = (int)editedWaypoint.extractLongitudePart(FALocation.CoordinatePart.SECONDS);
        // Zero is not above zero, so the equator is labelled S and the prime meridian W.
        ptLatDegTxt.setText(String.format("%1s %d°", (editedWaypoint.getLatitude() > 0?"N":"S"), Math.abs(degLat)));
        // %02d pads minutes and seconds to two digits; for example, 5 becomes 05'.
        ptLatMinTxt.setText(String.format("%02d'", minLat));
        ptLatSecTxt.setText(String.format("%02d\"", secLat));
        ptLonDegTxt.setText(String.format("%1s %d°", (editedWaypoint.getLongitude() > 0?"E":"W"), Math.abs(degLon)));
        ptLonMinTxt.setText(String.format("%02d'", minLon));
        ptLonSecTxt.setText(String.format("%02d\"", secLon));
    }
    
    /**
     * Dismiss this dialog without saving this point.
     * @param sender the view that called us.
     */
    public void cancel(View sender) {
        Log.v(this, "User canceled... Not Saving.");
        // Reports RESULT_CANCELED with the request code given when the target was set; nothing is
        // written.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        dismiss();
    }
    
    /**
     * Save values chosen by the user and dismiss this dialog.
     * @param sender the view that called us.
     */
    public void save(View sender) {
        Log.v(this, "Saving point to database...");
        // Spinner positions index the code arrays directly, so the selection order must match the
        // arrays loaded in onCreate.
        editedWaypoint.setCountry(isoCountryCodes[countrySpnr.getSelectedItemPosition()]);
        editedWaypoint.setType(ptTypeCodes[ptTypeSpnr.getSelectedItemPosition()]);
        editedWaypoint.setName(ptNameTxt.getText().toString());
        editedWaypoint.setDescription(ptDescTxt.getText().toString());
        DataHelper db = FAApplication.getSharedDatabase();
        ContentValues cv = new ContentValues();
        // The row is built from the waypoint, plus a source column fixed to USER.
        editedWaypoint.writeToContentValues(cv);
        cv.put("source", "USER");
        // Stays 0 when insertOrUpdate throws; a positive value is logged as the row id.
        long r = 0;
        try {
            r = db.insertOrUpdate("point", cv);
            // A non-positive result is logged as a warning and does not stop the rest of the save.
            if (r > 0) {
                Log.v(this, "Sucessfully inserted/updated point with id #%d", r);
            } else {
                Log.w(this, "Inserted/upadte of point (%s, %s, %s) failed... Most probably teh point existed already...", editedWaypoint.getCountry(), editedWaypoint.getType(), editedWaypoint.getName());
            }
        } catch (InvalidRecordException e) {
            e.printStackTrace();
            // The failure is only logged. The dialog still stores the country, reports to the
            // target and closes.
            Log.e(this, "Unable to write point to database got %s : %s... Aborting.", e.getClass().getSimpleName(), e.getMessage());
        }
        
        // Store last country for future edits
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        // Saved even when the database write failed, so the next point without a country defaults
        // to this one. apply writes asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.pref_key_last_used_edit_point_country), editedWaypoint.getCountry());
        editor.apply();
        
        if (getTargetFragment() != null) {
            // Only a result of exactly 0 is reported as RESULT_CANCELED; any other value,
            // including a negative one, gives RESULT_OK.
            getTargetFragment().onActivityResult(getTargetRequestCode(), (r == 0)?Activity.RESULT_CANCELED:Activity.RESULT_OK, null);
        }
        
        Activity activity = getActivity();
        // Calls refreshPoints on a hosting UserWaypointsActivity before the dialog closes.
        if (activity instanceof UserWaypointsActivity) {
            ((UserWaypointsActivity)activity).refreshPoints();
        }
        
        dismiss();
    }
    
    /**
     * Steps the latitude or longitude of the edited waypoint by one degree, minute or second,
     * depending on which arrow was pressed. Up moves the value away from zero and down moves it
     * toward zero, except that down at exactly 0 goes negative. For example, latitude -10.5 with
     * the degree up arrow becomes -11.5 (S 11°), and with the down arrow -9.5.
     */
    public void coordBtnClicked(View sender) {
        ImageButton[] latitudeBtns = new ImageButton[] { latDegUp, latDegDown, latMinUp, latMinDown, latSecUp, latSecDown };
        ImageButton[] upBtns = new ImageButton[] { latDegUp, latMinUp, latSecUp, lonDegUp, lonMinUp, lonSecUp };
        // Longitude is the default; any latitude button switches to latitude below.
        double coordinate = editedWaypoint.getLongitude();
        double increment = 1.0 / 3600; // 1" of arc in degrees
        boolean editLatitude = false;
        if (ArrayUtils.contains(latitudeBtns, sender)) {
            coordinate = editedWaypoint.getLatitude();
            editLatitude = true;
        }
        
        // Degree buttons step by 1 and minute buttons by 1/60; seconds keep the 1/3600 default.
        if (sender == latDegUp || sender == latDegDown || sender == lonDegUp || sender == lonDegDown) {
            increment = 1;
        } else if (sender == latMinUp || sender == latMinDown || sender == lonMinUp || sender == lonMinDown) {
            increment = 1.0 / 60;
        }
        
        Log.v(this, "Editing %10.6f by %10.6f (%s)", coordinate, increment, (((ArrayUtils.contains(upBtns, sender) && coordinate >= 0) || (!ArrayUtils.contains(upBtns, sender) && coordinate < 0)?"up":"down")));
        // The bounds are ±90 for latitude and ±180 for longitude.
        double min = editLatitude?-90:-180;
        double max = Math.abs(min);
        // Up on a value of zero or more, or down on a negative value, raises the number; every
        // other case lowers it.
        if ((ArrayUtils.contains(upBtns, sender) && coordinate >= 0) || (!ArrayUtils.contains(upBtns, sender) && coordinate < 0)) {
            // Increase coordinate
            if (coordinate + increment < max) {
                // A step that would reach or pass the bound is skipped rather than clamped. For
                // example, latitude 89.5 with degree up would give 90.5, which is not below 90, so
                // it stays 89.5.
                coordinate += increment;
            }
        } else {
            // Decrease coordinate
            if (coordinate - increment > min) {
                // The lower bound works the same way. Longitude -179.99 with degree up would give
                // -180.99, which is not above -180, so nothing changes.
                coordinate -= increment;
            }
        }
        
        if (editLatitude) {
            editedWaypoint.setLatitude(coordinate);
        } else {
            editedWaypoint.setLongitude(coordinate);
        }
        Log.v(this, "      = %10.6f", coordinate);
        // Only the labels are redrawn here; the change stays on the waypoint until save writes it.
        displayEditedWaypointCoordinates();
    }
}
