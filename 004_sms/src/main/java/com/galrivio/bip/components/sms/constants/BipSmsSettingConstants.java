/*
 * Property keys that the providers read from the smsProperties file, plus fallback values and
 * provider names. SMS_CONFIG is read from the Spring Environment instead and names that file.
 */
package com.galrivio.bip.components.sms.constants;

public final class BipSmsSettingConstants {
	private BipSmsSettingConstants() {
	}

	public static final String SMS_PROVIDER = "sms.provider";
	
	public static final String SMS_KEY = "sms.key";
	
	public static final String SMS_SECRET = "sms.secret";
	
	public static final String SMS_REGION = "sms.region";
	
	public static final String SMS_MAX_CHARACTER = "sms.max_character";
	
	public static final String SMS_ENABLED  = "sms.enabled";
	
	public static final String SMS_CONFIG = "sms.config";
	
	public static final String SMS_SENDER = "sms.sender";

	/**
	 * Requires '+' then 7 to 15 digits, with single spaces allowed between digits: "+12345678"
	 * matches, "+123456" does not.
	 */
	public static final String MOBILE_NUMBER_FORMAT_REGEX = "^\\+(?:[0-9] ?){6,14}[0-9]$";

	public static final String DEFAULT_REGION = "us-east-1";

	public static final int DEFAULT_SMS_MAX_CHARACTER = 160;
	
	//Sms provider names
	public static final String AMAZON_PROVIDER = "Amazon";

	/**
	 * Bean names are upper case, but the factory upper-cases its argument, so "Twilio" selects the
	 * TWILIO bean.
	 */
	public static final String TWILLO_PROVIDER = "Twilio";
}
