/*
 * Shared names and message texts for event logging: schema, table, transaction-manager bean name
 * and error messages.
 */
package com.galrivio.bip.components.el.constants;

public class EventLoggingConstant {

	public static final String APEL_SCHEMA_NAME = "sick_ap_el";

	public static final String APEL_TABLE_NAME = "ap_el_events";

	public static final String APEL_LOGGING_REST_CONTROLLER = "ApELEvent Logging Rest API";

	/**
	 * Must equal the name of the transaction manager bean in EventLoggingDatabaseConfiguration so
	 * that lookups by this constant resolve to it.
	 */
	public static final String APEL_TX_MANAGER = "elTransactionManager";

	public static final String APEL_ID_NOT_FOUND = "ID not found in database";

	public static final String APEL_UNKNOWN = "UNKNOWN";

	public static final String APEL_UNKNOWN_BLOB = "UNKNOWN BLOB";

	public static final String APEL_LOGEVENT_EXCEPTION_MESSAGE = "Invalid data during retieval for eventsEnity in logEvent() :";

	public static final String APEL_LOG_LEVEL_LOOKUP_ERROR = "No log level was found for the given ID :";

	public static final String APEL_LOG_LEVEL_NULL = "Log level is empty.";

}
