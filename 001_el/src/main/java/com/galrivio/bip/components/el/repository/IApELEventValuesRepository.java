/*
 * Provides read queries over stored events that match a type id, a subtype id and an
 * attribute-name id. Most queries cover an inclusive time window and return either raw values or
 * per-day and per-hour aggregates: average, minimum, maximum and latest. Each query is a JPQL
 * string constant bound to a method through @Query. Every windowed query returns Object[] rows of
 * time, type label, subtype label, attribute label and value. The caller passes in the three
 * labels, and they are copied into each row rather than read from the table. A separate method
 * returns only the most recent value and has no time window.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface IApELEventValuesRepository extends IApELRepository<ApELEventsEntity, Long>{

	public final String FIND_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN =
			"SELECT event.eventTime AS time, CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, event.attributeValue AS attribute_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"ORDER BY event.eventTime ASC";
	
	/**
	 * By zero-based position, each Object[] holds the event time, the three caller-supplied labels
	 * and the raw attribute value at index 4. Callers read by index, so reordering the SELECT list
	 * affects every consumer. An empty list means no event matched.
	 */
	@Query(FIND_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN)
	public List<Object[]> findValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetween(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * FUNCTION passes DATE and CONCAT through to the database, so the bucket key is the event's
	 * calendar date with 'T00:00:00' appended. For example, an event at 17:30 falls in the bucket
	 * '<date>T00:00:00'. The time column is a string built by the database, not a LocalDateTime.
	 * Days without events produce no row.
	 */
	public final String FIND_AVG_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T00:00:00'), CAST(:type as string) as type, " +
			"CAST(:subtype as string) AS subtype, CAST(:attributeName as string) AS attribute_name, AVG(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime) ASC";
	
	/**
	 * Returns one row per day that holds at least one event, with the mean of that day's
	 * attributeValue at index 4.
	 */
	@Query(FIND_AVG_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY)
	public List<Object[]> findAvgValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * HOUR yields 0 to 23, and LPAD pads it to two characters with '0'. So an event at 09:41 gives
	 * '<date>T09:00:00' and one at 14:05 gives '<date>T14:00:00'. Grouping on both date and hour
	 * keeps the same hour of different days in separate rows, and sorting is by date first, then
	 * hour.
	 */
	public final String FIND_AVG_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', " +
			"FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, AVG(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC";
	
	/**
	 * Returns one row per hour bucket that holds events, carrying the mean of that hour's values.
	 */
	@Query(FIND_AVG_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR)
	public List<Object[]> findAvgValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * Uses the same day bucketing as the daily average query, but the value column holds the
	 * smallest value of the day. Its alias stays average_value, so callers identify it by position
	 * only.
	 */
	public final String FIND_MIN_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T00:00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, MIN(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime) ASC";
	
	/**
	 * For a day whose events carry values 3, 8 and 5, the row reports 3.
	 */
	@Query(FIND_MIN_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY)
	public List<Object[]> findMinValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * Uses the same hour key as the hourly average query, and the value column holds the smallest
	 * value in each hour.
	 */
	public final String FIND_MIN_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', " +
			"FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, MIN(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC";
	
	/**
	 * Returns one row per date-and-hour bucket with events, in ascending time order.
	 */
	@Query(FIND_MIN_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR)
	public List<Object[]> findMinValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * Uses day buckets as above, and the value column holds the largest value recorded that day.
	 */
	public final String FIND_MAX_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T00:00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, MAX(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime) ASC";
	
	/**
	 * For a day whose events carry values 3, 8 and 5, the row reports 8.
	 */
	@Query(FIND_MAX_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY)
	public List<Object[]> findMaxValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * Uses hour buckets, and the value column holds the largest value recorded in each hour.
	 */
	public final String FIND_MAX_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', " +
			"FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, MAX(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC";
	
	/**
	 * As with the other hourly methods, hours without events are absent rather than returned with
	 * a null value.
	 */
	@Query(FIND_MAX_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR)
	public List<Object[]> findMaxValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);
	
	/**
	 * Works in two steps. The subquery finds the latest eventTime for each day in the window, and
	 * the outer query keeps only events whose time equals one of those maxima. Each maximum
	 * carries its own date, so an event can only match the maximum of its own day. The outer MAX
	 * then collapses ties: if two events share the day's latest timestamp with values 4 and 7, the
	 * row reports 7.
	 */
	public final String FIND_LAST_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T00:00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, MAX(event.attributeValue) AS last_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate AND " +
			"event.eventTime IN ( SELECT MAX(e.eventTime) " +
			"FROM ApELEventsEntity e " +
			"WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId AND " +
			"e.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',e.eventTime) ) " +
			"GROUP BY FUNCTION('DATE',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime) ASC";
	
	/**
	 * The subquery repeats the id filters and the window, so "latest" means latest within the
	 * window, not latest overall. Without those repeated filters, events of other attributes could
	 * supply the maxima.
	 */
	@Query(FIND_LAST_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_DAY)
	public List<Object[]> findLastValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);

	
	/**
	 * Hourly counterpart of the daily latest-value query. The subquery picks the latest time in
	 * each date-and-hour bucket, so an hour whose events fall at 10:15 and 10:52 reports the value
	 * recorded at 10:52.
	 */
	public final String FIND_LAST_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR =
			"SELECT FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', " +
			"FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS time, " +
			"CAST(:type as string) AS type, CAST(:subtype as string) AS subtype, " +
			"CAST(:attributeName as string) AS attribute_name, MAX(event.attributeValue) AS average_value " +
			"FROM ApELEventsEntity AS event " +
			"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
			"event.eventTime BETWEEN :startDate AND :endDate AND " +
			"event.eventTime IN (SELECT MAX(e.eventTime) " +
			"FROM ApELEventsEntity e " +
			"WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId AND " +
			"e.eventTime BETWEEN :startDate AND :endDate " +
			"GROUP BY FUNCTION('DATE',e.eventTime), FUNCTION('HOUR',e.eventTime) ) " +
			"GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) " +
			"ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC";
	
	/**
	 * Returns one row per hour with events, holding that hour's closing value at index 4, in
	 * ascending time order.
	 */
	@Query(FIND_LAST_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME_AND_EVENT_TIME_BETWEEN_AND_GROUP_BY_HOUR)
	public List<Object[]> findLastValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(
			Long typeId, Long subtypeId, Long attributeNameId,
			LocalDateTime startDate, LocalDateTime endDate,
			String type, String subtype, String attributeName);

	/**
	 * Has no time window. The subquery finds the latest eventTime across all events with these
	 * ids, and the outer query returns the value of the event at that time. The subquery reuses
	 * the same named parameters, which bind to the same arguments.
	 */
	public final String FIND_LAST_EVENT_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME =
			"SELECT event.attributeValue AS value " +
					"FROM ApELEventsEntity AS event " +
					"WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND " +
					"event.eventTime IN (SELECT MAX(e.eventTime) " +
					"FROM  ApELEventsEntity e " +
					"WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId)";

	/**
	 * Declared as a single String, so Spring Data expects at most one row and returns null when no
	 * event matches. The query must therefore find only one event at the latest timestamp. Only
	 * the three ids are bound here, and no labels are needed.
	 */
	@Query(FIND_LAST_EVENT_VALUE_BY_TYPE_AND_SUBTYPE_AND_ATTRIBUTE_NAME)
	public String findLastEventValueByTypeAndSubtypeAndAttributeName(Long typeId, Long subtypeId, Long attributeNameId);
}
