package com.zalrito.db;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.fragments.aip_subsc.PointTypesSubscriptionsFrgmnt;
import com.zalrito.map.airspaces.Airspace;
import com.zalrito.utils.AiracCycle;
import com.zalrito.utils.Constants;
import com.zalrito.utils.FileUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.ixvovo.commons.exceptions.StorageFullException;
import com.ixvovo.commons.http.FileDownloader;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Intent service that will download and load data from the online AIP catalog.
 */
public class AipLoader extends IntentService implements FileDownloader.DownloadProgressObserver {
    /** Send the new status (boolean) to observers */
    public static final String EXTRA_LOADER_IS_RUNNING = "AipLoaderIsRunning";
    /** launch AIP refresh in headless mode */
    public static final String EXTRA_HEADLESS_MODE = "HeadLessMode";

    /** Send latest message from downloader to user (can be notification, dialog or just a toast) */
    public static final String EXTRA_MESSAGE_USER  = "AipMessageUser";
    /** Encode the type of message to broadcast : error or info */
    public static final String EXTRA_MESSAGE_TYPE  = "AipMessageType";
    public static final int MESSAGE_TYPE_TOAST     = 0;
    public static final int MESSAGE_TYPE_DIALOG    = 1;
    public static final int MESSAGE_TYPE_ERROR     = 2;
    /** content of the last error encountered */
    public static final String EXTRA_LAST_ERROR    = "AipError";

	/** Broadcast the currently running action and state (for progress feedback) */
    public static final String  EXTRA_CURRENT_ACTION   = "AipCurrentAction";
    public static final String  EXTRA_CURRENT_PROGRESS = "AipCurrentProgress";

    /** Server URL and files downloaded for AIP data. */
	private static final String   AIP_DATA_BASE_URL      = "http://aipdata.example/community_aip/%s/%s.dat";
    private static final String   AIP_JSON_AIRSPACES_BASE_URL      = "http://aipdata.example/community_aip/%s/airspaces.json";
    /** Lines in the header of AIP files (2 headers plus field names). */
    private static final int      DATA_FILE_HEADER_SIZE  = 3;
	private static final String   AIP_POINTS_FILE        = "points";
	private static final String   AIP_FREQUENCIES_FILE   = "frequencies";
	private static final String   AIP_RUNWAYS_FILE       = "runways";
    private static final String   AIP_AIRSPACES_FILE     = "airspaces";
    private static final String   AIP_AIRSPACE_DETAILS_FILE     = "airspace-details";
	/** Community files are these from the  aip package, region AND country based. */
    private static final String[] COMMUNITY_AIP_FILES    = {
            AIP_POINTS_FILE, AIP_FREQUENCIES_FILE, AIP_RUNWAYS_FILE, AIP_AIRSPACES_FILE, AIP_AIRSPACE_DETAILS_FILE };
    /** Region based are the community files downloaded per subscribed region */
    private static final String[] REGION_BASED_AIP_FILES = { AIP_POINTS_FILE, AIP_FREQUENCIES_FILE, AIP_RUNWAYS_FILE };
    /** Country based are the community files with one specific file per country */
    private static final String[] COUNTRY_BASED_AIP_FILES = { AIP_AIRSPACES_FILE, AIP_AIRSPACE_DETAILS_FILE };

    private static HashMap<DeserializationFeature, Boolean> airspaceDeserialisationFeatures;
    /**
     * Airspaces hashed by one degree tile, keyed by "lat-lon" (filled in {@link #splitAirspaceDetails(File)}).
     */
    private Map<String, List<Airspace>> airspacesByTile = new HashMap<String, List<Airspace>>();
    /** Keep track of what we're doing as AIP progresses */
    private String currentAction;
    private boolean processAirspaces = false;

    /**
     * IntentService handles one intent at a time on its worker thread, so instance fields such as
     * currentAction are not touched concurrently.
     */
    public AipLoader() {
		super("FAAIPLoader");
	}

