/*
 * Reads, aggregates and deletes rows of the ap_el_events table as ApELEventsEntity objects through
 * Spring Data JPA, with no state of its own, so each method is one independent query.
 * Single-column finders are derived from their method names. Native SQL serves newest-first
 * slices, time windows, bulk deletes and id bounds. JPQL constructor expressions build entities
 * whose attribute value is turned into a string and whose event time is moved to the start of its
 * day or hour, giving charts one value per bucket as an average, minimum, maximum or last reading.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface IApELEventsRepository extends IApELRepository<ApELEventsEntity, Long> {
    /**
     * Takes a primitive id and returns the entity itself instead of an Optional, so a missing id
     * comes back as null rather than an empty Optional.
     */
    ApELEventsEntity findById(long id);

    List<ApELEventsEntity> findByType(long type);

    List<ApELEventsEntity> findBySubtype(long subtype);

    List<ApELEventsEntity> findByAttributeName(long attributeName);

    List<ApELEventsEntity> findByOldValue(long oldValue);

    List<ApELEventsEntity> findByCurrentValue(long currentValue);

    List<ApELEventsEntity> findByUser(String user);

    /**
     * The derived Between condition includes both ends and sets no order, so rows come back in
     * whatever order the database gives.
     */
    List<ApELEventsEntity> findByEventTimeBetween(LocalDateTime eventTimeStart, LocalDateTime eventTimeEnd);

    /**
     * The first argument is the upper bound and the second the lower bound, and rows come newest
     * first. For example, (10:00, 08:00) matches an event at 09:00, while (08:00, 10:00) matches
     * only rows at a single instant when both are equal, and none otherwise.
     */
    @Query(value = "select * from ap_el_events where event_time<=:eventTimeStart and event_time>=:eventTimeEnd order by event_time DESC", nativeQuery = true)
    List<ApELEventsEntity> findAllByEventTimeBetween(LocalDateTime eventTimeStart, LocalDateTime eventTimeEnd);

    List<ApELEventsEntity> findByReferenceId(long referenceId);

    List<ApELEventsEntity> findByLogLevel(long logLevel);

    /**
     * The row with the latest event_time; on an empty table the Optional is empty.
     */
    @Query(value = "select * from ap_el_events order by event_time DESC limit 1", nativeQuery = true)
    Optional<ApELEventsEntity> findLatestEvent();

    /**
     * Newest row with both the given reference id and subtype. When several rows share that newest
     * event_time, the database picks one, and with no match the Optional is empty.
     */
    @Query(value = "select * from ap_el_events where subtype = :eventSubtype AND reference_id = :referenceId order by event_time DESC limit 1", nativeQuery = true)
    Optional<ApELEventsEntity> findLatestSystemStartStop(@Param("referenceId") long referenceId, @Param("eventSubtype") long eventSubtype);

    /**
     * Newest rows for one reference id, at most rows of them; with rows = 0 the LIMIT returns an
     * empty list.
     */
    @Query(value = "select * from ap_el_events where reference_id= :referenceId order by event_time DESC limit :rows", nativeQuery = true)
    List<ApELEventsEntity> findByReferenceIdLimited(long referenceId, int rows);

    @Query(value = "select * from ap_el_events where type = :eventTypeId order by event_time DESC limit :rows", nativeQuery = true)
    List<ApELEventsEntity> findByTypeLimited(long eventTypeId, int rows);

    /**
     * BETWEEN includes both endpoints, and without ORDER BY the row order is left to the database.
     */
    @Query(value = "select * from ap_el_events where type = :eventTypeId and event_time between :startTime and :endTime", nativeQuery = true)
    List<ApELEventsEntity> findByTypeAndBetween(long eventTypeId, LocalDateTime startTime, LocalDateTime endTime);

    /**
     * Same window as the type-only query, narrowed to one subtype; it includes both endpoints and
     * sets no order.
     */
    @Query(value = "select * from ap_el_events where type = :eventTypeId and subtype = :eventSubtypeId and event_time between :startTime and :endTime", nativeQuery = true)
    List<ApELEventsEntity> findByTypeAndSubtypeAndBetween(long eventTypeId, long eventSubtypeId, LocalDateTime startTime, LocalDateTime endTime);

    /**
     * Adds the attribute filter to the type, subtype and window match; the result is unordered.
     */
    @Query(value = "select * from ap_el_events where type = :eventTypeId and subtype = :eventSubtypeId and attribute_name = :attributeNameId and event_time between :startTime and :endTime", nativeQuery = true)
    List<ApELEventsEntity> findByTypeAndSubtypeAndAttributeBetween(long eventTypeId, long eventSubtypeId, long attributeNameId, LocalDateTime startTime, LocalDateTime endTime);

    List<ApELEventsEntity> findByReferenceIdIn(List<Long> referenceIds);

    List<ApELEventsEntity> findByAttributeNameIn(List<Long> attributeNames);

    @Modifying
    @Transactional
    @Query(value = "delete from ap_el_events where id < :eventId", nativeQuery = true)
    void deleteEventsByIdLessThan(@Param("eventId") long eventId);


    /**
     * Bulk delete bounded like findByTypeAndBetween, so rows exactly at startTime or endTime are
     * removed too.
     */
    @Modifying
    @Transactional
    @Query(value = "delete from ap_el_events where type = :eventTypeId and event_time between :startTime and :endTime", nativeQuery = true)
    void deleteEventsByTypeAndBetween(@Param("eventTypeId") long eventTypeId, LocalDateTime startTime, LocalDateTime endTime);


    /**
     * SQL MAX over no rows yields NULL, so an empty table returns null here, which is why the type
     * is the Long wrapper.
     */
    @Query(value = "select max(id) from ap_el_events", nativeQuery = true)
    Long maxId();

    /**
     * Null on an empty table, as with maxId.
     */
    @Query(value = "select min(id) from ap_el_events", nativeQuery = true)
    Long minId();

    long count();

    /**
     * Returns raw matching rows oldest first, with attributeValue cast to a string so all the
     * bucketed queries return the same constructor shape.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(event.attributeValue as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,event.eventTime,event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate ORDER BY event.eventTime ASC")
    List<ApELEventsEntity> findEventsByTypeAndSubtypeAndAttributeNameAndEventTimeBetween(Long typeId,
                                                                                         Long subtypeId,
                                                                                         Long attributeNameId,
                                                                                         LocalDateTime startDate,
                                                                                         LocalDateTime endDate);

    /**
     * One row per calendar day holding the average attributeValue as a string, with the event time
     * set to that day's midnight; e.g. readings 2 at 09:15 and 4 at 17:40 on the same day give one
     * row with the average of 2 and 4 stamped 00:00:00. id, user, oldValue and the other
     * non-grouped columns are not aggregated.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(AVG(event.attributeValue) as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT', FUNCTION('DATE',event.eventTime),' 00:00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime) ASC")
    List<ApELEventsEntity> findAvgByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(Long typeId,
                                                                                                   Long subtypeId,
                                                                                                   Long attributeNameId,
                                                                                                   LocalDateTime startDate,
                                                                                                   LocalDateTime endDate);

    /**
     * Averages attributeValue per date-and-hour bucket and stamps each row with the bucket start,
     * e.g. hour 7 becomes "T07:00:00". Columns outside the group such as id, user and oldValue
     * come from an arbitrary row of the bucket.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(AVG(event.attributeValue) as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC")
    List<ApELEventsEntity> findAvgByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(Long typeId,
                                                                                                    Long subtypeId,
                                                                                                    Long attributeNameId,
                                                                                                    LocalDateTime startDate,
                                                                                                    LocalDateTime endDate);

    /**
     * Daily minimum in the same row shape as the daily average; e.g. readings 5, 3 and 9 in one
     * day yield 3 at that day's midnight.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(MIN(event.attributeValue) as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT', FUNCTION('DATE',event.eventTime),' 00:00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime) ASC")
    List<ApELEventsEntity> findMinByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(Long typeId,
                                                                                                   Long subtypeId,
                                                                                                   Long attributeNameId,
                                                                                                   LocalDateTime startDate,
                                                                                                   LocalDateTime endDate);

    /**
     * Hourly minimum: readings at 07:05 and 07:55 fall into the same bucket and yield one row
     * stamped 07:00:00.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(MIN(event.attributeValue) as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC")
    List<ApELEventsEntity> findMinByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(Long typeId,
                                                                                                    Long subtypeId,
                                                                                                    Long attributeNameId,
                                                                                                    LocalDateTime startDate,
                                                                                                    LocalDateTime endDate);

    /**
     * Daily maximum, bucketed and stamped like the daily minimum; readings 5, 3 and 9 yield 9.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(MAX(event.attributeValue) as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT', FUNCTION('DATE',event.eventTime),' 00:00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime) ASC")
    List<ApELEventsEntity> findMaxByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(Long typeId,
                                                                                                   Long subtypeId,
                                                                                                   Long attributeNameId,
                                                                                                   LocalDateTime startDate,
                                                                                                   LocalDateTime endDate);

    /**
     * Hourly maximum, bucketed by date plus hour so the same hour on two days stays apart.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(MAX(event.attributeValue) as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC")
    List<ApELEventsEntity> findMaxByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(Long typeId,
                                                                                                    Long subtypeId,
                                                                                                    Long attributeNameId,
                                                                                                    LocalDateTime startDate,
                                                                                                    LocalDateTime endDate);

    /**
     * The subquery finds the latest event time of each day in the window, and the outer query
     * keeps rows at exactly those times. Its GROUP BY leaves one row per day even when two
     * readings share that latest time. E.g. 5 at 08:00 and 7 at 20:00 give 7 stamped at midnight.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(event.attributeValue as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT', FUNCTION('DATE',event.eventTime),' 00:00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate AND event.eventTime IN ( SELECT MAX(e.eventTime) FROM ApELEventsEntity e WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId AND e.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',e.eventTime) ) GROUP BY FUNCTION('DATE',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime) ASC")
    List<ApELEventsEntity> findLastByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByDay(Long typeId,
                                                                                       Long subtypeId,
                                                                                       Long attributeNameId,
                                                                                       LocalDateTime startDate,
                                                                                       LocalDateTime endDate);

    /**
     * Same last-value rule per date and hour; e.g. 4 at 07:10 and 6 at 07:50 give 6 stamped
     * 07:00:00.
     */
    @Query("SELECT new com.galrivio.bip.components.el.dao.entity.ApELEventsEntity(event.id,event.type,event.typeInfo,event.subtype,event.subtypeInfo,event.attributeName,CAST(event.attributeValue as string),event.attributeDatatype, event.oldValue,event.currentValue,event.user,CAST(FUNCTION('CONCAT',FUNCTION('DATE',event.eventTime),'T', FUNCTION('LPAD',FUNCTION('HOUR',event.eventTime),2,'0'),':00:00') AS LocalDateTime),event.referenceId,event.logLevel) FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime BETWEEN :startDate AND :endDate AND event.eventTime IN (SELECT MAX(e.eventTime) FROM ApELEventsEntity e WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId AND e.eventTime BETWEEN :startDate AND :endDate GROUP BY FUNCTION('DATE',e.eventTime), FUNCTION('HOUR',e.eventTime) ) GROUP BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ORDER BY FUNCTION('DATE',event.eventTime), FUNCTION('HOUR',event.eventTime) ASC")
    List<ApELEventsEntity> findLastValueByTypeAndSubtypeAndAttributeNameAndEventTimeBetweenAndGroupByHour(Long typeId,
                                                                                                  Long subtypeId,
                                                                                                  Long attributeNameId,
                                                                                                  LocalDateTime startDate,
                                                                                                  LocalDateTime endDate);

    /**
     * Latest row over all time for the type, subtype and attribute. It returns null when none
     * match. If two rows tie on the latest event time, the query yields more than one result for a
     * single-entity return, and Spring Data then throws.
     */
    @Query("SELECT event FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime IN (SELECT MAX(e.eventTime) FROM  ApELEventsEntity e WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId)")
    ApELEventsEntity findLastEventByTypeAndSubtypeAndAttributeName(Long typeId,
                                                                                                         Long subtypeId,
                                                                                                         Long attributeNameId);

    /**
     * Only the subquery is limited to the database's current date. The outer query then matches
     * that exact timestamp, so a row from another day would have to share it to slip in, and ties
     * throw as in the all-time version.
     */
    @Query("SELECT event FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.subtype = :subtypeId AND event.attributeName = :attributeNameId AND event.eventTime IN (SELECT MAX(e.eventTime) FROM  ApELEventsEntity e WHERE e.type = :typeId AND e.subtype = :subtypeId AND e.attributeName = :attributeNameId AND FUNCTION('DATE',e.eventTime) = FUNCTION('DATE',current_date()))")
    ApELEventsEntity findLastEventFromTodayByTypeAndSubtypeAndAttributeName(Long typeId, Long subtypeId, Long attributeNameId);

    /**
     * Leaves out subtype, so the newest reading of today for the type and attribute may come from
     * any subtype.
     */
    @Query("SELECT event FROM ApELEventsEntity AS event WHERE event.type = :typeId AND event.attributeName = :attributeNameId AND event.eventTime IN (SELECT MAX(e.eventTime) FROM  ApELEventsEntity e WHERE e.type = :typeId  AND e.attributeName = :attributeNameId AND FUNCTION('DATE',e.eventTime) = FUNCTION('DATE',current_date()))")
    ApELEventsEntity findLastEventFromTodayByTypeAndAttributeName(Long typeId, Long attributeNameId);

    /**
     * Each type id once, in no set order; used with the per-type subtype and attribute lists below
     * to fill filter choices.
     */
    @Query("SELECT DISTINCT event.type AS type FROM ApELEventsEntity AS event ")
    List<Long> findDistinctTypes();

    @Query("SELECT DISTINCT event.subtype AS subtype FROM ApELEventsEntity AS event ")
    List<Long> findDistinctSubtypes();

    /**
     * Subtypes seen with one type; an unknown type gives an empty list.
     */
    @Query("SELECT DISTINCT event.subtype AS subtype FROM ApELEventsEntity AS event WHERE event.type = :typeId")
    List<Long> findDistinctSubtypesForType(Long typeId);

    /**
     * Attribute ids seen with one type, each listed once and unordered.
     */
    @Query("SELECT DISTINCT event.attributeName AS attribute FROM ApELEventsEntity AS event WHERE event.type = :typeId")
    List<Long> findDistinctAttributesForType(Long typeId);
}
