// Stand-in for the platform's date utilities: the zone the platform works in, and date-time text
// turned into an ISO-8601 instant.
package com.galrivio.ap.dateutils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public final class DateTimeUtils {

	/**
	 * The zone the platform works in: the JVM's default zone.
	 */
	public static final ZoneId ZONE_ID = ZoneId.systemDefault();

	private DateTimeUtils() {
	}

	/**
	 * Turns date-time text into an ISO-8601 instant for {@code Instant.parse}. The date and time may
	 * be separated by a "T" or a space; an offset or "Z" is honoured, and text without one is read
	 * in {@link #ZONE_ID}. For example "2024-01-01 10:00:00.5+02:00" gives
	 * "2024-01-01T08:00:00.500Z".
	 */
	public static String getParsedDateTime(String dateTime) {
		TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(dateTime.trim().replace(' ', 'T'),
				ZonedDateTime::from, LocalDateTime::from);
		if (parsed instanceof LocalDateTime local) {
			return local.atZone(ZONE_ID).toInstant().toString();
		}
		return ((ZonedDateTime) parsed).toInstant().toString();
	}
}
