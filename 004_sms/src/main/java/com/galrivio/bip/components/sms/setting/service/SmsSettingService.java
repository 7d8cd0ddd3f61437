/*
 * Reads, validates, writes and verifies SMS provider settings kept in a Java properties file. Each
 * write path first loads the whole file through loadPropertyFile, changes some keys on that
 * Properties object and stores it all back through writeValueInPropertyFile, so keys a call does
 * not touch keep their loaded values. createOrUpdateSMSSetting checks the provider name and
 * maximum-character value before anything is written. verifySMSSetting tests the key and secret
 * with a live call to Twilio or Amazon SNS. The file must already exist, since both writes start
 * by reading it.
 */
package com.galrivio.bip.components.sms.setting.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.galrivio.bip.components.sms.constants.BipSmsMessageConstants;
import com.galrivio.bip.components.sms.constants.BipSmsSettingConstants;
import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;
import com.galrivio.bip.components.sms.object.SmsSetting;
import com.twilio.Twilio;
import com.twilio.rest.api.v2010.Account;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Provides services for operation dealing with SMS configuration.
 */
@Service
public class SmsSettingService implements ISmsSettingService {

    private static final Logger log = LoggerFactory.getLogger(SmsSettingService.class);

    /**
     * Reads property files and fetch SMS configuration object.
     * 
     * @param propFile
     * @return
     * @throws IOException
     */
    @Override
    public SmsSetting getBipSMSSetting(String propFile) throws IOException {

        Properties props = loadPropertyFile(propFile);

        SmsSetting bipSmsSetting = new SmsSetting();

        bipSmsSetting.setProvider(props.getProperty(BipSmsSettingConstants.SMS_PROVIDER));
        bipSmsSetting.setKey(props.getProperty(BipSmsSettingConstants.SMS_KEY));
        bipSmsSetting.setSecret(props.getProperty(BipSmsSettingConstants.SMS_SECRET));
        bipSmsSetting.setRegion(props.getProperty(BipSmsSettingConstants.SMS_REGION));
        bipSmsSetting.setMaxCharacter(props.getProperty(BipSmsSettingConstants.SMS_MAX_CHARACTER));
        bipSmsSetting.setEnabled(Boolean.parseBoolean(props.getProperty(BipSmsSettingConstants.SMS_ENABLED)));
        bipSmsSetting.setSmsSender(props.getProperty(BipSmsSettingConstants.SMS_SENDER));

        return bipSmsSetting;
    }

    /**
     * Creates a SMS configuration or updates existing configuration.
     * 
     * @param setting
     * @param propFile
     * @throws IOException
     * @throws BipSmsInvalidAttributeValueException
     */
    @Override
    public void createOrUpdateSMSSetting(SmsSetting setting, String propFile, Set<String> allSmsProviders)
            throws IOException, BipSmsInvalidAttributeValueException {

        Properties props = loadPropertyFile(propFile);

        // The lookup uses the trimmed, upper-cased name, so " abc " is checked as "ABC"; the value
        // stored below is trimmed but keeps its case.
        String provider = setting.getProvider();
        // throwing exception when provider name is invalid.
        if (provider == null || provider.isEmpty() || !allSmsProviders.contains(provider.trim().toUpperCase())) {
            throw new BipSmsInvalidAttributeValueException(BipSmsMessageConstants.SMS_INVALID_PROVIDER_NAME, allSmsProviders);
        }

        // A null or empty key or secret is written as an empty string, replacing the old value;
        // defaultIfEmpty turns null into "" so trim never sees null.
        props.setProperty(BipSmsSettingConstants.SMS_PROVIDER, StringUtils.defaultIfEmpty(provider, "").trim());
        props.setProperty(BipSmsSettingConstants.SMS_KEY, StringUtils.defaultIfEmpty(setting.getKey(), "").trim());
        props.setProperty(BipSmsSettingConstants.SMS_SECRET, StringUtils.defaultIfEmpty(setting.getSecret(), "").trim());
        // Region is written only for the Amazon provider; for any other provider the region loaded
        // from the file stays as it was.
        if (BipSmsSettingConstants.AMAZON_PROVIDER.equalsIgnoreCase(provider)) {
            props.setProperty(BipSmsSettingConstants.SMS_REGION, StringUtils.defaultIfEmpty(setting.getRegion(), "").trim());
        }

        String smsMaxCharacters = setting.getMaxCharacter();

        // Examples: " 50 " parses to 50 and passes if it is within MAX_CHARACTERS_ALLOWED; "-3"
        // gives the negative-count error; "abc" and "" throw NumberFormatException, reported as
        // the invalid-maximum error. A null value skips these checks and is saved as "". A failure
        // here throws before the file is written.
        try {
            if (null != smsMaxCharacters) {
                if (Integer.parseInt(smsMaxCharacters.trim()) < 0) {
                    throw new BipSmsInvalidAttributeValueException(BipSmsMessageConstants.SMS_NEGATIVE_CHARACTERS);
                } else if (Integer.parseInt(smsMaxCharacters.trim()) > BipSmsMessageConstants.MAX_CHARACTERS_ALLOWED) {
                    throw new BipSmsInvalidAttributeValueException(BipSmsMessageConstants.SMS_INVALID_MAX_CHARACTER, BipSmsMessageConstants.MAX_CHARACTERS_ALLOWED);
                }
            }
        } catch (NumberFormatException e) {
            throw new BipSmsInvalidAttributeValueException(BipSmsMessageConstants.SMS_INVALID_MAX_CHARACTER, BipSmsMessageConstants.MAX_CHARACTERS_ALLOWED);
        }

        props.setProperty(BipSmsSettingConstants.SMS_MAX_CHARACTER, StringUtils.defaultIfEmpty(smsMaxCharacters, "").trim());
        props.setProperty(BipSmsSettingConstants.SMS_ENABLED, String.valueOf(setting.getEnabled()));

        // Sender is written only for Twilio; other providers keep whatever sender the file already
        // had.
        if (BipSmsSettingConstants.TWILLO_PROVIDER.equalsIgnoreCase(provider)) {
            props.setProperty(BipSmsSettingConstants.SMS_SENDER, StringUtils.defaultIfEmpty(setting.getSmsSender(), "").trim());
        }

        // Writes the full set back, including loaded keys this call did not change.
        writeValueInPropertyFile(props, propFile);
    }

