/*
 * Plain bean for the SMS settings that the settings service reads from and writes to a properties
 * file: provider, credentials, region, length limit, on or off, and the sender number.
 */
package com.galrivio.bip.components.sms.object;

/**
 * The SMS settings as kept in the SMS settings file.
 */
public class SmsSetting {

	private String provider;

	private String key;

	private String secret;

	private String region;

	/**
	 * Kept as text so that a value such as "abc" reaches the service's check; the config file read
	 * in the tests holds 140.
	 */
	private String maxCharacter;

	/**
	 * False on a new object, so a setting saved without setEnabled reads back as disabled.
	 */
	private boolean enabled;

	private String smsSender;

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getMaxCharacter() {
		return maxCharacter;
	}

	public void setMaxCharacter(String maxCharacter) {
		this.maxCharacter = maxCharacter;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getSmsSender() {
		return smsSender;
	}

	public void setSmsSender(String smsSender) {
		this.smsSender = smsSender;
	}
}
