/*
 * Collects the options for importing points from a text file: field separator, default country and
 * default point type. When the view is built, onCreateView restores the last choices from the host
 * activity's private preferences. OK saves the current choices and opens FilePickerActivity for
 * csv or txt files. When a file comes back, onActivityResult reads the same widgets again and
 * starts the DbPointLoader service with the path and options as extras, then dismisses the dialog.
 * Both doImport and onActivityResult rely on the widgets and code lists that onCreateView sets up.
 */
package com.zalrito.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.zalrito.R;
import com.zalrito.db.DbPointLoader;
import com.zalrito.tools.FilePickerActivity;
import com.ixvovo.commons.activity.IBSDialogFragment;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ImportPointsFragment extends IBSDialogFragment {

    /* ------------------------------------------------------
     * C O N S T A N T S
     * ------------------------------------------------------ */

    private static final int ACT_TARGET_SEL_FILE_FOR_IMPORT = 0;

    /**
     * Keys in the activity's preferences under which the last chosen separator, country code and
     * point type code are saved by doImport and read back by onCreateView.
     */
    private static final String DEFAULT_COUNTRY_KEY = "DefaultCountry";
    private static final String DEFAULT_PT_TYPE_KEY = "DefaultPtType";
    private static final String FIELD_SEPARATOR_KEY = "FieldSeparator";

    /**
     * Passed to the file picker as the accepted extensions, with each one in both lower and upper
     * case.
     */
    private static final String[]  ACCEPTED_EXTENSIONS = {"csv","txt","CSV","TXT"};

    /**
     * Parallel to SEPARATORS_RBTNS: the radio button at index i selects the separator at index i,
     * so the semicolon button (index 1) yields ";". Adding a separator means adding to both arrays
     * in the same order.
     */
    private static final String[] SEPARATORS = {"\t", ";", ","};
    private static final int[] SEPARATORS_RBTNS = {R.id.tab_filesep_rbtn,
                                                   R.id.semi_filesep_rbtn,
                                                   R.id.coma_filesep_rbtn};

    /* ------------------------------------------------------
     * A T T R I B U T E S
     * ------------------------------------------------------ */

    private ArrayList<String> countryCodes;
    /**
     * Filled from resources in onCreateView. Spinner positions are used directly as indexes into
     * these lists, so the lists must follow the spinners' item order.
     */
    private ArrayList<String> pointTypesCodes;

    /* Settings management */
    private SharedPreferences activitySettings;

    /* The native settings stub */
    private ViewStub nativeSettingsStb;

    /* The separator radio group */
    private RadioGroup separatorRdioGrp;

    /* Default country spinner */
    private Spinner defCountrySpnr;

    /* Default point types spinner */
    private Spinner defPtTypeSpnr;

    /* ------------------------------------------------------
     * L I F E C Y C L E
     * ------------------------------------------------------ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(this, "Activity created...");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file selection request is handled. A non-OK result, such as a cancelled picker,
        // leaves the dialog open with nothing started.
        switch (requestCode) {
            case ACT_TARGET_SEL_FILE_FOR_IMPORT:
                if (resultCode == Activity.RESULT_OK) {
                    String filePath = data.getData().getPath();

                    /* Start the file import service */
                    Intent lIntent = new Intent();

                    lIntent.setClass(getActivity(), DbPointLoader.class);
                    lIntent.putExtra("filepath", filePath);
                    // getCheckedRadioButtonId gives -1 when no button is checked, so indexOf
                    // returns -1 and the tab separator at index 0 is used instead.
                    int idx = ArrayUtils.indexOf(SEPARATORS_RBTNS, separatorRdioGrp.getCheckedRadioButtonId());
                    if (idx == -1) idx = 0;
                    lIntent.putExtra("field_separator", SEPARATORS[idx]);
                    // Country and type are taken from the spinners as they are now, not from the
                    // saved preferences.
                    lIntent.putExtra("default_country", countryCodes.get(defCountrySpnr.getSelectedItemPosition()));
                    lIntent.putExtra("default_pt_type", pointTypesCodes.get(defPtTypeSpnr.getSelectedItemPosition()));
                    getActivity().startService(lIntent);

                    Log.v(this, "Importing points \"%s\".", filePath);
                    // Dismissal happens only here, after the import service has been asked to
                    // start.
                    getDialog().dismiss();
                }
                break;
            default:
                Log.v(this, "No valid request code.");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        /* Get the settings for this activity */
        activitySettings = getActivity().getPreferences(Context.MODE_PRIVATE);

        /* Set the title of the dialog */
        getDialog().setTitle(R.string.import_points_dialog_title);

        nativeSettingsStb = (ViewStub) mainView.findViewById(R.id.native_settings_stb);
        // Making the stub visible inflates its layout; this must happen before the lookups that
        // follow so any widgets inside it can be found.
        nativeSettingsStb.setVisibility(View.VISIBLE);
        separatorRdioGrp = (RadioGroup) mainView.findViewById(R.id.file_separator_rgp);
        defCountrySpnr = (Spinner) mainView.findViewById(R.id.default_country_spnr);
        defPtTypeSpnr = (Spinner) mainView.findViewById(R.id.default_type_spnr);

        /*  Initialize the import dialog with the previous settings */
        int separatorIdx = ArrayUtils.indexOf(SEPARATORS,
                activitySettings.getString(FIELD_SEPARATOR_KEY, SEPARATORS[0]));

        // A stored separator that is not in SEPARATORS falls back to tab.
        if (separatorIdx == -1) separatorIdx = 0;

        pointTypesCodes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.db_point_types)));
        countryCodes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.iso_country_codes)));

        separatorRdioGrp.check(SEPARATORS_RBTNS[separatorIdx]);

        // If nothing is stored, the fallback code is used. If the code is not in the list, the
        // spinner keeps its current selection.
        String defCountry = activitySettings.getString(DEFAULT_COUNTRY_KEY, "LF");
        if (defCountry != null && countryCodes.indexOf(defCountry) != -1) {
            final int idx = countryCodes.indexOf(defCountry);
            defCountrySpnr.setSelection(idx);
        }

        String defPtType = activitySettings.getString(DEFAULT_PT_TYPE_KEY, "US");
        if (defPtType != null && pointTypesCodes.indexOf(defPtType) != -1) {
            final int idx = pointTypesCodes.indexOf(defPtType);
            defPtTypeSpnr.setSelection(idx);
        }

        Button cancelBtn = (Button) mainView.findViewById(R.id.cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // OK does not close the dialog; it saves settings and opens the picker, and the dialog
        // closes once a file is returned.
        Button okBtn = (Button) mainView.findViewById(R.id.ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doImport();
            }
        });

        return mainView;
    }

    /* ------------------------------------------------------
     * G E T T E R S  /  S E T T E R S
     * ------------------------------------------------------ */

    @Override
    public int getLayoutId() {
        return R.layout.import_points;
    }

    /* ------------------------------------------------------
     * P U B L I C   M E T H O D S
     * ------------------------------------------------------ */

    /**
     *  Imports the points into the database
     */
    public void doImport() {
        /* Save the selected settings */
        SharedPreferences.Editor editor = activitySettings.edit();

        // Uses the same button-to-separator mapping and tab fallback as onActivityResult.
        int idx = ArrayUtils.indexOf(SEPARATORS_RBTNS, separatorRdioGrp.getCheckedRadioButtonId());
        if (idx == -1) idx = 0;
        editor.putString(FIELD_SEPARATOR_KEY, SEPARATORS[idx]);
        editor.putString(DEFAULT_COUNTRY_KEY, countryCodes.get(defCountrySpnr.getSelectedItemPosition()));
        editor.putString(DEFAULT_PT_TYPE_KEY, pointTypesCodes.get(defPtTypeSpnr.getSelectedItemPosition()));
        // apply writes the preferences in the background without blocking the UI thread.
        editor.apply();

        /* Start the file selection activity */
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        intent.putExtra("PickFileTitle",
                getResources().getString(R.string.select_file_to_import));
        intent.putExtra("AcceptedFileExtensions", ACCEPTED_EXTENSIONS);
        // The picker's result comes back to onActivityResult with request code 0.
        startActivityForResult(intent, ACT_TARGET_SEL_FILE_FOR_IMPORT);
    }
}
