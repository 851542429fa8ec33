/*
 * Downloads one hourly NOAA cycle file of either METARs or TAFs, chosen by loadAction, and splits
 * it into one file per requested airfield in the documents directory. doInBackground picks the
 * cycle hour from the current UTC time, downloads the file to the temp directory, then scans it
 * line by line: a report starts at a line whose station token is one of the airfields and ends at
 * the next blank line, which writes it to METAR_<id>.TXT or TAF_<id>.TXT. onPreExecute shows a
 * spinner whose message onProgressUpdate switches once downloading is done, and onPostExecute
 * dismisses it before notifying the observer.
 */
package com.zalrito.docs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;

import com.zalrito.R;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.exceptions.StorageFullException;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.tools.HttpDownloader;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.ArrayUtils;

public class TafAndMetarLoaderTask extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * %02d receives the cycle hour 0 to 23, so hour 5 becomes "05Z.TXT".
	 */
	private static final String METAR_URL = "http://tgftp.nws.noaa.gov/data/observations/metar/cycles/%02dZ.TXT";
	private static final String TAF_URL  = "http://tgftp.nws.noaa.gov/data/forecasts/taf/cycles/%02dZ.TXT";
	private static final String TAF_TXT = "TAF.TXT";
	private static final String METAR_TXT = "METAR.TXT";

	/**
	 * Only LOAD_METAR is tested anywhere; every other value takes the TAF path.
	 */
	public static final int LOAD_METAR = 0;
	public static final int LOAD_TAF   = 1;

	private ProgressDialog progressDlg;
	private Activity activity;
	/**
	 * Matched with ArrayUtils.contains, which uses equals, so entries must be Strings spelled
	 * exactly as the station codes appear in the downloaded file.
	 */
	private Object[] airfields;
	private int loadAction;
	private AsyncTaskObserver observer;


	public TafAndMetarLoaderTask(Activity pActivity, Object[] pAirfields,
			int pLoadAction, AsyncTaskObserver pObserver) {
		this.activity = pActivity;
		this.airfields = pAirfields;
		this.loadAction = pLoadAction;
		this.observer = pObserver;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		File docDir = null;
		
		try {
			docDir = FileUtils.getWritableAppDir(activity, "documents");
		} catch (CannotAccessFileException e) {
			e.printStackTrace();
			// This is the only path that returns false; every later failure still returns true.
			return false;
		}
		
		int cycle = 0;
		
		// Get current zulu time.
		Time now = new Time();
		now.setToNow();
		Log.v(this, "Local time is %s.", getClass().getSimpleName(), now.format2445());
		// switchTimezone keeps the same instant but recomputes its fields in UTC, so hour and
		// minute below are zulu values.
		now.switchTimezone(Time.TIMEZONE_UTC);
		Log.v(this, "UTC time is %s.", getClass().getSimpleName(), now.format2445());

		if (loadAction == LOAD_METAR) {
			// Up to minute 44 the previous hour's cycle is used: 14:30Z gives 14 - 1 = 13, 00:30Z
			// wraps to 23, and 14:45Z gives 14.
			if (now.minute <= 44) {
				cycle = (now.hour == 0) ? 23 : now.hour - 1;
			} else {
				cycle = now.hour;
			}
		} else {
			// TAF cycles are 6-hour buckets: 23Z maps to 0, 5 to 10 map to 6, 11 to 16 map to 12,
			// 17 to 22 map to 18, and 0 to 4 keep the initial 0, so 03:00Z uses cycle 0.
			if (now.hour == 23) {
				cycle = 0;
			} else if (now.hour >= 5 && now.hour < 11) {
				cycle = 6;
			} else if (now.hour >= 11 && now.hour < 17) {
				cycle = 12;
			} else if (now.hour >= 17 && now.hour < 23) {
				cycle = 18;
			}
		}

		try {			
			String sourceUrl;

			if (loadAction == LOAD_METAR) {
				sourceUrl = String.format(METAR_URL, cycle);
			} else {
				sourceUrl = String.format(TAF_URL, cycle);
			}

			Log.v(this, "Downloading METAR or TAF from  \"%s\".", getClass().getSimpleName(), sourceUrl);
						
			File tmpSubdir = FileUtils.getWritableAppDir(activity, "temp");
			// The fixed name means each run overwrites the previous temporary download of the same
			// kind.
			File docFile = new File(tmpSubdir, (loadAction == LOAD_METAR) ? METAR_TXT : TAF_TXT);
						
			HttpDownloader downloader = new HttpDownloader(activity);
			int response = downloader.download(sourceUrl, docFile);

			if (response == HttpURLConnection.HTTP_OK) {

				// The array of two null entries is never read; the call only triggers
				// onProgressUpdate to change the dialog message.
				this.publishProgress(new Integer[2]);
				
				LineNumberReader reader =
					new LineNumberReader(new FileReader(docFile), 1024);
				
				String line = null;
				String airfield = null;
				StringBuilder sb = new StringBuilder();
				String[] words;
				
				while ((line = reader.readLine()) != null) {
					
					if (line.length() > 0) {
												
						// Once a report has started, every further non-blank line is appended
						// after a newline, whatever it contains.
						if (airfield != null) {							
							if (sb.length() > 0) {
								sb.append("\n");
							}
							
							sb.append(line);
						} else {
							
							if (loadAction == LOAD_METAR) {

								int spaceIdx = line.indexOf(' ');

								// METAR reports start at a line whose first space-separated token
								// is a requested station; lines beginning with '2' or containing
								// no space never start a report.
								if (line.charAt(0) != '2' && spaceIdx != -1) {
									String s =  line.substring(0, spaceIdx);

									if (ArrayUtils.contains(airfields, s)) {
										airfield = s;
										sb = new StringBuilder();
										sb.append(line);
									}
								}
							} else {
								// Lines beginning with '2' or with a space never start a TAF; a
								// line reading just "TAF" is joined with the following line so
								// that the station still falls in the second or third word.
								if (line.charAt(0) != '2' && line.charAt(0) != ' ') {
									
									if (line.trim().equals("TAF")) {
										line = "TAF " + reader.readLine();
									}
									
									words = line.split(" ");

									// The station is taken from the second word, or from the third
									// when the second is not a requested airfield.
									if (words.length >= 2
											&& ArrayUtils.contains(airfields, words[1])) {
										airfield = words[1];
										sb = new StringBuilder();
										sb.append(line);
									} else if (words.length >= 3 && ArrayUtils.contains(airfields, words[2])) {
										airfield = words[2];
										sb = new StringBuilder();
										sb.append(line);
									}
								}
							}
						}
					} else {
						// A blank line closes the current report, and any existing file for that
						// airfield is overwritten; blank lines outside a report are ignored.
						if (airfield != null) {							
							File destFile = new File(docDir, String.format("%s_%s.TXT",
									(loadAction == LOAD_METAR) ? "METAR" : "TAF", airfield));
							BufferedWriter w = new BufferedWriter(new FileWriter(destFile), 1024);
							w.append(sb);
							w.close();					
							airfield = null;
						}
					}
				}

				Log.i(this, "Finished scanning file.", getClass().getSimpleName());

				reader.close();
			} else {
				Log.w(this, "Failed downloading \"%s\" from \"%s\".", getClass().getSimpleName(),
						docFile.getAbsolutePath(), sourceUrl);
			}
		} catch (CannotAccessFileException e) {
			e.printStackTrace();			
		} catch (StorageFullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// Download failures and exceptions are only logged or printed, so a failed load still
		// reports true to the observer.
		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// isDestroyed exists only from API 17, so older devices check isFinishing instead; when
		// the activity is gone no dialog is created and progressDlg stays null.
		if (Build.VERSION.SDK_INT < 17 ? activity != null && activity.isFinishing() :
			activity != null && activity.isDestroyed()) {
			return;
		}

		progressDlg = new ProgressDialog(activity);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setIndeterminate(true);
		progressDlg.setTitle(activity.getResources()
				.getString((loadAction == LOAD_METAR) ?
						R.string.metar_download_title : R.string.taf_download_title));
		progressDlg.setMessage(activity.getResources()
				.getString((loadAction == LOAD_METAR) ?
						R.string.metar_download_message : R.string.taf_download_message));
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		progressDlg.setCancelable(false);

		progressDlg.show();		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		// Dismissal is skipped once the activity is finishing, and an IllegalArgumentException
		// from dismiss is logged and ignored.
		if (progressDlg != null && progressDlg.isShowing() && 
				activity != null && !activity.isFinishing()) {
			try {
				progressDlg.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(this, e, "Got %s %s while dismissing dialog in post execute... Ignoring.",
						e.getClass().getSimpleName(), e.getMessage());
			}
		}

		// The observer is told of the result whether or not a dialog was shown.
		if (observer != null) {
			observer.taskFinished(this, result);
		}		
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// progressDlg is null when onPreExecute returned early, so the message update is skipped.
		if (progressDlg != null)
			progressDlg.setMessage(activity.getResources()
					.getString((loadAction == LOAD_METAR) ?
							R.string.metar_process_message : R.string.taf_process_message));
	}
}
