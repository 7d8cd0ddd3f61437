/*
 * Runs sending and settings through the application's own beans in a full Spring context: the
 * factory gives a sender by provider name, and the setting service reads, saves, toggles and
 * checks a properties file. Sends are checked through captured standard output, where the gateway
 * classes under stubs print each message. Tests that save settings work on a fresh copy of
 * config/sms.properties in a temporary folder. The test that edits the shared smsProperties bean
 * puts its entries back in a finally block, so later tests see the original values.
 */
package com.galrivio.bip.components.sms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galrivio.bip.components.sms.config.BipSmsServiceProviderFactory;
import com.galrivio.bip.components.sms.errors.BipSmsInvalidAttributeValueException;
import com.galrivio.bip.components.sms.object.BipSmsObject;
import com.galrivio.bip.components.sms.object.SmsSetting;
import com.galrivio.bip.components.sms.setting.service.ISmsSettingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.InvalidAttributeValueException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import stubs.sms.SnsStandIn;

/**
 * The SMS jobs through the program's own beans, with the gateway stand-ins of stubs/.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class BipSmsTest {

	/**
	 * The provider names an update may use. "Nexmo" is outside the set, while "amazon" in lower
	 * case passes, as the refusal test shows.
	 */
	private static final Set<String> PROVIDERS = Set.of("AMAZON", "TWILIO");

	@Autowired
	private BipSmsServiceProviderFactory factory;

	@Autowired
	private ISmsSettingService settingService;

	/**
	 * The same Properties object the senders read when sending, so keys removed here take effect
	 * on the next send.
	 */
	@Autowired
	@Qualifier("smsProperties")
	private Properties smsProperties;

	/**
	 * A new empty folder for each test method, so copies never carry over between tests.
	 */
	@TempDir
	Path dir;

	private static BipSmsObject sms(String message, String... mobile) {
		BipSmsObject sms = new BipSmsObject();
		// Only an explicit null array gives a null list; sms("text") gives an empty list.
		sms.setMobile(mobile == null ? null : List.of(mobile));
		sms.setMessage(message);
		return sms;
	}

	private String settingsCopy() throws Exception {
		Path file = dir.resolve("sms.properties");
		// The path is relative, so the working directory must contain config/sms.properties.
		Files.copy(Path.of("config/sms.properties"), file, StandardCopyOption.REPLACE_EXISTING);
		return file.toString();
	}

	@Test
	void sendsThroughAmazon(CapturedOutput output) throws Exception {
		// Lower-case "amazon" is accepted, and each number gets its own line of output.
		assertThat(factory.getService("amazon").sendSMS(sms("Tank 3 level high", "+49 761 1234567", "+15551230001"))).isTrue();
		assertThat(output.getOut()).contains("to +49 761 1234567: Tank 3 level high", "to +15551230001: Tank 3 level high");
		// A number in the static opted-out set fails on its own: the send still returns true and
		// the other number gets its text. The set is cleared in finally so other tests see it
		// empty.
		SnsStandIn.OPTED_OUT.add("+15551230009");
		try {
			assertThat(factory.getService("AMAZON").sendSMS(sms("Valve 7 open", "+15551230009", "+15551230010"))).isTrue();
			assertThat(output.getOut()).contains("Phone number is opted out", "to +15551230010: Valve 7 open");
		} finally {
			SnsStandIn.OPTED_OUT.clear();
		}
	}

	@Test
	void sendsThroughTwilio(CapturedOutput output) throws Exception {
		// The from number is the sender that readsSettingsFile reads from config/sms.properties.
		assertThat(factory.getService("TWILIO").sendSMS(sms("Pump 2 stopped", "+4976112345", "+15551230002"))).isTrue();
		assertThat(output.getOut()).contains("to +4976112345 from +15550000000: Pump 2 stopped",
				"to +15551230002 from +15550000000: Pump 2 stopped");
	}

	@Test
	void unknownOrNoProviderFallsBackToDefault() throws Exception {
		// An unknown or null name gives the "default" provider, whose send answers false instead
		// of throwing.
		assertThat(factory.getService("Nexmo").getSmsProvider()).isEqualTo("default");
		assertThat(factory.getService("Nexmo").sendSMS(sms("text", "+15551230003"))).isFalse();
		assertThat(factory.getService(null).getSmsProvider()).isEqualTo("default");
	}

	@Test
	void sendValidatesBeforeSending() throws Exception {
		// The order of checks is: mobile or message missing, a number without a leading +, then
		// 141 characters, one past the 140 limit in the settings file.
		assertThatThrownBy(() -> factory.getService("AMAZON").sendSMS(sms("text"))).hasMessage("MOBILE_OR_MESSAGE_MISSING");
		assertThatThrownBy(() -> factory.getService("AMAZON").sendSMS(sms(null, "+15551230004"))).hasMessage("MOBILE_OR_MESSAGE_MISSING");
		assertThatThrownBy(() -> factory.getService("AMAZON").sendSMS(sms("text", "15551230004"))).hasMessage("INVALID_MOBILE_NUMBER");
		assertThatThrownBy(() -> factory.getService("AMAZON").sendSMS(sms("x".repeat(141), "+15551230004")))
				.isInstanceOf(BipSmsInvalidAttributeValueException.class).hasMessage("INVALID_SMS_TEXT_LENGTH");
		// A snapshot of the shared entries; putAll in finally puts the removed keys back.
		Properties saved = (Properties) smsProperties.clone();
		try {
			// Without a sender, Twilio refuses with the javax.management exception type, not the
			// SMS one.
			smsProperties.remove("sms.sender");
			assertThatThrownBy(() -> factory.getService("TWILIO").sendSMS(sms("text", "+15551230004")))
					.isInstanceOf(InvalidAttributeValueException.class).hasMessage("SMS_SENDER_PHONE_MISSING");
			smsProperties.remove("sms.secret");
			assertThatThrownBy(() -> factory.getService("AMAZON").sendSMS(sms("text", "+15551230004")))
					.hasMessage("AMAZON_CLIENT_OR_SECRET_MISSING");
		} finally {
			smsProperties.putAll(saved);
		}
	}

	@Test
	void readsSettingsFile() throws Exception {
		SmsSetting setting = settingService.getBipSMSSetting("config/sms.properties");
		assertThat(setting.getProvider()).isEqualTo("Amazon");
		assertThat(setting.getMaxCharacter()).isEqualTo("140");
		assertThat(setting.getEnabled()).isTrue();
		assertThat(setting.getSmsSender()).isEqualTo("+15550000000");
	}

	@Test
	void updatesSettingsFile() throws Exception {
		// Provider, key and sender are given while enabled is left false; the spaces around the
		// key are expected to be trimmed on save.
		String file = settingsCopy();
		SmsSetting setting = new SmsSetting();
		setting.setProvider("Twilio");
		setting.setKey(" AC123 ");
		setting.setSecret("token");
		setting.setRegion("eu-west-1");
		setting.setMaxCharacter("120");
		setting.setSmsSender("+15550009999");
		settingService.createOrUpdateSMSSetting(setting, file, PROVIDERS);
		SmsSetting saved = settingService.getBipSMSSetting(file);
		assertThat(saved.getKey()).isEqualTo("AC123");
		assertThat(saved.getMaxCharacter()).isEqualTo("120");
		assertThat(saved.getEnabled()).isFalse();
		assertThat(saved.getSmsSender()).isEqualTo("+15550009999");
		assertThat(saved.getRegion()).isEqualTo("us-east-1");
	}

	@Test
	void updateRefusesBadProviderAndMaximum() throws Exception {
		String file = settingsCopy();
		SmsSetting setting = settingService.getBipSMSSetting(file);
		// Each refused update must leave the file byte for byte as it was copied, which the last
		// assertion checks.
		setting.setProvider("Nexmo");
		assertThatThrownBy(() -> settingService.createOrUpdateSMSSetting(setting, file, PROVIDERS))
				.hasMessage("SMS_INVALID_PROVIDER_NAME");
		setting.setProvider("amazon");
		// A value over the 140 limit and a value that is not a number both give the same key, with
		// the limit 140 as its only argument; a negative value has its own key.
		for (String max : List.of("150", "abc")) {
			setting.setMaxCharacter(max);
			assertThatThrownBy(() -> settingService.createOrUpdateSMSSetting(setting, file, PROVIDERS))
					.hasMessage("SMS_INVALID_MAX_CHARACTER")
					.satisfies(e -> assertThat(((BipSmsInvalidAttributeValueException) e).getMessageArgs()).containsExactly(140));
		}
		setting.setMaxCharacter("-1");
		assertThatThrownBy(() -> settingService.createOrUpdateSMSSetting(setting, file, PROVIDERS))
				.hasMessage("SMS_NEGATIVE_CHARACTERS");
		assertThat(Files.readString(Path.of(file))).isEqualTo(Files.readString(Path.of("config/sms.properties")));
	}

	@Test
	void enablesAndDisablesSms() throws Exception {
		String file = settingsCopy();
		settingService.saveSmsEnableSetting(false, file);
		assertThat(settingService.getBipSMSSetting(file).getEnabled()).isFalse();
		// Replaces the file with only a provider line, so enabling must also work when the enabled
		// entry is absent.
		Files.writeString(Path.of(file), "sms.provider=Amazon\n");
		settingService.saveSmsEnableSetting(true, file);
		assertThat(settingService.getBipSMSSetting(file).getEnabled()).isTrue();
	}

	@Test
	void verifiesCredentials() throws Exception {
		SmsSetting setting = settingService.getBipSMSSetting("config/sms.properties");
		// The file's credentials pass for both providers; an unknown region gives false, not an
		// exception.
		assertThat(settingService.verifySMSSetting(setting)).isTrue();
		setting.setProvider("Twilio");
		assertThat(settingService.verifySMSSetting(setting)).isTrue();
		setting.setProvider("Amazon");
		setting.setRegion("nowhere");
		assertThat(settingService.verifySMSSetting(setting)).isFalse();
	}
}
