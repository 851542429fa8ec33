/*
 * Callback for reporting that an AsyncTask finished, and whether it succeeded.
 */
package com.zalrito.tools;

import android.os.AsyncTask;

public interface AsyncTaskObserver {

    public void taskFinished(AsyncTask<Void, Integer, Boolean> task, boolean success);
}
