package com.galrivio.bip.components.sms.service;

import com.galrivio.bip.components.sms.constants.BipSmsMessageConstants;
import com.galrivio.bip.components.sms.object.BipSmsObject;

import java.io.IOException;

import javax.management.InvalidAttributeValueException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This class returns the response of unmatched sms provider with default object.
 */
@Service("default")
public class BipSmsDefaultServiceProvider implements IBipSmsService{
	/**
	 * Fallback bean named "default", used by the factory for null or unknown provider names.
	 */
	private static final Logger log = LoggerFactory.getLogger(BipSmsDefaultServiceProvider.class);

	@Override
	public String getSmsProvider() {
		return "default";
	}

	/**
	 * Will return false, irrespective of request
	 * @param bipSmsObject
	 * @return false
	 */
	@Override
	public boolean sendSMS(BipSmsObject bipSmsObject) throws IOException, InvalidAttributeValueException {
		// Only logs; nothing is sent. Callers see false, which cannot be told apart from a failed
		// send.
		log.info(BipSmsMessageConstants.SMS_PROVIDER_MISSING);
		return false;
	}

}
