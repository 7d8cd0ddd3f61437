/*
 * MessageFormat templates for MySQL statements that keep a table range-partitioned by day on
 * to_days(event_time). In every template {0} is the schema and {1} the table, and a doubled ''
 * becomes one literal quote once formatted. Day partitions are named P plus a day key, and sit
 * between a catch-all "old" partition and a "future" partition.
 */
package com.galrivio.bip.components.el.constants;

public class MySqlNativeQueriesForDailyRangePartition {
	
	/**
	 * Turns an unpartitioned table into old (values below day zero), P{2} and future; {3} is the
	 * day after {2}, so P{2} holds the rows of day {2} plus any earlier rows.
	 */
	public static final String APEL_CREATE_PARTITION_QUERY = "alter table "
			+ "{0}.{1} partition by RANGE(to_days(event_time)) "
			+ "(PARTITION old VALUES LESS THAN (0), "
			+ "PARTITION `P{2}` VALUES LESS THAN (to_days(''{3}'')), "
			+ "PARTITION future values LESS THAN MAXVALUE);";
	
	/**
	 * The "old" partition exists only after the statement above has run, so a count above zero
	 * marks the table as partitioned.
	 */
	public static final String APEL_IS_TABLE_PARTITONED_QUERY = "SELECT COUNT(1)"
			+ " FROM information_schema.partitions WHERE "
			+ "TABLE_SCHEMA=''{0}'' AND TABLE_NAME = ''{1}'' AND PARTITION_NAME = ''old'';";
	
	
	public static final String APEL_CHECK_PARTITION_EXISTS_QUERY = 
			"SELECT PARTITION_NAME"
			+ " FROM information_schema.partitions WHERE "
			+ "TABLE_SCHEMA=''{0}'' AND TABLE_NAME = ''{1}'' AND PARTITION_NAME = ''P{2}'';";
	
	/**
	 * Splits future so the new day partition takes the rows below {3} and future keeps the rest.
	 */
	public static final String APEL_ADD_PARTITION_QUERY_STRING_KEY = "ALTER TABLE {0}.{1} REORGANIZE partition future INTO ("
			+ "PARTITION `P{2}` VALUES LESS THAN (to_days(''{3}'')), "
			+ "PARTITION future VALUES LESS THAN MAXVALUE);";
	
	/**
	 * Names are compared as text; with ISO day keys (yyyy-MM-dd) text order matches date order, so
	 * this returns every day partition up to and including P{2}.
	 */
	public static final String APEL_GET_EXPIRED_PARTITION_NAMES_QUERY = "SELECT PARTITION_NAME "
			+ "FROM INFORMATION_SCHEMA.PARTITIONS "
			+ "WHERE TABLE_SCHEMA=''{0}'' AND TABLE_NAME=''{1}'' AND PARTITION_NAME IS NOT NULL AND PARTITION_NAME <> ''future'' AND PARTITION_NAME <> ''old'' "
			+ "AND PARTITION_NAME <= ''P{2}'';";
	
	
	/**
	 * The DAO fills {2} with a comma-separated list of names it has already backtick-quoted.
	 */
	public static final String APEL_DELETE_PARTITION_QUERY_STRING_KEY = "ALTER TABLE {0}.{1} DROP PARTITION {2};";
	
	public static final String APEL_GET_ALL_PARTIOTIONS_FOR_A_TABLE = "SELECT PARTITION_NAME"
			+ " FROM information_schema.partitions WHERE "
			+ "TABLE_SCHEMA=''{0}'' AND TABLE_NAME = ''{1}'' AND PARTITION_NAME IS NOT NULL ORDER BY (CREATE_TIME) DESC;";
	
	
	/**
	 * Here the template quotes the single name itself.
	 */
	public static final String APEL_DELETE_SINGLE_PARTITION_QUERY_STRING_KEY = "ALTER TABLE {0}.{1} DROP PARTITION `{2}`;";
}
