/*
 * Reads the semicolon-separated FIR subscriptions from shared preferences and starts background
 * NOTAM downloads for them. Old NOTAM text files in the documents folder are deleted first.
 * Consecutive entries with the same country code are then batched, and each batch goes to one
 * processor task. Each task that is started is handed to the observer and, when a list is given,
 * added to the caller's task list.
 */
package com.zalrito.docs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalrito.R;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class NotamLoader {
	private Activity activity;
	
	public NotamLoader(Activity activity){
		this.activity = activity;
	}
	
	@SuppressWarnings("unchecked")
	public void downLoadSuscribedNotams(AsyncTaskObserver observer, ArrayList<AsyncTask<Void, Integer, Boolean>> tasks) {
		String pref_key_notam_subscriptions = activity.getString(R.string.pref_key_notam_subscriptions);
		SharedPreferences settings = activity.getSharedPreferences(activity.getString(R.string.prefs_filename), 0);
		String firsStr = settings.getString(pref_key_notam_subscriptions, null);

		// A string made only of separators, such as ";;", splits to an empty array, so it also
		// counts as having no subscription.
		if(firsStr == null || firsStr.length() <= 0 || firsStr.split(";").length <= 0){
			Log.e(this, "Asked to download subscribed NOTAMs, but no subscription defined...");
			return;
		}

		File docDir = new File (FileUtils.getAppDirPath(activity, "documents"));
		FilenameFilter notamFileFilter = new com.ixvovo.commons.files.FileUtils.RegexFileFilter("^NOTAM_.*txt$", false);

		// Every file matching "NOTAM_*txt" is removed before any download starts, so only files
		// from this run remain. The list is null when the folder cannot be read, and then nothing
		// is deleted.
		File notamFiles[] = docDir.listFiles(notamFileFilter);
		if (notamFiles != null) {
			for (File notamFile : notamFiles){
				notamFile.delete();
			}
		}

		String downloadFirs[] = firsStr.split(";");
		String lastCountryCode = null;
		ArrayList<String> countryFirs = new ArrayList<String>();

		for (String fir : downloadFirs){
			// For an entry such as "X-LFFF", only the part after the first dash is kept as the FIR
			// code.
			if (fir.contains("-")) {
				fir = fir.split("-")[1];
			}

			String countryCode;

			// Codes starting with "K" are grouped under the single letter "K". Any other code uses
			// its first two letters as the country, so each entry needs at least two characters.
			if (fir.substring(0, 1).equals("K")) {
				countryCode = "K";
			} else {
				countryCode = fir.substring(0, 2);
			}

			// Batches break only when the country changes between neighbouring entries. For
			// "LFFF;LFBB;EDGG", LFFF and LFBB go in one task and EDGG goes in a second. A country
			// that shows up again after another one gets its own extra task.
			if (lastCountryCode != null && !lastCountryCode.equals(countryCode)){
				AsyncTask task = launchNotamDownloadTask(lastCountryCode, countryFirs, observer);
				if (tasks != null){
					tasks.add(task);
				}

				countryFirs = new ArrayList<String>();
			}

			lastCountryCode = countryCode;
			Log.v(this, "Downloading NOTAMs for \"%s\" (country = \"%s\").", fir, countryCode);
			if (NotamProcessorFactory.hasProcessorForFir(fir)) {
				countryFirs.add(fir);
			}
		}

		// The last batch is never flushed inside the loop, so it is launched here.
		if (!countryFirs.isEmpty()){
			AsyncTask task = launchNotamDownloadTask(lastCountryCode, countryFirs, observer);
			if (tasks != null){
				tasks.add(task);
			}
		}
	}

	private AsyncTask launchNotamDownloadTask(String countryCode, ArrayList<String> firs, AsyncTaskObserver observer){
		NotamProcessorFactory.NotamProcessor task = NotamProcessorFactory.getProcessorForFir(activity, countryCode, firs, observer);
		// Only a non-null processor is executed, but the task is returned and stored in the list
		// either way.
		if(task != null)
			task.execute();
		return task;
	}
}