    /**
     * Fetch the properties from the property file.
     * 
     * @param propFile
     * @return
     * @throws IOException
     */
    public Properties loadPropertyFile(String propFile) throws IOException {

        Properties props = new Properties();

        try (FileInputStream inputStream = new FileInputStream(propFile)) {
            props.load(inputStream);
        } catch (FileNotFoundException e) {
            log.debug("File not found", e);
            throw new FileNotFoundException(propFile + " PROPERTY_FILE_MISSING");
        }

        return props;
    }

    /**
     * write data in the property file.
     * 
     * @param props
     * @param propertyFile
     * @throws IOException
     */
    public void writeValueInPropertyFile(Properties props, String propertyFile) throws IOException {

        try (FileOutputStream out = new FileOutputStream(propertyFile)) {
            props.store(out, null);
        } catch (FileNotFoundException e) {
            log.debug("File not found", e);
            throw new FileNotFoundException(propertyFile + " PROPERTY_FILE_MISSING");
        }
    }

    @Override
    public void saveSmsEnableSetting(boolean isSmsEnabled, String propFileName) throws IOException {

        // Only the enabled flag changes; every other entry is written back as loaded.
        Properties props = loadPropertyFile(propFileName);
        // Sets sms.enabled, adding the key if the file does not have it yet.
        props.setProperty(BipSmsSettingConstants.SMS_ENABLED, String.valueOf(isSmsEnabled));
        writeValueInPropertyFile(props, propFileName);
    }

    @Override
    public boolean verifySMSSetting(SmsSetting smsSetting) throws IOException {
        // The provider must be non-null and is matched ignoring case. Twilio.init sets the SDK's
        // process-wide credentials, then the account whose SID equals the key is fetched; a
        // non-null account counts as valid.
        if (smsSetting.getProvider().equalsIgnoreCase(BipSmsSettingConstants.TWILLO_PROVIDER)) {
            try {
                Twilio.init(smsSetting.getKey(), smsSetting.getSecret());
                Account account = Account.fetcher(smsSetting.getKey()).fetch();
                if (null != account) {
                    return true;
                }
                else {
                    return false;
                }                
            } catch (Exception e) {
                log.debug("Invalid Twilio credentials : " + e.getLocalizedMessage());
                return false;
            }
        }
        else if (smsSetting.getProvider().equalsIgnoreCase(BipSmsSettingConstants.AMAZON_PROVIDER)) {
            // Builds an SNS client for the stored region and calls listTopics only as a probe: if
            // it returns, the credentials are taken as valid, and any exception gives false.
            try {
                BasicAWSCredentials awsCreds = new BasicAWSCredentials(smsSetting.getKey(), smsSetting.getSecret());
                AmazonSNS snsClient = AmazonSNSClientBuilder.standard().withRegion(smsSetting.getRegion()).withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
                snsClient.listTopics();
                return true;
                
            } catch (Exception e) {
                log.debug("Invalid Amazon credentials : " + e.getLocalizedMessage());
                return false;
            }
        }
        // A provider that is neither Twilio nor Amazon is not verified.
        return false;
    }
}
