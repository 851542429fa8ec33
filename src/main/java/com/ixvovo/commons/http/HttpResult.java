package com.ixvovo.commons.http;

import java.nio.charset.StandardCharsets;

/**
 * What an HTTP request returned: the status, the body, or the exception that stopped it.
 */
public class HttpResult {

	private String uri;
	private Object tag;
	private byte[] content;
	private int statusCode;
	private String statusMessage;
	private boolean hasException;
	private Exception exception;

	public HttpResult() {}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setHasException(boolean hasException) {
		this.hasException = hasException;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean hasException() {
		return hasException;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public Exception getException() {
		return exception;
	}

	/** The body as UTF-8 text, or null when there was none. */
	public String getContentAsString() {
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}
}
