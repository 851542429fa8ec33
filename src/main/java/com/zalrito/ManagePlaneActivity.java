package com.zalrito;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.Constants;
import com.zalrito.utils.FileUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixvovo.commons.application.Analytics;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.files.StreamUtils;
import com.ixvovo.commons.http.FileDownloader;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagePlaneActivity extends FARootActivity {

	private static final int RESULT_EDIT_CREATE_PLANE = 0;
	private static final int RESULT_SEL_FILE_FOR_PLANE_EXPORT = 1;
	private static final int RESULT_SEL_FILE_FOR_PLANE_IMPORT = 2;

	private ArrayAdapter<Plane> adapter;
	private Plane selectedPlane = null;

	private DataHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		menuResourceId = R.menu.manage_plane_menu;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plane_management);

		db = FAApplication.getSharedDatabase();

		// set up list and adapter
		try {
			adapter = new ArrayAdapter<Plane>(this, R.layout.plane_list_item, R.id.planeListItemCallSign);
			final ListView list = (ListView) findViewById(R.id.planeMgmtPlaneList);
			list.setAdapter(adapter);
			View emptyView = findViewById(R.id.planeMgmtNoPlaneTxt);
			if (emptyView != null) {
				list.setEmptyView(emptyView);
			}
			// Before Honeycomb a long press opens a context menu; from Honeycomb on, selection
			// happens through single-choice clicks and the action bar.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// below Hnr, use classical context menus
				registerForContextMenu(list);
			} else {
				// above Hnr (included), use single choice and the options menu
				// set item click listener to capture selected item
				list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						list.setItemChecked(position, true);
						// selectedPlane is the single source for the menus; invalidating the
						// options menu makes onCreateOptionsMenu add or remove the plane-specific
						// items.
						selectedPlane = adapter.getItem(position);
						supportInvalidateOptionsMenu();
					}
				});
			}

			// Only a launch carrying an action, such as ACTION_VIEW on a .faplane file or URL,
			// triggers an import; a plain start just lists planes.
			if (getIntent().getAction() != null) {
				// Just received an intent, handle it
				handleIntentAction(getIntent());
				Analytics.logEvent("plane", "received", "", 0L);
			}

			// fill data and and refresh list
			refreshPlaneList();

		} catch (Exception e) {
			Log.e(this, e, "Got %s %s while getting planes", e.getClass().getSimpleName(), e.getMessage());
			showOkDialog(R.string.db_access_error, R.string.cannot_access_plane, true);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// With no selection these items would act on null, so they are removed from the menu.
		if (selectedPlane == null) {
			// remove some items
			menu.removeItem(R.id.edit_mnu);
			menu.removeItem(R.id.delete_mnu);
			menu.removeItem(R.id.export_mnu);
			menu.removeItem(R.id.share_mnu);

		} else {
			// whenever we have a selected plane, attach the sharing intent
			MenuItem item = menu.findItem(R.id.share_mnu);
			if (item != null) {
				try {
					// build the intent for this plane
					Intent shareIntent = shareSelectedPlaneIntent();
					// share intent
					ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
					shareActionProvider.setShareIntent(shareIntent);
					Analytics.logEvent("plane", "shared", "", 0L);

				} catch (CannotAccessFileException e) {
					Log.e(this, e, "Got %s %s while creating share intent for planes", e.getClass().getSimpleName(), e.getMessage());
					showOkDialog(R.string.db_access_error, R.string.cannot_access_plane, false);

				} catch (IOException e) {
					Log.e(this, e, "Got %s %s while creating share intent for planes", e.getClass().getSimpleName(), e.getMessage());
					showOkDialog(R.string.db_access_error, R.string.cannot_access_plane, false);
				}
			}

		}

		return true;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.planeMgmtPlaneList) {
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
				selectedPlane = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			}
			// check if a plane is selected
			if (selectedPlane != null) {
				getMenuInflater().inflate(R.menu.edit_delete_ctxt_mnu, menu);

				String callSign = selectedPlane.getCallSign();

				menu.setHeaderTitle(callSign);

			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case R.id.editItemMnu:
			editPlane(selectedPlane);
			return result;

		case R.id.deleteItemMnu:
			deletePlane(selectedPlane);
			return result;

		case R.id.export_mnu:
			if (selectedPlane != null) {
				exportPlane();
			} else {
				Log.i(this, "Required to export plane, but no plane is selected... Aborting.");
			}
			return result;

		case R.id.import_mnu:
			importPlane();
			return result;

		default:
			return super.onContextItemSelected(item);
		}
	}

	public void menuAction(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_mnu:
			deletePlane(selectedPlane);
			break;

		case R.id.add_mnu:
			Analytics.logEvent("plane", "created", "", 0L);
			editPlane(null);
			break;

		case R.id.edit_mnu:
			editPlane(selectedPlane);
			break;

		case R.id.export_mnu:
			if (selectedPlane != null) {
				exportPlane();
			} else {
				Log.i(this, "Required to export plane, but no plane is selected... Aborting.");
			}
			break;

		case R.id.import_mnu:
			importPlane();
			break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SEL_FILE_FOR_PLANE_EXPORT:
			if (resultCode == RESULT_OK) {
				// get filepath out of data
				File filePath = new File(data.getData().getPath());
				// perform export
				doExportPlane(selectedPlane, filePath);
			}
			break;

		case RESULT_SEL_FILE_FOR_PLANE_IMPORT:
			if (resultCode == RESULT_OK) {
				// get file URI out of data
				String filePath = data.getData().getPath();
				// perform import
				File file = new File(filePath);
				doImportPlane(file);
			}
			break;

		default: // we can safely assume that any other request ends with a
					// refresh of the list (e.g. plane edit, plane open...)
			refreshPlaneList();
			break;
		}

	}

	private void handleIntentAction(Intent intent) {
		String action = intent.getAction();
		try {
			if (action.equals(Intent.ACTION_VIEW)) {
				String scheme = intent.getScheme();
				ContentResolver resolver = getContentResolver();

				// create a temporary file to store the received plane
				File tmpDir = FileUtils.getWritableAppDir(this, "temp");
				// The temp file is created before the scheme is checked, so it stays on disk for
				// the http and unknown-scheme branches.
				File tmpFile = File.createTempFile("tmp", ".faplane", tmpDir);

				Uri uri = intent.getData();

				if (scheme.equals(ContentResolver.SCHEME_CONTENT) || scheme.equals(ContentResolver.SCHEME_FILE)) {
					Log.v(this, "%s intent detected: %s | %s | %s", scheme, action, intent.getDataString(), intent.getType());
					InputStream is = resolver.openInputStream(uri);
					// write stream to temp file first
					StreamUtils.writeStreamToFile(is, tmpFile, true);
					// import from temporary file
					doImportPlane(tmpFile);
					// delete temporary file
					tmpFile.delete();


				} else if (scheme.equals("http") || scheme.equals("https")) {
					// download to a temp file
					DownloadAndImportPlaneTask importTask = new DownloadAndImportPlaneTask();
					// The download runs on the AsyncTask, which imports and deletes its own temp
					// file when it finishes.
					importTask.execute(uri.toString());
					

				} else {
					String message = String.format("%s got action ACTION_VIEW for unknown scheme %s... Ignoring.", getClass()
							.getSimpleName(), scheme);
					Log.e(this, "%s", message);
					CrashHandler.sendHandledException("ERROR_IMPORTING_PLANE", message, new Exception(message));
				}

			}

		} catch (CannotAccessFileException e) {
			Log.e(this, e, "Got %s %s while importing a plane", e.getClass().getSimpleName(), e.getMessage());
			showOkDialog(getString(R.string.import_error),
					getString(R.string.unable_to_import_plane_error_pcs_pcs, e.getClass().getSimpleName(), e.getMessage()));

		} catch (IOException e) {
			Log.e(this, e, "Got %s %s while importing a plane", e.getClass().getSimpleName(), e.getMessage());
			showOkDialog(getString(R.string.import_error),
					getString(R.string.unable_to_import_plane_error_pcs_pcs, e.getClass().getSimpleName(), e.getMessage()));
		}

	}

	private void refreshPlaneList() {
		Log.v(this, "Refreshing plane list...");
		// unselect any previously selected plane
		selectedPlane = null;

		// clear any selection from list
		ListView list = (ListView) findViewById(R.id.planeMgmtPlaneList);
		list.clearChoices();

		// "%" is passed as a pattern that lists every plane; the same getPlanes call with a bare
		// call sign is what the import uses to detect duplicates.
		List<Plane> planes = db.getPlanes("%");
		adapter.clear();
		for (Plane p : planes) {
			adapter.add(p);
		}
		adapter.notifyDataSetChanged();

		// update menu
		supportInvalidateOptionsMenu();
	}

	private void editPlane(Plane plane) {
		// create edit activity
		Intent intent = new Intent(this, EditPlaneActivity.class);
		if (plane != null) {
			// transmit the edited plane via intent
			intent.putExtra("Plane", plane);
		}
		startActivityForResult(intent, RESULT_EDIT_CREATE_PLANE);
	}

	private void deletePlane(Plane plane) {
		if (plane != null) {
			// ask confirmation to user
			String makeModel = null;
			if (plane.getManufacturer() != null && !plane.getManufacturer().isEmpty()) {
				makeModel = plane.getManufacturer();
			}

			if (plane.getModel() != null && !plane.getModel().isEmpty()) {
				if (makeModel == null) {
					makeModel = plane.getModel();
				} else {
					makeModel += (" " + plane.getModel());
				}
			}

			if (makeModel != null) {
				makeModel = " (" + makeModel + ")";
			} else {
				makeModel = "";
			}

			// makeModel is either empty or " (make model)", filled into the confirmation text
			// after the call sign.
			String message = String.format(getString(R.string.sure_want_to_delete_plane_pcs), plane.getCallSign(), makeModel);

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_Alert);

			builder.setIcon(R.drawable.icon).setTitle(R.string.confirm_plane_deletion).setMessage(message)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							// user confirmed... go ahead deleting plane
							Log.v(ManagePlaneActivity.this, "Deleting plane %s...", selectedPlane.getCallSign());
							// The delete is keyed by call sign, so call signs must be unique; the
							// import loop keeps them unique by adding a prefix.
							db.deleteRecordWithKey("plane", "call_sign", selectedPlane.getCallSign());
							// step 2: remove item from the adapter!
							adapter.remove(selectedPlane);
							refreshPlaneList();

						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int i) {
							// user declined, do nothing
							Log.v(ManagePlaneActivity.this, "User declined plane deletion...");

						}
					});
			builder.show();
			
			

		} else {
			Log.w(this, "Required to delete selected plane, but selected plane is null... Ignoring.");
		}

	}

	/**
	 * Creates an intent to pick a file, to which the plane will be exported.
	 * The result is handled in {@link #onActivityResult(int, int, Intent)}.
	 */

	private void exportPlane() {

		// setup intent for file navigation and get file selection from user
		final String[] FILE_EXTENSIONS = new String[] { "faplane" };

		try {
			Intent intent = new Intent(this, FilePickerActivity.class);
			intent.putExtra("PickFileTitle", getResources().getString(R.string.export_plane_to));
			intent.putExtra("AcceptedFileExtensions", FILE_EXTENSIONS);
			intent.putExtra("ShowExtensions", false);
			intent.putExtra("AllowChangeDir", true);
			intent.putExtra("AllowCancel", true);
			intent.putExtra("AllowNewFile", true);
			intent.putExtra("WarnOnOverWrite", true);
			intent.putExtra("FilePath", FileUtils.getWritableAppDir(this, "").getAbsolutePath());
			intent.putExtra("DefaultNewFileName", selectedPlane.getCallSign());
			intent.putExtra("NewFileExtension", "faplane");

			startActivityForResult(intent, RESULT_SEL_FILE_FOR_PLANE_EXPORT);
		} catch (CannotAccessFileException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the given plane as JSON to the target file.
	 */
	private void doExportPlane(Plane plane, File target) {

		Map<SerializationFeature, Boolean> features = new HashMap<SerializationFeature, Boolean>() {
			{
				// Wrapping the root value must stay paired with UNWRAP_ROOT_VALUE in
				// doImportPlane, or exported files will not import.
				put(SerializationFeature.WRAP_ROOT_VALUE, true);
			}
		};
		try {
			// The date pattern and time zone must match the ones doImportPlane passes, or exported
			// dates will read back differently.
			String json = JsonUtils.convertObjectToJson(plane, features, "yyyy/dd/MM", Constants.JSON_TIME_ZONE, "UTF-8");

			// now write the string to the file
			File tmpDir = FileUtils.getWritableAppDir(this, "temp");
			// Only the last path segment of the call sign is used, so a call sign containing "/"
			// cannot place the temp file outside the temp directory.
			String prefix = new File(plane.getCallSign()).getName();
			// File.createTempFile rejects prefixes shorter than three characters, so a call sign
			// like "AB" becomes "TMPAB".
			if (prefix.length() < 3) {
				prefix = "TMP" + prefix;
			}
			File tmpTarget = File.createTempFile(prefix, ".faplane", tmpDir);
			// create file writer to write the plane
			Writer writer = new BufferedWriter(new FileWriter(tmpTarget));
			writer.write(json);
			// flush the write
			writer.flush();
			writer.close();

			Log.v(this, "Saved plane %s to tmp file %s (%d bytes)...", plane.getCallSign(), tmpTarget.getAbsolutePath(), json.length());

			// remove any existing target file
			if (target.exists()) {
				// The plane is written to a temp file first, so the existing target is only
				// removed after the JSON has been written in full.
				target.delete();
			}

			// move the temp file to the actual target
			tmpTarget.renameTo(target);
			// remove the temp file (if still there)
			tmpTarget.delete();

			Log.v(this, "Moved tmp file to final file %s...", target.getAbsolutePath());

		} catch (IOException e) {
			Log.e(this, e, "Got %s %s when encoding plane %s to JSON... Will not export.", e.getClass().getSimpleName(), e.getMessage(),
					plane.getCallSign());

		} catch (CannotAccessFileException e) {
			Log.e(this, e, "Got %s %s when encoding plane %s to JSON... Will not export.", e.getClass().getSimpleName(), e.getMessage(),
					plane.getCallSign());

		}

	}

	private void importPlane() {

		// setup intent for file navigation and get file selection from user
		final String[] FILE_EXTENSIONS = new String[] { "faplane" };

		Intent intent = new Intent(this, FilePickerActivity.class);
		intent.putExtra("PickFileTitle", getResources().getString(R.string.import_plane_from));
		intent.putExtra("AcceptedFileExtensions", FILE_EXTENSIONS);
		startActivityForResult(intent, RESULT_SEL_FILE_FOR_PLANE_IMPORT);

	}

	/**
	 * Reads a plane from the given JSON file and saves it to the database.
	 */
	private void doImportPlane(File file) {
		// A missing, unreadable or directory path is logged and ignored without telling the user.
		if (file == null || !file.exists() || !file.canRead() || file.isDirectory()) {
			Log.e(this, "File %s is not readable or is a directory... Aborting.", file == null ? "NULL" : file.getAbsolutePath());
			return;
		}

		Map<DeserializationFeature, Boolean> features = new HashMap<DeserializationFeature, Boolean>() {
			{
				put(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
				// Stations and limits also export the platform's Parcelable.getStability().
				put(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			}
		};

		StringBuffer fileContent = new StringBuffer("");
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = fis.read(buffer)) != -1) {
				// Each 1024-byte chunk is decoded with the platform charset on its own, so a
				// multi-byte character split across chunks can decode wrongly.
				fileContent.append(new String(buffer, 0, n));
			}
			fis.close();

			Plane plane = JsonUtils.convertJsonToObject(fileContent.toString(), Plane.class, features, "yyyy/dd/MM",
					Constants.JSON_TIME_ZONE);

			// if there is already a plane with the same callsign, add a prefix
			String callSign = plane.getCallSign();
			// Each pass prepends the localized copy prefix again, so the loop only stops once no
			// stored plane matches; a plane already imported twice comes out with the prefix
			// applied twice. The log and toast use the original call sign saved before this loop.
			while (!db.getPlanes(plane.getCallSign()).isEmpty()) {
				plane.setCallSign(getString(R.string.copy_of) + " " + plane.getCallSign());
			}

			Log.i(this, "Imported plane %s from file %s... Saving as %s.", callSign, file.getAbsolutePath(), plane.getCallSign());

			// now save this plane
			PlaneUtils.savePlane(plane, db);

			refreshPlaneList();

			// display a toast that the plane has been imported
			Toast.makeText(this, getString(R.string.plane_pcs_successfully_imported, callSign), Toast.LENGTH_SHORT).show();

		} catch (IOException e) {
			Log.e(this, e, "Got %s %s while decoding plane from file %s... Aborting.", e.getClass().getSimpleName(), e.getMessage(),
					file.getAbsolutePath());
		}

	}

	/**
	 * This class downloads a file from the web and imports it as a plane.
	 * 
	 */
	private class DownloadAndImportPlaneTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		private File tmpFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ManagePlaneActivity.this);
			progressDialog.setMessage(getString(R.string.importing_plane));
			progressDialog.setIndeterminate(true);
			progressDialog.show();

		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				FileDownloader downloader = new FileDownloader(ManagePlaneActivity.this);
				File tmpDir = FileUtils.getWritableAppDir(ManagePlaneActivity.this, "temp");

				tmpFile = File.createTempFile("tmp", ".faplane", tmpDir);

				downloader.httpDownload(urls[0], tmpFile);

				return Boolean.TRUE;

			} catch (final Exception e) {
				Log.e(this, e, "Got %s %s while importing a plane", e.getClass().getSimpleName(), e.getMessage());
				// Dialogs need the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						showOkDialog(getString(R.string.import_error),
								getString(R.string.unable_to_import_plane_error_pcs_pcs, e.getClass().getSimpleName(), e.getMessage()));
					}
				});
			}

			return Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The import runs here on the UI thread because doImportPlane touches the adapter and
			// shows a toast.
			if (result && tmpFile != null && tmpFile.exists()) {
				// import from temporary file
				doImportPlane(tmpFile);
				// delete temporary file
				tmpFile.delete();
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

		}

	}

	/**
	 * Prepares the intent to share the selected plane.
	 */
	private Intent shareSelectedPlaneIntent() throws CannotAccessFileException, IOException {
		// create the plane export in the temp directory
		File tmpDir = FileUtils.getWritableAppDir(this, "temp");
		// getName keeps only the last path segment of the call sign, so the shared file always
		// stays directly inside the temp directory.
		File sharedFile = new File(tmpDir, new File(selectedPlane.getCallSign() + ".faplane").getName());
		
		if (sharedFile.exists()) {
			if (sharedFile.isDirectory()) {
				// A directory left with the same name would block writing the export file, so it
				// is removed along with any older file.
				FileUtils.deleteDirectory(sharedFile);
			} else {
				sharedFile.delete();
			}
		}

		// do the exporting, i.e. save the plane into the file
		doExportPlane(selectedPlane, sharedFile);
		
		// mark the file readable for everyone so other apps can share it
		sharedFile.setReadable(true, false);

		// create a file URI for the file just created
		Uri fileUri = Uri.fromFile(sharedFile);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("*/*");

		String subject = String.format(getString(R.string.definition_of_pcs_for_fa), selectedPlane.getCallSign());
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		String message = String.format(getString(R.string.definition_of_pcs_for_fa_details), selectedPlane.getCallSign());
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);

		return intent;

	}

	@Override
	public void onLoadWidget(View widget) {
	}

	@Override
	public void onLoadResources() {
	}
}
