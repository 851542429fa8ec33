/*
 * Fills an airfield information screen with the airfield's radio frequencies and runways, read
 * through cursors from the application's shared DataHelper. The airfield code comes from the
 * fragment arguments; onStart passes it to displayFrequencies and then displayRunways. Each of
 * these inflates one block per cursor row into a LinearLayout of the fragment's view, and hides
 * its "no data" text when at least one row exists. The displayed flag is set in onStart and
 * cleared in onDestroyView, so each view is filled once. Runway distances stored in feet are shown
 * as whole meters, truncated toward zero.
 */
package com.zalrito.fragments;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

public class AfFreqAndRunwaysFrgmnt extends IBSFragment {

	/**
	 * Key under which callers put the airfield code in the fragment's arguments Bundle; onStart
	 * reads it with getString.
	 */
	public static String EXTRA_AIRFIELD_CODE = "AirfieldCode";
	/**
	 * True once the lists of the current view have been filled, or once the missing-argument error
	 * has been logged for it.
	 */
	private boolean displayed = false;

	@Override
	public int getLayoutId() {
		return R.layout.af_freqs_runways;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The lists are filled only once per fragment view, so restarting it does not append
		// the same rows a second time.
		if (! displayed) {
			if (getArguments().containsKey(EXTRA_AIRFIELD_CODE)) {
				String airfield = getArguments().getString(EXTRA_AIRFIELD_CODE);
				displayFrequencies(airfield);
				displayRunways(airfield);
			} else {
				Log.e(this, "Invalid arguments, no airfield code provided...");
			}
			// Set even when the argument is missing, so the error is logged only once per view.
			displayed = true;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The recreated view starts with empty lists, so clearing the flag lets the next onStart
		// fill them again.
		displayed = false;
	}

	/**
	 * Formats the "no data" text with the airfield code, then queries the frequencies. If the
	 * cursor has rows, it hides that text and appends one frequency_block per row to
	 * afInfoFreqsList. An empty result leaves the message visible and adds nothing.
	 */
	private void displayFrequencies(String airfield) {
		// Check if we have frequency info, display no data message if not:
		final TextView noFreqtxt = (TextView) getView().findViewById(R.id.afInfoNoFreqTxt);
		noFreqtxt.setText(String.format(getString(R.string.no_frequency_info_for_pcs), airfield));

		// Retrieve frequencies from DB:
		final FAApplication application = (FAApplication) getActivity().getApplication();
		final DataHelper db = FAApplication.getSharedDatabase();
		final Cursor frequencies = db.getFrequencies(airfield);
		Log.v(this, "Displaying %d frequencies...", frequencies.getCount());
		final LinearLayout freqList = (LinearLayout) getView().findViewById(R.id.afInfoFreqsList);
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so a
		// query without these columns fails before any block is drawn.
		final int freqTypeIdx = frequencies.getColumnIndexOrThrow("code_type");
		final int freqIdx = frequencies.getColumnIndexOrThrow("frequency_mhz");
		final int freqDescIdx = frequencies.getColumnIndexOrThrow("description");
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		if (frequencies.getCount() > 0) {
			// Hide no frequency info message:
			noFreqtxt.setVisibility(View.GONE);

			// Display the frequencies:
			for (frequencies.moveToFirst(); ! frequencies.isAfterLast(); frequencies.moveToNext()) {
				// The block is inflated without a parent and attached to freqList only after its
				// three fields are set.
				final View layout = inflater.inflate(R.layout.frequency_block, null);
				TextView txt = (TextView) layout.findViewById(R.id.freqBlockType);
				txt.setText(frequencies.getString(freqTypeIdx));

				txt = (TextView) layout.findViewById(R.id.freqBlockDesc);
				// The description is shown only when it is non-empty and differs from the type
				// text; for example, type "TWR" with description "TWR" hides the description view.
				if ((! frequencies.getString(freqDescIdx).isEmpty())
					&& (! frequencies.getString(freqTypeIdx).equals(frequencies.getString(freqDescIdx)))) {
					txt.setText(frequencies.getString(freqDescIdx));
				} else {
					txt.setVisibility(View.GONE);
				}

				txt = (TextView) layout.findViewById(R.id.freqBlockFreq);
				// Three decimals in a field at least seven characters wide, using the default
				// locale: 118.5 gives "118.500" and 5.2 gives "  5.200".
				txt.setText(String.format("%7.3f", frequencies.getFloat(freqIdx)));
				freqList.addView(layout);
			}
		}
	}

	/**
	 * Same pattern as displayFrequencies, but each runway row yields a runway_block holding two
	 * runway_end_block views: the low end (le_ columns) first, then the high end (he_ columns).
	 * Each end hides every field that is empty or not positive.
	 */
	private void displayRunways(String airfield) {
		// Check if we have runway info, display no data message if not:
		final TextView noRwyTxt = (TextView) getView().findViewById(R.id.afInfoNoRunwayTxt);
		noRwyTxt.setText(String.format(getString(R.string.no_runway_info_for_pcs), airfield));

		// Retrieve runways from DB:
		final FAApplication application = (FAApplication) getActivity().getApplication();
		final DataHelper db = FAApplication.getSharedDatabase();
		final Cursor runways = db.getRunways(airfield);
		Log.v(this, "Displaying %d runways...", runways.getCount());
		final LinearLayout runwayList = (LinearLayout) getView().findViewById(R.id.afInfoRunwaysList);

		final int lengthIdx = runways.getColumnIndexOrThrow("length_ft");
		final int widthIdx = runways.getColumnIndexOrThrow("width_ft");
		final int surfaceIdx = runways.getColumnIndexOrThrow("surface");
		// The result is not kept; this call only requires that the column exist in the cursor.
		runways.getColumnIndexOrThrow("lighted");
		runways.getColumnIndexOrThrow("closed");
		final int leIdentIdx = runways.getColumnIndexOrThrow("le_ident");
		final int leElevIdx = runways.getColumnIndexOrThrow("le_elevation_ft");
		final int leHeadingIdx = runways.getColumnIndexOrThrow("le_heading_degT");
		final int leDispTreshIdx = runways.getColumnIndexOrThrow("le_displaced_threshold_ft");
		final int leTodaIdx = runways.getColumnIndexOrThrow("le_toda");
		final int leLdaIdx = runways.getColumnIndexOrThrow("le_lda");
		runways.getColumnIndexOrThrow("le_asda");

		final int heIdentIdx = runways.getColumnIndexOrThrow("he_ident");
		final int heElevIdx = runways.getColumnIndexOrThrow("he_elevation_ft");
		final int heHeadingIdx = runways.getColumnIndexOrThrow("he_heading_degT");
		final int heDispTreshIdx = runways.getColumnIndexOrThrow("he_displaced_threshold_ft");
		final int heTodaIdx = runways.getColumnIndexOrThrow("he_toda");
		final int heLdaIdx = runways.getColumnIndexOrThrow("he_lda");
		runways.getColumnIndexOrThrow("he_asda");

		// The cursor is positioned before the count check, and the loop below advances it only at
		// the end of each pass.
		runways.moveToFirst();
		if (runways.getCount() > 0) {
			// Hide no runway info message:
			noRwyTxt.setVisibility(View.GONE);
			final LayoutInflater inflater = getActivity().getLayoutInflater();

			while (! runways.isAfterLast()) {
                // Main runway info:
				final View rwyLayout = inflater.inflate(R.layout.runway_block, null);
				TextView txt = (TextView) rwyLayout.findViewById(R.id.rwyBlockId);
				txt.setText(runways.getString(leIdentIdx) + "/" + runways.getString(heIdentIdx));

				txt = (TextView) rwyLayout.findViewById(R.id.rwyBlockLength);
                // The int cast truncates: 3000 ft gives 914.4, shown as 914; a 65 ft width gives
                // 19.812, shown as 19.
                final int length = (int) ((float)runways.getInt(lengthIdx) * 0.3048F); // feet to meters
                final int width = (int) ((float)runways.getInt(widthIdx) * 0.3048F);  // feet to meters
                // With both values non-zero this shows e.g. "914 x 19m"; a zero width shows
                // "914m"; a zero length hides the line even when the width is known.
                if ((length != 0) && (width != 0)) {
				    txt.setText(String.format("%d x %dm", length, width));
                } else if (length != 0) {
                    txt.setText(String.format("%dm", length));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // Runway ends info:
                final LinearLayout rwyEnds = (LinearLayout) rwyLayout.findViewById(R.id.rwyEndLyt);
                // Low-end view, filled from the le_ columns and the shared surface column.
                final View rwyEndLayout = inflater.inflate(R.layout.runway_end_block, null);
                txt = (TextView) rwyEndLayout.findViewById(R.id.rwyEndId);
                txt.setText(runways.getString(leIdentIdx));

                // Elevation:
                txt = (TextView) rwyEndLayout.findViewById(R.id.rwyEndElev);
                // The elevation is shown as stored, with "ft." appended and no conversion, unlike
                // the distances below.
                if (! runways.getString(leElevIdx).isEmpty()) {
                    txt.setText(runways.getString(leElevIdx) + "ft.");
                } else {
                    txt.setVisibility(View.GONE);
                }

                // QFU:
                txt = (TextView) rwyEndLayout.findViewById(R.id.rwyEndQfu);
                if (! runways.getString(leHeadingIdx).isEmpty()) {
                    // The low end shows the stored heading text as it is; the high end reads it
                    // with getInt and formats it with %d.
                    txt.setText(runways.getString(leHeadingIdx) + "\u00B0");
                } else {
                    txt.setVisibility(View.GONE);
                }

                // Surface:
                txt = (TextView) rwyEndLayout.findViewById(R.id.RwyEndSurface);
                // Surface is a single per-runway column, so both ends show the same value.
                if (! runways.getString(surfaceIdx).isEmpty()) {
                    txt.setText(runways.getString(surfaceIdx));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // LDA:
                txt = (TextView) rwyEndLayout.findViewById(R.id.rwyEndLda);
                // Only positive values are shown. The feet value is converted to truncated meters
                // and passed with the unit "m" to the resource format; for example, 2500 ft
                // becomes 762.
                if (runways.getInt(leLdaIdx) > 0) {
                    txt.setText(String.format(getString(R.string.lda_pcdpcs), (int) (runways.getInt(leLdaIdx) * 0.3048F), "m"));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // TODA:
                txt = (TextView) rwyEndLayout.findViewById(R.id.rwyEndToda);
                if (runways.getInt(leTodaIdx) > 0) {
                    txt.setText(String.format(getString(R.string.toda_pcdpcs), (int) (runways.getInt(leTodaIdx) * 0.3048F), "m"));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // Displaced Threshold:
                txt = (TextView) rwyEndLayout.findViewById(R.id.rwyEndDispTresh);
                if (runways.getInt(leDispTreshIdx) > 0) {
                    txt.setText(String.format(getString(R.string.disp_threshold_pcdpcs), (int) (runways.getInt(leDispTreshIdx) * 0.3048F), "m"));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // The low end is added before the high end, which sets their order inside the
                // block.
                rwyEnds.addView(rwyEndLayout);

                // Runway opposite end info:
                final View rwyEndLayout2 = inflater.inflate(R.layout.runway_end_block, null);
                txt = (TextView) rwyEndLayout2.findViewById(R.id.rwyEndId);
                txt.setText(runways.getString(heIdentIdx));

                // Elevation:
                txt = (TextView) rwyEndLayout2.findViewById(R.id.rwyEndElev);
                if (! runways.getString(heElevIdx).isEmpty()) {
                    txt.setText(runways.getString(heElevIdx) + "ft.");
                } else {
                    txt.setVisibility(View.GONE);
                }

                // QFU:
                txt = (TextView) rwyEndLayout2.findViewById(R.id.rwyEndQfu);
                if (! runways.getString(heHeadingIdx).isEmpty()) {
                    txt.setText(String.format("%d\u00B0", runways.getInt(heHeadingIdx)));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // Surface:
                txt = (TextView) rwyEndLayout2.findViewById(R.id.RwyEndSurface);
                if (! runways.getString(surfaceIdx).isEmpty()) {
                    txt.setText(runways.getString(surfaceIdx));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // LDA:
                txt = (TextView) rwyEndLayout2.findViewById(R.id.rwyEndLda);
                if (runways.getInt(heLdaIdx) > 0) {
                    txt.setText(String.format(getString(R.string.lda_pcdpcs), (int) (runways.getInt(heLdaIdx) * 0.3048F), "m"));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // TODA:
                txt = (TextView) rwyEndLayout2.findViewById(R.id.rwyEndToda);
                if (runways.getInt(heTodaIdx) > 0) {
                    txt.setText(String.format(getString(R.string.toda_pcdpcs), (int) (runways.getInt(heTodaIdx) * 0.3048F), "m"));
                } else {
                    txt.setVisibility(View.GONE);
                }

                // Displaced Threshold:
                txt = (TextView) rwyEndLayout2.findViewById(R.id.rwyEndDispTresh);
                if (runways.getInt(heDispTreshIdx) > 0) {
                    txt.setText(String.format(getString(R.string.disp_threshold_pcdpcs), (int) (runways.getInt(heDispTreshIdx) * 0.3048F), "m"));
                } else {
                    txt.setVisibility(View.GONE);
                }

                rwyEnds.addView(rwyEndLayout2);
                // The runway block joins the list only after both of its ends have been added.
                runwayList.addView(rwyLayout);
				// This is the only place the cursor advances; without it the loop would never
				// reach isAfterLast.
				runways.moveToNext();
			}
		}
	}
}
