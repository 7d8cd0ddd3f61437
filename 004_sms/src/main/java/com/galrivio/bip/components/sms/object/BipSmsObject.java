package com.galrivio.bip.components.sms.object;

import java.util.List;

/**
 * An SMS to send: the receivers' mobile numbers and the text.
 */
public class BipSmsObject {

	/**
	 * Each number needs a leading +; "15551230004" is refused with INVALID_MOBILE_NUMBER.
	 */
	private List<String> mobile;

	private String message;

	public List<String> getMobile() {
		return mobile;
	}

	public void setMobile(List<String> mobile) {
		this.mobile = mobile;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
