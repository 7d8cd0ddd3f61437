/*
 * String codes that the SMS providers use as exception messages and log text, plus one numeric
 * limit. PROPERTY_FILE_MISSING and SMS_SENDER_PHONE_MISSING become the message of the
 * InvalidAttributeValueException that the Twilio provider throws. SMS_PROVIDER_MISSING is the line
 * the default provider logs when no provider matched.
 */
package com.galrivio.bip.components.sms.constants;

public final class BipSmsMessageConstants {
	
    /**
     * Private constructor in a final class, so the constants are only reached statically.
     */
    private BipSmsMessageConstants() {
    }

    public static final String PROPERTY_FILE_MISSING = "PROPERTY_FILE_MISSING";
    
    public static final String SMS_SUCCESS = "SMS_SUCCESS";
    
    //ERROR CODES
    public static final String CLIENT_OR_SECRET_MISSING = "AMAZON_CLIENT_OR_SECRET_MISSING";

    public static final String MOBILE_OR_MESSAGE_MISSING = "MOBILE_OR_MESSAGE_MISSING";
    
	public static final String INVALID_MOBILE = "INVALID_MOBILE";
	
	public static final String INVALID_SMS_PROVIDER = "INVALID_SMS_PROVIDER";

	public static final String INVALID_SMS_TEXT_LENGTH = "INVALID_SMS_TEXT_LENGTH";

	public static final String SMS_NOT_ENABLED = "SMS_NOT_ENABLED";
	
	public static final String SMS_NOT_SENT  = "SMS_NOT_SENT";
	
	public static final String SMS_PROVIDER_MISSING = "SMS_PROVIDER_MISSING";
	
	public static final String SMS_CONFIG_FILE_MISSING = "SMS_CONFIG_FILE_MISSING";
	
	public static final String INVALID_MOBILE_NUMBER = "INVALID_MOBILE_NUMBER";
	
	public static final String SMS_SENDER_PHONE_MISSING = "SMS_SENDER_PHONE_MISSING";
			
	//UPDATE MESSAGE
	public static final String SMS_SETTING_UPDATED = "SMS_SETTING_UPDATED";
	
	public static final String SMS_FEATURE_ENABLED = "SMS_FEATURE_ENABLED";
	
	public static final String SMS_FEATURE_DISABLED = "SMS_FEATURE_DISABLED";
	
	public static final String SMS_INVALID_PROVIDER_NAME = "SMS_INVALID_PROVIDER_NAME";
	
	public static final String SMS_INVALID_MAX_CHARACTER = "SMS_INVALID_MAX_CHARACTER";
	
	public static final String SMS_NEGATIVE_CHARACTERS = "SMS_NEGATIVE_CHARACTERS";
	
	public static final String SMS_INVALID_MAX_CHARACTER_LENGTH = "SMS_INVALID_MAX_CHARACTER_LENGTH";
	
	/**
	 * This is an int among string codes, and it is separate from DEFAULT_SMS_MAX_CHARACTER (160),
	 * which the providers fall back to when sms.max_character is absent.
	 */
	public static final int MAX_CHARACTERS_ALLOWED = 140;

	public static final String SMS_VALIDATION_SUCCESS = "SMS_VALIDATION_SUCCESS";
	
	public static final String SMS_VALIDATION_FAIL = "SMS_VALIDATION_FAIL";
	

	
}
