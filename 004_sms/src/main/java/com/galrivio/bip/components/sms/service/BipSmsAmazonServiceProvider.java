package com.galrivio.bip.components.sms.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.AmazonSNSException;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.galrivio.bip.components.sms.constants.BipSmsMessageConstants;
import com.galrivio.bip.components.sms.constants.BipSmsSettingConstants;
import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;
import com.galrivio.bip.components.sms.object.BipSmsObject;
import com.galrivio.bip.components.sms.util.BipSMSValidation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.InvalidAttributeValueException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * This class responsible to process sms request and return response based on
 * amazon services.
 */
@Service("AMAZON")
public class BipSmsAmazonServiceProvider implements IBipSmsService {
	
	/**
	 * Bean name "AMAZON" must stay upper-case, because the factory upper-cases the requested name
	 * before lookup.
	 */
	private static final Logger log = LoggerFactory.getLogger(BipSmsAmazonServiceProvider.class);

    @Autowired
    private ApplicationContext applicationContext;
    
    private Properties smsProperties;
	
	/**
	 * Looks up the properties again on each call. If the bean is missing, the field is set to
	 * null, and sendSMS reads the field after this call.
	 */
	public Properties getSmsProperties() {
		try {
			smsProperties = (Properties) this.applicationContext.getBean("smsProperties");
        } catch (BeansException e) {
        	smsProperties = null;
        }
		return smsProperties;
	}
    
	/**
	 * Returns the name of this sms provider
	 */
	@Override
	public String getSmsProvider() {
		return "AMAZON";
	}

	/**
	 * Amazon sms sending implementation
	 * 
	 * @param bipSmsObject
	 * @return boolean
	 */
	@Override
	public boolean sendSMS(BipSmsObject bipSmsObject)
			throws IOException, InvalidAttributeValueException, BipSmsInvalidAttributeValueException {
		
		// The null check also refreshes the smsProperties field that the following lines read.
		if(getSmsProperties() == null) {
			throw new InvalidAttributeValueException(BipSmsMessageConstants.PROPERTY_FILE_MISSING);
		}

		String clientId = smsProperties.getProperty(BipSmsSettingConstants.SMS_KEY);
		String secret = smsProperties.getProperty(BipSmsSettingConstants.SMS_SECRET);
		// Falls back to DEFAULT_SMS_MAX_CHARACTER when sms.max_character is absent; throws
		// NumberFormatException when it is not an integer. This parse happens before any validation.
		int smsCharacterLimit = Integer.parseInt(smsProperties.getProperty(BipSmsSettingConstants.SMS_MAX_CHARACTER,
				String.valueOf(BipSmsSettingConstants.DEFAULT_SMS_MAX_CHARACTER)));
		String region  = smsProperties.getProperty(BipSmsSettingConstants.SMS_REGION);
		
		List<String> mobileNumberList = bipSmsObject.getMobile();
		String message = bipSmsObject.getMessage();
		
		// validate parameter
		BipSMSValidation.validateSmsParameter(mobileNumberList, message, clientId, secret, smsCharacterLimit);
		
		if (region == null || region.isEmpty()) {
			region = BipSmsSettingConstants.DEFAULT_REGION;
		}
		
		// Validation runs before this call, so credentials and numbers have already been checked.
		return sendSMSMessageViaAmazon(message, mobileNumberList, clientId, secret, region);

	}

	/**
	 * This method sends SMS message via Amazon service provider
	 * 
	 * @param message
	 * @param phoneNumberList
	 * @param clientId
	 * @param secret
	 * @param region
	 * @return boolean
	 */
	public static boolean sendSMSMessageViaAmazon(String message, List<String> phoneNumberList, String clientId,
			String secret, String region) {
		// A new client is built on every send with static credentials and shut down after it. The
		// region must name a valid AWS region.
		final AmazonSNS snsClient = AmazonSNSClientBuilder.standard().withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(clientId, secret))).build();

		Map<String, MessageAttributeValue> smsAttributes = new HashMap<String, MessageAttributeValue>();

		// Transactional SMS type is set for every number in the request.
		smsAttributes.put("AWS.SNS.SMS.SMSType",
				new MessageAttributeValue().withStringValue("Transactional").withDataType("String"));

		PublishResult result = null;
		try {
			boolean isSent = false;
			// An AmazonSNSException for one number is logged and the loop goes on with the next. An
			// empty list returns false.
			for (String phoneNumber : phoneNumberList) {
				try {
					result = snsClient.publish(new PublishRequest().withMessage(message).withPhoneNumber(phoneNumber)
							.withMessageAttributes(smsAttributes));
					log.info(result.getMessageId());
					// True means at least one publish returned.
					isSent = true;
				} catch (AmazonSNSException e) {
					log.info(e.getMessage(), e);
				}
			}
			return isSent;
		} finally {
			snsClient.shutdown();
		}
	}
}
