/*
 * Declares the SMS settings contract: reading and writing a provider configuration kept in a
 * properties file, switching the enabled flag, and checking credentials against the provider.
 */
package com.galrivio.bip.components.sms.setting.service;

import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;
import com.galrivio.bip.components.sms.object.SmsSetting;

import java.io.IOException;
import java.util.Set;

public interface ISmsSettingService {

    public SmsSetting getBipSMSSetting(String propFile) throws IOException;

    /**
     * The caller supplies the accepted provider names, which the provider in the setting is
     * checked against.
     */
    public void createOrUpdateSMSSetting(SmsSetting setting, String propFile, Set<String> allSmsProviders)
            throws IOException, BipSmsInvalidAttributeValueException;

    public void saveSmsEnableSetting(boolean isSmsEnabled, String propFileName) throws IOException;

    public boolean verifySMSSetting(SmsSetting smsSetting) throws IOException;
}
