/*
 * Chooses and runs the background tasks that fetch NOTAMs for a list of FIR codes. The factory
 * always returns the one concrete processor, whatever the country. The abstract task shows a
 * progress dialog, walks the FIRs in order and calls processFir for each, then reports the outcome
 * to an observer. The concrete processor posts a form to the NOTAM server for one FIR and saves
 * the HTML to a temp file. It then splits that file into one text file per airfield or FIR in the
 * documents folder.
 */
package com.zalrito.docs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotamProcessorFactory {
	public static boolean hasProcessorForFir(String fir) {
		// All FIRs are handled by the SIA processor.
		return true;
	}

	public static String filenameForAirfieldNotams(String icaoName) {
		return "NOTAM_AD_" + icaoName + ".txt";
	}
	
	public static NotamProcessor getProcessorForFir(Activity activity, String country, List<String> fir, AsyncTaskObserver observer) {
		// All FIRs are handled by the SIA processor, whatever the country.
		return new FrSiaNotamProcessor(activity, fir, observer);
	}

	/**
	 * Subclasses only implement processFir. The dialog, progress messages, error dialogs and
	 * observer callback all live here and run on AsyncTask's threads.
	 */
	public static abstract class NotamProcessor extends AsyncTask<Void, Integer, Boolean> {
		protected Activity activity;
		protected List<String> firs;
		/**
		 * Holds the FIR being processed, so onProgressUpdate and the error message can name it.
		 */
		protected String fir;
		private ProgressDialog progressDlg;
		private String errorMessage;
		private AsyncTaskObserver observer;

		public NotamProcessor(Activity activity, List<String> firs, AsyncTaskObserver observer) {
			this.activity = activity;
			this.firs = firs;
			this.observer = observer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

            boolean isFinishing;
            // Activity.isDestroyed exists only from API 17, so older versions fall back to
            // isFinishing. A null activity counts as not finishing.
            if(Build.VERSION.SDK_INT>=17){
                isFinishing = this.activity != null && this.activity.isDestroyed();
            } else {
                isFinishing = this.activity != null && this.activity.isFinishing();
            }

            if(!isFinishing) {
                progressDlg = new ProgressDialog(activity);
                progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDlg.setIndeterminate(true);
                progressDlg.setTitle(activity.getResources().getString(R.string.notam_download_title));
                progressDlg.setCancelable(false);
                progressDlg.show();
            }
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(observer != null)
				observer.taskFinished(this, result == null || result);

            boolean isFinishing;
            if(Build.VERSION.SDK_INT>=17){
                isFinishing = this.activity != null && this.activity.isDestroyed();
            } else {
                isFinishing = this.activity != null && this.activity.isFinishing();
            }

			if (!isFinishing) {
				try {
					// Only an IllegalArgumentException from dismiss is caught and logged.
					progressDlg.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(this, e, "Got %s %s while dismissing dialog in post execute... Ignoring.",
							e.getClass().getSimpleName(), e.getMessage());
				}
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A failed FIR cancels the task, which ends it as a failure.
			onPostExecute(false);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			if(firs != null){
				// FIRs are processed one at a time in list order. publishProgress passes the
				// index, but the dialog message reads the fir field.
				for(int i=0; i<firs.size(); i++) {
					fir = firs.get(i);
					try {
						publishProgress(i);
						processFir(fir);
					} catch (Exception e) {
						e.printStackTrace();

						// This runs on the background thread, so only the builder is prepared
						// here; the dialog is created and shown on the UI thread.
						final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(R.string.error_downloading_notam_title);

						String msg = String.format(activity.getResources()
								.getString(R.string.create_doc_binder_task_dlg_msg), fir);
						if (errorMessage != null) {
							msg += "\n" + errorMessage;
						}
						builder.setMessage(msg);
						builder.setPositiveButton(R.string.ok, null);
						// Dialogs need the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Dialog errorDialog = builder.create();
								errorDialog.show();
							}
						});
						// cancel(true) makes the task end through onCancelled, which reports
						// failure. The loop does not check for cancellation, so the remaining FIRs
						// are still attempted.
						cancel(true);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The dialog is null when the activity was finishing at pre-execute, and then progress
			// is not shown.
			if(progressDlg != null)
				progressDlg.setMessage(String.format(
						activity.getResources().getString(R.string.notam_download_message), fir));
		}
		
		protected abstract void processFir(String fir);
	}

	private static class FrSiaNotamProcessor extends NotamProcessor {
		/**
		 * The form fields below are posted to this address. It also carries the language in its
		 * query string.
		 */
		private static String QUERY_STRING = "http://notamweb.aviation-civile.gouv.fr/Script/IHM/Bul_FIR.php?FIR_Langue=FR";

		public FrSiaNotamProcessor(Activity activity, List<String> fir, AsyncTaskObserver observer) {
			super(activity, fir, observer);
		}

		private static String NOTAM_START_TAG_CLASS = "AERODROMEBulletin";
		private static String NOTAM_BODY_CLASS = "NOTAM-CORPS";
		private static String NOTAM_HEADER_CLASS = "NOTAM-ENT";
		private static String NOTAM_HEADER_A = "A)";
		private static String NOTAM_HEADER_B = "B)";
		private static String NOTAM_HEADER_C = "C)";

		@Override
		protected void processFir(String fir) {
			try {
				Time time = new Time("UTC");

				// The query time is one hour from now (UTC).
				time.set(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
				String date = String.format("%04d/%02d/%02d", time.year, time.month + 1,
						time.monthDay, time.hour);
				String timeStr = String.format("%02d:00", time.hour);

				Log.v(this, "Dowloading NOTAMs for FIR = %s, date = %s, time = %s.", fir, date, timeStr);

				// Send a POST request to the NOTAM server to get all the NOTAMs for the
				// given FIR.
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(QUERY_STRING);

				// Only the first FIR slot is filled; the other nine are sent empty, so each
				// request covers exactly one FIR.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("bResultat", "true"));
				nameValuePairs.add(new BasicNameValuePair("bImpression", ""));
				nameValuePairs.add(new BasicNameValuePair("ModeAffichage", "COMPLET"));
				nameValuePairs.add(new BasicNameValuePair("FIR_Date_DATE", date));
				nameValuePairs.add(new BasicNameValuePair("FIR_Date_HEURE", timeStr));
				nameValuePairs.add(new BasicNameValuePair("FIR_Langue", "FR"));
				nameValuePairs.add(new BasicNameValuePair("FIR_Duree", "48"));
				nameValuePairs.add(new BasicNameValuePair("FIR_CM_REGLE", "1"));
				nameValuePairs.add(new BasicNameValuePair("FIR_CM_GPS", "1"));
				nameValuePairs.add(new BasicNameValuePair("FIR_CM_INFO_COMP", "1"));
				nameValuePairs.add(new BasicNameValuePair("FIR_CM_ROUTE", "1"));
				nameValuePairs.add(new BasicNameValuePair("FIR_NivMin", "0"));
				nameValuePairs.add(new BasicNameValuePair("FIR_NivMax", "999"));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[0]", fir));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[1]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[2]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[3]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[4]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[5]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[6]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[7]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[8]", ""));
				nameValuePairs.add(new BasicNameValuePair("FIR_Tab_Fir[9]", ""));
				UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httpPost.setEntity(form);

				HttpResponse responsePOST = httpClient.execute(httpPost);
				HttpEntity resEntity = responsePOST.getEntity();
				// With no response body the method returns without writing any file, and this FIR
				// counts as processed.
				if (resEntity == null) {
					return ;
				}

				File tempDir = FileUtils.getWritableAppDir(activity, "temp");
				// createTempFile adds a unique part between the prefix and suffix, so repeated
				// runs for the same FIR do not overwrite each other.
				File tempFile = File.createTempFile("NOTAMs_FIR_" + fir + "_", ".html", tempDir);
				FileOutputStream os = new FileOutputStream(tempFile);
				resEntity.writeTo(os);
				os.close();

				// The downloaded HTML contains all the NOTAMs for the FIR.
				// Now we want to split them by airports / FIR.
				// We place them in one text file per entity.
				splitNotamFile(tempFile);
			} catch (Exception e) {
				e.printStackTrace();
				// Every failure is rethrown unchecked, so doInBackground's catch shows the error
				// dialog and cancels the task.
				throw new RuntimeException(e);
			}
		}

		private void splitNotamFile(File f) throws IOException, CannotAccessFileException {
			org.jsoup.nodes.Document doc = Jsoup.parse(f, "UTF-8");
			// The selected elements come back in document order, so start tags, headers and bodies
			// can be read as one stream. Each start tag opens a new output file that the following
			// bodies are appended to.
			Elements elems = doc.body().select("."+NOTAM_START_TAG_CLASS+", ."+NOTAM_BODY_CLASS+", ."+NOTAM_HEADER_CLASS);
			int nbElems = elems.size();
			DataHelper db = FAApplication.getSharedDatabase();
			OutputStreamWriter os = null;
			// These two flags carry a header's effect over to the next body element: skip it
			// entirely, or write it without a trailing newline.
			boolean skipNextElement = false;
			boolean noLineFeedAfterNext = false;
			int pos = 0;
			for (Element elem : elems) {
				pos += 1;
				if (elem.attr("class").equals(NOTAM_START_TAG_CLASS)) {
					// The previous entity's file is closed before the next one opens, so only one
					// writer is open at a time.
					if (os != null) {
						os.close();
					}
					File docDir = FileUtils.getWritableAppDir(activity, "documents");
					File output = null;
					String docType;
					String entityName;
					String s = elem.ownText();

					// Headers may hold several names: keep the first one.
					String[] sSplit = s.split(" ");
					if (sSplit.length > 1) {
						s = sSplit[0];
					}

					// Check if this element is for an airfield or a FIR
					// If a record with this name exists then it's for an airfield,
					// otherwise it's for a FIR.
					if (db.recordWithKeyExists("point", "name", s)) {
						// It is for an airfield
						docType = "NOTAM_AD";
						entityName = s;
						output = new File(docDir, docType + "_" + entityName.replace('/', '_') + ".txt");
					} else {
						// It is for a FIR
						docType = "NOTAM_FIR";
						// The FIR filename uses the full header text, with spaces and '/' turned
						// into '_', and the log then shows the full text too.
						entityName = elem.ownText().replaceAll(" ", "_");
						output = new File(docDir, docType + "_" + entityName.replace('/', '_') + ".txt");
						s = elem.ownText();
					}
					// The file is deleted and then rewritten from scratch, so a second header for
					// the same entity replaces the earlier content.
					output.delete();
					os = new OutputStreamWriter(new FileOutputStream(output));
					Log.v(this, "Processing NOTAMs for %s[%s], %d/%d.", s, fir, pos, nbElems);
				} else if (elem.attr("class").equals(NOTAM_HEADER_CLASS)) {
					// After an "A)" header, the next body is dropped. After "B)", the next body is
					// written with no newline, and a "C)" header then appends " - ". So the B and
					// C values end up on one line, as "<B> - <C>".
					if (elem.ownText().equals(NOTAM_HEADER_A)) {
						skipNextElement = true;
					} else if (elem.ownText().equals(NOTAM_HEADER_B)) {
						noLineFeedAfterNext = true;
					} else if (elem.ownText().equals(NOTAM_HEADER_C)) {
						os.append(" - ");
					}
				} else if (elem.attr("class").equals(NOTAM_BODY_CLASS)) {
					// A body starting with "LFFA" gets a blank line and "### " in front of it,
					// marking it off in the text file.
					if (elem.ownText().startsWith("LFFA")) {
						// separator line before LFFA NOTAMs
						os.append("\n### ");
					}
					if (!skipNextElement) {
						os.append(elem.ownText());
						if (!noLineFeedAfterNext) {
							os.append("\n");
						} else {
							noLineFeedAfterNext = false;
						}
					} else {
						skipNextElement = false;
					}
				}
			}
			// The last entity's file has no following start tag to close it, so it is closed here.
			if (os != null) {
				os.close();
			}
		}
	}
}
