/*
 * Stand-in for a record of an AWS Cognito Sync dataset (see README: stubs/): a key, its value,
 * and whether it was changed on the device since the last synchronisation.
 */
package com.amazonaws.mobileconnectors.cognito;

public class Record {

    private final String key;
    private final String value;
    private final boolean modified;

    Record(String key, String value, boolean modified) {
        this.key = key;
        this.value = value;
        this.modified = modified;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isModified() {
        return modified;
    }
}
