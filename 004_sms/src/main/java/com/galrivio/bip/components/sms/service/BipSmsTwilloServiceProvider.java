/*
 * Sends an SMS to each number in a request through Twilio, using the credentials, sender number
 * and character limit from the smsProperties bean. sendSMS fetches that bean from the application
 * context on every call, validates the request with BipSMSValidation and checks the sender number.
 * It then hands off to the static sender, which initialises Twilio and creates one message per
 * number. The bean name TWILIO is what the factory's upper-cased lookup matches, and DependsOn has
 * smsProperties created before this bean.
 */
package com.galrivio.bip.components.sms.service;

import com.galrivio.bip.components.sms.constants.BipSmsMessageConstants;
import com.galrivio.bip.components.sms.constants.BipSmsSettingConstants;
import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;
import com.galrivio.bip.components.sms.object.BipSmsObject;
import com.galrivio.bip.components.sms.util.BipSMSValidation;
import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.management.InvalidAttributeValueException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * This class responsible to process sms request and return response based on
 * twilio services.
 */
@Service("TWILIO")
@DependsOn("smsProperties")
public class BipSmsTwilloServiceProvider implements IBipSmsService {

	private static final Logger log = LoggerFactory.getLogger(BipSmsTwilloServiceProvider.class);

	@Autowired
	private ApplicationContext applicationContext;
	
	private Properties smsProperties;
	
	@Override
	public String getSmsProvider() {
		return "TWILIO";
	}
	
	/**
	 * Looks the bean up again on each call and stores it in the field, or null when the lookup
	 * throws; sendSMS reads the field afterwards.
	 */
	public Properties getSmsProperties() {
		try {
			smsProperties = (Properties) applicationContext.getBean("smsProperties");
        } catch (BeansException e) {
        	smsProperties = null;
        }
		return smsProperties;
	}
	
	/**
	 * Twillo sms sending implementation
	 * @param bipSmsObject
	 * @return boolean
	 */
	@Override
	public boolean sendSMS(BipSmsObject bipSmsObject) throws IOException, InvalidAttributeValueException, BipSmsInvalidAttributeValueException {

		// Must come before the property reads below, since they use the field this call sets.
		if(getSmsProperties() == null) {
			throw new InvalidAttributeValueException(BipSmsMessageConstants.PROPERTY_FILE_MISSING);
		}
		
		List<String> mobileNumberList = bipSmsObject.getMobile();

		String message = bipSmsObject.getMessage();
		String clientId = smsProperties.getProperty(BipSmsSettingConstants.SMS_KEY);
		String secret = smsProperties.getProperty(BipSmsSettingConstants.SMS_SECRET);
		String smsSenderPhoneNumber = smsProperties.getProperty(BipSmsSettingConstants.SMS_SENDER);
		// Falls back to DEFAULT_SMS_MAX_CHARACTER if sms.max_character is missing; throws
		// NumberFormatException if it is non-numeric.
		int smsCharacterLimit = Integer.parseInt(smsProperties.getProperty(BipSmsSettingConstants.SMS_MAX_CHARACTER,
				String.valueOf(BipSmsSettingConstants.DEFAULT_SMS_MAX_CHARACTER)));
		
		// validate parameter
		BipSMSValidation.validateSmsParameter(mobileNumberList, message, clientId, secret, smsCharacterLimit);
		
		// Checked only after validation passes; a blank or whitespace-only sender counts as
		// missing.
		if (smsSenderPhoneNumber != null && !smsSenderPhoneNumber.trim().isEmpty()) {
			return sendSMSMessageViaTwillo(message, mobileNumberList, clientId, secret, smsSenderPhoneNumber);
		} else {
			 throw new InvalidAttributeValueException(BipSmsMessageConstants.SMS_SENDER_PHONE_MISSING);
		}
		
	}
	
	/**
	 * This method sends SMS message via Twillo service provider
	 * @param message
	 * @param phoneNumberList
	 * @param clientId
	 * @param secret
	 * @param smsSenderPhoneNumber
	 * @return  boolean
	 */
	public static boolean sendSMSMessageViaTwillo(String  message, List<String> phoneNumberList, String clientId, String secret, String smsSenderPhoneNumber) {
    	boolean isSent = false;
    	// Sets Twilio's static default credentials on every send, so the most recent call's
    	// account applies to later requests made through the library.
    	Twilio.init(clientId, secret);
    	for(String phoneNumber : phoneNumberList) {
    		// Empty entries are skipped without a request.
    		if(!phoneNumber.isEmpty()) {
    			try {
        	    	Message sentMessage = Message.creator(new PhoneNumber(phoneNumber), new PhoneNumber(smsSenderPhoneNumber), message).create();
        	    	if(sentMessage.getSid() != null) {
        	    		log.info("Twillo Sent Message Id  {}", sentMessage.getSid());
        	    		isSent  = true;
        	    	}
        		}catch(Exception  e) {
        			log.error("Failed to send message on {} : {}", phoneNumber, e.getMessage());
        		}
    		}
    	}	
    	// True once any message came back with a SID. With three numbers where only the second
    	// throws, that exception is logged, the loop continues and the result is true; an empty
    	// list or all failures give false.
    	return isSent;
    }

}