    /**
     * Called by FileDownloader during httpDownload. It reuses currentAction, which is set before
     * each download starts.
     */
    @Override
    public void downloadUpdate(String url, int total, int read) {
   		String totalStr = FileUtils.humanReadableByteCount(total);
    	String readStr = FileUtils.humanReadableByteCount(read);
    	Intent intent = new Intent();
    	// A non-positive total means the size is unknown, so only the bytes read are shown.
    	intent.putExtra(EXTRA_CURRENT_PROGRESS,  total > 0 ? readStr + "/" + totalStr : readStr);
    	intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
    	localBroadcast(intent);
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(this, "Service starting...");

		// Broadcast that we're running at first
        localBroadcast(EXTRA_LOADER_IS_RUNNING, true);

		SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		String subscs = settings.getString(getString(R.string.pref_key_aip_subscriptions), null);
		String aipFilter = settings.getString(getString(R.string.pref_key_aip_filter), PointTypesSubscriptionsFrgmnt.DEFAULT_FILTER);
        boolean returnCode = true;
        processAirspaces = settings.getBoolean(getString(R.string.pref_key_aip_download_airspaces), true);

        // A null preference means no subscription and leads to the else branch.
        if (subscs != null && subscs.split(";").length > 0) {
            String[] subs = subscs.split(";");
            // Kept outside the try so the catch blocks log the URL that failed. "NONE" means the
            // failure came before any download started.
            String url = "NONE";
            ArrayList<File> aipFiles = new ArrayList<File>();
            try {
                // download all the AIP files
                File tmpDir = FileUtils.getWritableAppDir(this, "temp");
                int nFile = 0;
                HashMap<String, String> countries = new HashMap<String, String>();
                for (String sub : subs) {
                    // The first two characters of a subscription name its country. The map keeps
                    // each country once, so country files are fetched once even when several
                    // regions share it.
                    String country = sub.substring(0, 2);
                    countries.put(country, country);
                    for (String aip : REGION_BASED_AIP_FILES) {
                        nFile++;
                        url = String.format(AIP_DATA_BASE_URL, sub, aip);
                        currentAction = String.format(getString(R.string.downloading_pcs_for_pcs),
                                aip, sub, nFile, COMMUNITY_AIP_FILES.length * subs.length);
                        File aipFile = new File(tmpDir, sub + "_" + aip);

                        Log.i(this, currentAction);
                        localBroadcast(EXTRA_CURRENT_ACTION, currentAction);

                        FileDownloader downloadTask = new FileDownloader(getApplicationContext(), this);
                        downloadTask.httpDownload(url, aipFile);
                        aipFiles.add(aipFile);
                    }
                }
                // Then download the country files
                for (String c : countries.keySet()) {
                    // Download & store all files for each country
                    for (String aip : COUNTRY_BASED_AIP_FILES) {
                        // Both country-based files are airspace files, so with the airspace
                        // preference off this loop downloads nothing.
                        if (processAirspaces || (!aip.equals(AIP_AIRSPACES_FILE) && !aip.equals(AIP_AIRSPACE_DETAILS_FILE))) { // Skip airspaces if NOT needed
                            if (aip.equals(AIP_AIRSPACE_DETAILS_FILE)) {
                                // Airspace details come as JSON from their own per-country URL.
                                // They are stored under the same "<country>_airspace-details" name
                                // pattern that the import step parses.
                                url = String.format(AIP_JSON_AIRSPACES_BASE_URL, c);
                                currentAction = String.format(getString(R.string.downloading_airspace_for_pcs), c);
                            } else {
                                url = String.format(AIP_DATA_BASE_URL, c, aip);
                                currentAction = String.format(getString(R.string.downloading_pcs_for_pcs),
                                        aip, c, nFile, COMMUNITY_AIP_FILES.length * subs.length);
                            }
                            File aipFile = new File(tmpDir, c + "_" + aip);

                            Log.i(this, currentAction);
                            localBroadcast(EXTRA_CURRENT_ACTION, currentAction);

                            FileDownloader downloadTask = new FileDownloader(getApplicationContext(), this);
                            downloadTask.httpDownload(url, aipFile);
                            aipFiles.add(aipFile);
                        }
                    }
                }
            } catch (StorageFullException e) {
                e.printStackTrace();
                Log.e(this, "Got %s (%s) while downloading AIP file %s", e.getClass().getSimpleName(), e.getMessage(), url);
                returnCode = false;
                File faDir = new File(FileUtils.getAppDirPath(this, null));
                String message = String.format(getString(R.string.msg_format_no_space_lef_on_storage), faDir.getParent());
                localBroadcast(EXTRA_MESSAGE_USER, message + "\n" + getString(R.string.aip_refresh_aborted));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(this, "Got %s (%s) while downloading AIP file %s", e.getClass().getSimpleName(), e.getMessage(), url);
                returnCode = false;
                String message = getString(R.string.error_downloading_data);
                localBroadcast(EXTRA_MESSAGE_USER, message + "\n" + getString(R.string.aip_refresh_aborted));
            }
            // if all is good, now process files to airspaces / frequencies / runways. Do it in a transaction so that
            // if ANY file fail to be processed, we do NOT update anything in the DB :)
            localBroadcast(EXTRA_CURRENT_PROGRESS, "");

            // Now if everything is good, we process the downloaded files to refresh the DB
            if (returnCode)
                processFiles(aipFiles, aipFilter);
        } else {
            localBroadcast(EXTRA_MESSAGE_USER, getString(R.string.no_aip_subscription));
            Log.e(this, "Launched AIP refresh, but no subscriptions defined... Aborting");
        }

        // Broadcast that we're done now !
        localBroadcast(EXTRA_LOADER_IS_RUNNING, false);
        Log.v(this, "Done !");
	}

