/*
 * Keeps a grid of airspace check boxes and two delay seek bars in sync with SharedPreferences. The
 * grid has display, warn and alert columns and one row per category group. In onViewCreated every
 * box gets a tag made of its row's category names, each followed by ';'. A box is checked when the
 * stored string for its column contains ';' plus its tag, and the seek bars are set from the
 * stored delays. In onDestroyView the tags of the checked boxes are joined back into one string
 * per column and saved together with the delay labels. The tags must be set before any state is
 * read or saved, because both steps go through them.
 */
package com.zalrito.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.map.airspaces.Airspace;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

/**
 * Fragment to handle the configuration of the airspaces alarm (in preferences)
 */
public class AirspacePrefsFragment extends IBSFragment {

    /**
     * One column of the grid; warnCheckBoxes and alertCheckBoxes list the same rows in the same
     * order.
     */
    private static int[] dispCheckBoxes = {
            R.id.aspprefsClassADispCbx, R.id.aspprefsClassBCDDispCbx, R.id.aspprefsClassEFGDispCbx,
            R.id.aspprefsTmaDispCbx, R.id.aspprefsTmzDispCbx, R.id.aspprefsCtrDispCbx,
            R.id.aspprefsProhibDispCbx, R.id.aspprefsRestDangerDispCbx, R.id.aspprefsFirUirDispCbx
    };

    private static int[] warnCheckBoxes = {
            R.id.aspprefsClassAWarnCbx, R.id.aspprefsClassBCDWarnCbx, R.id.aspprefsClassEFGWarnCbx,
            R.id.aspprefsTmaWarnCbx, R.id.aspprefsTmzWarnCbx, R.id.aspprefsCtrWarnCbx,
            R.id.aspprefsProhibWarnCbx, R.id.aspprefsRestDangerWarnCbx, R.id.aspprefsFirUirWarnCbx
    };

    private static int[] alertCheckBoxes = {
            R.id.aspprefsClassAAlertCbx, R.id.aspprefsClassBCDAlertCbx, R.id.aspprefsClassEFGAlertCbx,
            R.id.aspprefsTmaAlertCbx, R.id.aspprefsTmzAlertCbx, R.id.aspprefsCtrAlertCbx,
            R.id.aspprefsProhibAlertCbx, R.id.aspprefsRestDangerAlertCbx, R.id.aspprefsFirUirAlertCbx
    };

    /**
     * Each row array holds the display, warn and alert boxes of one category group, so
     * setCheckBoxTags can give all three the same tag.
     */
    private static int[] classACheckBoxes = {
            R.id.aspprefsClassADispCbx, R.id.aspprefsClassAWarnCbx, R.id.aspprefsClassAAlertCbx
    };
    private static int[] classBCDCheckBoxes = {
            R.id.aspprefsClassBCDDispCbx, R.id.aspprefsClassBCDWarnCbx,
            R.id.aspprefsClassBCDAlertCbx
    };
    private static int[] classEFGCheckBoxes = {
            R.id.aspprefsClassEFGDispCbx, R.id.aspprefsClassEFGWarnCbx,
            R.id.aspprefsClassEFGAlertCbx
    };
    private static int[] tmaCheckBoxes = {
            R.id.aspprefsTmaDispCbx, R.id.aspprefsTmaWarnCbx, R.id.aspprefsTmaAlertCbx
    };
    private static int[] tmzCheckBoxes = {
            R.id.aspprefsTmzDispCbx, R.id.aspprefsTmzWarnCbx, R.id.aspprefsTmzAlertCbx
    };
    private static int[] ctrCheckBoxes = {
            R.id.aspprefsCtrDispCbx, R.id.aspprefsCtrWarnCbx, R.id.aspprefsCtrAlertCbx
    };
    private static int[] prohibCheckBoxes = {
            R.id.aspprefsProhibDispCbx, R.id.aspprefsProhibWarnCbx, R.id.aspprefsProhibAlertCbx
    };
    private static int[] restDangerCheckBoxes = {
            R.id.aspprefsRestDangerDispCbx, R.id.aspprefsRestDangerWarnCbx,
            R.id.aspprefsRestDangerAlertCbx
    };
    private static int[] firUirCheckBoxes = {
            R.id.aspprefsFirUirDispCbx, R.id.aspprefsFirUirWarnCbx, R.id.aspprefsFirUirAlertCbx
    };

