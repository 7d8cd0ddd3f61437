package com.galrivio.bip.components.el.exception;

/**
 * Thrown to indicate that a blob instance is unknown.
 */
public class ApELUnknownBlobException extends Exception {

	/**
	 * Constructs exception with specified message.
	 *
	 * @param message the message describing exception.
	 */
	public ApELUnknownBlobException(String message) {
		// Checked exception, so callers must catch or declare it; the message is passed to
		// Exception unchanged.
		super(message);
	}
}
