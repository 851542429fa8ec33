/*
 * Stand-in for an AWS Cognito Sync dataset (see README: stubs/). Cognito's cloud can't be reached
 * here: the records are kept on the device (a preferences file per dataset, with the keys changed
 * since the last synchronisation in a second one), as the real dataset keeps its local copy.
 * Synchronising needs the session of a signed-in identity: it then takes the changed records as
 * synchronised and reports them to the callback's onSuccess; without a sign-in it reports
 * onFailure.
 */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dataset {

    /**
     * Only two callbacks here; the SDK's also has onConflict, onDatasetDeleted and
     * onDatasetsMerged.
     */
    public interface SyncCallback {

        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        void onFailure(DataStorageException dse);
    }

    private final DatasetMetadata metadata;
    private final CognitoCachingCredentialsProvider credentialsProvider;
    private final SharedPreferences records;
    private final SharedPreferences modified;

    Dataset(Context context, String datasetName, CognitoCachingCredentialsProvider credentialsProvider) {
        this.metadata = new DatasetMetadata(datasetName);
        this.credentialsProvider = credentialsProvider;
        this.records = context.getSharedPreferences("cognito_dataset_" + datasetName, Context.MODE_PRIVATE);
        this.modified = context.getSharedPreferences("cognito_dataset_" + datasetName + "_modified", Context.MODE_PRIVATE);
    }

    public DatasetMetadata getDatasetMetadata() {
        return metadata;
    }

    public synchronized void put(String key, String value) {
        records.edit().putString(key, value).commit();
        modified.edit().putBoolean(key, true).commit();
    }

    public String get(String key) {
        return records.getString(key, null);
    }

    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> record : records.getAll().entrySet()) {
            all.put(record.getKey(), (String) record.getValue());
        }
        return all;
    }

    public List<Record> getAllRecords() {
        List<Record> all = new ArrayList<>();
        for (Map.Entry<String, String> record : getAll().entrySet()) {
            all.add(new Record(record.getKey(), record.getValue(), modified.getBoolean(record.getKey(), false)));
        }
        return all;
    }

    /**
     * Runs at once on the caller's thread here, whereas the SDK waits for connectivity and syncs
     * in the background.
     */
    public void synchronizeOnConnectivity(SyncCallback callback) {
        List<Record> updated = new ArrayList<>();
        try {
            credentialsProvider.getCredentials();
            synchronized (this) {
                for (Record record : getAllRecords()) {
                    if (record.isModified()) {
                        updated.add(new Record(record.getKey(), record.getValue(), false));
                    }
                }
                modified.edit().clear().commit();
            }
        } catch (RuntimeException e) {
            callback.onFailure(new DataStorageException("Could not synchronize dataset " + metadata.getDatasetName(), e));
            return;
        }
        callback.onSuccess(this, updated);
    }
}
