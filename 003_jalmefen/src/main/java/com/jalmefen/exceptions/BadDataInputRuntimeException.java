package com.jalmefen.exceptions;

/**
 * Unchecked: callers catch it where they can go on, otherwise it ends the current job.
 */
public class BadDataInputRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadDataInputRuntimeException(String message) {
		super(message);
	}
}
