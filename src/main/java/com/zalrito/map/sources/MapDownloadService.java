/*
 * Downloads a map archive and installs it into the app's private map store. onStartCommand reads
 * the map record named by the intent extra, and startDownload hands its URL to the system
 * DownloadManager and marks the record DOWNLOADING. The receiver registered in onCreate matches
 * each finished download id back to a map record. On success a PostProcessor thread moves the
 * archive, unzips it, renames the single extracted entry to fa_map_<fa_id>, writes a JSON copy of
 * the record and marks it AVAILABLE. Progress and errors reach the UI through local broadcasts
 * whose action is this class's name.
 */
package com.zalrito.map.sources;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.utils.Constants;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class MapDownloadService extends Service {

    /**
     * Extra keys used in local broadcasts: the progress extra always carries boolean true, and the
     * error extra carries a user-facing message string.
     */
    public static final String BROADCAST_PROGRESS = "BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "BROADCAST_ERROR";

    /**
     * Intent extra holding the map record id that onStartCommand looks up; when it is absent the
     * lookup uses -1.
     */
    public static final String KEY_MAP_ID = "MAP_ID";

    /**
     * Characters that Uri.encode leaves as they are when startDownload escapes the source URL, so
     * separators such as "/", ":" and "?" and existing "%" escapes survive, while spaces and other
     * characters are percent-encoded.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * One id shared by every post-processing notification, so maps processed at the same time
     * update a single notification instead of stacking several.
     */
    private static final int PROCESS_NOTIFICATION_ID = 1001;

    /**
     * Shared application database, set in onCreate; the receiver, startDownload and PostProcessor
     * all read and write map rows through it.
     */
    DataHelper db;

    /**
     * Gets completion broadcasts for any DownloadManager download, so it first looks the id up
     * with db.getDownloadingMap; ids with no matching row are ignored.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if the broadcast message is for our enqueued download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Cursor mapCsr = db.getDownloadingMap(referenceId);
            MapDirectory directory;
            if (mapCsr != null && mapCsr.getCount() > 0) {
                mapCsr.moveToFirst();
                // The row is copied into a MapDirectory so the cursor can be closed before the
                // slower DownloadManager query.
                directory = new MapDirectory(mapCsr);
                mapCsr.close();
                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(referenceId);
                // ACTION_DOWNLOAD_COMPLETE is also sent for failed downloads, so the real outcome
                // is read from DownloadManager; only STATUS_SUCCESSFUL leads to post-processing.
                Cursor c = downloadManager.query(query);
                if(c.moveToFirst()){
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if(DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
                        // COLUMN_LOCAL_FILENAME is the downloaded file's path on disk;
                        // PostProcessor moves the file from this path.
                        String downloaded = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        directory.setPath(downloaded);
                        directory.setDownloadId(referenceId);
                        directory.setDirectoryStatus(MapDirectory.Status.DOWNLOADING);
                        Log.v(MapDownloadService.this, "Download complete & successful (map %s/%s)...", directory.getGroupName(), directory.getName());

                        // Runs on its own thread because onReceive runs on the main thread and
                        // moving and unzipping a map there would block it.
                        PostProcessor postProcessor = new PostProcessor(directory);
                        postProcessor.start();
                    } else {
                        String status;
                        switch (c.getInt(columnIndex)) {
                            case DownloadManager.STATUS_FAILED:
                                int error = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                String message = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                status = String.format("FAILED (error %d, %s)", error, message);
                                // A failed download deletes the map record, then the UI gets the
                                // reason code and optional description; ", " is added only when a
                                // description exists, so reason 404 with a null description
                                // formats error_pcdpcs with 404 and an empty string.
                                db.deleteRecordWithId("map", directory.getId());
                                String broadcastMsg = getString(R.string.sorry_error_downloading_map);
                                broadcastMsg += " " + String.format(getString(R.string.error_pcdpcs), error, message == null ? "" : (", " + message));
                                localBroadcast(BROADCAST_ERROR, broadcastMsg);
                                break;
                            // Paused, pending, running and other statuses are only logged; the map
                            // record is left unchanged.
                            case DownloadManager.STATUS_PAUSED:
                                status = "PAUSED";
                                break;
                            case DownloadManager.STATUS_PENDING:
                                status = "PENDING";
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                status = "RUNNING";
                                break;
                            default:
                                status = "OTHER";
                                break;
                        }
                        Log.w(MapDownloadService.this, "Download completed with status %s", status);
                    }
                }
                c.close();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays not sticky unless a download is actually started, so the system only recreates the
        // service while a download was enqueued.
        int mode = START_NOT_STICKY;
        if (intent != null) {
            Log.v(this, "onStart command received...");
            long id = intent.getLongExtra(KEY_MAP_ID, -1);
            Cursor c = db.getMap(id);
            // An unknown id is reported as a handled exception, the UI gets a generic error, and
            // the service stops itself.
            if (c.getCount() == 0) {
                String errMess = String.format("%s: Got empty map cursor for map is %d... Aborting.", getClass().getSimpleName(), id);
                Log.e(this, errMess);
                CrashHandler.sendHandledException("MAP_DOWNLOAD_ERROR", errMess, new InvalidRecordException(errMess));
                String broadcastMsg = getString(R.string.sorry_error_downloading_map);
                localBroadcast(BROADCAST_ERROR, broadcastMsg);
                stopSelf();
            } else {
                c.moveToFirst();
                MapDirectory directory = new MapDirectory(c);
                c.close();
                startDownload(directory);
                mode = START_STICKY;
            }
        } else {
            // A null intent, as when the system restarts a sticky service, makes the service stop
            // itself.
            stopSelf();
        }
        return mode;
    }

    private void startDownload(MapDirectory directory) {
        String mapName = directory.getName();
        String mapUrl = directory.getSourceUrl();
        String[] urlElems = mapUrl.split("/");
        String mapFile = urlElems[urlElems.length - 1];
        Log.v(this, "Loading map \"%s\"", mapName);

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        String urlEncoded = Uri.encode(mapUrl, ALLOWED_URI_CHARS);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlEncoded));
        request.setTitle(String.format(getString(R.string.downloading_map_pcs), mapName));
        // Restricted to Wi-Fi, so on other networks the request stays queued in DownloadManager.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // setNotificationVisibility exists only from API 11 (HONEYCOMB).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        // The returned id is what the completion receiver later gets; saving it on the record with
        // DOWNLOADING status lets the receiver find this map.
        long downloadId = downloadManager.enqueue(request);

        Log.i(this, "Started download #%d of %s (%s)...", downloadId, mapFile, mapUrl);
        directory.setDownloadId(downloadId);
        directory.setDirectoryStatus(MapDirectory.Status.DOWNLOADING);
        ContentValues cv = directory.getRecord();
        db.updateRecordWithId("map", directory.getId(), cv);

        localBroadcast(BROADCAST_PROGRESS, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(this, "Created...");
        db = FAApplication.getSharedDatabase();
        // Registered once for the service's life; several queued maps share the same receiver
        // instance.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; completions that arrive while the service is
        // not running are not handled here.
        unregisterReceiver(downloadCompleteReceiver);
        super.onDestroy();
    }

    /**
     * Worker that installs one downloaded archive, working on its own MapDirectory copy and
     * writing each status change back to the database.
     */
    private class PostProcessor extends Thread {

        private MapDirectory directory;

        private PostProcessor(MapDirectory directory) {
            this.directory = directory;
        }

        @Override
        public void run() {
            // start measures the total time; stage is reset after each step so every step logs its
            // own duration in seconds.
            long start = System.currentTimeMillis();
            long stage = start;
            Log.v(this, "Starting post processing of %s/%s (fa_id #%d)", directory.getGroupName(), directory.getName(), directory.getFaId());
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            try {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(MapDownloadService.this);
                builder
                        .setSmallIcon(android.R.drawable.ic_popup_sync)
                        .setContentTitle(getString(R.string.processing_map))
                        .setContentText(getString(R.string.map_being_processed));
                builder.setAutoCancel(true);
                notificationManager.notify(PROCESS_NOTIFICATION_ID, builder.build());

                // Marked PROCESSING before any file work; the count of PROCESSING rows later
                // decides whether the shared notification may be cancelled.
                directory.setDirectoryStatus(MapDirectory.Status.PROCESSING);
                ContentValues cv = directory.getRecord();
                db.updateRecordWithId("map", directory.getId(), cv);
                localBroadcast(BROADCAST_PROGRESS, true);


                String mapUrl = directory.getSourceUrl();
                String[] urlElems = mapUrl.split("/");
                String mapFile = urlElems[urlElems.length - 1];

                // The archive is moved from the download location into the private .map_store
                // directory under its URL file name, and the path is updated so later steps use
                // the new location.
                File mapsDirectory = FileUtils.getWritableAppDir(MapDownloadService.this, ".map_store");
                String destination = mapsDirectory.getAbsolutePath() + "/" + mapFile;
                Log.v(this, "Will move download %s -> %s...", directory.getPath(), destination);
                FileUtils.moveFile(directory.getPath(), destination);
                directory.setPath(destination);
                File storeDir = FileUtils.getWritableAppDir(MapDownloadService.this, ".map_store");
                // Scratch directory tmp_map_<fa_id> is cleared, whether a leftover file or
                // directory, and recreated empty, so the entry count after unzipping sees only
                // this archive's content.
                File tmpDir = new File(storeDir, "tmp_map_" + directory.getFaId());
                if (tmpDir.exists()) {
                    if (tmpDir.isFile()) {
                        boolean deleted = tmpDir.delete();
                        if (!deleted) {
                            Log.e(this, "Could not delete temp file (%s)...", tmpDir.getAbsolutePath());
                        }
                    } else {
                        FileUtils.deleteDirectory(tmpDir);
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                tmpDir.mkdir();
                long time = System.currentTimeMillis() - stage;
                Log.d(this, "  -> %-30s : %6.1fs", "created temp directory", ((float)time) / 1000.0f);
                stage = System.currentTimeMillis();

                File zipFile = new File(directory.getPath());
                FileUtils.unzip(zipFile, tmpDir);
                time = System.currentTimeMillis() - stage;
                Log.d(this, "  -> %-30s : %6.1fs", "unzipped map", ((float)time) / 1000.0f);
                stage = System.currentTimeMillis();
                // The archive must unpack to exactly one top-level entry, which becomes
                // fa_map_<fa_id> in the store; zero entries, several entries or an unreadable
                // directory take the failure branch below.
                if (tmpDir.listFiles() != null && tmpDir.listFiles().length == 1) {
                    File unzippedMap = tmpDir.listFiles()[0];
                    File newPath = new File(storeDir.getAbsolutePath() + "/" + "fa_map_" + directory.getFaId());
                    //noinspection ResultOfMethodCallIgnored
                    unzippedMap.renameTo(newPath);
                    time = System.currentTimeMillis() - stage;
                    Log.d(this, "  -> %-30s : %6.1fs", "moved map", ((float)time) / 1000.0f);
                    stage = System.currentTimeMillis();

                    time = System.currentTimeMillis() - stage;
                    Log.d(this, "  -> %-30s : %6.1fs", "saved map to db", ((float)time) / 1000.0f);
                    stage = System.currentTimeMillis();

                    directory.setPath(newPath.getAbsolutePath());
                    String[] args = {"PROCESSING"};
                    // Counts rows still PROCESSING, this one included; with two maps processing
                    // the count is 2 and the notification stays for the other one, with one it is
                    // cancelled.
                    Cursor c = db.getMaps("directory_status = ?", args);
                    if (c != null && c.getCount() <= 1) {
                        notificationManager.cancel(PROCESS_NOTIFICATION_ID);
                    }
                    if (c != null) {
                        c.close();
                    }

                    directory.setPath(newPath.getAbsolutePath());
                    // Final state: AVAILABLE, active, with the current time as download date,
                    // saved before the UI is told.
                    directory.setDirectoryStatus(MapDirectory.Status.AVAILABLE);
                    directory.setActive(true);
                    directory.setDownloadDate(System.currentTimeMillis());
                    cv = directory.getRecord();
                    db.updateRecordWithId("map", directory.getId(), cv);
                    db.packMaps();
                    localBroadcast(BROADCAST_PROGRESS, true);
                    time = System.currentTimeMillis() - stage;
                    Log.d(this, "  -> %-30s : %6.1fs", "notified the user", ((float)time) / 1000.0f);
                    stage = System.currentTimeMillis();

                    // JSON copy of the record is written next to the map folder as
                    // fa_map_<fa_id>.json, dates formatted as "yyyy/dd/MM" in
                    // Constants.JSON_TIME_ZONE.
                    String json = JsonUtils.convertObjectToJson(directory, null, "yyyy/dd/MM", Constants.JSON_TIME_ZONE, "UTF-8");
                    File jsonFile = new File(storeDir.getAbsolutePath() + "/" + "fa_map_" + directory.getFaId() + ".json");
                    OutputStream os = new FileOutputStream(jsonFile);
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    osw.write(json);
                    osw.flush();
                    osw.close();
                    os.close();

                    // The archive is deleted only after the JSON is written; a failed delete is
                    // only logged, and File.delete removes the scratch directory only if it is
                    // empty.
                    boolean deleted = zipFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    tmpDir.delete();
                    time = System.currentTimeMillis() - stage;
                    Log.d(this, "  -> %-30s : %6.1fs", "deleted zip file", ((float)time) / 1000.0f);

                    time = System.currentTimeMillis() - start;
                    Log.i(this, "Post processing of %s/%s (fa_id #%d) done : %6.1fs", directory.getGroupName(), directory.getName(), directory.getFaId(), ((float)time) / 1000.0f);
                    if (deleted) {
                        Log.v(this, "Successfully deleted ZIP file %s...", zipFile.getAbsolutePath());
                    } else {
                        Log.e(this, "Could not delete ZIP file %s... Ignoring.", zipFile.getAbsolutePath());
                    }
                } else {
                    // Failure path: the map record is deleted, the user gets an error, the
                    // notification is cancelled and the bad archive is reported with its map name
                    // and path.
                    db.deleteRecordWithId("map", directory.getId());
                    localBroadcast(BROADCAST_ERROR, getString(R.string.sorry_error_downloading_map_looking_into_it));
                    notificationManager.cancel(PROCESS_NOTIFICATION_ID);

                    String message = String.format("File did not unzip right (%s)... Ignoring.", zipFile.getAbsolutePath());
                    Log.e(this, message);
                    CrashHandler.addExtraData("MAP", directory.getName());
                    CrashHandler.addExtraData("FILE", directory.getPath());
                    CrashHandler.sendHandledException("POST_PROC_MAP", message, new IOException());
                }
            } catch (CannotAccessFileException e) {
                // Only logged: the record stays PROCESSING and the notification is left shown.
                Log.e(this, "Could not create private store directory... This should not happen.");
            } catch (IOException e) {
                // An IOException from moving, unzipping or writing the JSON deletes the record,
                // informs the UI, cancels the notification and reports the exception with the map
                // name and path.
                db.deleteRecordWithId("map", directory.getId());
                localBroadcast(BROADCAST_ERROR, getString(R.string.sorry_error_downloading_map_looking_into_it));
                notificationManager.cancel(PROCESS_NOTIFICATION_ID);

                String message = String.format("Got %s %s while unzipping...", e.getClass().getSimpleName(), e.getMessage());
                CrashHandler.addExtraData("MAP", directory.getName());
                CrashHandler.addExtraData("FILE", directory.getPath());
                CrashHandler.sendHandledException("POST_PROC_MAP", message, e);
                Log.e(this, e, message);
            }
        }
    }

    /**
     * Every broadcast uses this class's name as its action, so listeners filter on that action and
     * tell progress from error by the extra key.
     */
    private void localBroadcast(Intent intent) {
        LocalBroadcastManager broadcastMngr = LocalBroadcastManager.getInstance(this);
        intent.setAction(getClass().getName());
        broadcastMngr.sendBroadcast(intent);
    }

    private void localBroadcast(String extra, boolean value) {
        Intent intent = new Intent();
        intent.putExtra(extra, value);
        localBroadcast(intent);
    }

    private void localBroadcast(String extra, String value) {
        Intent intent = new Intent();
        intent.putExtra(extra, value);
        localBroadcast(intent);
    }

}
