package com.galrivio.bip.components.sms.config;

import com.galrivio.bip.components.sms.constants.BipSmsSettingConstants;
import com.galrivio.bip.components.sms.service.IBipSmsService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Configuration
@Service
/**
 * This factory class returns the instance of IBipSmsService depending on sms provider given
 */
public class BipSmsServiceProviderFactory {
	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	Environment env;

	/**
	 * Returns the object of default provider if no provider found or unmatched found.
	 * returns IBipSmsService specific provider object.
	 * @param smsProvider name of the sms provider bean, case-insensitive
	 * @return the matching IBipSmsService, or the default one
	 */
	public IBipSmsService getService(String smsProvider) {
		// Bean names are the upper-case provider names ("AMAZON", "TWILIO"), so any casing of the
		// input matches. A null input falls back to the lower-case "default" bean.
		smsProvider = (null != smsProvider) ? smsProvider.toUpperCase() : "default";
		IBipSmsService service = null;
		
		// An unknown name returns the default provider instead of throwing, so callers get false
		// from sendSMS rather than an exception.
		if (this.applicationContext.containsBean(smsProvider)) {
    		service = this.applicationContext.getBean(smsProvider, IBipSmsService.class);    		
		} else {
    		service = this.applicationContext.getBean("default", IBipSmsService.class);
    	}

		return service;
	}
	
    /**
     * Loads the smsProperties bean from the file named by the sms.config setting
     *
     * @return smsProperties
     * @throws IOException
     */
    @Bean(name = "smsProperties")
    public Properties getSmsProperties() throws IOException {
    	Properties smsProperties = new Properties();
    	try (FileInputStream in = new FileInputStream(this.env.getRequiredProperty(BipSmsSettingConstants.SMS_CONFIG))) {
    		smsProperties.load(in);
    	}
    	return smsProperties;
    }

}
