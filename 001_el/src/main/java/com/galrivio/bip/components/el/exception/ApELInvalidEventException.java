package com.galrivio.bip.components.el.exception;

/**
 * Thrown to indicate that provided event is invalid.
 */
public class ApELInvalidEventException extends Exception {

	/**
	 * Constructs exception with specified message.
	 *
	 * @param message the message describing exception.
	 */
	public ApELInvalidEventException(String message) {
		// Checked exception, so callers must catch or declare it; the message is passed to
		// Exception unchanged.
		super(message);
	}
}
