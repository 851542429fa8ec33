/*
 * Lists the serialized flight plans kept in the app's flight plan directory and lets the user
 * create, edit, delete, share, import and export them. A VIEW intent with a content, file or
 * http(s) URI is copied or downloaded to a temp file, then read back through an ObjectInputStream
 * that only accepts flight plan classes. A file chosen in the picker goes instead to a loader
 * activity picked by extension, which returns a list of legs. Both import routes save a Navigation
 * as "<name>.fpn", adding " - n" rather than overwriting, and then call refreshFPList, which
 * refills in place the list the adapter wraps. selectedFPFile, set by a list tap or a long-press,
 * is the file that edit, delete, share and export act on.
 */
package com.zalrito;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.navigation.FlightPlanLoader;
import com.zalrito.navigation.GpxFPLoader;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.NavigationFPLoader;
import com.zalrito.navigation.Plane;
import com.zalrito.tools.ExportGpxTrackService;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.Analytics;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.files.FileUtils.ExtensionFilter;
import com.ixvovo.commons.files.StreamUtils;
import com.ixvovo.commons.http.FileDownloader;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManageFlightPlansActivity extends FARootActivity {
  
  /**
   * Request codes matched in onActivityResult; the import codes chain, since a file picked under
   * code 1 starts a loader activity that answers under code 2.
   */
  private static final int ACT_TARGET_SEL_FP_FOR_IMPORT = 1; 
  private static final int ACT_TARGET_IMPORT_FP = 2; 
  private static final int ACT_TARGET_SEL_FILE_FOR_EXPORT = 3; 
  private static final int ACT_TARGET_EXPORT_FP = 4; 
  
  /**
   * Loader activity per file extension; .kml files map to the same loader class as .nav files.
   */
  private static final Class<? extends FlightPlanLoader> NAV_LOADER_NAVIGATION = NavigationFPLoader.class;
  private static final Class<? extends FlightPlanLoader> NAV_LOADER_GPX = GpxFPLoader.class;
  private static final Class<? extends FlightPlanLoader> NAV_LOADER_KML = NavigationFPLoader.class;
  
  /**
   * Directory whose entries the list shows; it is null until refreshFPList first falls back to
   * FPN_DIRECTORY, and a tap on a folder changes it.
   */
  private File currentDirectory = null;
  /**
   * True when currentDirectory is not the root; refreshFPList then puts the parent directory in
   * the list and getView labels row 0 "..".
   */
  private boolean inSubDir = false;
  /**
   * Static root of stored plans, assigned in onCreate before super.onCreate; if the directory
   * can't be obtained it keeps its previous value.
   */
  private static File FPN_DIRECTORY;
  /**
   * The same list object the adapter wraps, so it is cleared and refilled in place and never
   * replaced.
   */
  private ArrayList<File> flightPlans;
  private FlightPlansListAdapter fpListAdapter;
  
  /**
   * Target of edit, delete, share and export; onActivityResult still reads it when the export file
   * picker returns.
   */
  private File selectedFPFile;
  
  /**
   * Plane handed to the flight plan editor, from the intent extra or the last used plane.
   */
  private Plane currentPlane;

  /**
   * Downloads the URL given as the first parameter to a temp file on a worker thread, behind an
   * indeterminate progress dialog, and imports it on the UI thread afterwards.
   */
  private class DownloadAndImportFlightPlanTask extends AsyncTask<String, Void, Boolean> {
    
    private File tmpFile;
    private ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(ManageFlightPlansActivity.this);
      progressDialog.setMessage(getString(R.string.importing_fp));
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
    
    @Override
    protected Boolean doInBackground(String... strings) {
      try {
        FileDownloader downloader = new FileDownloader(ManageFlightPlansActivity.this);
        final File tmpDir = FileUtils.getWritableAppDir(ManageFlightPlansActivity.this, "temp");
        // doImportFlightPlan reads the file by its content, so the temp suffix only names the
        // file.
        tmpFile = File.createTempFile("tmp", ".faplane", tmpDir);
        downloader.httpDownload(strings[0], tmpFile);
        return true;
      } catch (final Exception e) {
        // Any failure is logged and shown, and false is returned, so onPostExecute skips the
        // import but still closes the progress dialog.
        Log.e(this, e, "Got %s %s while importing a plane", 
            e.getClass().getSimpleName(), e.getMessage());
        // Dialogs need the UI thread.
        runOnUiThread(new Runnable() {
          public void run() {
            showOkDialog(getString(R.string.import_error), 
                getString(R.string.unable_to_import_flight_plan_error_pcs_pcs,
                    e.getClass().getSimpleName(), e.getMessage()));
          }
        });
      }
      return false;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // Imports only after a successful download whose file still exists; the temp file is deleted
      // once the import returns, whether or not it worked.
      if (result && (tmpFile != null) && tmpFile.exists()) {
        doImportFlightPlan(tmpFile);
        tmpFile.delete();
      }
      // The dialog is dismissed in every case, and the field is cleared so it is not dismissed
      // twice.
      if ((progressDialog != null) && progressDialog.isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
    
  }

  /**
   * Shows each File as a row with an icon and its name without extension.
   */
  private class FlightPlansListAdapter extends ArrayAdapter<File> {
        
    /**
     * Kept so getView can index the same list that refreshFPList fills.
     */
    private List<File> objects;

    public FlightPlansListAdapter(Context context, List<File> objects) {
      super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
      this.objects = objects;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row;
      // Inflates a new row only when the list has none to recycle.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.file_picker_list_item, parent, false);
      } else {
        row = convertView;
      }

      File object = objects.get(position);

      ImageView imageView = (ImageView) row.findViewById(R.id.file_picker_image);
      TextView textView = (TextView) row.findViewById(R.id.file_picker_text);
      textView.setSingleLine(true);
      String fName = object.getName();
      // Strips the last extension, so "Alps.fpn" shows as "Alps"; a name whose only dot is at
      // index 0 is shown whole.
      if (fName.lastIndexOf(".") > 0) {
        fName = fName.substring(0, fName.lastIndexOf("."));
      }
      textView.setText(fName);
      
      // Files get a file icon and directories a folder icon; in a subdirectory a directory at
      // position 0 is labeled ".." instead of its own name.
      if (object.isFile()) {
        imageView.setImageResource(R.drawable.file);
      } else {
        if (inSubDir && (position == 0)) {
          textView.setText(new String(".."));
        } 
        imageView.setImageResource(R.drawable.folder);
      }

      return row;
    }
  }
  
  /**
   * Builds the list screen and wires selection for the running API level.
   */
  @Override
  public void onLoadResources() {

    setContentView(R.layout.flight_plan_management);
    final LayoutInflater inflater =
        (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The empty view is added to the list's parent so setEmptyView can show it while flightPlans
    // is empty.
    View emptyView = inflater.inflate(R.layout.file_picker_empty_view, null);
    ((ViewGroup)findViewById(android.R.id.list).getParent()).addView(emptyView);
    ((ListView)findViewById(android.R.id.list)).setEmptyView(emptyView);
    getSupportActionBar().setTitle(R.string.flightplans);
    flightPlans = new ArrayList<File>();
    fpListAdapter = new FlightPlansListAdapter(ManageFlightPlansActivity.this, flightPlans);
    final ListView fpList = (ListView) findViewById(android.R.id.list);
    fpList.setAdapter(fpListAdapter);
    // Below API 11 the actions come from a long-press context menu; from 11 on, taps select rows
    // for the options menu, and the button bar is hidden.
    if (Build.VERSION.SDK_INT < 11) {
      registerForContextMenu(fpList);
    } else {
      fpList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      fpList
          .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
                                    long id) {
              File selected = fpListAdapter.getItem(position);
              // A tapped directory becomes the current one; inSubDir is recomputed against the
              // root's absolute path, so going back up to the root through ".." clears it.
              if (selected.isDirectory()) {
                currentDirectory = selected;
                inSubDir = !currentDirectory.getAbsolutePath().equals(FPN_DIRECTORY.getAbsolutePath());
                refreshFPList();
              } else {
                // A tapped file is checked and stored, and the options menu is rebuilt so
                // onCreateOptionsMenu keeps the per-file items.
                fpList.setItemChecked(position, true);
                selectedFPFile = selected;
                supportInvalidateOptionsMenu();
              }
            }

          });

      View buttonBar = findViewById(R.id.buttons_bar);
      if (buttonBar != null) {
        buttonBar.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Required by the parent class; nothing to do here.
   */
  @Override
  public void onLoadWidget(View rootView) {
    // Not used by the flight plan manager
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both menuResourceId and FPN_DIRECTORY are assigned before super.onCreate runs.
    if (Build.VERSION.SDK_INT >= 11) {
      menuResourceId = R.menu.manage_fp_menu;
    }
    try {
      FPN_DIRECTORY = FileUtils.getWritableAppDir(this, "flightplans");
    } catch (CannotAccessFileException e) {
      // A failure here is only logged; FPN_DIRECTORY keeps its earlier value.
      Log.e(this, e, "Could not access FlightPlan directory... Things will get messy");
    }
    super.onCreate(savedInstanceState);

    // The plane comes from the "PLANE" extra if present; otherwise the stored planes are scanned
    // for the call sign saved in preferences.
    if (getIntent().hasExtra("PLANE")) {
      currentPlane = getIntent().getExtras().getParcelable("PLANE");
    } else {
      currentPlane = new Plane();
      List<Plane> planes = FAApplication.getSharedDatabase().getPlanes("%");
      SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename),
          Context.MODE_PRIVATE);
      String lastUsedPlaneCallSign = settings.getString(getString(R.string.pref_key_last_used_plane),
          "DEFAULT");
      if ((planes != null) && !planes.isEmpty()) {
        for (Plane plane : planes) {
          // Without a saved call sign the preference reads "DEFAULT" and every plane matches, so
          // the last plane in the list wins; if nothing matches, the empty Plane made above stays.
          if ((plane.getCallSign().equals(lastUsedPlaneCallSign))
              || lastUsedPlaneCallSign.equals("DEFAULT")) {
            currentPlane = plane;
          }
        }
      }
    }
    
    // Any intent carrying an action goes to handleIntentAction, which only acts on ACTION_VIEW.
    if (getIntent().getAction() != null) {
      handleIntentAction(getIntent());
      Analytics.logEvent("flight_plan", "received", "", 0);
    }
    
  }

  /**
   * Imports a plan sent by another app or link: content and file URIs are copied and imported
   * right away, while http and https URIs go to the download task.
   */
  private void handleIntentAction(Intent receivedIntent) {
    String action = receivedIntent.getAction();
    try {
      if (action.equals(Intent.ACTION_VIEW)) {
        String scheme = receivedIntent.getScheme();
        ContentResolver resolver = getContentResolver();
        
        final File tmpDir = FileUtils.getWritableAppDir(this, "temp");
        // The temp file is created before the scheme is checked.
        final File tmpFile = File.createTempFile("tmp", ".fafpln", tmpDir);

        Uri uri = receivedIntent.getData();
        if (scheme.equals("content") || scheme.equals("file")) {
          Log.v(this, "%s intent detected: %s | %s | %s", scheme,
              action, receivedIntent.getDataString(), receivedIntent.getType());
          // The stream is opened and copied on the UI thread before doImportFlightPlan reads the
          // copy.
          InputStream in = resolver.openInputStream(uri);
          StreamUtils.writeStreamToFile(in, tmpFile, true);
          doImportFlightPlan(tmpFile);
          tmpFile.delete();
        } else if (scheme.equals("http") || scheme.equals("https")) {
          DownloadAndImportFlightPlanTask importTask = 
              new DownloadAndImportFlightPlanTask();
          importTask.execute(uri.toString());
        } else {
          String message = String.format("%s got action ACTION_VIEW for unknown scheme %s... Ignoring.", 
              this.getClass().getSimpleName(), scheme);
          Log.e(this, "%s", message);
          // An unknown scheme imports nothing; it is logged and reported as a handled exception.
          CrashHandler.sendHandledException("ERROR_IMPORTING_PLANE", message, new Exception(message));
        }
      }
    } catch (CannotAccessFileException e) {
      Log.e(this, e, "Got %s %s while importing a plane", 
          e.getClass().getSimpleName(), e.getMessage());
      showOkDialog(getString(R.string.import_error), 
          getString(R.string.unable_to_import_flight_plan_error_pcs_pcs, 
              e.getClass().getSimpleName(), e.getMessage()));
    } catch (IOException e) {
      Log.e(this, e, "Got %s %s while importing a plane", 
          e.getClass().getSimpleName(), e.getMessage());
      showOkDialog(getString(R.string.import_error), 
          getString(R.string.unable_to_import_flight_plan_error_pcs_pcs, 
              e.getClass().getSimpleName(), e.getMessage()));
    }
  }
  
  /**
   * Reads one Navigation from the file, then saves it under a name no existing .fpn file uses and
   * refreshes the list.
   */
  private void doImportFlightPlan(final File tmpFile) {
    Navigation navigation = null;
    try {
      FileInputStream fis = new FileInputStream(tmpFile);
      // The file comes from another app or the web: only the classes of a flight plan are read.
      ObjectInputStream ois = new ObjectInputStream(fis) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String name = desc.getName();
          // Only Navigation, Leg and ArrayList may be resolved; any other class descriptor in the
          // stream, such as a field's type, throws InvalidClassException, which the IOException
          // catch below handles.
          if (!name.equals(Navigation.class.getName()) && !name.equals(Leg.class.getName())
              && !name.equals(ArrayList.class.getName())) {
            throw new InvalidClassException(name, "not part of a flight plan");
          }
          return super.resolveClass(desc);
        }
      };
      navigation = (Navigation)ois.readObject();
      ois.close();
    } catch (IOException e) {
      Log.e(this, e, "Got %s (%s) while loading Navigation (%s)... Cancelling.",
          e.getClass().getSimpleName(), e.getMessage(), tmpFile.getAbsolutePath());
      showOkDialog(R.string.fp_edit_title, R.string.fp_edit_error_opening);
      finish();
    } catch (ClassNotFoundException e) {
      Log.e(this, e, "Got %s (%s) while loading Navigation (%s)... This should NOT happen.",
          e.getClass().getSimpleName(), e.getMessage(), tmpFile.getAbsolutePath());
      return;
    }
    if (navigation != null) {
      try {
        File fpDir = FileUtils.getWritableAppDir(this, "flightplans");
        // With "Alps" and "Alps - 1" already saved, the loop tries "Alps", then "Alps - 1", then
        // "Alps - 2", stops at the first free name and leaves it set on navigation.
        int i = 0;
        final String origPlaneName = navigation.getName();
        File navFile;
        // Append " - n" until the name no longer clashes with an existing flight plan
        do {
          final String newPlaneName = origPlaneName + ((i == 0) ? "" : String.format(" - %d", i));
          navFile = new File(fpDir, newPlaneName + ".fpn");
          navigation.setName(newPlaneName);
          i++;
        } while (navFile.exists());
        // The path is rebuilt from the final name, so it equals navFile.
        FileOutputStream fos = new FileOutputStream(fpDir.getAbsolutePath() + "/" +
            navigation.getName() + ".fpn");
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(navigation);
        oos.close();
        fos.flush();
        // The toast shows the name actually used, suffix included.
        Toast.makeText(this, getString(R.string.successfully_imported_flightplan_pcs, navigation.getName()), 
            Toast.LENGTH_SHORT).show();
        refreshFPList();
      } catch (IOException e) {
        Log.e(this, e, "Got %s (%s) while saving navigation...", 
            e.getClass().getSimpleName(), e.getMessage());
      } catch (CannotAccessFileException e) {
        Log.e(this, e, "Got %s (%s) while saving navigation...", 
            e.getClass().getSimpleName(), e.getMessage());
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads on each return to the screen, so changes the editor saved appear without a result
    // callback.
    refreshFPList();
  }

  @SuppressLint("DefaultLocale")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Extras are given the app's class loader so Parcelable types such as Leg can be unparceled.
    if ((data != null) && (data.getExtras() != null)) {
      data.getExtras().setClassLoader(getClassLoader());
    }
    switch (requestCode) {
      case ACT_TARGET_SEL_FP_FOR_IMPORT:
        if (resultCode == Activity.RESULT_OK) {
          Class<? extends FlightPlanLoader> flightPlanLoaderClass = null;
          String filePath = data.getData().getPath();
          String fileName = data.getData().getLastPathSegment();
          String fileExt = null;
          // The extension is lowercased before matching, so "ROUTE.GPX" gives "gpx" and the GPX
          // loader; no extension or an unmatched one starts nothing and is only logged.
          int extIndex = fileName.lastIndexOf(".");
          if (extIndex != -1) {
            fileExt = fileName.substring(extIndex + 1).toLowerCase();
            if (fileExt.equals("nav")) {
              flightPlanLoaderClass = NAV_LOADER_NAVIGATION;
            } else if (fileExt.equals("gpx")) {
              flightPlanLoaderClass = NAV_LOADER_GPX;
            } else if (fileExt.equals("kml")) {
              flightPlanLoaderClass = NAV_LOADER_KML;
            }
          }
          if (flightPlanLoaderClass != null) {
            Intent intent = new Intent(this, flightPlanLoaderClass);
            intent.putExtra("flightplan_path", filePath);
            // The loader gets the picked file's path and answers under ACT_TARGET_IMPORT_FP.
            startActivityForResult(intent, ACT_TARGET_IMPORT_FP);
          }
          Log.v(this, "Selected \"%s\", ext \"%s\".", filePath, fileExt);
        }
        break;
      case ACT_TARGET_IMPORT_FP:
        Log.v(this, "FP imported (%d).", resultCode);
        if (resultCode == Activity.RESULT_OK) {
          data.getExtras().setClassLoader(getClassLoader());
          // The loader returns the legs under "flight_plan" and the source file name under
          // "fp_name", whose extension is stripped: "route.gpx" becomes "route".
          ArrayList<Leg> fp = data.getExtras().getParcelableArrayList("flight_plan");
          String fpName = data.getStringExtra("fp_name");
          if (fpName.lastIndexOf(".") != -1) {
            fpName = fpName.substring(0, fpName.lastIndexOf("."));
          }
          Navigation nav = new Navigation(this);
          nav.setName(fpName);
          nav.setFlightPlan(fp);
          try {
            File fpDir = FileUtils.getWritableAppDir(this, "flightplans");
            // As for a received plan, a name already taken gets " - n" appended.
            for (int i = 1; new File(fpDir, nav.getName() + ".fpn").exists(); i++) {
              nav.setName(String.format("%s - %d", fpName, i));
            }
            FileOutputStream fos = new FileOutputStream(fpDir.getAbsolutePath() + "/" +
                nav.getName() + ".fpn");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(nav);
            oos.close();
            fos.flush();
          } catch (CannotAccessFileException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          refreshFPList();
        } else {
          String message = getString(R.string.msg_import_fp_other_import_error);
          // A loader that failed can give its own text in "status_message"; otherwise a generic
          // message is shown.
          if ((data != null) && data.hasExtra("status_message")) {
            message = data.getStringExtra("status_message");
          }
          String title = getString(R.string.msg_import_fp_error_importing);
          showOkDialog(title, message);
        }
        break;
      case ACT_TARGET_SEL_FILE_FOR_EXPORT:
        if (resultCode == Activity.RESULT_OK) {
          String fileName = data.getData().getPath().trim();
          // The check ignores case, so "trip" becomes "trip.gpx" and "trip.GPX" is kept as is.
          if (!fileName.toLowerCase().endsWith(".gpx")) {
            fileName += ".gpx";
          }
          Log.i(this, "Exporting flight plan \"%s\" to \"%s\"...", 
              selectedFPFile.getName(), fileName);
          Navigation navigation = null;
          try {
            // Reads the selected plan back from disk to get its legs.
            FileInputStream fis = new FileInputStream(selectedFPFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            navigation = (Navigation)ois.readObject();
            ois.close();
          } catch (IOException e) {
            Log.e(this, e, "Got %s (%s) while exporting Navigation (%s)... Cancelling.",
                e.getClass().getSimpleName(), e.getMessage(), selectedFPFile.getAbsolutePath());
            showOkDialog(R.string.fp_edit_title, R.string.fp_edit_error_opening);
            finish();
          } catch (ClassNotFoundException e) {
            Log.e(this, e, "Got %s (%s) while exporting Navigation (%s)... This should NOT happen.",
                e.getClass().getSimpleName(), e.getMessage(), selectedFPFile.getAbsolutePath());
          }
          // Nothing is exported if the plan could not be read.
          if (navigation == null) {
            break;
          }
          // The export service gets the target path, the plan's base name and its legs.
          final Bundle b = new Bundle();
          b.putString(ExportGpxTrackService.EXTRA_FILE_NAME, fileName);
          b.putString(ExportGpxTrackService.EXTRA_FP_NAME, FileUtils.getBaseName(selectedFPFile));
          b.putParcelableArrayList(ExportGpxTrackService.EXTRA_ROUTE,
              navigation.getFlightPlan());
          final Intent expIntent = new Intent(this, ExportGpxTrackService.class);
          expIntent.putExtras(b);
          startService(expIntent);
        } else {
          // Cancelling the picker exports nothing and shows a toast.
          Log.i(this, "User canceled file selection on export... Not exporting.");
          Toast.makeText(this, R.string.no_file_chosen_for_export, Toast.LENGTH_LONG).show();
        }
        break;
      // These codes need no handling here.
      case ACT_TARGET_EXPORT_FP:
        break;
      default:
        break; 
    }
  }

  /**
   * Used below API 11, where actions come from a long-press on a row.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (v.getId() == android.R.id.list) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.edit_delete_ctxt_mnu, menu);
      AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
      // The long-pressed row becomes the selection, and the menu header shows its name without
      // extension.
      selectedFPFile = fpListAdapter.getItem(acmi.position);
      String fName = selectedFPFile.getName();
      if (fName.lastIndexOf(".") > 0) {
        fName = fName.substring(0, fName.lastIndexOf("."));
      }
      menu.setHeaderTitle(fName);
    }
  }

  /**
   * Edit, delete and export act on the row chosen in onCreateContextMenu; other items go to the
   * parent class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.editItemMnu:
        startFPEditor(selectedFPFile);
        break;
      case R.id.deleteItemMnu:
        deleteFP(selectedFPFile);
        break;
      case R.id.export_mnu:
        exportFP(selectedFPFile);
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Rebuilt after each tap on a file through supportInvalidateOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    // Without a selection the per-file items are removed, leaving only the general ones.
    if (selectedFPFile == null) {
      menu.removeItem(R.id.edit_mnu);
      menu.removeItem(R.id.delete_mnu);
      menu.removeItem(R.id.export_mnu);
      menu.removeItem(R.id.share_mnu);
    } else {
      // With a selection, the share item gets a new share intent each time the menu is built,
      // which copies the file again and logs a "shared" event even if nothing is sent.
      final MenuItem item = menu.findItem(R.id.share_mnu);
      if (item != null) {
        try {
          final Intent shareIntent = shareSelectedFpIntent();
          final ShareActionProvider shareActionProvider = 
              (ShareActionProvider) MenuItemCompat.getActionProvider(item);
          shareActionProvider.setShareIntent(shareIntent);
          Analytics.logEvent("flight_plan", "shared", "", 0);
        } catch (CannotAccessFileException e) {
          Log.e(this, e, "Got %s %s while exporting flight plan", 
              e.getClass().getSimpleName(), e.getMessage());
        } catch (IOException e) {
          Log.e(this, e, "Got %s %s while exporting flight plan", 
              e.getClass().getSimpleName(), e.getMessage());
        }
      }
    }
    return true;
  }
  
  /**
   * Makes a copy of the selected plan that another app can read, and an ACTION_SEND intent that
   * points to it.
   */
  private Intent shareSelectedFpIntent() throws CannotAccessFileException, IOException {
    final String fpName = FileUtils.getBaseName(selectedFPFile);
    final File tmpDir = FileUtils.getWritableAppDir(this, "temp");
    final File sharedFile = new File(tmpDir, fpName + ".fafpln");
    // An old file or directory with the same name is removed first, so the copy lands at that
    // exact path.
    if (sharedFile.exists()) {
      if (sharedFile.isDirectory()) {
        FileUtils.deleteDirectory(sharedFile);
      } else {
        sharedFile.delete();
      }
    }
    FileUtils.copyFile(selectedFPFile.getAbsolutePath(), sharedFile.getAbsolutePath());
    sharedFile.setReadable(true, false);

    Uri fileUri = Uri.fromFile(sharedFile);

    Intent intent = new Intent(Intent.ACTION_SEND);
    // Any MIME type, so the chooser lists every app that accepts a shared stream.
    intent.setType("*/*");
    String subject = String.format(getString(R.string.flight_pcs_for_fa), fpName);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    String message = String.format(getString(R.string.flight_pcs_for_fa_details), fpName);
    intent.putExtra(Intent.EXTRA_TEXT, message);
    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
  
    return intent;
  }

  /**
   * Asks before deleting and refreshes the list after a deletion; a null file does nothing.
   */
  private void deleteFP(final File fpFile) {
    if (fpFile != null) {
      String fName = fpFile.getName();
      if (fName.lastIndexOf(".") > 0) {
        fName = fName.substring(0, fName.lastIndexOf("."));
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_Alert);
      // The dialog can't be cancelled by a back press or an outside tap, only by its two buttons.
      builder.setTitle(R.string.app_name)
          .setIcon(R.drawable.icon)
          .setMessage(String.format(getString(R.string.want_to_delete_fp), fName))
          .setCancelable(false)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
              fpFile.delete();
              refreshFPList();
            }
          })
          .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      final AlertDialog alert = builder.create();
      alert.show();
    }
  }

  /**
   * Opens the file picker in the app's writable root, suggesting "<plan>.gpx" and warning before
   * overwriting; the answer arrives under ACT_TARGET_SEL_FILE_FOR_EXPORT.
   */
  private void exportFP(final File fpFile) {
    Log.v(this, "Exporting FP file %s to GPX...", fpFile.getName());
    final String[] GPX_FILE_EXTENSIONS = { "gpx", "GPX" };
    try {
      Intent intent = new Intent(this, FilePickerActivity.class);
      intent.putExtra("PickFileTitle", getResources()
          .getString(R.string.export_fp_to));
      intent.putExtra("AcceptedFileExtensions", GPX_FILE_EXTENSIONS);
      intent.putExtra("ShowExtensions", true);
      intent.putExtra("AllowChangeDir", true);
      intent.putExtra("AllowCancel", true);
      intent.putExtra("AllowNewFile", true);
      intent.putExtra("WarnOnOverWrite", true);
      intent
          .putExtra("FilePath", FileUtils.getWritableAppDir(this, "")
              .getAbsolutePath());
      intent.putExtra("DefaultNewFileName", FileUtils.getBaseName(fpFile) + ".gpx");
      intent.putExtra("NewFileExtension", "gpx");
      startActivityForResult(intent, ACT_TARGET_SEL_FILE_FOR_EXPORT);
    } catch (CannotAccessFileException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears and refills flightPlans from currentDirectory, then notifies the adapter.
   */
  private void refreshFPList() {
    flightPlans.clear();
    final String[] fpExtension = { "fpn" };
    ExtensionFilter extensionFilter = new ExtensionFilter(fpExtension, true);
    // The first call falls back to the root directory.
    if (currentDirectory == null) {
      currentDirectory = FPN_DIRECTORY;
    }
    File[] files = currentDirectory.listFiles(extensionFilter);
    // In a subdirectory the parent is added first, as the way back up.
    if (inSubDir) {
      flightPlans.add(currentDirectory.getParentFile());
    }
    if ((files != null) && (files.length > 0)) {
      for (File f : files) {
        // Hidden and unreadable entries are left out.
        if (!f.isHidden() && f.canRead()) {
          flightPlans.add(f);
        }
      }
      // Sorts only when the directory returned entries.
      Collections.sort(flightPlans, new com.ixvovo.commons.files.FileUtils.StandardFileComparator());
    }
    fpListAdapter.notifyDataSetChanged();
  }

  /**
   * Starts the editor with the plan file (none for a new plan), the current directory and the
   * plane.
   */
  private void startFPEditor(final File flightPlan) {
    Intent intent = new Intent(this, EditFlightPlanActivity.class);
    if (flightPlan != null) {
      // These extra keys must match what the editor reads, spelled as they are here.
      intent.putExtra("FlighPlanFile", flightPlan);
    }
    intent.putExtra("FlighPlanDirectory", currentDirectory.getAbsolutePath());
    if (currentPlane != null) {
      intent.putExtra("PLANE", currentPlane);
    }
    // A negative request code means onActivityResult is not called for this activity; onResume
    // refreshes the list instead.
    startActivityForResult(intent, -1);
  }

  /**
   * The view is not used, so fpAction calls this with null; the picked file comes back under
   * ACT_TARGET_SEL_FP_FOR_IMPORT.
   */
  public void importFP(View view) {
    // Both cases are listed so the picker accepts upper case extensions too.
    final String[] ACCEPTED_NAV_FILE_EXTENSIONS = { "nav", "gpx", "NAV", "GPX" };
    Intent intent = new Intent(this, FilePickerActivity.class);
    intent.putExtra("PickFileTitle", getResources()
        .getString(R.string.select_flight_plan_to_import));
    intent.putExtra("AcceptedFileExtensions", ACCEPTED_NAV_FILE_EXTENSIONS);
    startActivityForResult(intent, ACT_TARGET_SEL_FP_FOR_IMPORT);
  }

  public void createFP(View view) {
    Log.v(this, "Creating flight plan...");
    startFPEditor(null);
    Analytics.logEvent("flight_plan", "created", "", 0);
  }
  
  /**
   * Options menu handler; the per-file actions do nothing while no file is selected, and import
   * and add need no selection.
   */
  public void fpAction(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.edit_mnu:
        if (selectedFPFile != null) {
          startFPEditor(selectedFPFile);
        }
        break;
      case R.id.delete_mnu:
        if (selectedFPFile != null) {
          deleteFP(selectedFPFile);
        }
        break;
      case R.id.export_mnu:
        if (selectedFPFile != null) {
          exportFP(selectedFPFile);
        }
        break;
      case R.id.import_mnu:
        importFP(null);
        break;
      case R.id.add_mnu:
        createFP(null);
        break;
      default: 
    }
  }

}
