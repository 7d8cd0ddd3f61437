/*
 * Keeps an in-memory count, per calendar day, of the events of each event type and of how often
 * each attribute name occurred, with health-monitor events excluded. When MySQL is in use, init
 * loads the last recordsforDays+1 days at startup. After that, findAllLatestRecords adds each
 * interval since the previous load, and getRecordsFromDb can add a given interval before returning
 * the live map. Counts are only ever added, so intervals must not overlap, or events are counted
 * twice. loadedFrom and loadedUntil are the shared state that chains one refresh to the next.
 */
package com.galrivio.bip.components.el.repository;

import com.galrivio.bip.components.el.dao.entity.ApEventLogCacheEntity;

import java.math.BigInteger;
import java.sql.Date;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.Tuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class EventLogCacheImplementation implements IEventLogCache {

    public static final Logger LOGGGER = LoggerFactory.getLogger(EventLogCacheImplementation.class);

    public static final String DATA_SOURCE_HEALTH_MONITOR = "Datasource Health Status Monitor";

    /**
     * The outer key is a day at midnight; the inner key is the event type id as text. Each value
     * holds that type's event count and its per-attribute-name counts for the day.
     * getRecordsFromDb hands out this same map, so callers see later updates.
     */
    Map<LocalDateTime, Map<String, ApEventLogCacheEntity>> eventLogCache = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("elEntityManager")
    private EntityManager em;

    @Value("${event-logging.partitioning.data-retention-days}")
    private int dataRetentionDays;

    /**
     * The later bound of the last load, and loadedFrom the earlier one; queries read events with
     * endTime <= event_time < startTime.
     */
    LocalDateTime loadedUntil = LocalDateTime.now(ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);


    LocalDateTime loadedFrom = LocalDateTime.now(ZoneId.systemDefault()).minusDays(1).truncatedTo(ChronoUnit.SECONDS);

    /**
     * Days loaded at startup before the first day; the default 7 gives eight daily queries.
     */
    @Value("${event-logging.cache.data.retrival:7}")
    int recordsforDays;

    /**
     * The startup load runs only when this equals "mysql" exactly; the default "influx" skips it.
     */
    @Value("${use.database:influx}")
    String dbToUse;

    /**
     * Adds the records logged since the last load to the cache.
     */
    public synchronized void findAllLatestRecords() {
        // The scheduled refresh starts where the previous load ended. Its counts are added onto
        // the cached ones, so no event is counted twice.
        loadedFrom = loadedUntil;
        loadedUntil = LocalDateTime.now(ZoneId.systemDefault());
        // This bound is not truncated. The next refresh starts exactly here, so the half-open
        // intervals join without a gap.
        getRecords(loadedUntil, loadedFrom, false);
    }

    /**
     * Fills the cache at startup if the database in use is MySQL.
     */
    @PostConstruct
    public void init() {
        if (dbToUse.equals("mysql")) {
            getRecords(loadedUntil, loadedFrom, true);
        }
    }

    /**
     * The later bound comes first: startDate binds :startTime, the exclusive upper bound, and
     * endDate binds :endTime, the inclusive lower bound. Rows are grouped by day, type, subtype
     * and attribute name. One type can therefore give several rows per day, which retriveRecords
     * sums because subtype is not part of the cache key.
     */
    public void getRecords(LocalDateTime startDate, LocalDateTime endDate, boolean onStartUp) {
        String countQuery = "select DATE(apelevents0_.event_time) as col_0_0_, " +
                "apelevents0_.type as col_1_0_, " +
                "apelevents0_.subtype as col_2_0_, " +
                "count(apelevents0_.id) as col_3_0_, " +
                "apelattributename_.name as col_4_0_, " +
                "count(apelevents0_.attribute_name) as col_5_0_ " +
                "from ap_el_events apelevents0_ " +
                "INNER JOIN ap_el_attribute_name AS apelattributename_ ON apelattributename_.id = apelevents0_.attribute_name, " +
                "ap_el_event_type  apeleventsType0_ " +
                "where apeleventsType0_.name!=:dataSourceHealth  " +
                "and apelevents0_.type =apeleventsType0_.id " +
                "and apelevents0_.event_time<:startTime " +
                "and apelevents0_.event_time>=:endTime " +
                "group by col_0_0_, col_1_0_ , col_2_0_ , col_4_0_";
        // With recordsforDays 7, pass 0 covers the day ending at startup. Each later pass moves
        // both bounds back one day, so pass 1 covers now-2d to now-1d and eight adjacent days are
        // loaded.
        if (onStartUp) {
            for (int i = 0; i <= recordsforDays; i++) {
                if (i > 0) {
                    startDate = endDate;
                    endDate = endDate.minusDays(1);
                }
                LOGGGER.info("on Start up "+onStartUp+" start date and end date startdate "+startDate+" endDate "+endDate);
                retriveRecords(countQuery, startDate, endDate);
            }
        } else {
            LOGGGER.info("on Scheduled Job " + " start date and end date startdate "+startDate+" endDate "+endDate);
            retriveRecords(countQuery, startDate, endDate);
        }
    }

    @Override
    public Map<LocalDateTime, Map<String, ApEventLogCacheEntity>> getRecordsFromDb(LocalDateTime startDate, LocalDateTime endDate, boolean retrieveMoreRecords) {
        // The interval is queried and added only when retrieveMoreRecords is true and both bounds
        // are set; otherwise the cache is returned unchanged. Here too startDate is the later
        // bound.
        if (retrieveMoreRecords && startDate != null && endDate != null) {
            getRecords(startDate, endDate, false);
        }
        return eventLogCache;
    }
    private synchronized void retriveRecords(String sql, LocalDateTime start, LocalDateTime end) {
        // Synchronized because the scheduled refresh and an on-demand fetch update the same counts.
        Query query = em.createNativeQuery(sql,Tuple.class);
        query.setParameter("dataSourceHealth",DATA_SOURCE_HEALTH_MONITOR);
        query.setParameter("startTime",start);
        query.setParameter("endTime",end);
        LOGGGER.info("Query started at" + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        List<Tuple> resultset = query.getResultList();
        LOGGGER.info("Query completed at " + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)+ "with size " + resultset.size());
        for (Tuple t : resultset) {
            // SQL DATE() drops the time and atStartOfDay makes the midnight key, so all events of
            // a day share one entry.
            LocalDateTime eventDate = t.get(0, Date.class).toLocalDate().atStartOfDay();
            if (eventLogCache.containsKey(eventDate)) {
                Map<String, ApEventLogCacheEntity> eventMap = eventLogCache.get(eventDate);
                String id = t.get(1, Integer.class).toString();
                String attributeName = t.get(4, String.class);
                if (eventMap.containsKey(id)) {
                    ApEventLogCacheEntity apEventCache = eventMap.get(id);
                    Map<String, BigInteger> attributeMap = eventMap.get(id).getAttributeCount();
                    if (attributeMap.containsKey(attributeName)) {
                        // Adds this row's attribute count to the cached one; a cached 5 for an
                        // attribute plus a row of 3 gives 8.
                        BigInteger attributeCount = apEventCache.getAttributeCount().get(attributeName).add(t.get(5, BigInteger.class));
                        attributeMap.put(attributeName, attributeCount);
                    } else {
                        attributeMap.put(attributeName, t.get(5, BigInteger.class));
                    }
                    // Column 3 counts ids per group, so adding it over every attribute and subtype
                    // row gives the type's total events for the day.
                    apEventCache.setDatasourceCount(apEventCache.getDatasourceCount().add(t.get(3, BigInteger.class)));
                    eventMap.put(id, apEventCache);
                } else {
                    ApEventLogCacheEntity apEventCache = new ApEventLogCacheEntity();
                    apEventCache.setDatasourceCount(t.get(3, BigInteger.class));
                    Map<String, BigInteger> attributeMap = new ConcurrentHashMap<>();
                    attributeMap.put(attributeName, t.get(5, BigInteger.class));
                    apEventCache.setAttributeCount(attributeMap);
                    eventMap.put(id, apEventCache);
                }
                eventLogCache.put(eventDate, eventMap);
            } else {
                // The first row seen for a day creates that day's inner map with one type entry.
                ApEventLogCacheEntity apEventLogCacheEntity = new ApEventLogCacheEntity();
                Map<String, BigInteger> attributeCountMap = new ConcurrentHashMap<>();
                attributeCountMap.put(t.get(4, String.class), t.get(5, BigInteger.class));
                apEventLogCacheEntity.setDatasourceCount(t.get(3, BigInteger.class));
                apEventLogCacheEntity.setAttributeCount(attributeCountMap);
                Map<String, ApEventLogCacheEntity> dsAttributeMap = new ConcurrentHashMap<>();
                dsAttributeMap.put(t.get(1, Integer.class).toString(), apEventLogCacheEntity);
                eventLogCache.put(eventDate, dsAttributeMap);
            }
        }
    }
}
