// Stand-ins for the SMS gateways, registered through META-INF/spring.factories: starts the Amazon SNS
// stand-in and puts the Twilio stand-in under the Twilio SDK, so that the SMS component's own provider
// classes reach them unchanged.
package stubs.sms;

import com.amazonaws.SDKGlobalConfiguration;
import com.galrivio.bip.components.sms.constants.BipSmsSettingConstants;
import com.twilio.Twilio;
import com.twilio.http.TwilioRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Auto-configuration of the SMS gateway stand-ins.
 */
@Configuration(proxyBeanMethods = false)
public class SmsStandInAutoConfiguration {

	/** One SNS stand-in per JVM: every application context of the process (tests) shares it. */
	private static SnsStandIn running;

	/**
	 * Starts the SNS stand-in on the port of the sms.standin.sns.port setting, and lets the AWS SDK
	 * accept its self-signed certificate.
	 */
	@Bean(destroyMethod = "")
	public SnsStandIn snsStandIn(@Value("${sms.standin.sns.port}") int port) throws IOException, GeneralSecurityException {
		System.setProperty(SDKGlobalConfiguration.DISABLE_CERT_CHECKING_SYSTEM_PROPERTY, "true");
		synchronized (SmsStandInAutoConfiguration.class) {
			if (running == null) {
				running = new SnsStandIn(port);
			}
			return running;
		}
	}

	/**
	 * Puts the Twilio stand-in under the SDK. Twilio.init drops the rest client only when the key,
	 * the secret or the account sid changes, so initialising with the settings file's key and secret
	 * first keeps this client through the provider's own Twilio.init with the same values.
	 */
	@Bean
	public TwilioStandInHttpClient twilioStandIn(@Qualifier("smsProperties") Properties smsProperties) {
		String key = smsProperties.getProperty(BipSmsSettingConstants.SMS_KEY);
		String secret = smsProperties.getProperty(BipSmsSettingConstants.SMS_SECRET);
		TwilioStandInHttpClient client = new TwilioStandInHttpClient();
		Twilio.init(key, secret);
		Twilio.setRestClient(new TwilioRestClient.Builder(key, secret).httpClient(client).build());
		return client;
	}
}
