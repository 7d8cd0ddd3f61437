package com.galrivio.bip.components.el.objects;

/**
 *	The enumeration of query types.
 */
public enum QueryType {

	/**
	 * EventHistoryFilterDTO returns this when no query type is set.
	 */
	TABLE,

	WIDGET;
}
