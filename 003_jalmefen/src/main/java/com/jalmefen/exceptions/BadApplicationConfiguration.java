package com.jalmefen.exceptions;

/**
 * Unchecked: callers catch it where they can go on, otherwise it ends the current job.
 */
public class BadApplicationConfiguration extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadApplicationConfiguration(String message) {
		super(message);
	}

	public BadApplicationConfiguration(String message, Throwable cause) {
		super(message, cause);
	}
}
