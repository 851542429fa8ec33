/*
 * Stand-in for AWS Cognito Sync's storage error (see README: stubs/).
 */
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {

    public DataStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
