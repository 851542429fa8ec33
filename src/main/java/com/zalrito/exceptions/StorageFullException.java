/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package com.zalrito.exceptions;

public class StorageFullException extends Exception {

	private static final long serialVersionUID = 8237702121218839392L;

	public StorageFullException(String detailMessage) {
		super(detailMessage);
	}
}
