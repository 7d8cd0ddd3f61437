package com.galrivio.bip.components.sms.errors;

/**
 * Base of the SMS exceptions: a message key and the arguments that fill it.
 */
public class BipSmsBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialised, so a deserialised exception has null arguments.
	 */
	private final transient Object[] messageArgs;

	public BipSmsBaseException(String messageValue, Object... messageArgs) {
		super(messageValue);
		this.messageArgs = messageArgs;
	}

	public Object[] getMessageArgs() {
		return messageArgs;
	}
}
