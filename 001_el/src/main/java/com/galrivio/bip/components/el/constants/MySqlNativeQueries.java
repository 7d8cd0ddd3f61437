/*
 * Holds MySQL partition-management statements as MessageFormat patterns and fills them with
 * schema, table and partition key.
 */
package com.galrivio.bip.components.el.constants;

import java.text.MessageFormat;

public class MySqlNativeQueries {

	/**
	 * In these patterns {0} is the schema and {1} the table; in the create and add statements the
	 * partition is named P plus the key, so key 5 gives partition P5 holding rows whose
	 * partition_key is 5.
	 */
	public static final String APEL_CREATE_PARTITION_QUERY = "ALTER TABLE {0}.{1} PARTITION BY list columns (partition_key) (PARTITION P{2} VALUES IN ({2}));";
	public static final String APEL_IS_TABLE_PARTITONED_QUERY = "SELECT COUNT(1) FROM information_schema.partitions WHERE TABLE_SCHEMA='{0}' AND TABLE_NAME = '{1}' AND PARTITION_NAME IS NOT NULL;";
	public static final String APEL_CHECK_PARTITION_EXISTS_QUERY = "SELECT PARTITION_NAME FROM information_schema.partitions WHERE TABLE_SCHEMA='{0}' AND TABLE_NAME = '{1}' AND PARTITION_NAME = 'P{2}';";
	public static final String APEL_ADD_PARTITION_QUERY_STRING_KEY = "ALTER TABLE {0}.{1} ADD PARTITION ( PARTITION P{2} VALUES IN ({2}));";
	public static final String APEL_GET_EXPIRED_PARTITION_NAMES_QUERY = "SELECT PARTITION_NAME FROM INFORMATION_SCHEMA.PARTITIONS WHERE TABLE_NAME='{1}' AND TABLE_SCHEMA='{0}' AND PARTITION_NAME IS NOT NULL AND PARTITION_NAME <= 'P{2}';";
	/**
	 * Here {2} is a full partition name, not a bare key.
	 */
	public static final String APEL_DELETE_PARTITION_QUERY_STRING_KEY = "ALTER TABLE {0}.{1} DROP PARTITION {2};";
	public static final String APEL_GET_ALL_PARTIOTIONS_FOR_A_TABLE = "SELECT PARTITION_NAME FROM information_schema.partitions WHERE TABLE_SCHEMA='{0}' AND TABLE_NAME = '{1}' AND PARTITION_NAME IS NOT NULL ORDER BY (CREATE_TIME) DESC";

	/**
	 * Keys are passed as strings, so MessageFormat inserts them unformatted: the add pattern with
	 * schema sick_ap_el, table ap_el_events and key 5 gives ALTER TABLE sick_ap_el.ap_el_events
	 * ADD PARTITION ( PARTITION P5 VALUES IN (5));
	 */
	public static String formatString(String query, String schemaName, String tableName, String partitionKey) {
		if(partitionKey != null) {
			return MessageFormat.format(query, schemaName, tableName, partitionKey);
		}else {
			// With a null key only two arguments are supplied, and MessageFormat leaves any {2} in
			// the pattern as the literal text {2}.
			return MessageFormat.format(query, schemaName, tableName);
		}
	}

}
