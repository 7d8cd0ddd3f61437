/*
 * Holds column names, aliases and SQL text fragments for building native queries against the
 * ap_el_events table by string concatenation. Fragments differ in padding: some carry their own
 * surrounding spaces and others need QUERY_BUILDER_SPACE added, so joining them requires checking
 * each constant's text.
 */
package com.galrivio.bip.components.el.constants;

public class ApELQueryBuilderConstants {

	/*
	 *
	 * database column names
	 * */

	public static final String ID_COLUMN_LABEL = "id";
	/**
	 * These labels are the column names of ap_el_events and are reused below to form the
	 * comparison fragments.
	 */
	public static final String TYPE_COLUMN_LABEL = "type";
	public static final String TYPE_INFO_COLUMN_LABEL = "type_info";
	public static final String SUBTYPE_INFO_COLUMN_LABEL = "subtype_info";
	public static final String USER_COLUMN_LABEL = "user";
	public static final String SUBTYPE_COLUMN_LABEL = "subtype";
	public static final String ATTRIBUTE_NAME_COLUMN_LABEL = "attribute_name";
	public static final String ATTRIBUTE_VALUE_COLUMN_LABEL = "attribute_value";
	public static final String VALUE_COLUMN_LABEL = "value";
	public static final String OLD_VALUE_COLUMN_LABEL = "old_value";
	public static final String CURRENT_VALUE_COLUMN_LABEL = "current_value";
	public static final String EVENT_TIME_COLUMN_LABEL = "event_time";
	public static final String REFERENCE_ID_COLUMN_LABEL = "reference_id";
	public static final String LOG_LEVEL_COLUMN_LABEL = "log_level";
	public static final String TOTAL_COUNT_COLUMN_LABEL = "total";

	/*
	 *
	 * logging messages
	 * */

	public static final String GET_EVENT_LOG_ERROR_MESSAGE = "ERROR in EventLogService: ";

	/*
	 *
	 * Constants that are related with query-building
	 * */

	public static final String QUERY_BUILDER_SELECT = "SELECT ";
	/**
	 * The alias total matches TOTAL_COUNT_COLUMN_LABEL, so a count result can be read back by that
	 * label.
	 */
	public static final String QUERY_BUILDER_COUNT = "COUNT(*) AS total ";
	public static final String QUERY_BUILDER_ASTERICS = " * "; // selects all columns
	public static final String QUERY_BUILDER_FROM = "FROM";
	/**
	 * Ends with WHERE and a space, so the first condition can be appended directly;
	 * QUERY_BUILDER_FROM and QUERY_BUILDER_WHERE carry no spaces and need padding.
	 */
	public static final String QUERY_BUILDER_FROM_TABLE = "FROM ap_el_events WHERE ";
	public static final String QUERY_BUILDER_WHERE = "WHERE";
	/**
	 * The equality fragments end at the equals sign; the value, and any quoting it needs, is
	 * appended after them, giving type= followed by the value.
	 */
	public static final String QUERY_BUILDER_EVENTTYPE = ApELQueryBuilderConstants.TYPE_COLUMN_LABEL + "=";
	public static final String QUERY_BUILDER_AND = " AND ";
	public static final String QUERY_BUILDER_LIKE = " LIKE ";
	public static final String QUERY_BUILDER_OR = " OR ";
	public static final String QUERY_BUILDER_REFERENCEID = ApELQueryBuilderConstants.REFERENCE_ID_COLUMN_LABEL + "=";
	public static final String QUERY_BUILDER_ACTIONTYPE = ApELQueryBuilderConstants.ATTRIBUTE_NAME_COLUMN_LABEL + "=";
	public static final String QUERY_BUILDER_EVENTSUBTYPE = ApELQueryBuilderConstants.SUBTYPE_COLUMN_LABEL + "=";
	public static final String QUERY_BUILDER_LOGLEVEL = ApELQueryBuilderConstants.LOG_LEVEL_COLUMN_LABEL + "=";
	public static final String QUERY_BUILDER_OPEN_PARENTHASIS = "(";
	public static final String QUERY_BUILDER_CLOSED_PARENTHASIS = ")";
	/**
	 * These fragments open a single quote, so the appended time value must be followed by
	 * QUERY_BUILDER_SINGLE_QUOTE, giving event_time>='X' for a value X.
	 */
	public static final String QUERY_BUILDER_EVENT_TIME_GREATER = ApELQueryBuilderConstants.EVENT_TIME_COLUMN_LABEL + ">='";
	public static final String QUERY_BUILDER_EVENT_TIME_LESS = ApELQueryBuilderConstants.EVENT_TIME_COLUMN_LABEL + "<='";
	public static final String QUERY_BUILDER_SINGLE_QUOTE = "'";

	/*
	 *
	 * This order-by-clause is a sort of that the results set of SELECT statement is ordered by one or more columns.
	 * Syntax for order by clause
	 * ORDER BY column1, column2, ... columnN] [ASC | DESC];
	 * */
	public static final String QUERY_BUILDER_ORDER_BY = " order by ";

	public static final String QUERY_BUILDER_GROUP_BY = " GROUP BY ";

	/*
	 * column name
	 * */
	public static final String QUERY_BUILDER_EVENT_TIME = ApELQueryBuilderConstants.EVENT_TIME_COLUMN_LABEL;
	public static final String QUERY_BUILDER_SPACE = " ";
	public static final String QUERY_BUILDER_COMMA = ",";
	public static final String QUERY_BUILDER_LIMIT = " LIMIT ";
	public static final String QUERY_BUILDER_OFFSET = " OFFSET ";
	public static final String QUERY_BUILDER_SEMI_COLON = ";";
	/**
	 * Percent is the SQL LIKE wildcard that matches any run of characters.
	 */
	public static final String QUERY_BUILDER_SHEBANG = "%";
	/**
	 * Default page size of 100 rows, for use with the LIMIT and OFFSET fragments.
	 */
	public static final int QUERY_BUILDER_DEFAULT_PAGE_SIZE = 100;
	public static final int QUERY_BUILDER_ZERO = 0;

	/*
	 *
	 * o->outer table
	 * */
	public static final String QUERY_BUILDER_O_EVENT_TIME = "o." + ApELQueryBuilderConstants.EVENT_TIME_COLUMN_LABEL;

	/*
	 * Query builder alias
	 * */

	public static final String QUERY_BUILDER_ALIAS_ATTRIBUTE_NAME = "attributeName";
	public static final String QUERY_BUILDER_ALIAS_ATTRIBUTE_VALUE = "value";
	public static final String QUERY_BUILDER_ALIAS_EVENT_TIME = "date";
	public static final String QUERY_BUILDER_ALIAS_EVENT_TIMESTAMP = "timeStamp";

}
