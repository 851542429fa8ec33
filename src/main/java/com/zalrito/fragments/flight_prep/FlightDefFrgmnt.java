/*
 * Lets the user define the flight for a weight-and-balance calculation, either as a fly time or as
 * a flight plan loaded from a file, and keeps both values in the hosting WbCalcActivity rather
 * than in the fragment. onViewCreated fills the plane header and performance summary, sets the
 * switch from whether the activity already holds a Navigation, and wires up the switch, the
 * fly-time field and the plan-name field. The switch clears the fly time when plans are used, or
 * drops the plan and restores the last saved fly time otherwise. The time picker stores its choice
 * in the activity and in the activity's private preferences, and the file picker returns through
 * onActivityResult, which deserializes the plan. Each of these paths ends in displayFlight, which
 * rebuilds visibility and text from the activity's state.
 */
package com.zalrito.fragments.flight_prep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.doomonafireball.betterpickers.hmspicker.HmsPickerBuilder;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.zalrito.R;
import com.zalrito.WbCalcActivity;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.WbCalculator;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.log.Log;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FlightDefFrgmnt extends IBSFragment {

    /**
     * Request code passed to startActivityForResult in showFpPicker and matched in
     * onActivityResult; any other code is handed to the superclass.
     */
    private static final int ACT_TARGET_SEL_FP = 1;
    /**
     * Preference key for the last picked fly time in milliseconds. It is read with a one-hour
     * default (60*60*1000 = 3,600,000 ms) when nothing was saved yet.
     */
    private static final String PREF_KEY_FLY_TIME = "flyTime";

    @Override
    public int getLayoutId() {
        return R.layout.wb_flight_def_fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Populating selected plane info
        Plane pl = ((WbCalcActivity)this.getActivity()).getSelectedPlane();
        TextView planeCallSignTxt = (TextView) view.findViewById(R.id.flightprep_plane_call_sign_txt);
        planeCallSignTxt.setText(pl.getCallSign());
        TextView planeMakeModelTxt = (TextView) view.findViewById(R.id.flightprep_plane_make_n_model_txt);
        // trimToEmpty turns a null manufacturer or model into an empty string, so a plane with
        // only a model shows a leading space and the model instead of the word null.
        String makeAndModel = String.format("%s %s", StringUtils.trimToEmpty(pl.getManufacturer()), StringUtils.trimToEmpty(pl.getModel()));
        planeMakeModelTxt.setText(makeAndModel);

        PlaneUtils.populatePerfSummary(getActivity(), view, pl);

        // Setting-up Flyng planning type switch
        SwitchCompat useFpSwitch = (SwitchCompat) view.findViewById(R.id.flightprep_use_fp_switch);
        if (((WbCalcActivity)this.getActivity()).getNavigation() != null) {
            // In case we come from previous activity we are most likely to have the Navigation already set in WCalcActivity.
            useFpSwitch.setChecked(true);
        } else {
            // Otherwise we load the flyTime from previous use
            long lastUsedTime =  getActivity().getPreferences(Context.MODE_PRIVATE).getLong(PREF_KEY_FLY_TIME, 60*60*1000);
            ((WbCalcActivity)this.getActivity()).setFlyTime(lastUsedTime);
            useFpSwitch.setChecked(false);
        }
        // The listener is attached only after the initial setChecked calls above, so restoring the
        // switch state does not clear the navigation or the fly time.
        useFpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Plan mode marks the fly time as unset, and displayFlight and WbResultFrgmnt both
                // read that value as "use the navigation". The saved preference is left untouched,
                // so switching back off can restore it.
                if (isChecked) {
                    // We reset flyTime:
                    ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).setFlyTime(WbCalculator.TIME_UNSET);
                } else {
                    // If the user does not want to use flightplan, then we lose the flightplan
                    ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).setNavigation(null);
                    // And we set the flyTime from previous last use.
                    long lastUsedTime =  getActivity().getPreferences(Context.MODE_PRIVATE).getLong(PREF_KEY_FLY_TIME, 60*60*1000);
                    ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).setFlyTime(lastUsedTime);
                }
                // Refresh after either branch so that the visible blocks match the new switch
                // state.
                displayFlight();
            }
        });

        // The fly time is chosen through the picker dialog, and displayFlight writes the formatted
        // value back into this field.
        EditText flyTimeFld = (EditText) view.findViewById(R.id.flightprep_fly_time_fld);
        flyTimeFld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlyTimePicker();
            }
        });

        // Tapping the plan-name field launches the file picker, and the chosen file comes back
        // through onActivityResult.
        EditText fpNameFld = (EditText) view.findViewById(R.id.flightprep_fp_name_fld);
        fpNameFld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFpPicker();
            }
        });

        displayFlight(); // refreshing views to reflect current selections.

    }



    /**
     * Called when nav file is selected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACT_TARGET_SEL_FP) {
            // See if the activity is returning a valid file
            if (resultCode == Activity.RESULT_OK) {

                // Get the file path
                String fpFile = data.getData().getPath();
                Log.v(this, "Loading flight plan from %s...", fpFile);

                try {
                    FileInputStream fileInStream = new FileInputStream(fpFile);
                    ObjectInputStream objectInStream = new ObjectInputStream(fileInStream);
                    // The file is read as one Java-serialized Navigation object, so a missing
                    // file, other content or a class mismatch all end in the catch below.
                    Navigation nav = (Navigation) objectInStream.readObject();
                    objectInStream.close();
                    ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).setNavigation(nav);
                    // The navigation is stored in the activity before the refresh because
                    // displayFlight reads it from the activity, not from a local variable.
                    displayFlight();
                } catch (Exception e) {
                    // A null exception message is replaced by "no message" so the format always
                    // gets two values. A failure while reading happens before setNavigation, so
                    // the activity keeps its previous navigation.
                    String message = String.format(getString(R.string.could_not_load_flight_plan), e.getClass().getSimpleName(), (e.getMessage() != null)? e.getMessage() : "no message");
                    SimpleMessageDialog.show(getActivity(), R.drawable.icon, getString(R.string.error), message, getString(R.string.ok));
                }

            } else {
                // A cancelled picker leaves the fly time, the navigation and the view unchanged.
                Log.v(this, "User did not select a flight plan... ");
            }
        }

        else {
            // Otherwise, let the super class handle it
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Populating input data summary, based on state of UI widgets and data from classe's model.
     */
    private void displayFlight() {
        // getView is used directly, so this may run only once the view exists, that is from
        // onViewCreated onward.
        View view = this.getView();
        View flyTimeLyt = view.findViewById(R.id.flightprep_fly_time_block);
        View flightPlanLyt = view.findViewById(R.id.flightprep_fp_block);
        View flightPlanSummaryLyt = view.findViewById(R.id.flightprep_fp_summary_block);
        SwitchCompat useFpSwitch = (SwitchCompat) view.findViewById(R.id.flightprep_use_fp_switch);

        // We adjust visibility of input views based on "use flightplan" switch
        boolean useFp = useFpSwitch.isChecked();
        long flyTime = ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).getFlyTime();
        Navigation navigation = ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).getNavigation();

        // Exactly one of the fly-time and plan-choice blocks is shown. The plan summary needs both
        // plan mode and a loaded navigation, so plan mode with no file yet shows only the name
        // field.
        flyTimeLyt.setVisibility(useFp ? View.GONE : View.VISIBLE);
        flightPlanLyt.setVisibility(useFp ? View.VISIBLE : View.GONE);
        flightPlanSummaryLyt.setVisibility(useFp && navigation != null ? View.VISIBLE : View.GONE);


        // Populating Fly time / FP info.
        EditText flyTimeTxt = (EditText) view.findViewById(R.id.flightprep_fly_time_fld);
        EditText fpNameTxt = (EditText) view.findViewById(R.id.flightprep_fp_name_fld);

        // When the fly time is unset (plan mode), the field keeps whatever text it had, since its
        // block is hidden in that mode.
        if (flyTime != WbCalculator.TIME_UNSET) {
            String timeStr = UtilFormatter.formatHhMm(flyTime);
            flyTimeTxt.setText(timeStr);
        }
        int textColor;
        // A loaded plan shows its name in the primary text color and refills the summary table.
        // removeAllViews runs first so that repeated refreshes do not stack rows.
        if (navigation != null) {
            fpNameTxt.setText(navigation.getName());
            textColor = getResources().getColor(android.R.color.primary_text_dark);

            TableLayout summaryTbl = (TableLayout) view.findViewById(R.id.flightprep_fp_summary_tbl);
            summaryTbl.removeAllViews();
            List<TableRow> rows = navigation.getSummaryTableRows(getActivity());
            for (TableRow tableRow : rows) {
                summaryTbl.addView(tableRow);
            }
        } else {
            // Without a navigation the name field becomes a prompt in the secondary text color,
            // which is reset to primary once a plan loads.
            fpNameTxt.setText(getString(R.string.tap_here_to_select_the_flight_plan));
            textColor = getResources().getColor(android.R.color.secondary_text_dark);
        }
        fpNameTxt.setTextColor(textColor);
    }
    /**
     * Selecting target Flight Plan.
     */
    private void showFpPicker() {
        // Both the lower-case and upper-case extensions are passed, so either spelling of the file
        // name is offered.
        String[] ACCEPTED_NAV_FILE_EXTENSIONS = new String[]{"fpn", "fpn".toUpperCase()};
        Log.d(this, "Selecting a flight plan...");
        try {
            Intent fpSel = new Intent(getActivity(), FilePickerActivity.class);
            fpSel.putExtra("PickFileTitle", getResources().getString(R.string.select_flight_plan_to_load));
            fpSel.putExtra("AcceptedFileExtensions", ACCEPTED_NAV_FILE_EXTENSIONS);
            fpSel.putExtra("AllowChangeDir", false);
            fpSel.putExtra("ShowExtensions", false);
            // Getting the app's flightplans directory may throw CannotAccessFileException; in that
            // case no picker is started and an error dialog is shown.
            String fpDirPath = FileUtils.getWritableAppDir(getActivity(), "flightplans").getAbsolutePath();
            fpSel.putExtra("FilePath", fpDirPath);
            startActivityForResult(fpSel, ACT_TARGET_SEL_FP);
        } catch (CannotAccessFileException e) {
            Log.e(this, e, "Got %s %s while selecting a FP... Aborting.", e.getClass().getSimpleName(), e.getMessage());
            SimpleMessageDialog.show(getActivity(), R.drawable.icon, R.string.error, R.string.could_not_access_flight_plan_directory, R.string.ok);
        }
    }

    /**
     * Showing fly time picker; the chosen fly time (in ms) is stored and saved for later use.
     */
    private void showFlyTimePicker() {

        HmsPickerBuilder builder = new HmsPickerBuilder();
        // The child fragment manager ties the dialog to this fragment rather than to the activity.
        builder.setFragmentManager(getChildFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment)
                .addHmsPickerDialogHandler(new HmsPickerDialogFragment.HmsPickerDialogHandler() {

                    @Override
                    public void onDialogHmsSet(int reference, int hours, int minutes, int seconds) {

                        // Each part is cast to long before multiplying, so the sum is computed in
                        // long arithmetic. For example, 1 h 30 min 0 s gives 3,600,000 + 1,800,000
                        // = 5,400,000 ms.
                        long time = (long) hours*60*60*1000 + (long) minutes*60*1000 + (long) seconds*1000;
                        ((WbCalcActivity)FlightDefFrgmnt.this.getActivity()).setFlyTime(time);
                        // The activity and the view are updated first, and the saved value is what
                        // the next visit or a switch back to fly-time mode will restore.
                        displayFlight(); // refreshing view
                        // saving user's choice for later on
                        SharedPreferences privatePrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = privatePrefs.edit();
                        edit.putLong(PREF_KEY_FLY_TIME, time);
                        // commit writes the preference synchronously before the handler returns.
                        edit.commit();

                    }
                });
        builder.show();

    }

}
