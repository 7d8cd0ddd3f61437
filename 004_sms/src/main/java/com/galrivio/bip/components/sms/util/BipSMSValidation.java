/*
 * Checks SMS send parameters: credentials present, a non-empty number list and message, each
 * number matching the mobile-number regex, and the trimmed text within the caller's limit. Checks
 * run in that order and the first failure throws.
 */
package com.galrivio.bip.components.sms.util;

import com.galrivio.bip.components.sms.constants.BipSmsMessageConstants;
import com.galrivio.bip.components.sms.constants.BipSmsSettingConstants;
import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InvalidAttributeValueException;

/**
 * Validation class for SMS parameters
 */
public class BipSMSValidation {

    /**
     * Compiled once at class load and reused for every match.
     */
    static Pattern pattern = Pattern.compile(BipSmsSettingConstants.MOBILE_NUMBER_FORMAT_REGEX);

    public static void validateSmsParameter(List<String> mobileNumberList, String message, String clientId, String secret,int smsCharacterLimit)
            throws InvalidAttributeValueException, BipSmsInvalidAttributeValueException {
        if (clientId == null || clientId.isEmpty() || secret == null || secret.isEmpty()) {
            throw new InvalidAttributeValueException(BipSmsMessageConstants.CLIENT_OR_SECRET_MISSING);
        }
        else if (mobileNumberList == null || mobileNumberList.isEmpty() || message == null || message.isEmpty()) {
            throw new InvalidAttributeValueException(BipSmsMessageConstants.MOBILE_OR_MESSAGE_MISSING);
        }
        // The first number that fails stops the loop, so later numbers go unchecked.
        for (String mobileNo : mobileNumberList) {
            if (!validateMobileNumber(mobileNo)) {
                throw new InvalidAttributeValueException(BipSmsMessageConstants.INVALID_MOBILE_NUMBER);
            }
        }
        // Only surrounding whitespace is ignored: with a limit of 160, a 161-character message
        // fails, while 160 characters padded with spaces passes.
        if(message == null || message.trim().length() > smsCharacterLimit) {
            throw new BipSmsInvalidAttributeValueException(BipSmsMessageConstants.INVALID_SMS_TEXT_LENGTH,smsCharacterLimit);
        }
    }

    /**
     * Validate the mobile number passes correct regex.
     * 
     * @param mobileNumber
     * @return
     */
    public static boolean validateMobileNumber(String mobileNumber) {
        // matches() requires the whole number to fit the regex, not just part of it.
        Matcher matcher = pattern.matcher(mobileNumber);
        return matcher.matches();
    }
}
