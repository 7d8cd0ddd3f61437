/*
 * Contract that each SMS provider bean implements: the factory picks an implementation by bean
 * name, and callers then pass a BipSmsObject to sendSMS for a boolean result.
 */
package com.galrivio.bip.components.sms.service;

import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;
import com.galrivio.bip.components.sms.object.BipSmsObject;

import java.io.IOException;

import javax.management.InvalidAttributeValueException;

public interface IBipSmsService {
	
	boolean sendSMS(BipSmsObject bipSmsObject) throws IOException, InvalidAttributeValueException, BipSmsInvalidAttributeValueException;
	
	String getSmsProvider();

}
