/*
 * Keeps one Cognito dataset per store open for the store's whole life and offers the sync
 * operations its subclasses share; the subclasses add typed save methods that write through
 * getDataset. Each store builds its own CognitoSyncManager from the credentials provider it is
 * given and opens the named dataset once, in the constructor. It decides whether a sync is needed
 * by checking the local records for modifications.
 */
package com.zalrito.account;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.regions.Regions;
import com.zalrito.FAApplication;
import com.ixvovo.commons.log.Log;

/**
 * Provides common interface for synchronizing multiple document tables
 * @param <T>
 */
abstract class GenericStore<T> {

    private Class<T> model;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private Dataset dataset;
    /**
     * Initialized at declaration, so it is already set when the constructor body uses it to build
     * the sync manager.
     */
    private Context context = FAApplication.getSharedContext();

    public GenericStore(Class<T> gClass, String datasetName, CognitoCachingCredentialsProvider credentialsProvider) {

        this.model = gClass;
        this.credentialsProvider = credentialsProvider;
        CognitoSyncManager syncManager = new CognitoSyncManager(this.context, Regions.EU_WEST_1, credentialsProvider);
        this.dataset = syncManager.openOrCreateDataset(datasetName);

    }

    protected Dataset getDataset() {
        return this.dataset;
    }


    public void synchronizeOnConnectivity(Dataset.SyncCallback callback) {
        this.dataset.synchronizeOnConnectivity(callback);
    }

    public void synchronizeIfNeeded(Dataset.SyncCallback callback) {

        if (hasPendingUpdates()) {
            Log.d(this, "Synchronizing dataset...");
            this.dataset.synchronizeOnConnectivity(callback);
        }

    }

    /**
     * Returns true as soon as one local record is marked modified; an empty dataset yields false.
     */
    public boolean hasPendingUpdates() {

        boolean updatesPending = false;

        for (Record record : this.dataset.getAllRecords()) {
            if (record.isModified()) {
                updatesPending = true;
                break;
            }
        }

        return updatesPending;

    }



}
