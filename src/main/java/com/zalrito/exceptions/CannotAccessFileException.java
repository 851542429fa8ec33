/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package com.zalrito.exceptions;

public class CannotAccessFileException extends Exception {

	private static final long serialVersionUID = -3263506970170335140L;

	public CannotAccessFileException(String detailMessage) {
		super(detailMessage);
	}
}