    /**
     * The labels hold the delay values that onDestroyView parses and saves, so every change to a
     * bar must also update its label.
     */
    private TextView aspWarnDelayTxt;
    private SeekBar aspWarnDelaySkBar;
    private SeekBar aspAlarmDelaySkBar;
    private TextView aspAlarmDelayTxt;

    @Override
    public int getLayoutId() {
        return R.layout.airspace_prefs;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set tags on check boxes:
        setCheckBoxTags(classACheckBoxes, Airspace.Category.A + ";");
        setCheckBoxTags(classBCDCheckBoxes,
                Airspace.Category.B + ";" + Airspace.Category.C + ";" + Airspace.Category.D + ";");
        setCheckBoxTags(classEFGCheckBoxes,
                Airspace.Category.E + ";" +
                        Airspace.Category.F + ";" + Airspace.Category.G + ";");
        setCheckBoxTags(tmaCheckBoxes, Airspace.Category.TMA + ";");
        setCheckBoxTags(tmzCheckBoxes, Airspace.Category.TMZ + ";");
        setCheckBoxTags(ctrCheckBoxes, Airspace.Category.CTR + ";");
        setCheckBoxTags(prohibCheckBoxes, Airspace.Category.PROHIBITED + ";");
        setCheckBoxTags(restDangerCheckBoxes,
                Airspace.Category.RESTRICTED + ";" + Airspace.Category.DANGER + ";");
        setCheckBoxTags(firUirCheckBoxes,
                Airspace.Category.FIR + ";" + Airspace.Category.UIR + ";");

        // Retrieve the initial airspace preferences:
        final SharedPreferences settings = getActivity()
                .getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        // The Airspace defaults apply when a key has never been saved.
        String displayedAirspaces =
                settings.getString(getString(R.string.pref_key_map_displayed_airspaces),
                        Airspace.DEFAULT_DISPLAYED_ASP);
        String warnAirspaces =
                settings.getString(getString(R.string.pref_key_warn_airspaces),
                        Airspace.DEFAULT_WARN_ASP);
        String alertAirspaces =
                settings.getString(getString(R.string.pref_key_alert_airspaces),
                        Airspace.DEFAULT_ALERT_ASP);

        // A box tagged "X;Y;" is checked only when the stored string contains ";X;Y;", so this
        // relies on the tags set above.
        setCheckBoxesState(dispCheckBoxes, displayedAirspaces);
        setCheckBoxesState(warnCheckBoxes, warnAirspaces);
        setCheckBoxesState(alertCheckBoxes, alertAirspaces);

        // Retrieve delays from settings and update the UI:
        aspWarnDelayTxt = (TextView) getView().findViewById(R.id.aspprefsAspWarnDelayTxt);
        aspWarnDelaySkBar = (SeekBar) getView().findViewById(R.id.aspprefsAspWarnDelaySeekBar);
        aspAlarmDelayTxt = (TextView) getView().findViewById(R.id.aspprefsAspAlarmDelayTxt);
        aspAlarmDelaySkBar = (SeekBar) getView().findViewById(R.id.aspprefsAspAlarmDelaySeekbar);

        final int warnDelay = settings.getInt(getString(R.string.pref_key_airspace_warning_delay),
                Airspace.DEFAULT_WARN_DELAY);
        final int alarmDelay = settings.getInt(getString(R.string.pref_key_airspace_alert_delay),
                Airspace.DEFAULT_ALERT_DELAY);
        aspWarnDelayTxt.setText(Integer.toString(warnDelay));
        aspAlarmDelayTxt.setText(Integer.toString(alarmDelay));
        // Bars run from 0 to 9 and stand for delays 1 to 10; a stored delay of 3 sets progress 2.
        aspWarnDelaySkBar.setMax(9);
        aspAlarmDelaySkBar.setMax(9);
        aspWarnDelaySkBar.setProgress(warnDelay - 1);
        aspAlarmDelaySkBar.setProgress(alarmDelay - 1);

        // Register listeners on seek bars:
        aspWarnDelaySkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                // setProgress calls made by the other listener report fromUser as false, so the
                // two listeners do not keep triggering each other.
                if (fromUser) {
                    aspWarnDelayTxt.setText(Integer.toString(seekBar.getProgress() + 1));
                    // Example: the warning bar is dragged to progress 3 (label "4") while the
                    // alarm bar is at 5; the alarm bar drops to 3 and its label copies "4".
                    if (aspAlarmDelaySkBar.getProgress() > seekBar.getProgress()) {
                        // Alarm delay must not exceed warning delay:
                        aspAlarmDelaySkBar.setProgress(seekBar.getProgress());
                        aspAlarmDelayTxt.setText(aspWarnDelayTxt.getText());
                    }
                }
            }
        });
        aspAlarmDelaySkBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                if (fromUser) {
                    aspAlarmDelayTxt.setText(Integer.toString(seekBar.getProgress() + 1));
                    // Mirror of the warning listener: dragging the alarm delay above the warning
                    // delay raises the warning bar and its label to the same value.
                    if (aspWarnDelaySkBar.getProgress() < seekBar.getProgress()) {
                        // Warning delay must not be below alarm delay:
                        aspWarnDelaySkBar.setProgress(seekBar.getProgress());
                        aspWarnDelayTxt.setText(aspAlarmDelayTxt.getText());
                    }
                }
            }
        });
    }

    /**
     * The state is gathered before super.onDestroyView, while getView() still returns the boxes
     * and labels that are read here.
     */
    @Override
    public void onDestroyView() {
        // Save airspaces preferences on exit:
        final SharedPreferences settings = getActivity()
                .getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // Rebuild a single string for each airspace display range from the checkbox values:
        final String displayedAirspaces = getCheckBoxesStateString(dispCheckBoxes);
        final String warnAirspaces = getCheckBoxesStateString(warnCheckBoxes);
        final String alertAirspaces = getCheckBoxesStateString(alertCheckBoxes);

        // Update preferences:
        editor.putString(getString(R.string.pref_key_map_displayed_airspaces), displayedAirspaces);
        editor.putString(getString(R.string.pref_key_warn_airspaces), warnAirspaces);
        editor.putString(getString(R.string.pref_key_alert_airspaces), alertAirspaces);
        // The labels are only ever set to integer strings, either from the stored delays or from
        // progress + 1, so parsing them gives the chosen delay.
        int value = Integer.valueOf(aspWarnDelayTxt.getText().toString());
        editor.putInt(getString(R.string.pref_key_airspace_warning_delay), value);
        value = Integer.valueOf(aspAlarmDelayTxt.getText().toString());
        editor.putInt(getString(R.string.pref_key_airspace_alert_delay), value);

        // apply commits the edits to memory at once and writes them to disk in the background.
        editor.apply();

        super.onDestroyView();
    }

    /**
     * Sets the same tag on every box ID in the array; an ID missing from the view is logged and
     * skipped, and the remaining boxes are still tagged.
     */
    private void setCheckBoxTags(int[] checkBoxes, String tag) {
        for (int cbId : checkBoxes) {
            CheckBox cb = (CheckBox) getView().findViewById(cbId);
            if (cb != null) {
                cb.setTag(tag);
            } else {
                Log.e(this, "Requested to set tags on check box ID %d, but it was not found in the view... This should not happen.", cbId);
            }

        }
    }


    /**
     * Sets the state of a group of check boxes depending on a state string containing the tag of
     * each element to be checked (each tag must be preceded by a ;)
     *
     * @param checkBoxes  the check boxes ID
     * @param stateString the state string
     */
    private void setCheckBoxesState(int[] checkBoxes, String stateString) {
        for (int cbId : checkBoxes) {
            CheckBox cb = (CheckBox) getView().findViewById(cbId);
            if (cb != null) {
                final String tag = (String) cb.getTag();
                // The leading ';' keeps a tag from matching inside a longer name; for example,
                // "A;" does not match ";TMA;" because that string has no ";A;".
                cb.setChecked(stateString.contains(";" + tag));
            } else {
                Log.e(this, "Requested to set state on check box ID %d, but it was not found in the view... This should not happen.", cbId);
            }
        }
    }

    /**
     * Gets a state string from a group of check boxes contained in current view
     *
     * @param checkBoxes the check boxes ID
     * @return the state string
     */
    private String getCheckBoxesStateString(int[] checkBoxes) {
        // Starting with ';' puts a separator before the first tag, since each tag ends with its
        // own ';': checked tags "X;" and "Y;Z;" give ";X;Y;Z;". With nothing checked, the result
        // is ";", which matches no box.
        String result = ";";
        for (int cbId : checkBoxes) {
            final CheckBox cb = (CheckBox) getView().findViewById(cbId);
            if (cb != null) {
                if (cb.isChecked()) {
                    final String tag = (String) cb.getTag();
                    result += tag;
                }
            } else {
                Log.e(this, "Requested to get state from check box ID %d, but it was not found in the view... This should not happen.", cbId);
            }
        }
        return result;
    }
}
