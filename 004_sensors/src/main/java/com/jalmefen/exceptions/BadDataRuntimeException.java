package com.jalmefen.exceptions;

/**
 * Unchecked: stored data (for example a session value) is not in the form expected.
 */
public class BadDataRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadDataRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
