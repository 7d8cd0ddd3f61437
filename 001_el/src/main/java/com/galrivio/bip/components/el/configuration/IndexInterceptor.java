package com.galrivio.bip.components.el.configuration;

import org.hibernate.EmptyInterceptor;
import org.springframework.context.annotation.Configuration;

/**
 * Hibernate calls onPrepareStatement for every SQL string, letting a query ask for the event_time
 * index through a placeholder.
 */
@Configuration
public class IndexInterceptor extends EmptyInterceptor {

	private static final long serialVersionUID = 1L;

	/** Indicator to say whether query uses index or not in repository. */
	private static final String USE_INDEX_INDICATOR = "useIndex()";

	/** Place holder */
	private static final String USE_INDEX_PLACE_HOLDER_STRING = "where" + " " + USE_INDEX_INDICATOR + "=1" + " and"; // where useIndex()=1 and

	/** SQL syntax to use indexes for query */
	private static final String USE_INDEX_COMMAND_STRING = "use index (`event_time_idx`)" + " where"; // use index (`event_time_idx`) where

	/**
	 * Rewrites "where useIndex()=1 and" into "use index (`event_time_idx`) where", so the
	 * placeholder must appear in exactly that lowercase, single-spaced form. Any other text passes
	 * unchanged.
	 */
	@Override
	public String onPrepareStatement(String sql) {
		return sql.replace(USE_INDEX_PLACE_HOLDER_STRING, USE_INDEX_COMMAND_STRING);
	}
}
