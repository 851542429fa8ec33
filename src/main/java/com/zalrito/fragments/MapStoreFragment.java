/*
 * Shows a downloadable map catalogue fetched as JSON in the background and groups it by group name
 * in an expandable list. Its adapter calls downloadMap and deleteMap. A download first removes any
 * stored map with the same fa_id, files and rows, then stores the new record and starts
 * MapDownloadService with its row id. A confirmed delete runs in the background and removes the
 * DownloadManager entry, the map files, the cached JSON description and the row. Local broadcasts
 * from the service refresh the list and surface errors. Both background tasks share progressDlg,
 * and onDestroy dismisses it.
 */
package com.zalrito.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.adapters.MapStoreAdapter;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapDownloadService;
import com.zalrito.utils.Constants;
import com.zalrito.utils.FileUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.dialogs.ActionDialogBuilder;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.http.HttpRequest;
import com.ixvovo.commons.http.HttpResult;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that display map stores and lets the user download and delete maps.
 * @see DownloadManager
 */
public class MapStoreFragment extends IBSFragment {
    /* ------------------------------------------------------
     * A T T R I B U T E S
     * ------------------------------------------------------ */

    private MapStoreAdapter adapter;
    /**
     * Holds the entries of the last listing that was parsed.
     */
    private ArrayList<MapDirectory> directories;
    /**
     * Shared by both background tasks: each creates its own dialog here and sets the field to null
     * after dismissing it.
     */
    private ProgressDialog progressDlg;
    /**
     * Set in onViewCreated before the listing loads, and read from the delete task's background
     * thread.
     */
    private DataHelper db;

    /**
     * Listens for local broadcasts whose action is MapDownloadService's class name. It is
     * registered in onViewCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshing the rows makes status changes made by the service visible. The adapter
            // stays null until the listing has loaded.
            if (intent.getAction().equals(MapDownloadService.class.getName()) && adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                Log.e(MapStoreFragment.this, "Received unexpected message with action %s... Ignored."
                        , intent.getAction());
            }

            /* Check if we have any error message to handle */
            if (intent.getAction().equals(MapDownloadService.class.getName()) &&
                    intent.hasExtra("BROADCAST_ERROR")) {
                String message = intent.getStringExtra("BROADCAST_ERROR");

                // While visible and attached, the error goes in a dialog over the activity.
                // Otherwise a toast on the application context is used, since that needs no
                // activity.
                if (isVisible() && !isDetached()) {
                    /* Display the error in a dialog */
                    SimpleMessageDialog.show(getActivity(), R.drawable.icon,
                            getString(R.string.error_downloading_map), message, getString(R.string.ok));
                }
                else {
                    /* Display the error in a toast */
                    Toast.makeText(FAApplication.getSharedContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        };
    };

    /* ------------------------------------------------------
     * L I F E C Y C L E
     * ------------------------------------------------------ */

    @Override
    public int getLayoutId() {
        return R.layout.expandable_list;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        db = FAApplication.getSharedDatabase();
        MapListLoaderAsyncTask mapsLoader = new MapListLoaderAsyncTask();
        // The listing is fetched again each time the view is created.
        mapsLoader.execute();

        // Uses the activity's LocalBroadcastManager, paired with the unregistration in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter(MapDownloadService.class.getName()));
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the fragment is destroyed, for example mid-task, is
        // dismissed here so its window does not outlive the fragment.
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
            progressDlg = null;
        }

        super.onDestroy();
    }

    /* ------------------------------------------------------
     * P U B L I C   M E T H O D S
     * ------------------------------------------------------ */

    public void terminate() {
        // This method's name is passed as a string to the error dialog's action button in
        // MapListLoaderAsyncTask, so renaming it means updating that string.
        getActivity().finish();
    }

