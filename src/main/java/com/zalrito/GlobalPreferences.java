/*
 * Shows the application-wide settings screen, stored in the shared preference file that other
 * screens read, and wires two storage choices to it. The external-storage item opens a
 * single-choice dialog listing the default storage and each detected directory with its free
 * space. On OK it clears or saves the choice and rebuilds the app directory structure. The
 * maps-directory item starts a directory picker whose result comes back through
 * `onActivityResult`. There the path is cleared if it resolves to the default maps location and
 * saved otherwise. The field `selectedStorage` carries the dialog's pending choice between its
 * click handlers.
 */
package com.zalrito;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.AlertDialog;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.activity.IBSLegacyPreferenceActivity;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preferences used across the entire application.
 * 
 */
public class GlobalPreferences extends IBSLegacyPreferenceActivity {
	/**
	 * Pending dialog choice: -1 means default storage, 0 or more indexes `storages`, and -2 means
	 * the saved directory is not among the detected ones, so OK changes nothing.
	 */
	private int selectedStorage;
	/**
	 * Request code matched in `onActivityResult` to recognise the directory picker's result.
	 */
	private static int ACT_TARGET_SEL_EXT_DIRECTORY = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use shared preference store
		getPreferenceManager().setSharedPreferencesName(getString(R.string.prefs_filename));
		// Load the form resource
		addPreferencesFromResource(R.xml.shared_pref_screen);
		setUpExtStoragePref();
		setUpMapsDirectoryPref();
		Preference pref = findPreference(getString(R.string.pref_key_only_show_toolbar_on_menu_pressed));
		// On API 14 and up, a device with no permanent menu key has this preference disabled.
		if (pref!=null && Build.VERSION.SDK_INT>=14 && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			pref.setEnabled(false);
		}
		// When the version status is 2, the two NMEA logging preferences are removed from the
		// route-recording group if present.
		if (FAApplication.getVersionStatus()==2) {
			PreferenceCategory recordRouteGroup = (PreferenceCategory) findPreference(
					getString(R.string.pref_key_record_route_group));
			if (recordRouteGroup!=null) {
				Preference logPref = findPreference(getString( R.string.pref_key_log_nmea_timestamps));
				if (logPref!=null)
					recordRouteGroup.removePreference(logPref);
				logPref = findPreference(getString( R.string.pref_key_log_nmea_sentences));
				if (logPref!=null)
					recordRouteGroup.removePreference(logPref);
			}
		}
    }
	
	private void setUpMapsDirectoryPref() {
        final Preference mapsDirectoryPref = findPreference(getString(R.string.pref_key_maps_directory));
        SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		// Read once when the screen is set up, defaulting to "/"; it is only the picker's starting
		// path.
		final String currentDir = settings.getString(getString(R.string.pref_key_maps_directory), "/");
		Log.v(this, "Current maps directory is \"%s\"...", currentDir);

		mapsDirectoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Start an activity to pick a directory
				Intent intent = new Intent(GlobalPreferences.this, FilePickerActivity.class);
				intent.putExtra("PickFileTitle",
						GlobalPreferences.this.getResources().getString(R.string.ext_storage_select_title));
				intent.putExtra("PickDirectory", true);
				intent.putExtra("AllowChangeDir", true);
				intent.putExtra("ShowExtensions", true);
				intent.putExtra("FilePath", currentDir);
				startActivityForResult(intent, ACT_TARGET_SEL_EXT_DIRECTORY);
				return true;
			}
		});
	}

	private void setUpExtStoragePref() {
        final Preference extStoragePref = findPreference(getString(R.string.pref_key_spoofed_external_directory));
        // With no detected storage directories the preference is disabled and gets no click
        // handler.
        final String[] storages = FileUtils.getStorageDirectories();
        if (storages==null || storages.length==0) {
        	extStoragePref.setEnabled(false);
        } else {
        	extStoragePref.setEnabled(true);
        	extStoragePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		@Override
				public boolean onPreferenceClick(Preference preference) {
    				List<String> displayed = new ArrayList<>();
        			int selected = -1;
        			String extStorageDir = null;
					File defaultStorage = Environment.getExternalStorageDirectory();
					long free = FileUtils.getAvailableSpace(defaultStorage);
					// Row 0 is always the default storage, so each detected directory
					// `storages[i]` appears at row i+1.
					displayed.add(String.format(getString(R.string.pcs_pcs_free),
							getString(R.string.default_storage),
							FileUtils.humanReadableByteCount(free)));
					SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
					if (settings.contains(getString(R.string.pref_key_spoofed_external_directory))) {
						extStorageDir = settings.getString(getString(R.string.pref_key_spoofed_external_directory), extStorageDir);
					}
					// No saved directory pre-checks the default row; a saved one pre-checks its
					// matching row. If it matches nothing, `selected` stays -1 and no row is
					// checked.
					if (extStorageDir==null)
						selected = 0;
					Log.v(this, "External storage directories:");
        			for (int i=0; i<storages.length; i++) {
        				String storage = storages[i];
        				String freeStr = FileUtils.humanReadableByteCount(
        						FileUtils.getAvailableSpace(new File(storage)));
        				Log.v(this, "  -> %-25s %s", storage, freeStr);
        				// The label is the last path segment, e.g. "/mnt/sdcard2" gives "sdcard2".
        				String name = storage.substring(storage.lastIndexOf("/")+1);
						displayed.add(String.format(getString(R.string.pcs_pcs_free),
								name, freeStr));
						if (extStorageDir!=null && extStorageDir.equals(storage)) {
							Log.v(GlobalPreferences.this, "Existing storage preference \"%s\"", storage);
							selected = i+1;
						}
					}
        			// Start from the pre-checked item so OK without a new choice keeps it
        			if (selected>=0)
        				selectedStorage = selected-1;
        			else
        				selectedStorage = -2;
        			String[] displayedArr = new String[displayed.size()]; 
        			displayed.toArray(displayedArr);
    				AlertDialog.Builder builder = new AlertDialog.Builder(GlobalPreferences.this, R.style.Theme_AppCompat_Dialog_Alert);
    				builder.setTitle(R.string.ext_storage_select_title)
    					.setSingleChoiceItems(displayedArr, selected, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Turns the row back into an index into `storages`, with row 0
								// becoming -1 for the default.
								selectedStorage = which-1;
								Log.v(GlobalPreferences.this, "User selected storage #%d", which-1);
							}
    					});
    				// Not cancelable, so the dialog closes only through OK or Cancel.
    				builder.setCancelable(false);
    				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.v(GlobalPreferences.this, "User dismissed SD Card dialog");
							try {
								dialog.dismiss();
							} catch (IllegalArgumentException e) {
								Log.e(GlobalPreferences.this, e, "Got %s %s while dismissing external storage directory... Ignoring.",
										e.getClass().getSimpleName(), e.getMessage());
							}
						}
					});
    				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { 
							Log.v(GlobalPreferences.this, "Setting storage #%d \"%s\"",
									selectedStorage, selectedStorage>=0 ? storages[selectedStorage] : "default");
							boolean settingChanged = false;
							SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// Default storage removes the saved key; a chosen directory is saved
							// only if writable, and the maps-directory key is cleared with it. A
							// non-writable choice only shows a toast and changes nothing.
							if (selectedStorage==-1) {
								settingChanged = true;
								editor.remove(getString(R.string.pref_key_spoofed_external_directory));
								editor.apply();
							} else if (selectedStorage>=0) {
								File storageFile = new File(storages[selectedStorage]);
								if (!storageFile.canWrite()) {
									String toastMessage = getString(R.string.device_not_writable);
									Toast toast = Toast.makeText(GlobalPreferences.this, toastMessage, Toast.LENGTH_LONG);
									toast.show();
								} else {
									settingChanged = true;
									editor.putString(getString(R.string.pref_key_spoofed_external_directory), storages[selectedStorage]);
									editor.remove(getString(R.string.pref_key_maps_directory));
									editor.apply();
								}
							}
							// The directory structure is rebuilt only after a saved change;
							// failure is logged, reported through the crash handler and shown as a
							// toast, while the new setting stays stored.
							if (settingChanged) {
								try {
									FileUtils.initDirectoryStructure(GlobalPreferences.this);
								} catch (CannotAccessFileException e) {
									String message = String.format("Got %s %s while creating directory structure... Aborting.",
											e.getClass().getSimpleName(), e.getMessage());
									Log.e(this, e, message);
									CrashHandler.sendHandledException("ERROR_CREATING_FILE_STRUCTURE", message, e);
									String toastMessage = getString(R.string.could_not_create_directory_structure);
									Toast toast = Toast.makeText(GlobalPreferences.this, toastMessage, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					});
					builder.show();
					return true;
				}
        	});
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==ACT_TARGET_SEL_EXT_DIRECTORY && resultCode==RESULT_OK) {
			// Target directory selected.
			String newMapsPath = data.getStringExtra("FilePath");
			SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The default maps location is "/maps" under the app directory. Canonical paths are
			// compared so other spellings of it, such as a trailing "/." or a symlink, count as
			// the default.
			String defaultMapsPath = FileUtils.getAppDirPath(this, null) + "/maps";
			String defaultCanonMapsPath = null;
			String newCanonMapsPath = null;
			try {
				defaultCanonMapsPath = new File(defaultMapsPath).getCanonicalPath();
				newCanonMapsPath = new File(newMapsPath).getCanonicalPath();
			} catch (IOException e) {
				// `defaultCanonMapsPath` is still null only if the first conversion failed, so the
				// message names the path that could not be resolved.
				String errMess = String.format("Got %s - %s while converting %s to canonical file... Skipping check.",
						e.getClass().getSimpleName(), e.getMessage(),
						defaultCanonMapsPath==null ? defaultMapsPath : newMapsPath);
	        	CrashHandler.sendHandledException("PREFERENCES", errMess, e);
				Log.e(this, e, errMess);
			}
			// A failed conversion leaves a canonical path null, so the picked path is then stored
			// as given.
			if (newCanonMapsPath!=null && defaultCanonMapsPath!=null && newCanonMapsPath.equals(defaultCanonMapsPath)) {
				editor.remove(getString(R.string.pref_key_maps_directory));
				Log.i(this, "Maps directory reset to the default location (\"%s\").", defaultMapsPath);
			} else {
				editor.putString(getString(R.string.pref_key_maps_directory), newMapsPath);
				Log.i(this, "Maps directory is now set to \"%s\" (vs \"%s\")...",
						newMapsPath, defaultMapsPath);
			}
			editor.apply();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
