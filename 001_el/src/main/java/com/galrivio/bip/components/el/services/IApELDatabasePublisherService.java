package com.galrivio.bip.components.el.services;

import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.objects.ApELEvent;

import java.time.LocalDateTime;

/**
 * Writes events to the backend chosen by use.database: the InfluxDB historian, or ap_el_events
 * through a scheduled JDBC batch.
 */
public interface IApELDatabasePublisherService {

	/**
	 * Publishes one event given by its names; the names are resolved to ids, and new names are
	 * stored first.
	 */
	void publish(String eventType, String eventTypeInfo, String eventSubtype, String eventSubtypeInfo,
			String attributeName, String attributeValue, ApELLogLevel logLevel, String referenceId,
			String referenceType, LocalDateTime currentTimestamp);

	/**
	 * Publishes a prepared event.
	 */
	void publish(ApELEvent event);

	/**
	 * Reloads the name to id maps from the database.
	 */
	void updateReferences();

}
