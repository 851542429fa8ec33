/*
 * Stand-in for AWS Cognito Sync's manager (see README: stubs/): opens the datasets kept on the
 * device (see Dataset) and names this device with an id made once and kept.
 */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.UUID;

public class CognitoSyncManager {

    private final Context context;
    private final CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * The region is ignored here, whereas the SDK's manager uses it to reach Cognito Sync.
     */
    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider credentialsProvider) {
        this.context = context;
        this.credentialsProvider = credentialsProvider;
    }

    public String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences("com.amazonaws.android.cognito.sync", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new Dataset(context, datasetName, credentialsProvider);
    }
}
