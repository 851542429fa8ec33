/*
 * Registers a shared-preferences backup helper so that the platform backup service saves and
 * restores the app's preferences file named by prefs_filename. onCreate builds the helper and adds
 * it under a fixed key. onBackup and onRestore only log around the inherited BackupAgentHelper
 * logic, which passes each call on to the registered helpers.
 */
package com.zalrito.db;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Backs up and restores, through the platform backup service, the app's preferences file
 * (prefs_filename), which holds the listed preferences.
 */
public class FaBackupAgent extends BackupAgentHelper {

	/**
	 * Key under which the helper's data is stored in the backup set. Restore routes stored data to
	 * helpers by this key, so it has to stay the same between backup and restore.
	 */
	private static final String KEY_PREFERENCES_BACKUP = "PREFERENCES_BACKUP";

	/**
	 * Runs before any backup or restore call. The helper must be registered here, because the
	 * inherited onBackup and onRestore reach only the helpers added with addHelper.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		ArrayList<String> prefs = new ArrayList<String>();

		prefs.add(getString(R.string.pref_key_record_route));
		prefs.add(getString(R.string.pref_key_record_route_interval));
		prefs.add(getString(R.string.pref_key_use_metric_dist_unit));
		prefs.add(getString(R.string.pref_key_use_metric_alt_unit));
		prefs.add(getString(R.string.pref_key_use_metric_h_speed_unit));
		prefs.add(getString(R.string.pref_key_only_show_toolbar_on_menu_pressed));
		prefs.add(getString(R.string.pref_key_background_maps_preferences));
		prefs.add(getString(R.string.pref_key_speed_vector_length));
		prefs.add(getString(R.string.pref_key_show_track));
		prefs.add(getString(R.string.pref_key_show_compass));
		prefs.add(getString(R.string.pref_key_show_flight_plan));
		prefs.add(getString(R.string.pref_key_show_points));
		prefs.add(getString(R.string.pref_key_show_afads));
		prefs.add(getString(R.string.pref_key_show_rnav));
		prefs.add(getString(R.string.pref_key_show_others));
		prefs.add(getString(R.string.pref_key_show_airspaces));
		prefs.add(getString(R.string.pref_key_map_online_source));
		prefs.add(getString(R.string.pref_key_map_last_center_lat));
		prefs.add(getString(R.string.pref_key_map_last_center_lon));
		prefs.add(getString(R.string.pref_key_map_last_zoom));
		prefs.add(getString(R.string.pref_key_map_plane_color));
		prefs.add(getString(R.string.pref_key_map_compass_color));
		prefs.add(getString(R.string.pref_key_map_speed_vector_color));
		prefs.add(getString(R.string.pref_key_map_track_color));
		prefs.add(getString(R.string.pref_key_map_flight_plan_color));
		prefs.add(getString(R.string.pref_key_map_goto_color));
		prefs.add(getString(R.string.pref_key_map_airspace_preferences));
		prefs.add(getString(R.string.pref_key_map_displayed_airspaces));
		prefs.add(getString(R.string.pref_key_warn_airspaces));
		prefs.add(getString(R.string.pref_key_alert_airspaces));
		prefs.add(getString(R.string.pref_key_map_af_point_color));
		prefs.add(getString(R.string.pref_key_map_rnav_point_color));
		prefs.add(getString(R.string.pref_key_map_other_point_color));
		prefs.add(getString(R.string.pref_key_map_track_up));
		prefs.add(getString(R.string.pref_key_plane_size));
		prefs.add(getString(R.string.pref_key_speed_vector_width));
		prefs.add(getString(R.string.pref_key_track_width));
		prefs.add(getString(R.string.pref_key_fp_size));
		prefs.add(getString(R.string.pref_key_points_size));
		prefs.add(getString(R.string.pref_key_compass_size));
		prefs.add(getString(R.string.pref_key_only_download_docs_on_wifi));
		prefs.add(getString(R.string.pref_key_doc_binder_half_width));
		prefs.add(getString(R.string.pref_key_moving_map_lyt));
		prefs.add(getString(R.string.pref_key_hsi_lyt));
		prefs.add(getString(R.string.pref_key_hsi_heading_bug_color));
		prefs.add(getString(R.string.pref_key_hsi_cdi_color));
		prefs.add(getString(R.string.pref_key_hsi_graduations_color));
		prefs.add(getString(R.string.pref_key_hsi_next_heading_color));
		prefs.add(getString(R.string.pref_key_remove_fp_file_on_import));
		prefs.add(getString(R.string.pref_key_fms_show_comments));
		prefs.add(getString(R.string.pref_key_fms_show_header));
		prefs.add(getString(R.string.pref_key_fms_show_gps_status));
		prefs.add(getString(R.string.pref_key_aip_subscriptions));
		prefs.add(getString(R.string.pref_key_aip_filter));
		prefs.add(getString(R.string.pref_key_aip_download_airspaces));
		prefs.add(getString(R.string.pref_key_notam_subscriptions));
		prefs.add(getString(R.string.pref_key_last_used_edit_point_country));
		prefs.add(getString(R.string.pref_key_edit_fp_map_zoom));
		
		String[] prefArray = prefs.toArray(new String[]{});
		
		// SharedPreferencesBackupHelper works on whole preferences files, so every value stored in
		// the named file goes into the backup.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, getString(R.string.prefs_filename));
		
		addHelper(KEY_PREFERENCES_BACKUP, helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {

		Log.v(this, "Backing up data...");

		// The inherited call hands the old and new state descriptors to each registered helper,
		// which compares them to decide whether the preferences file changed since the last
		// backup.
		super.onBackup(oldState, data, newState);

		Log.d(this, "Backed up data...");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Log.v(this, "Restoring up data...");

		// The inherited call hands each stored entity to the helper registered under its key,
		// which writes the values back into the preferences file. appVersionCode is passed on
		// unchanged.
		super.onRestore(data, appVersionCode, newState);

		Log.d(this, "Restored up data...");	}
}
