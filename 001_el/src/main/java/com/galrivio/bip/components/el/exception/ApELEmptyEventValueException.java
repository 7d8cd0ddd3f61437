package com.galrivio.bip.components.el.exception;

/**
 * Thrown to indicate that event value is empty.
 */
public class ApELEmptyEventValueException extends Exception {

	/**
	 * Constructs an exception with specified message.
	 *
	 * @param message the message describing exception.
	 */
	public ApELEmptyEventValueException(String message) {
		// Checked exception, so callers must catch or declare it; the message is passed to
		// Exception unchanged.
		super(message);
	}
}
