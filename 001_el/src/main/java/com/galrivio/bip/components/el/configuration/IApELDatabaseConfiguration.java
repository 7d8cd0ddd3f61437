/*
 * Read-only view of the event-logging database connection settings, implemented by
 * EventLoggingDatabaseConfiguration.
 */
package com.galrivio.bip.components.el.configuration;

import org.springframework.stereotype.Component;

@Component
public interface IApELDatabaseConfiguration {

	public String getDriver();

	public String getUrl();

	public String getUsername();

	public String getPassword();

}
