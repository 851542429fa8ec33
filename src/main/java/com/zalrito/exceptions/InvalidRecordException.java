/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package com.zalrito.exceptions;

public class InvalidRecordException extends Exception {

	private static final long serialVersionUID = -707627525963001955L;

	public InvalidRecordException(String detailMessage) {
		super(detailMessage);
	}
}
