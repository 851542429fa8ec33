package com.zalrito.account;

/**
 * Look for datasets sync callback
 */
public interface SyncObserver {

	/**
	 * The status value is passed on as it stands by the sync callbacks.
	 */
	void onDatasetDidSync(String datasetName, int status);

}