    public void downloadMap(MapDirectory mapDirectory) {
        Log.v(this,
                "Map %s/%s (%s) selected for download (%s)...",
                mapDirectory.getGroupName(), mapDirectory.getName(),
                mapDirectory.getSourceType().asString(), mapDirectory.getSourceUrl());

        // The status is set before getRecord so the stored row carries SELECTED.
        mapDirectory.setDirectoryStatus(MapDirectory.Status.SELECTED);
        ContentValues cv = mapDirectory.getRecord();

        try {
            /*  See if we have another layer and delete it, if so  */
            String faId = Long.toString(mapDirectory.getFaId());
            String[] args = {faId};

            // Every stored row with this fa_id is replaced. Its file or directory is removed if
            // possible, then the row is deleted. Unlike DeleteMapAsyncTask, this runs on the UI
            // thread and leaves DownloadManager entries alone.
            Cursor existing = db.getMaps("fa_id = ?", args);
            if (existing != null && existing.getCount() > 0) {
                existing.moveToFirst();
                while (!existing.isAfterLast()) {
                    MapDirectory toDelete = new MapDirectory(existing);
                    Log.i(this, "  -> Deleting map %s/%s (%s)...",
                            toDelete.getGroupName(), toDelete.getName(), toDelete.getPath());
                    // Empty paths and the root path are never passed to deletion.
                    if (toDelete.getPath() != null && !toDelete.getPath().isEmpty() &&
                            !toDelete.getPath().equals("/")) {
                        File toDeleteFile = new File(toDelete.getPath());
                        // A missing or unwritable file is skipped, but its row is still deleted
                        // below.
                        if (toDeleteFile.exists() && toDeleteFile.canWrite()) {
                            if (toDeleteFile.isDirectory()) FileUtils.deleteDirectory(toDeleteFile);
                            else toDeleteFile.delete();
                        }
                    }
                    db.deleteRecordWithId("map", toDelete.getId());
                    existing.moveToNext();
                }
            }

            /* Insert the map source configuration for future download */
            long mapId = db.insertOrUpdate("map", cv);
            Log.v(this, "Map directory stored for loading (id=%d)...", mapId);

            /*  Initiate the map download if not done, this starts the service as well  */
            Intent intent = new Intent(getActivity(), MapDownloadService.class);
            intent.putExtra("MAP_ID", mapId);
            // startService creates the service if it is not running and delivers this intent to
            // it.
            getActivity().startService(intent);
        } catch (InvalidRecordException e) {
            Log.e(this, "");
        }

        // The adapter exists by now, because this method is reached from the adapter built after
        // the listing loaded.
        adapter.notifyDataSetChanged();
    }

    public void deleteMap(MapDirectory mapDirectory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Custom_Theme_App_Dialog_Alert);

        // The dialog names the map as group/name, for example "Europe/France".
        String mapName = String.format("%s/%s", mapDirectory.getGroupName(),
                mapDirectory.getName());
        String message = String.format(getString(R.string.sure_want_to_delete_map_pcs),
                mapName);

