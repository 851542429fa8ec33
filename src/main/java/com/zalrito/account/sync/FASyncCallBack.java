package com.zalrito.account.sync;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zalrito.account.SyncObserver;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.util.List;

/**
 * Dataset sync callback that tells the given sync observers (none when null) that a dataset did
 * sync.
 */
public class FASyncCallBack implements Dataset.SyncCallback {

	public static final int STATUS_SYNCED = 0;

	protected CognitoSyncManager syncManager;
	protected List<SyncObserver> syncObservers;

	public FASyncCallBack(CognitoSyncManager syncManager, List<SyncObserver> syncObservers) {
		this.syncManager = syncManager;
		this.syncObservers = syncObservers;
	}

	@Override
	public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
		String datasetName = dataset.getDatasetMetadata().getDatasetName();
		Log.v(this, "Dataset %s did sync (%d records updated)", datasetName, updatedRecords.size());
		if (syncObservers != null) {
			for (SyncObserver observer : syncObservers) {
				observer.onDatasetDidSync(datasetName, STATUS_SYNCED);
			}
		}
	}

	@Override
	public void onFailure(DataStorageException dse) {
		String msg = String.format("Got %s %s while syncing dataset...", dse.getClass().getSimpleName(), dse.getMessage());
		Log.e(this, dse, msg);
		CrashHandler.sendHandledException("COGNITO_SYNC", msg, dse);
	}

}
