/*
 * Deletes previously saved METAR_ and TAF_ text files from the documents directory, reads the
 * names of all AF.AD points from the shared database, then downloads METARs and, once that
 * finishes, TAFs for those stations. The TAF task is created only inside the METAR task's
 * completion callback, so the two tasks run one after the other. The caller's observer is notified
 * once after each task, so it receives two callbacks.
 */
package com.zalrito.docs;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zalrito.FAApplication;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Loads the TAFs and METARs of all the AF.AD points in the database.
 * 
 */
public class TafAndMetarLoader {

	private Activity activity;

	public TafAndMetarLoader(Activity pActivity) {
		activity = pActivity;
	}

	public void downloadTafsMetars(final AsyncTaskObserver observer) {
		// Cleanup old downloads first.
		final File docsDir = new File(FileUtils.getAppDirPath(activity, "documents"));
		FilenameFilter notamsFileFilter = new com.ixvovo.commons.files.FileUtils.RegexFileFilter("^METAR_.*txt$|^TAF_.*txt$", false);
		File[] files = docsDir.listFiles(notamsFileFilter);

		// listFiles returns null when the directory is missing or cannot be read, so the cleanup
		// is skipped in that case.
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}

		Cursor stationsCsr = FAApplication.getSharedDatabase().getPoints("AF.AD", null, null);
		final int nameIdx =stationsCsr.getColumnIndexOrThrow("name");
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and the station list stays empty.
		stationsCsr.moveToFirst();
		final ArrayList<String> stations = new ArrayList<String>();
		
		while (!stationsCsr.isAfterLast()) {
			stations.add(stationsCsr.getString(nameIdx));
			stationsCsr.moveToNext();
		}
		stationsCsr.close();
		
		AsyncTask<Void, Integer, Boolean> metarTask = new TafAndMetarLoaderTask(activity, stations.toArray(),
				TafAndMetarLoaderTask.LOAD_METAR, new AsyncTaskObserver() {						
					@Override
					public void taskFinished(AsyncTask<Void, Integer, Boolean> task, boolean result) {
						AsyncTask<Void, Integer, Boolean> tafTask = new TafAndMetarLoaderTask(activity, stations.toArray(),
								TafAndMetarLoaderTask.LOAD_TAF, new AsyncTaskObserver() {								
									@Override
									public void taskFinished(AsyncTask<Void, Integer, Boolean> task, boolean result) {
										
										if (observer != null) {
											observer.taskFinished(task, result);
										}
									}});
						tafTask.execute();
						// This first callback reports the METAR result; the TAF result arrives
						// later through the inner observer.
						if (observer != null) {
							observer.taskFinished(task, result);
						}							
					}
				});
		metarTask.execute();
	}
	
}
