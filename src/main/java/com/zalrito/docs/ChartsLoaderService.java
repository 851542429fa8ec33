/*
 * Runs as an IntentService that downloads each pending chart row returned by the database for the
 * current AIRAC cycle date. Each file is fetched with FileDownloader into the app's "documents"
 * directory, and the row's result is written back to the "doc" table. Progress goes to at most one
 * bound client through Messengers. The client registers by sending a message with
 * what=MSG_REGISTER_CLIENT and arg1 holding the action. The continueDownload flag, which the
 * handler sets and the worker loop reads, stops the run between charts.
 */
package com.zalrito.docs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.CannotAccessFileException;
import com.ixvovo.commons.exceptions.StorageFullException;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.AiracCycle;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.http.FileDownloader;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Service to download the airfield charts pending in the database.
 * 
 *
 */
public class ChartsLoaderService
	extends IntentService
	implements FileDownloader.DownloadProgressObserver {

	public final static String DOWNLOAD_STARTED="DownloadStarted";
	public final static String DOWNLOAD_FINISHED="DownloadFinished";
	public final static String DOWNLOAD_STOPPED="DownloadStopped";

	/**
	 * These are the outgoing "what" values. Every outgoing message in this class uses
	 * MSG_TYPE_PROGRESS. Incoming messages instead use what=MSG_REGISTER_CLIENT, which has the
	 * same value, 1.
	 */
	public final static int MSG_TYPE_SYSTEM = 1;
	public final static int MSG_TYPE_PROGRESS = 2;

	public final static int MSG_REGISTER_CLIENT = 1;
	public final static int MSG_UNREGISTER_CLIENT = 2;
	public final static int MSG_STOP_DOWNLOAD = 3;
	/**
	 * These are the arg1 codes of outgoing progress messages. They share numbers with the incoming
	 * action codes above, but they travel in the opposite direction.
	 */
	public final static int MSG_FILE_PROGRESS = 1;
	public final static int MSG_SIZE_PROGRESS = 2;
	public final static int MSG_FAILED_DOWNLOAD = 3;
	public final static int MSG_FINISHED = 4;
	public final static int MSG_ABORTED = 5;
	public final static int MSG_ALERT_USER = 6;

	/**
	 * Static and true while onHandleIntent runs. It is cleared after the cursor is closed and
	 * before the final MSG_FINISHED is sent.
	 */
	public static boolean isRunning=false;
	/**
	 * Holds a single client. While it is null, outgoing messages are dropped with a warning.
	 */
	private Messenger activityMessenger=null;
	/**
	 * Set to false by a stop request or by an aborting error. A stop only takes effect before the
	 * next row, never during the current download.
	 */
	private boolean continueDownload=true;

	/**
	 * The binder of this Messenger is what onBind returns. Its handler receives the client's
	 * register, unregister and stop requests.
	 */
	final Messenger messenger=new Messenger(new IncomingHandler());



	public ChartsLoaderService() {
		super("ChartsLoaderService");
	}



	@Override
	public void downloadUpdate(String filename, int total, int downloaded) {
		messageActivity(MSG_TYPE_PROGRESS, MSG_SIZE_PROGRESS, 0, String.format(getString(R.string.chart_download_size_progress),
			FileUtils.humanReadableByteCount(downloaded),
			FileUtils.humanReadableByteCount(total)));
	}



	@Override
	public IBinder onBind(Intent intent) {
		return(messenger.getBinder());
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		DataHelper db;
		Cursor docsCsr;
		
		isRunning=true;
		db=FAApplication.getSharedDatabase();
		docsCsr=db.getChartsToDownload(AiracCycle.currentAiracCycleDate());
		// When there is nothing to download, the client gets an alert, and execution still reaches
		// the close and the final MSG_FINISHED below.
		if (docsCsr.getCount()==0) {
			messageActivity(MSG_TYPE_PROGRESS, MSG_ALERT_USER, 0, getString(R.string.msg_no_chart_to_download));
		}
		else {
			Log.v(this, "Downloading %d airport charts...", docsCsr.getCount());
			docsCsr.moveToFirst();
			// The loop ends at the end of the cursor or as soon as continueDownload is false.
			while ((!docsCsr.isAfterLast()) && continueDownload) { 
				String countryCode;
				String ptName;
				String docType;
				String fileName;
				String url;
				int errCount;
				Waypoint wpt;
				DocProcessorFactory.DocProcessor docProcessor;
				
				countryCode=docsCsr.getString(docsCsr.getColumnIndexOrThrow("country_code"));
				ptName=docsCsr.getString(docsCsr.getColumnIndexOrThrow("name"));
				docType=docsCsr.getString(docsCsr.getColumnIndexOrThrow("doc_type"));
				errCount=docsCsr.getInt(docsCsr.getColumnIndexOrThrow("error_count"));
				messageActivity(MSG_TYPE_PROGRESS, MSG_FILE_PROGRESS, 0,
					String.format(getString(R.string.getting_chart_for_pcs_pcd_pcd), ptName, docsCsr.getPosition()+1, docsCsr.getCount()));
				wpt=db.getWaypoint(countryCode, ptName);
				docProcessor=DocProcessorFactory.getProcessorFor(wpt);
				fileName=docsCsr.getString(docsCsr.getColumnIndexOrThrow("doc_filename"));
				url=docsCsr.getString(docsCsr.getColumnIndexOrThrow("doc_url"));
				// A row with a null URL, or with no processor for its waypoint, is skipped without
				// updating its record or telling the client.
				if ( (url!=null) && (docProcessor!=null)) {
					try {
						File docsSubdir;
						File docFile;
						String[] allowedContentTypes;
						FileDownloader downloader;
						int response;
						
						docsSubdir=FileUtils.getWritableAppDir(this, "documents");
						docFile=new File(docsSubdir, fileName);
						Log.v(this, "Downloading  %s for %s (file \"%s\" from \"%s\").", docType, ptName, docFile.getAbsolutePath(), url);
						allowedContentTypes=new String[] {
								"application/pdf",
								"image/png",
								"image/jpeg",
						};
						downloader=new FileDownloader(this, this);
						downloader.setAllowedContentTypes(allowedContentTypes);
						// The processor supplies the keystore resource and secret for HTTPS. The
						// processors in this package return NO_KEYSTORE and null.
						response=downloader.httpDownload(url, docFile, docProcessor.getBksSSLKeystoreResId(), docProcessor.getBksSSLKeystoreSecret());
						// Any status other than 200 counts as a failure. The row gets
						// download_result 0 and its error_count is incremented.
						if (response!=HttpURLConnection.HTTP_OK){
							String message;
							
							Log.w(this, "Failed downloading \"%s\" from \"%s\" (err=%d, %s).", 
								docFile.getAbsolutePath(),
								url,
								downloader.getResponse(),
								downloader.getMessage());
							ContentValues updateCv=new ContentValues();
							updateCv.put("download_result", 0);
							updateCv.put("error_count", errCount+1);
							db.updateRecordWithId("doc", docsCsr.getInt(docsCsr.getColumnIndexOrThrow("id_doc")), updateCv);
							message=String.format(getString(R.string.failed_downloading_chart_for_pcs), ptName);
							if (downloader.getMessage()!=null) {
								String errMess;
								// This uses integer division, so 404/100 is 4 and any 4xx is shown
								// as not found. A 500 shows the downloader's own message.
								if ((downloader.getResponse()/100)==4) {
									errMess=getString(R.string.not_found);
								}
								else {
									errMess=downloader.getMessage();
								}
								message=String.format("%s (%s)", message, errMess);
							}
							messageActivity(MSG_TYPE_PROGRESS, MSG_FAILED_DOWNLOAD, 0, message);
						}
						else {
							ContentValues updateCv;
							
							Log.d(this, "Downloaded \"%s\" from \"%s\".", docFile.getAbsolutePath(), url);
							updateCv=new ContentValues();
							// The download date is stored in seconds since the epoch.
							updateCv.put("download_date", System.currentTimeMillis()/1000);
							updateCv.put("download_result", 1);
							// A success resets error_count to zero.
							updateCv.put("error_count", 0);
							db.updateRecordWithId("doc", docsCsr.getInt(docsCsr.getColumnIndexOrThrow("id_doc")), updateCv);
						}
					}
					catch (CannotAccessFileException e) {
						// The run is aborted and MSG_FINISHED is sent here. The final MSG_FINISHED
						// after the loop is still sent as well, so the client receives it twice.
						Log.e(this, e, "Got %s %s while loading map from %s", e.getClass().getSimpleName(), e.getMessage(), url);
						messageActivity(MSG_TYPE_PROGRESS, MSG_ABORTED, 0, String.format(getString(R.string.chart_download_aborted_cannot_create_file), ptName));
						messageActivity(MSG_TYPE_PROGRESS, MSG_FINISHED, 0, null);
						continueDownload=false;
					}
					catch (StorageFullException e) {
						Log.e(this, e, "Got %s %s while loading map from %s", e.getClass().getSimpleName(), e.getMessage(), url);
						messageActivity(MSG_TYPE_PROGRESS, MSG_ABORTED, 0, String.format(getString(R.string.chart_download_aborted_no_room_on_device), ptName));
						messageActivity(MSG_TYPE_PROGRESS, MSG_FINISHED, 0, null);
						continueDownload=false;
					}
					catch (SocketTimeoutException e) {
						// A timeout is reported as a failure of this chart only, and the loop
						// continues. Unlike a non-200 response, the database record is not
						// updated.
						String message;
						
						message=String.format("Got %s %s while loading map from %s", e.getClass().getSimpleName(), e.getMessage(), url);
						Log.e(this, e, message);
						message=String.format(getString(R.string.failed_downloading_chart_for_pcs), ptName);
						message=String.format("%s (%s)", message, getString(R.string.time_out));
						messageActivity(MSG_TYPE_PROGRESS, MSG_FAILED_DOWNLOAD, 0, message);
						continueDownload=true;
					}
					catch (ConnectTimeoutException e) {
						String message;
						
						message=String.format("Got %s %s while loading map from %s", e.getClass().getSimpleName(), e.getMessage(), url);
						Log.e(this, e, message);
						message=String.format(getString(R.string.failed_downloading_chart_for_pcs), ptName);
						message=String.format("%s (%s)", message, getString(R.string.time_out));
						messageActivity(MSG_TYPE_PROGRESS, MSG_FAILED_DOWNLOAD, 0, message);
						continueDownload=true;
					}
					catch (Exception e) {
						String message;
						
						// Any other exception aborts the whole run, is reported to CrashHandler,
						// and also produces the duplicate MSG_FINISHED.
						message=String.format("Got %s %s while loading map from %s", e.getClass().getSimpleName(), e.getMessage(), url);
						Log.e(this, e, "%s", message);
						messageActivity(MSG_TYPE_PROGRESS, MSG_ABORTED, 0, String.format(getString(R.string.chart_download_aborted_unhandled_exception), e.getClass().getSimpleName(), e.getMessage()));
						messageActivity(MSG_TYPE_PROGRESS, MSG_FINISHED, 0, null);
						continueDownload=false;
						CrashHandler.sendHandledException("ERRORS_DOWNLOADING_CHART", message, e);
					}
				}
				// The cursor advances after skipped and failed rows too. Without this, the loop
				// would retry the same row forever.
				docsCsr.moveToNext();
			}
		}
		docsCsr.close();
		isRunning=false;
		messageActivity(MSG_TYPE_PROGRESS, MSG_FINISHED, 0, null);
	}



	/**
	 * Packs the values into a Message with what=type, arg1=msg, arg2=errCode and obj=data. Every
	 * call in this class passes 0 for errCode.
	 */
	private void messageActivity(int type, int msg, int errCode, Object data) {
		if (activityMessenger!=null) {
			try {
				Message message;
				
				message=Message.obtain(null, type, msg, errCode, data);
				activityMessenger.send(message);
			}
			catch (RemoteException e) {
				// The client is dropped after a failed send, so later messages are only logged and
				// not attempted.
				activityMessenger=null;
				Log.e(this, "BroadcastMessage: remote exception [%s]...", e.getMessage());
			}
		}
		else {
			Log.w(this, "Trying to message activity, but activityMessenger is null... Activity won't receive the message.");
		}
	}



	/**
	 * Built with Handler's no-argument constructor, so it runs on the looper of the thread that
	 * created the service. That is not the IntentService worker thread that runs the download
	 * loop.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.v(null, "ChartsLoaderService.IncomingHandler: HandleMessage "+msg.toString());
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// The actual request is chosen by arg1 of a message whose what is
				// MSG_REGISTER_CLIENT.
				switch (msg.arg1) {
				case MSG_REGISTER_CLIENT:
					activityMessenger=msg.replyTo;
					break;

				case MSG_UNREGISTER_CLIENT:
					activityMessenger=null;
					break;

				// Stopping sets the flag and then falls through to Handler.handleMessage, which
				// does nothing unless a subclass overrides it.
				case MSG_STOP_DOWNLOAD:
					continueDownload=false;
					// falls through to the default handling

				default:
					super.handleMessage(msg);
					break;
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

}