    private void processFiles(ArrayList<File> aipFiles, String aipFilter) {
        DataHelper db = FAApplication.getSharedDatabase();
        // Everything up to setTransactionSuccessful is one transaction. endTransaction runs in
        // finally on every path, and success is marked only after every file and the tile store
        // have completed.
        db.beginTransaction();
        // Mark all old objects for deletion. The ones in our files mill be kept
        db.markAipDataForDelete();
        // so now we can import all the files we downloaded in the previous loop
        int nbPoints = 0;
        int nbFreqs = 0;
        int nbRunways = 0;
        int nbAirspaces = 0;
        String currentFile = "";
        String region = "";
        String aipDataType = "";
        try {
            int nFile = 0;
            for (File aipFile : aipFiles) {
                nFile++;
                currentFile = aipFile.getAbsolutePath();
                aipDataType = aipFile.getName().split("_")[1];
                region = aipFile.getName().split("_")[0];
                currentAction = String.format(getString(R.string.processing_pcs_for_pcs),
                        aipDataType, region, nFile, aipFiles.size());
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
                intent.putExtra(EXTRA_CURRENT_PROGRESS, "");
                localBroadcast(intent);

                // The order of these tests relies on the names not containing each other.
                // "airspace-details" does not contain "airspaces", so details files reach the last
                // branch.
                if (aipFile.getName().contains(AIP_POINTS_FILE))
                    nbPoints += importPoints(aipFile, aipFilter, db);
                else if (aipFile.getName().contains(AIP_FREQUENCIES_FILE))
                    nbFreqs += importData(aipFile, db, "frequency");
                else if (aipFile.getName().contains(AIP_RUNWAYS_FILE))
                    nbRunways += importData(aipFile, db, "runway");
                else if (aipFile.getName().contains(AIP_AIRSPACES_FILE))
                    nbAirspaces += importData(aipFile, db, "airspace");
                    // JSON version of airspaces is split into tiles instead of being imported in the DB
                else if (aipFile.getName().contains(AIP_AIRSPACE_DETAILS_FILE))
                    splitAirspaceDetails(aipFile);

                // Now delete the downloaded file
                aipFile.delete();
            }
            // Store all airspaces in tiles
            currentAction = String.format(getString(R.string.storing_airspace_details));
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
            intent.putExtra(EXTRA_CURRENT_PROGRESS, "");
            localBroadcast(intent);
            // Tile files are written outside the database, so they are replaced at this point
            // whether or not the commit below follows.
            storeAirspaceTiles();

            // This runs inside the transaction and before it is marked successful, so it only
            // takes effect together with the rest of the import.
            db.deleteDeletedAipData();
            db.setTransactionSuccessful();

            SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The last-update cycle and time are saved only after a successful import. A failed
            // run leaves the previous values.
            editor.putString(getString(R.string.pref_key_last_aip_update_airac), AiracCycle.currentAiracCycle());
            editor.putLong(getString(R.string.pref_key_last_aip_update_date), System.currentTimeMillis());
            editor.apply();

            Intent statusIntent = new Intent();
            // Airspace-details files are not counted. The four numbers are points, frequencies,
            // runways and airspaces, in that order.
            String statusMess = String.format(getString(R.string.successful_aip_import), nbPoints, nbFreqs, nbRunways, nbAirspaces);
            statusIntent.putExtra(EXTRA_MESSAGE_USER, statusMess);
            statusIntent.putExtra(EXTRA_MESSAGE_TYPE, AipLoader.MESSAGE_TYPE_TOAST);
            localBroadcast(statusIntent);
        } catch (IOException e) {
            String message = String.format(getString(R.string.msg_format_cannotopenfile), currentFile);
            localBroadcast(EXTRA_MESSAGE_USER, message + "\n" + getString(R.string.aip_refresh_aborted));
            Log.e(this, e, "Got %s %s while processing AIP files", e.getClass().getSimpleName(), e.getMessage());
        } catch (InvalidRecordException e) {
            String message = String.format(getString(R.string.error_importing_pcs_for_pcs), aipDataType, region);
            localBroadcast(EXTRA_MESSAGE_USER, message + "\n" + getString(R.string.aip_refresh_aborted));
            Log.e(this, e, "Got %s %s while processing AIP files", e.getClass().getSimpleName(), e.getMessage());
        } catch (SQLiteException e) {
            String message = getString(R.string.wrong_aip_file_format_check_wifi);
            localBroadcast(EXTRA_MESSAGE_USER, message + "\n" + getString(R.string.aip_refresh_aborted));
            Log.e(this, e, "Got %s %s while processing AIP files", e.getClass().getSimpleName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Broadcasts the intent as is. It will be tagged as a LocalBroadcast and with the appropriate action from the invoking class.
     */
    private void localBroadcast(Intent intent) {
        LocalBroadcastManager broadcastMngr = LocalBroadcastManager.getInstance(this);
        // Every broadcast carries this class name as its action. Receivers register for that
        // action and tell messages apart by their extras.
        intent.setAction(getClass().getName());
        broadcastMngr.sendBroadcast(intent);
    }

    /**
     * Broadcast the new status of the AIP loader. Observers of the local broadcast listeing on the
     * {@link #EXTRA_LOADER_IS_RUNNING} extra will receive the status.
     */
    private void localBroadcast(String extra, boolean value) {
        Intent intent = new Intent();
        intent.putExtra(extra, value);
        localBroadcast(intent);
    }

    /**
     * Broadcast a feedback string with the appropriate extra code.
     * Observers of the local broadcast listeing on the {@link #EXTRA_CURRENT_ACTION} extra will receive the status.
     */
    private void localBroadcast(String extra, String value) {
        Intent intent = new Intent();
        intent.putExtra(extra, value);
        localBroadcast(intent);
    }

    /**
     * Import points from a single {@code aipFile} into the database. Points NOT matching the given {@code aipFilter} will be ignored.
     *
     * @param aipFile The file to process
     * @param aipFilter the filter string holding the point types to import (e.g. "AF.AD").
     * @param writableDb the wriatble database to import points in
     * @return the number of points imported
     */
    private int importPoints(File aipFile, String aipFilter, DataHelper writableDb) throws IOException, InvalidRecordException {
        int nbInserted = 0;
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(aipFile), "UTF-8"));
        // Skipping to the end makes the reader count line breaks. The count includes the three
        // header lines and later serves as the progress denominator.
        lnr.skip(Long.MAX_VALUE);
        int nbLines = lnr.getLineNumber();
        // A file that is empty or holds only its header lines imports nothing and returns 0.
        if (nbLines > DATA_FILE_HEADER_SIZE) {
            // The counting reader is at end of file, so it is closed and the file reopened to read
            // from the first line.
            lnr.close();
            LineNumberReader dataReader = new LineNumberReader(new InputStreamReader(new FileInputStream(aipFile), "UTF-8"));
            // skip header, remember first line for validity date
            int nbDone = 0;
            String line;
            line = dataReader.readLine();
            String[] parts = line.split(" ");
            // The first header line needs at least two space-separated words, or this index fails.
            String version = parts[parts.length - 2];
            line = dataReader.readLine(); // skip 2 to get field names from the desired 3rd header
            line = dataReader.readLine(); // line with field names
            String[] objFields = line.split("\\t"); // will be used to create the objects later on
            boolean excludeUnidentified = false;
            if (aipFilter.contains("EXCL_NON_ICAO")) excludeUnidentified = true;
            // field to do filtering on : type (mandatory), icao_aiport (optional)
            int typeField = ArrayUtils.indexOf(objFields, "type");
            int icaoAirportField = ArrayUtils.indexOf(objFields, "icao_aiport");

            // Both the "type" and "icao_aiport" columns must be present in the field-name line. If
            // either is missing the loop body never runs and the file imports nothing.
            while ((line = dataReader.readLine()) != null && typeField >= 0 && icaoAirportField >= 0) {
                String[] fields = line.split("\\t");
                nbDone++;
                if (nbDone % 100 == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
                    // After 500 rows of a 1003-line file this shows "50%". Because header lines
                    // are counted, the value stays slightly under 100.
                    intent.putExtra(EXTRA_CURRENT_PROGRESS, String.format("%.0f%%", (float) nbDone / nbLines * 100f));
                    localBroadcast(intent);
                }
                // do the filtering
                if (typeField >= fields.length || !aipFilter.contains(fields[typeField])) continue;
                // skip airports with no ICAO if they've asked for it
                if (fields[typeField].equals("AF.AD") && icaoAirportField != -1 && excludeUnidentified && icaoAirportField < fields.length && fields[icaoAirportField].equals("0"))
                    continue;
                // create the content values to insert
                ContentValues cv = new ContentValues();
                // Columns map by position to the field names, so extra trailing values are dropped
                // and short rows set only their leading columns. Each row goes in with deleted =
                // 0, the counterpart of the mark set at the start of processFiles.
                for (int i=0; i<objFields.length && i<fields.length; i++) {
                    cv.put(objFields[i], fields[i]);
                    cv.put("deleted", 0);
                    cv.put("source", "COMMAIP");
                }
                if (writableDb.insertOrUpdate("point", cv) != 0) nbInserted++;
            }
            
            dataReader.close();
            Log.i(this, "Imported points from %s (%d lines,  %d inserted, %d lines).", aipFile.getName(), nbDone, nbInserted, nbLines);
        } else { // file has NO entries
            lnr.close();
        }
        return nbInserted;
    }

    /**
     * Import raw data from an AIP datafile {@code aipFile} to database table {@code tableName}.
     *
     * @param aipFile the file to process
     * @param writableDb the writable database to import records in
     * @param tableName the destination table
     * @return the number of records inserted.
     */
    private int importData(File aipFile, DataHelper writableDb, String tableName) throws IOException, InvalidRecordException {
        int nbInserted = 0;
        // Other data files are decoded as ISO-8859-1, unlike points files, which are read as
        // UTF-8.
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(aipFile), "iso8859-1"));
        lnr.skip(Long.MAX_VALUE);
        int nbLines = lnr.getLineNumber();
        if (nbLines > DATA_FILE_HEADER_SIZE) {
            lnr.close();
            LineNumberReader dataReader = new LineNumberReader(new InputStreamReader(new FileInputStream(aipFile), "iso8859-1"));
            // skip header, remember first line for validity date
            String line;
            int nbDone = 0;
            line = dataReader.readLine();
            String[] parts = line.split(" ");
            String version = parts[parts.length - 2];
            dataReader.readLine(); // skip 2 lines to get field names from the desired 3rd header
            line = dataReader.readLine(); // line with field names
            String[] objFields = line.split("\\t"); // will be used to create the objects later on
            while ((line = dataReader.readLine()) != null) {
                // Values are stored in tab delimited fields
                String[] fields = line.split("\\t");
                nbDone++;
                // send progress every 100 record to avoid overloading the UI thread
                if (nbDone % 100 == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
                    intent.putExtra(EXTRA_CURRENT_PROGRESS, String.format("%.0f%%", (float) nbDone / nbLines * 100f));
                    localBroadcast(intent);
                }
                ContentValues cv = new ContentValues();
                // Same positional mapping as for points. Rows are not filtered here.
                for (int i=0; i<objFields.length && i<fields.length; i++) {
                    cv.put(objFields[i], fields[i]);
                    cv.put("deleted", 0);
                    cv.put("source", "COMMAIP");
                }
                if (writableDb.insertOrUpdate(tableName, cv) != 0) {
                    nbInserted++;
                }
            }
            dataReader.close();
            // Ignored rows are those for which insertOrUpdate returned 0.
            Log.i(this, "Imported %d records to %s (%d ignored).", nbInserted, tableName, nbDone - nbInserted);
            return nbInserted;
        } 
        lnr.close();
        return nbInserted;
    }

    /**
     * Split airspaces from a JSON file into one degree tiles
     * @param aipFile the json file to process
     */
    private void splitAirspaceDetails(File aipFile) throws IOException {
        Log.v(this, "Spliting JSON airspaces from %s...", aipFile.getName());
        try {
            long start;
            start = System.currentTimeMillis();
            FileInputStream fis = new FileInputStream(aipFile);
            StringBuffer fileContent = new StringBuffer("");
            System.gc();
            byte[] buffer = new byte[1024];
            int n = 0;
            while ((n=fis.read(buffer)) != -1)
            {
                fileContent.append(new String(buffer, 0, n));
            }
            fis.close();
            // The feature map is static and built once per process. Later runs reuse it.
            if (airspaceDeserialisationFeatures == null) {
                airspaceDeserialisationFeatures = new HashMap<DeserializationFeature, Boolean>();
                airspaceDeserialisationFeatures.put(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                airspaceDeserialisationFeatures.put(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                airspaceDeserialisationFeatures.put(DeserializationFeature.UNWRAP_ROOT_VALUE, false);
            }
            ArrayList<Airspace> airspaces = JsonUtils.convertJsonToCollection(fileContent.toString(),
                    Airspace.class, airspaceDeserialisationFeatures, "yyyy/dd/MM", Constants.JSON_TIME_ZONE);
            Log.i(this, "Read %d combined airspaces in %.2fs... Splitting.", airspaces.size(),
                    (System.currentTimeMillis() - start) / 1000.0);
            // split all airspaces and hash them into tiles. If airspace is LARGER than tile size, then add it to
            // all the tiles it spreads over !
            int nbDone = 0;
            int idx = 0;
            int total = airspaces.size();
            start = System.currentTimeMillis();
            for (Airspace a : airspaces) {
                idx++;
                // Skip if too high
                if (!a.getAltBottomUnit().equals("FL") || a.getAltBottom() < 100) {
                    Log.v(this, "Adding airspace %s (%s, #%d) to degree tiles :", a.getName(), a.getCategory(), a.getId());
                    // Tiles only cover valid coordinates
                    int southTile = Math.max(-90, (int) Math.floor(a.getSouth()));
                    int northTile = Math.min(90, (int) Math.floor(a.getNorth()));
                    int westTile = Math.max(-180, (int) Math.floor(a.getWest()));
                    int eastTile = Math.min(180, (int) Math.floor(a.getEast()));
                    for (int lat=southTile; lat<=northTile; lat++) {
                        for (int lon=westTile; lon<=eastTile; lon++) {
                            Log.v(this, "  -> adding to %d° / %d°", lat, lon);
                            // Keys pad each degree to width three including the sign, so lat 45 /
                            // lon -2 gives "045--02" and lat -5 / lon 12 gives "-05-012". Anything
                            // that reads the tile files must build their names the same way.
                            String key = String.format("%03d-%03d", lat, lon);
                            List<Airspace> tileList = airspacesByTile.get(key);
                            if (tileList == null) {
                                tileList = new ArrayList<Airspace>();
                                airspacesByTile.put(key, tileList);
                            }
                            tileList.add(a);
                        }
                    }
                    // send progress every 50 record to avoid overloading the UI thread
                    nbDone++;
                    if (nbDone % 50 == 0 || idx == airspaces.size()) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
                        String progress = String.format("%.0f%%", (float) nbDone / total * 100f);
                        intent.putExtra(EXTRA_CURRENT_PROGRESS, progress);
                        localBroadcast(intent);
                        Log.d(this, "%s -> done %d/%d (%s) in %.2fs...", currentAction, nbDone, total, progress, (System.currentTimeMillis() - start) / 1000.0);
                    }
                } else { // airspace too high
                    Log.i(this, "Skipping airspace #%d %s [above %s%d %s, category %s]...", a.getId(), a.getName(),
                            a.getAltBottomUnit().equals("FL") ? "FL" : "",
                            a.getAltBottom(),
                            a.getAltBottomUnit().equals("FL") ? "" : a.getAltBottomUnit() + " " + a.getAltBottomReference(),
                            a.getCategory());
                }
            }
            // After the loop idx always equals the list size, even for an empty list, so this
            // final 100% update is always sent. The in-loop percentages divide by all airspaces,
            // skipped ones included, and can stop short of 100.
            if (nbDone % 50 == 0 || idx == airspaces.size()) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
                String progress = String.format("%.0f%%", 100f);
                intent.putExtra(EXTRA_CURRENT_PROGRESS, progress);
                localBroadcast(intent);
                Log.d(this, "%s -> done %d/%d (%s) in %.2fs...", currentAction, nbDone, total, progress, (System.currentTimeMillis() - start) / 1000.0);
            }
            Log.i(this, "Hashed %d airspaces in %.2fs (retained %d).",
                    airspaces.size(), (System.currentTimeMillis() - start) / 1000.0, nbDone);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Store new {@link Airspace} lists in their one degree wide tiles.
     * Those tiles are stored using a serializable object dumped into a file named <strong>airspaces_&lt;latTile&gt;-&lt;lonTile&gt;.obj"</strong>
     * in the private <strong>airspaces</strong> directory. If the file already exists, it will be overwritten.
     */
    private void storeAirspaceTiles() throws IOException {
        // First, delete all previous files in the destination directory to save storage space ...
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CURRENT_ACTION, getString(R.string.deleting_airspace_details));
        File airspaceDir = FileUtils.getPrivateWritableDir(this, "airspaces");
        int airspaceFiles = airspaceDir.listFiles().length;
        FileUtils.deleteDirectory(airspaceDir, true);
        Log.v(this, "Deleted %d airspace files (remain %d)", airspaceFiles, airspaceDir.listFiles().length);
        String progress = "";
        intent.putExtra(EXTRA_CURRENT_PROGRESS, progress);
        localBroadcast(intent);
        // then proceed to tile save
        Set<String> tile_keys = airspacesByTile.keySet();
        long start = System.currentTimeMillis();
        int nbTileSaved = 0;
        for (String key : tile_keys) {
            try {
                long startTile = System.currentTimeMillis();
                List<Airspace> airspaces = airspacesByTile.get(key);
                String fileName = String.format("airspaces_%s.obj", key);
                airspaceDir = FileUtils.getPrivateWritableDir(this, "airspaces");
                File file  = new File(airspaceDir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                // Each tile is one serialized list of Airspace objects. Reading a tile back needs
                // a compatible Airspace class.
                os.writeObject(airspaces);
                os.close();
                fos.close();

                nbTileSaved++;
                Log.d(this, "Saved airspace list for %s (#%d) in %dms (%d airspaces)",
                        key, nbTileSaved, System.currentTimeMillis() - startTile, airspaces.size());
                // Send feed back to the user about progress
                intent = new Intent();
                intent.putExtra(EXTRA_CURRENT_ACTION, currentAction);
                // With 3 of 12 tiles saved this shows "25%".
                progress = String.format("%.0f%%", (float) nbTileSaved / tile_keys.size() * 100f);
                intent.putExtra(EXTRA_CURRENT_PROGRESS, progress);
                localBroadcast(intent);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        Log.i(this, "Saved %d airspace list in %.2fs", nbTileSaved, (System.currentTimeMillis() - start) / 1000.0);
    }
}
