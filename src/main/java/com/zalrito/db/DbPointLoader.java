/*
 * Imports user waypoints from a delimited text file into the shared database's point table on the
 * service's worker thread. onHandleIntent checks the file named in the start intent's extras, then
 * importFile counts the lines, maps header names to column indexes through getFieldMap, and
 * inserts one record per data line inside a single transaction. Progress goes to an ongoing
 * notification updated at most once per interval, and failures go to an error notification. Each
 * notification cancels the other, and results are also sent as a local broadcast.
 */
package com.zalrito.db;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalrito.ControlActivity;
import com.zalrito.FAApplication;
import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class DbPointLoader extends IntentService {

	/**
	 * Extras read from the start intent: the file path, default values for country_code and type
	 * when the header lacks those columns, and the field separator, which falls back to a tab.
	 */
	public static final String FILEPATH_KEY = "filepath";
	public static final String DEFAULT_COUNTRY_KEY = "default_country";
	public static final String DEFAULT_PT_TYPE_KEY = "default_pt_type";
    public static final String FIELD_SEPARATOR_KEY = "field_separator";
	public static final String FILE_TYPE_KEY = "file_type";
	
	/**
	 * Extras of the local broadcast: the done extra carries true after the loop finishes, and the
	 * error extra carries the error details text.
	 */
	public static final String EXTRA_IMPORT_ERROR =  "user_waypoint_import_error";
	public static final String EXTRA_IMPORT_DONE =  "user_waypoint_import_done";
	
	/**
	 * Milliseconds, compared with System.currentTimeMillis, between progress notification updates.
	 */
	private static final long NOTIFICATION_UPDATE_INTERVAL = 1000;

    private static final int PROGRESS_NOTIFICATION = R.string.import_service_notification_ticker;
    private static final int ERROR_NOTIFICATION = R.string.import_service_error_notification_ticker;

	/**
	 * Fetched lazily from FAApplication.getSharedDatabase by whichever of getFieldMap or
	 * importFile runs first.
	 */
	private DataHelper dbHelper = null;
	
	private Notification progressNotification = null;
	
	 // Define the Handler that receives messages from the import service thread
    private final Handler handler = new Handler() {
    	// The handler is created while the service is constructed, which happens on the main
    	// thread, so the toast runs there rather than on the worker thread; arg1 carries the
    	// number of saved records.
    	@Override
        public void handleMessage(Message msg) {

    		Toast.makeText(getApplicationContext(), String.format(getString(R.string.import_done_format), msg.arg1), Toast.LENGTH_LONG).show();
			
    	}
	};
    
	public DbPointLoader() {
		super("FAPointLoader");
	}

	/**
	 * An intent without extras does nothing; a path that is not a readable regular file gets an
	 * error notification and broadcast instead of an import.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.v(this, "Service starting...");
		
		final Bundle options = intent.getExtras();

		if (options != null) {

			final File file = new File(options.getString(FILEPATH_KEY));

			if (!file.isFile())
				notifyError(R.string.import_file_open_error, R.string.import_file_is_not_file);
			else if (!file.canRead())
				notifyError(R.string.import_file_open_error, R.string.import_cannot_read_error);
			else {
				// The import runs on the service worker thread, so onHandleIntent returns only
				// once the import has finished.
				importFile(file, options);
			}
		}
	}
	
	private void importFile(File file, Bundle options){

		String fieldSeparator = options.getString(FIELD_SEPARATOR_KEY);

		if (fieldSeparator == null) fieldSeparator = "\t"; //Default field separator

		// split and replaceAll treat the separator as a regular expression, so a tab, given or
		// defaulted, is rewritten to its pattern form; any other separator must already be a valid
		// pattern.
		if (fieldSeparator == null || fieldSeparator.equals("\t")) fieldSeparator = "\\t";

		String defaultCountry = options.getString(DEFAULT_COUNTRY_KEY);
		String defaultPtType = options.getString(DEFAULT_PT_TYPE_KEY);

		Log.v(this, "Importing point file \"%s\".", ((file != null) ? file.getAbsolutePath() : "NULL_FILE"));

		int nbInserted = 0;
		int nbDone = 0;
		int nbLines;

		try {
			LineNumberReader lReader = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

			// The first pass only counts lines. The count includes the header, as does
			// lineReader.getLineNumber, which is later used as the done value, so both progress
			// numbers agree.
			lReader.skip(Long.MAX_VALUE);
			nbLines = lReader.getLineNumber();
			lReader.close();

			LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

			String line = lineReader.readLine();

			// Null means the header lacks name, lat or lon; getFieldMap has already posted the
			// error, so no data line is read.
			ContentValues fieldMap = getFieldMap(line, fieldSeparator);

			if (fieldMap != null) {

				// Cleared so that a failure before the first data line is read reports no line
				// text instead of the header.
				line = null; //for error reporting pupose
				ContentValues record = null;

				try {

					long lastNotificationUpdate = -1, currentTime;

					if(dbHelper == null) dbHelper = FAApplication.getSharedDatabase();

					// All inserts share one transaction; setTransactionSuccessful is reached only
					// after the last line, and the catch block ends the transaction without it.
					dbHelper.beginTransaction();

					while ((line = lineReader.readLine()) != null) {

						nbDone ++;

						//Try to detect commented lines.
						String trimedLine = line.replaceAll(" ", "");
						// Removing spaces and separators turns a line of only blanks and
						// separators into an empty string, which is skipped. For example, " #
						// note" becomes "#note" and counts as a comment. Skipped lines still
						// increment nbDone.
						trimedLine = trimedLine.replaceAll(fieldSeparator, "");

						if (trimedLine.isEmpty() || trimedLine.startsWith("#") || trimedLine.startsWith("//")) {
							Log.v(this, "Skipping line %d (comment)...", nbDone);
							continue;
						}

						// A negative limit keeps trailing empty fields, so a row whose last
						// columns are empty still yields one entry per column.
						String[] fields = line.split(fieldSeparator, -1);

						// Check if we must update the notification
						currentTime = System.currentTimeMillis();
						// lastNotificationUpdate starts at -1, so the first data line always
						// updates the notification.
						if (currentTime > lastNotificationUpdate + NOTIFICATION_UPDATE_INTERVAL) {

							Log.d(this, "Notifying done:%d/total:%d [inserted %d].",  nbDone, nbLines, nbInserted);
							notifyProgress(R.string.import_running_notification_title, nbLines, lineReader.getLineNumber(), nbInserted);

							lastNotificationUpdate = currentTime; // reset notification time
						} else {
							Log.v(this, "Importing line %d/%d [inserted %d].", nbDone, nbLines, nbInserted);
						}

						// Only columns the header mapped to an index other than -1 are copied. A
						// row shorter than a mapped index throws, which ends the whole import in
						// the catch block.
						record = dbHelper.getEmptyRecord("point");

						for(Map.Entry<String, Object> entry : record.valueSet()){

							final String key = entry.getKey();

							if (fieldMap.containsKey(key) && fieldMap.getAsInteger(key) != -1){

								String value = fields[fieldMap.getAsInteger(key)];
								record.put(key, value);
							}
						}

						// The default applies only when the header has no country_code column; a
						// header with the column but an empty cell keeps the empty string.
						if((!fieldMap.containsKey("country_code") || fieldMap.getAsInteger("country_code") == -1)
								&& defaultCountry != null){

							record.put("country_code", defaultCountry);
						}

						if((!fieldMap.containsKey("type") || fieldMap.getAsInteger("type") == -1)
								&& defaultPtType != null){

							record.put("type", defaultPtType);
						}

						record.put("source", "USER");

						Log.v(this, "Importing record %s", record.toString());

						// A -1 result skips this line only; the loop goes on.
						if(dbHelper.insertOrUpdate("point", record) != -1){

							nbInserted ++;
						}
						else Log.w(this, "Unable to save record [%s]... Skipping.", line);
					}

					dbHelper.setTransactionSuccessful();
					dbHelper.endTransaction();

					lineReader.close();

					// Passing done equal to total makes notifyProgress remove the progress
					// notification and show the completion toast.
					notifyProgress(R.string.import_done_notification_title, nbLines,
															nbLines,
															nbInserted);

					localBroadcast(EXTRA_IMPORT_DONE, true);

				} catch (Exception e) {

					e.printStackTrace();

					if (dbHelper != null && dbHelper.inTransaction()) {

						dbHelper.endTransaction();
					}

					Log.e(this, "%s exception while importing file %s : %s\n\tLine %d -> %s\n\tRecord -> %s",
							e.getClass().getSimpleName(), ((file != null) ? file.getAbsolutePath() : "NULL_FILE"), e.getMessage(),
							(lineReader != null ? lineReader.getLineNumber() : 0), line, (record != null ? record.toString() : "NULL_RECORD"));

					String errorMessage = getString(R.string.error_pcs_importing_user_waypoints);

					if (lineReader != null) {

						// The message resource has a placeholder that receives the "at line" text
						// for the reader's current line number, which counts the header.
						errorMessage = String.format(errorMessage, String.format(getString(R.string.at_line_pcd), lineReader.getLineNumber()));
					}

					if (e.getMessage() != null) {

						errorMessage += "\n" + String.format(getString(R.string.error_is_pcs_msg_pcs), e.getClass().getSimpleName(), e.getMessage());
					}

					if (line != null) {

						errorMessage += "\n" + String.format(getString(R.string.line_is_pcs), line);
					}

					notifyError(getString(R.string.import_service_error_notification_ticker), errorMessage);
				}
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			// Reached for I/O failures while counting lines or reading the header; later ones go
			// to the inner handler.
			notifyError(R.string.import_file_open_error, R.string.import_file_io_error);
			e.printStackTrace();
		}
	}

	/**
	 * Maps each point column from getEmptyRecord to the index of the header field with exactly
	 * that name, or -1. For the header "name\tlat\tlon", name maps to 0, lat to 1, lon to 2, and
	 * every other column to -1. An empty file gives a null line and fails the name/lat/lon check.
	 */
	private ContentValues getFieldMap(String line, String separator){

		if(dbHelper == null) dbHelper = FAApplication.getSharedDatabase();

		ContentValues record = dbHelper.getEmptyRecord("point");

		String[] items = line == null ? new String[0] : line.split(separator);

		for (Map.Entry<String, Object> entry : record.valueSet()) {
			// Each column's value is replaced by an Integer index. Matching is exact, so case and
			// surrounding spaces must agree.
			record.put(entry.getKey(), ArrayUtils.indexOf(items, entry.getKey()));
		}

		if (record.getAsInteger("name") < 0 || record.getAsInteger("lat") < 0   || record.getAsInteger("lon") < 0){

			notifyError(R.string.import_file_format_error, R.string.import_missing_key_error);

			Log.e(this, "Incorect native file header (missing %s%s%s):\n-> %s",
					record.getAsInteger("name") < 0 ? "name ":"",
					record.getAsInteger("lat") < 0 ? "lat ":"",
					record.getAsInteger("lon") < 0 ? "lon":"", line);

			record = null;
		}

		return record;
	}

	/**
	 * Posts an auto-cancelling error notification that opens ControlActivity, then broadcasts the
	 * details. A null title or null details show as empty text.
	 */
	private void notifyError(String title, String details){

		String serviceName = Context.NOTIFICATION_SERVICE;

		NotificationManager notificationMngr = (NotificationManager) getSystemService(serviceName);

		CharSequence tickerText = getString(R.string.import_service_error_notification_ticker);

		Notification notification = new Notification(R.drawable.stat_notify_sync_error, tickerText, System.currentTimeMillis());

		Context context = getApplicationContext();
		CharSequence contentTitle = title == null ? "" : title;
		CharSequence contentText = details == null ? "" : details;

		Intent nIntent = new Intent(this, ControlActivity.class);

		nIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// String resource ids double as notification ids, so each kind of notification occupies
		// one slot and replaces its earlier copy.
		notificationMngr.cancel(R.string.import_service_notification_ticker);

		notificationMngr.notify(R.string.import_service_error_notification_ticker, notification);
		
		localBroadcast(EXTRA_IMPORT_ERROR, details);
	}
	
	private void notifyError(int titleId, int detailsId){
		
		String title = getString(titleId);
		String details = getString(detailsId);
		title = title == null ? "" : title;
		
		notifyError(title, details);
	}

	/**
	 * Refreshes the bar and the three counts. When done equals total, the notification is
	 * cancelled and the handler shows the toast instead.
	 */
	private void notifyProgress(String title, int total, int done, int good) {

		String serviceName = Context.NOTIFICATION_SERVICE;

		NotificationManager notificationMngr = (NotificationManager) getSystemService(serviceName);

		// The progress notification is built once and then reused for each update
		if(progressNotification == null){

			CharSequence tickerText = getString(R.string.import_service_notification_ticker);

			progressNotification = new Notification(R.drawable.notify_process_anim, tickerText, System.currentTimeMillis());

			progressNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			progressNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			Intent nIntent = new Intent(this, ControlActivity.class);

			nIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.import_notification);

			progressNotification.contentView = contentView;
			progressNotification.contentIntent = contentIntent;
		}

		progressNotification.contentView.setProgressBar(R.id.import_progress_bar, total, done, false);
		progressNotification.contentView.setTextViewText(R.id.import_title, title);
		progressNotification.contentView.setTextViewText(R.id.import_left_txt, String.format(getString(R.string.import_points_nb_records_format), total));
		progressNotification.contentView.setTextViewText(R.id.import_center_txt, String.format(getString(R.string.import_points_nb_done_format), done));
		progressNotification.contentView.setTextViewText(R.id.import_right_txt, String.format(getString(R.string.import_points_nb_good_format), good));
		
		notificationMngr.cancel(R.string.import_service_error_notification_ticker);

		if (done == total) {

			notificationMngr.cancel(R.string.import_service_notification_ticker);

			Message msg = handler.obtainMessage();
			msg.arg1 = good;

			handler.sendMessage(msg);
		}
		else notificationMngr.notify(R.string.import_service_notification_ticker, progressNotification);
	}

	private void notifyProgress(int titleId, int total, int done, int good) {

		String title = getString(titleId);
		if (title == null) title = "";

		notifyProgress(title, total, done, good);
	}
	
	/**
	 * Each broadcast uses this class's name as its action, so receivers register for that action
	 * and tell results apart by extra.
	 */
	private void localBroadcast(Intent intent){
		
		LocalBroadcastManager broadcastMngr = LocalBroadcastManager.getInstance(this);;
		
		intent.setAction(getClass().getName());
		broadcastMngr.sendBroadcast(intent);
	}
	
	private void localBroadcast(String extra, boolean value){
		
		Intent intent = new Intent();
		intent.putExtra(extra, value);
		
		localBroadcast(intent);
	}
	
	private void localBroadcast(String extra, String value){
		
		Intent intent = new Intent();
		intent.putExtra(extra, value);
		
		localBroadcast(intent);
	}

}
