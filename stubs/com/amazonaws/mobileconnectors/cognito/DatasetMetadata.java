/*
 * Stand-in for an AWS Cognito Sync dataset's description (see README: stubs/): its name.
 */
package com.amazonaws.mobileconnectors.cognito;

public class DatasetMetadata {

    private final String datasetName;

    DatasetMetadata(String datasetName) {
        this.datasetName = datasetName;
    }

    public String getDatasetName() {
        return datasetName;
    }
}
