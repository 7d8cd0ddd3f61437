/*
 * Parses log-level text into this enum, mapping anything unrecognised, null or empty to UNKNOWN
 * after logging an error.
 */
package com.galrivio.bip.components.el.constants;

import com.galrivio.bip.components.el.exception.ApELInvalidEventException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ApELLogLevel {

	ALL, DEBUG, INFO, WARN, ERROR, FATAL, OFF, TRACE, UNKNOWN;

	private static final Logger LOG = LoggerFactory.getLogger(ApELLogLevel.class);

	public static ApELLogLevel fromString(String logLevel) {

		// Null or empty input skips matching and logs APEL_LOG_LEVEL_NULL.
		if (logLevel != null && !logLevel.isEmpty()) {

			try {
				// Matching is exact and case-sensitive: "DEBUG" gives DEBUG, but "debug" or
				// "UNKNOWN" fall through to the exception branch.
				if (logLevel.equals(ApELLogLevel.ALL.name())) {
					return ApELLogLevel.ALL;
				}else if (logLevel.equals(ApELLogLevel.DEBUG.name())) {
					return ApELLogLevel.DEBUG;
				}else if (logLevel.equals(ApELLogLevel.INFO.name())) {
					return ApELLogLevel.INFO;
				}else if (logLevel.equals(ApELLogLevel.WARN.name())) {
					return ApELLogLevel.WARN;
				}else if (logLevel.equals(ApELLogLevel.ERROR.name())) {
					return ApELLogLevel.ERROR;
				}else if (logLevel.equals(ApELLogLevel.FATAL.name())) {
					return ApELLogLevel.FATAL;
				}else if (logLevel.equals(ApELLogLevel.OFF.name())) {
					return ApELLogLevel.OFF;
				}else if (logLevel.equals(ApELLogLevel.TRACE.name())) {
					return ApELLogLevel.TRACE;
				} else {
					// The exception is caught just below and only its message is logged, so
					// callers get UNKNOWN rather than this exception.
					throw new ApELInvalidEventException(logLevel + "log level not found");
				}
			} catch (ApELInvalidEventException e) {
				LOG.error(e.getMessage());
			}

		} else {
			LOG.error(EventLoggingConstant.APEL_LOG_LEVEL_NULL);
		}

		return ApELLogLevel.UNKNOWN;
	}

}