        builder.setTitle(R.string.delete_map)
                .setIcon(R.drawable.icon)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion starts only from the positive button; the negative
                                // button just closes the dialog.
                                AsyncTask<MapDirectory, Integer, Boolean> deleteMapTask =
                                        new DeleteMapAsyncTask();
                                deleteMapTask.execute(mapDirectory);
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        builder.show();
    }

    /** ---------------------------------------------------
     * I N N E R   C L A S S E S
     * --------------------------------------------------- */

    private class MapListLoaderAsyncTask extends AsyncTask<Void, Integer, HttpResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDlg = new ProgressDialog(getActivity());
            // Not cancelable, so the user waits until the listing arrives or fails.
            progressDlg.setCancelable(false);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setTitle(R.string.getting_maps_listing);
            progressDlg.show();
        }

        @Override
        protected HttpResult doInBackground(Void... params) {
            return HttpRequest.get("http://maps.example/maps.json", null, null);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog if showing
            if (progressDlg != null && progressDlg.isShowing() && !getActivity().isFinishing())
                progressDlg.dismiss();
            progressDlg = null;

            // Process the maps JSON
            boolean loadFailed;
            String errorMessage = null;
            // Only a response with no exception and status 200 is parsed. Anything else goes to
            // the "could not get" branch.
            if (!result.hasException() && result.getStatusCode() == 200) {
                try {
                    // Properties in the JSON that MapDirectory does not declare are ignored
                    // instead of failing the parse.
                    Map<DeserializationFeature, Boolean> deserializations = new HashMap<>();
                    deserializations.put(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    directories = JsonUtils.convertJsonToCollection(result.getContentAsString(),
                            MapDirectory.class, deserializations,
                            "yyyy/dd/MM", Constants.JSON_TIME_ZONE);
                    loadFailed = false;
                    Log.v(this, "Got %d map sources...", directories.size());

                    // Display the list
                    LinkedHashMap<String, List<MapDirectory>> maps = new LinkedHashMap<>();
                    // Consecutive entries with the same group name are collected, and a group is
                    // stored when the name changes. For groups A, A, B, A, the map first gets
                    // A=[a1,a2] and then B=[b1], and the last A=[a3] replaces the first A list.
                    // The LinkedHashMap keeps A in first position, so entries must arrive grouped.
                    String groupName = null;
                    List<MapDirectory> groupMaps = null;

                    for (MapDirectory map : directories) {
                        if (groupName != null && !map.getGroupName().equals(groupName)) {
                            maps.put(groupName, groupMaps);
                            groupMaps = null;
                        }
                        if (groupMaps == null) groupMaps = new ArrayList<>();
                        groupName = map.getGroupName();
                        groupMaps.add(map);
                    }

                    // Stores the last group after the loop. An empty listing leaves groupMaps null
                    // and gives an empty map.
                    if (groupMaps != null) maps.put(groupName, groupMaps);
                    adapter = new MapStoreAdapter(maps, MapStoreFragment.this);
                    ExpandableListView listView =
                            (ExpandableListView) getView().findViewById(R.id.expandable_list);
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    Log.e(MapStoreFragment.this, e,
                            "Got %s %s while deserializing JSON for maps directory...\n" +
                                    "----------------------- JSON -----------------------\n" +
                                    "%s\n" +
                                    "-------------------- END OF JSON -------------------",
                            e.getClass().getSimpleName(), e.getMessage(),
                            result.getContentAsString());
                    loadFailed = true;
                    // The message is only looked up while the fragment is attached, since
                    // getString needs a context.
                    if (getActivity() != null && !isDetached())
                        errorMessage = getString(R.string.error_processing_maps_listing);
                }
            } else {
                loadFailed = true;
                if (getActivity() != null && !isDetached())
                    errorMessage = FAApplication.getSharedContext().getString(
                            R.string.could_not_get_maps_listing);
            }

            /* Gets out of here if we got a problem */
            if (loadFailed && getActivity() != null && !isDetached()) {
                ActionDialogBuilder builder = new ActionDialogBuilder(getActivity());
                builder.setIcon(R.drawable.icon)
                        .setTitle(R.string.unable_to_get_maps_listing)
                        .setMessage(errorMessage)
                        .setActionButton(R.string.ok, MapStoreFragment.this, "terminate");
                builder.show();
            }
        }
    }

    private class DeleteMapAsyncTask extends AsyncTask<MapDirectory, Integer, Boolean> {
        private DownloadManager downloadManager;
        private String mapStorePath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resolved in onPreExecute on the UI thread, where the activity is reachable, and then
            // used by doInBackground.
            downloadManager = (DownloadManager) getActivity()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // Directory holding the cached map descriptions that are deleted per map below.
            mapStorePath = FileUtils.getAppDirPath(getActivity(), ".map_store");
            // Show a progress dialog
            progressDlg = new ProgressDialog(getActivity());
            progressDlg.setCancelable(false);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setTitle(R.string.deleting_map);
            progressDlg.show();
        }

        @Override
        protected Boolean doInBackground(MapDirectory... params) {
            for (MapDirectory mapDirectory : params) {
                Log.v(this,
                        "Map %s/%s (%s) will be deleted (%s)...",
                        mapDirectory.getGroupName(), mapDirectory.getName(),
                        mapDirectory.getSourceType().asString(), mapDirectory.getSourceUrl());
                mapDirectory.getRecord();
                String faId = Long.toString(mapDirectory.getFaId());
                String[] args = {faId};

                /*  Get the maps to delete */
                Cursor existing = db.getMaps("fa_id = ?", args);
                if (existing != null && existing.getCount() > 0) {
                    /*  Delete each matching map  */
                    existing.moveToFirst();
                    while (!existing.isAfterLast()) {
                        MapDirectory toDelete = new MapDirectory(existing);
                        Log.i(this, "  -> Deleting map %s/%s (%s)...",
                                toDelete.getGroupName(), toDelete.getName(), toDelete.getPath());

                        // Remove the download from the DownloadManager
                        if (toDelete.getDownloadId() != 0) {
                            downloadManager.remove(toDelete.getDownloadId());
                        }

                        // Delete the map directory and/or file
                        if (toDelete.getPath() != null && !toDelete.getPath().isEmpty() &&
                                !toDelete.getPath().equals("/")) {
                            File toDeleteFile = new File(toDelete.getPath());
                            if (toDeleteFile.exists() && toDeleteFile.canWrite()) {
                                if (toDeleteFile.isDirectory())
                                    FileUtils.deleteDirectory(toDeleteFile);
                                else toDeleteFile.delete();
                            }
                        }

                        // Delete the map description cached file
                        File jsonFile = new File(
                                mapStorePath + "/fa_map_" + toDelete.getFaId() + ".json");
                        if (jsonFile.exists() && jsonFile.canWrite()) jsonFile.delete();

                        // And finally the database
                        db.deleteRecordWithId("map", toDelete.getId());
                        existing.moveToNext();
                    }
                }
            }
            // The result is always true, whatever happened to individual maps.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The list is refreshed once, after all matching rows have been removed.
            adapter.notifyDataSetChanged();

            // Dismiss the progress dialog if showing
            if (progressDlg != null && progressDlg.isShowing() && !getActivity().isFinishing())
                progressDlg.dismiss();
            progressDlg = null;
        }
    }
}
