package com.zalrito.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.zalrito.FARootActivity;
import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * An activity used for loading a flight plan from a given file.
 */
public abstract class FlightPlanLoader extends FARootActivity {

	public static final String KEY_FLIGHT_PLAN = "flight_plan";
	public static final String KEY_FP_NAME = "fp_name";
	public static final String KEY_FP_PATH = "flightplan_path";
	public static final String KEY_STATUS_MESS = "status_message";

	/**
	 * Custom result codes start at RESULT_FIRST_USER so they cannot clash with RESULT_OK or
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_FILE_OPEN_ERROR = RESULT_FIRST_USER;
	public static final int RESULT_IO_ERROR = RESULT_FIRST_USER + 1;
	public static final int RESULT_PARSE_ERROR = RESULT_FIRST_USER + 2;

	private File inputFile = null;
	/**
	 * Subclasses must set this and legs inside doImport; results are published only when it is
	 * true.
	 */
	protected boolean importDone = false;
	protected ArrayList<Leg> legs = null;

	@Override
	public void onLoadResources() {
	}

	@Override
	public void onLoadWidget(View widget) {
	}

	/**
	 * Not implemented; always returns false.
	 * 
	 * @param path
	 *            Flight plan input file
	 * @return false
	 */
	private boolean setInputFilePath(String path) {
		return false;
	}

	/**
	 * Reports an error found in the flight plan file. Currently does nothing.
	 * 
	 * @param lineNumber
	 *            line in file where the error occurred
	 * @param filename
	 *            name of the file in which the error occurred
	 * @param fullMessage
	 *            error message
	 */
	protected final void writeErrror(int lineNumber, String filename, String fullMessage) {
	}

	/**
	 * Gets the current input file.
	 * 
	 * @return Input file
	 */
	public final File getInputFile() {
		return inputFile;
	}

	/**
	 * Imports the flight plan. This method should be implemented in all subclasses, to load legs from the input file.
	 */
	public abstract void doImport();

	/**
	 * Returns the navigation legs extracted from the import.
	 * 
	 * @return An array of navigation legs
	 */
	public final ArrayList<Leg> getNavigationLegs() {
		// Returns null until an import has completed, even if legs is already filled in.
		if (importDone) {
			return legs;
		} else {
			return null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * If we did not already done the import, then proceed. Otherwise do nothing.
		 */
		if (!importDone) {
			Bundle b = getIntent().getExtras();

			String filePath = null;

			if (b != null) {
				filePath = b.getString(FlightPlanLoader.KEY_FP_PATH);
			}

			// A missing path finishes the activity with an error code but without a status
			// message.
			if (filePath == null) {
				Log.e(this, "Error importing flight plan, no flight plan name was provided.");
				setResult(RESULT_FILE_OPEN_ERROR);
				finish();
			} else {
				inputFile = new File(filePath);

				if (inputFile.exists() && inputFile.isFile() && inputFile.canRead()) {
					Log.i(this, "Starting import of \"%s\".", inputFile.getAbsolutePath());
					doImport();

					// If doImport leaves importDone false, finish() runs with no result set, so
					// the caller receives the default RESULT_CANCELED.
					if (importDone) {
						// Set shared result data
						Intent result = new Intent();
						// Add navigation legs
						result.putExtra(FlightPlanLoader.KEY_FLIGHT_PLAN, legs);
						// Add name of the flight plan
						result.putExtra(FlightPlanLoader.KEY_FP_NAME, inputFile.getName());
						// Set result
						setResult(RESULT_OK, result);

						// Check to see if the file should be deleted after import
						SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
						// The source file is deleted only after a successful import and only when
						// the user preference is on; a failed delete is logged and does not alter
						// the result.
						if (settings.getBoolean(getString(R.string.pref_key_remove_fp_file_on_import), false)) {
							if (inputFile.delete()) {
								Log.i(this, "Deleted flight plan source file \"%s\"", inputFile.getAbsolutePath());
							} else {
								Log.w(this, "Failed deleting flight plan source file \"%s\"", inputFile.getAbsolutePath());
							}
						}
					}

					/*
					 * We are done; exit
					 */
					finish();
				} else { // cannot open file, exit
					Log.e(this, "Unable to open file \"%s\" for read, aborting import.", filePath);
					// Set shared result data
					Intent result = new Intent();
					// Add status message
					result.putExtra(FlightPlanLoader.KEY_STATUS_MESS, String.format(getString(R.string.msg_format_cannotopenfile), filePath));
					// Set result
					setResult(RESULT_FILE_OPEN_ERROR, result);
					finish();
				}
			}
		}
	}
}
