package com.galrivio.bip.components.sms.errors;

/**
 * This exception is for invalid attribute values.
 */
public class BipSmsInvalidAttributeValueException extends BipSmsBaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message arguments are passed through unchanged to BipSmsBaseException.
	 */
	public BipSmsInvalidAttributeValueException(String messageValue, Object... messageArgs) {
		super(messageValue,messageArgs);
	}
}
