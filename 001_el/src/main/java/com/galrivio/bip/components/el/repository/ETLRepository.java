/*
 * Reads storage sizes and event partitions from the relational event store, and prepares the
 * 5-minute windows used to aggregate event counts in InfluxDB. The size queries use
 * information_schema to report the bytes taken by the event table and by the product's other
 * tables. The partition queries list non-empty partitions newest first, count their rows and page
 * through them as InfluxApELEvent objects. Aggregation needs four calls in order:
 * setupAggregationWindows fills the window table, getAggregationWindows returns the windows still
 * unprocessed, runAggregation counts one window's points in Influx, and updateAggregationWindow
 * marks that window done. getDatasources maps each persisting data source to the field names it
 * stores.
 */
package com.galrivio.bip.components.el.repository;

import com.influxdb.client.InfluxDBClient;
import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.objects.InfluxApELEvent;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.Tuple;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ETLRepository {

    /**
     * Bound to the ElPU persistence unit. Every query in this class is native SQL, so the table
     * and column names are database names, not entity names.
     */
    @PersistenceContext(unitName = "ElPU")
    private EntityManager em;

    public final static Logger LOG = LoggerFactory.getLogger(ETLRepository.class);



    /**
     * Returns the server's base directory system variable as a single string.
     */
    public String getMySQLInstallationPath() {
        Query query = em.createNativeQuery("SELECT @@basedir");
        return (String) query.getSingleResult();
    }

    /**
     * The size in bytes is data length plus index length. getSingleResult throws NoResultException
     * when no table matches the schema and table pair.
     */
    public long getTableDataSize(String schemaName, String tableName) {
        String queryStr = """
                  SELECT (DATA_LENGTH + INDEX_LENGTH) AS 'Size'
                  FROM information_schema.TABLES
                  WHERE TABLE_SCHEMA = :schemaName AND TABLE_NAME = :tableName
            """;
        Query query = em.createNativeQuery(queryStr);
        query.setParameter("schemaName",schemaName);
        query.setParameter("tableName",tableName);
        Number  historianDataSize = (Number) query.getSingleResult();
        return historianDataSize.longValue();
    }

    /**
     * A trailing % is appended, so every schema whose name starts with the prefix is summed, and
     * only tables named tableName are left out. When no table matches, SUM yields NULL and
     * longValue throws NullPointerException.
     */
    public long getOtherTablesDataSize(String productDbPrefix, String tableName) {
       String queryStr = """
                  SELECT SUM(DATA_LENGTH + INDEX_LENGTH) AS SIZE
                  FROM information_schema.TABLES
                  WHERE TABLE_SCHEMA LIKE :productDbPrefix AND TABLE_NAME != :tableName
            """;

        Query query = em.createNativeQuery(queryStr);
        query.setParameter("productDbPrefix", productDbPrefix+"%");
        query.setParameter("tableName", tableName);
        Number otherFADataSize = (Number) query.getSingleResult();
        return otherFADataSize.longValue();
    }


    /**
     * The partition name is formatted into the FROM clause because a bind parameter cannot name a
     * partition. The total count is not queried here; the caller supplies it, usually from
     * getRecordsCountByPartition.
     */
    public Page<InfluxApELEvent> getEventsByPartition(String partitionName, Long partitionRecordCount, Pageable pageable) {
        int pageNumber = pageable.getPageNumber();
        int pageSize = pageable.getPageSize();


        String queryStr = """
                select e.id, et.name as type, e.attribute_value, e.attribute_datatype, e.event_time, est.name as subtype, an.name as attribute_name
                 from dd_sick_ap_el.ap_el_events partition (`%s`) e
                      left join dd_sick_ap_el.ap_el_attribute_name an on e.attribute_name = an.id
                      left join dd_sick_ap_el.ap_el_event_type et on e.type = et.id
                      left join dd_sick_ap_el.ap_el_event_subtype est on e.subtype = est.id
                 order by e.id desc
            """.formatted(partitionName);

        // Paging is offset based: page 3 of size 500 skips 1500 rows and reads at most 500. Rows
        // are ordered by id, newest first, so successive pages neither overlap nor skip rows.
        Query query = em.createNativeQuery(queryStr, Tuple.class)
                .setFirstResult(pageNumber * pageSize)
                .setMaxResults(pageSize);

        List<Tuple> tupleList = query.getResultList();
        // Each row becomes one event with a one-entry field map from attribute name to attribute
        // value. The joins are left joins, so type, subtype and attribute name are null when their
        // lookup row is missing.
        List<InfluxApELEvent> influxApELEvents = tupleList.stream().map(tuple -> {
            String attributeName = tuple.get("attribute_name", String.class);
            String attributeValue = tuple.get("attribute_value", String.class);
            Map<String, Object> fields = new LinkedHashMap<>(1);
            fields.put(attributeName, attributeValue);

            var influxApELEvent = new InfluxApELEvent();
            // A null id is rendered as "0", so parsing yields 0 instead of failing.
            influxApELEvent.setId(Long.parseLong(Objects.toString(tuple.get("id"), "0")));
            influxApELEvent.setFields(fields);
            influxApELEvent.setType(tuple.get("type", String.class));
            influxApELEvent.setSubtype(tuple.get("subtype", String.class));
            influxApELEvent.setAttributeName(attributeName);
            influxApELEvent.setAttributeValue(attributeValue);
            influxApELEvent.setAttributeDataType(tuple.get("attribute_datatype", String.class));
            // The stored wall-clock time is labelled UTC rather than converted from the JVM zone,
            // so a stored 10:00:00 becomes 10:00:00Z. A null event_time throws here.
            influxApELEvent.setTime(
                    tuple.get("event_time", Timestamp.class).
                            toLocalDateTime().
                            toInstant(ZoneOffset.UTC));

            return influxApELEvent;
        }).toList();

        // The caller's count becomes the page total: 1200 records at size 500 gives three pages,
        // the last holding 200.
        return new PageImpl<>(influxApELEvents, pageable, partitionRecordCount);
    }

    /**
     * Schema, table and partition are formatted into the text because identifiers cannot be bound.
     * count(*) comes back as a driver-specific Number, which is why longValue is used.
     */
    public long getRecordsCountByPartition(String schemaName, String tableName, String partition) {
        Query query = em.createNativeQuery("""
                select count(*) from %s.%s
                partition (`%s`)
                """.formatted(schemaName, tableName, partition));
        Number recordsCount = (Number) query.getSingleResult();
        return recordsCount.longValue();
    }

    /**
     * Lists named partitions whose TABLE_ROWS is above zero, highest ordinal position first. The
     * LinkedHashMap keeps that order, so the first key is the last partition.
     */
    public Map<String, Number> getTablePartitionDetails(String schemaName, String tableName) {
        String queryStr = """
                  SELECT PARTITION_NAME AS 'Partition', (DATA_LENGTH + INDEX_LENGTH) AS 'Size'
                  FROM information_schema.PARTITIONS
                  WHERE TABLE_SCHEMA = :schemaName AND TABLE_NAME = :tableName
                  AND PARTITION_NAME IS NOT NULL AND TABLE_ROWS > 0
                  ORDER BY PARTITION_ORDINAL_POSITION DESC;
            """;

        Query query = em.createNativeQuery(queryStr, Tuple.class);
        query.setParameter("schemaName", schemaName);
        query.setParameter("tableName", tableName);

        List<Tuple> resultList = query.getResultList();
        Map<String, Number> partitionDetails = new LinkedHashMap<>();
        // Columns are read by position: 0 is the partition name and 1 its size in bytes.
        resultList.forEach( tuple ->
                partitionDetails.put(tuple.get(0, String.class),tuple.get(1, Number.class) ));

        return partitionDetails;
    }

    /**
     * Reads every data source configuration whatever bucketName is; the bucket only becomes the
     * single outer key of the result. Blank configurations, and those without isPersistEnabled set
     * to true, are skipped. A later configuration with the same validation name replaces an
     * earlier one.
     */
    public Map<String, Map<String, List<String>>> getDatasources(String bucketName) {
        String queryStr = """
            SELECT name, configuration FROM dd_sick_dd_application.datasource_configuration;
        """;

        Query query = em.createNativeQuery(queryStr, Tuple.class);

        List<Tuple> resultList = query.getResultList();

        Map<String, List<String>> dataSourceMap = new HashMap<>();
        Map<String, Map<String, List<String>>> bucketMap = new HashMap<>();

        resultList.forEach( tuple -> {
            String configuration = tuple.get("configuration", String.class);
            if(StringUtils.isNotBlank(configuration))
            {
                // Malformed JSON makes the JSONObject constructor throw, which ends the loop and
                // the whole method.
                JSONObject jsonObject = new JSONObject(configuration);
                List<String> fields = new ArrayList<>();

                // Field names come from persistDataKeyObject.dataKey[*].fieldName. For example,
                // dataKey [{fieldName:a},{fieldName:b}] under validation name ds1 maps ds1 to [a,
                // b]. getJSONObject, getJSONArray and getString throw when a key is absent.
                if (jsonObject.has("isPersistEnabled") && jsonObject.getBoolean("isPersistEnabled")) {
                    JSONObject persistDataKeyObject = jsonObject.getJSONObject("persistDataKeyObject");
                    JSONArray dataKey = persistDataKeyObject.getJSONArray("dataKey");
                    dataKey.forEach(key -> {
                        fields.add(((JSONObject) key).getString("fieldName"));
                    });

                    // Get the dataSourceValidationObject
                    String dsName = jsonObject.getJSONObject("dataSourceValidationObject").getString("name");
                    dataSourceMap.put(dsName, fields);
                }
            }
        } );

        bucketMap.put(bucketName, dataSourceMap);

        return bucketMap;
    }

    /**
     * Each row of the recursion steps back 5 minutes from one second after the newest event; the
     * recursion stops once start_time falls below the oldest event, and the outer filter keeps that
     * last window only if it ends after the oldest event. For events between 10:00 and 10:12 this
     * yields 10:07:01-10:12:01, 10:02:01-10:07:01 and 09:57:01-10:02:01, so every event lies in a
     * window [start_time, end_time).
     */
    @Transactional(EventLoggingConstant.APEL_TX_MANAGER)
    public void setupAggregationWindows() {
        // Splits the whole event time range into 5-minute windows, newest first
        String queryStr = """
                INSERT INTO dd_sick_ap_el.ap_el_aggregation_window (start_time, end_time)
                WITH RECURSIVE DateRanges AS (
                    SELECT
                        MAX(event_time) + INTERVAL 1 SECOND AS end_time,
                        MAX(event_time) + INTERVAL 1 SECOND - INTERVAL 5 MINUTE AS start_time
                    FROM
                        dd_sick_ap_el.ap_el_events
                    UNION ALL
                    SELECT
                        start_time,
                        start_time - INTERVAL 5 MINUTE
                    FROM
                        DateRanges
                    WHERE
                        start_time >= (select MIN(event_time) from dd_sick_ap_el.ap_el_events)
                )
                SELECT
                    start_time,
                    end_time
                FROM
                    DateRanges
                WHERE
                    end_time > (select MIN(event_time) from dd_sick_ap_el.ap_el_events)
                ORDER BY
                    start_time DESC;
        """;


        // MariaDB ends a recursive CTE after max_recursive_iterations (default 1000, 3.5 days)
        em.createNativeQuery("SET SESSION max_recursive_iterations = 4294967295").executeUpdate();
        // The session limit is raised through the same EntityManager inside this transaction, just
        // before the insert that depends on it.
        Query query = em.createNativeQuery(queryStr, Tuple.class);
        query.executeUpdate();
    }

    /**
     * Returns only rows whose is_processed is false, so every returned window starts unprocessed.
     * Start and end use the same UTC wall-clock reading as event_time.
     */
    public List<MigrationWindow> getAggregationWindows () {
        String queryStr = "SELECT * FROM dd_sick_ap_el.ap_el_aggregation_window WHERE is_processed = false";
        Query query = em.createNativeQuery(queryStr, Tuple.class);
        List<Tuple> resultList = query.getResultList();
        List<MigrationWindow> migrationWindowList = new ArrayList<>();

        if (resultList != null) {
            resultList.forEach(tuple -> {
                Instant startTime = tuple.get("start_time", Timestamp.class).toLocalDateTime().toInstant(ZoneOffset.UTC);
                Instant endTime = tuple.get("end_time", Timestamp.class).toLocalDateTime().toInstant(ZoneOffset.UTC);
                // A null is_processed would throw when unboxed to boolean.
                boolean isProcessed = tuple.get("is_processed", Boolean.class);
                migrationWindowList.add(new MigrationWindow(startTime, endTime, isProcessed));
            });
        }
        return migrationWindowList;
    }

    public boolean runAggregation(String ds, Instant startTime, Instant stopTime, InfluxDBClientService bipInfluxDBClientService) {
        // Counts each measurement's points per second inside the window, regroups by subtype,
        // drops empty seconds and writes the result to Historian_Aggregate. Failures are logged
        // and return false, so the caller can tell whether the window was aggregated.
        try(InfluxDBClient influxClient = bipInfluxDBClientService.getInfluxClient("Historian")) {

            // Instant.toString gives ISO-8601 text ending in Z, which Flux reads as a time
            // literal. range includes start and excludes stop, so adjacent windows do not share a
            // second. ds is spliced in as the measurement name between quotes.
            String fluxQuery = "from(bucket: \"Historian\")" +
                    "|> range(start: " +
                    startTime +
                    ", stop: " +
                    stopTime +
                    ")" +
                    "|> filter(fn: (r) => r[\"_measurement\"] == \"" +
                    ds +
                    "\")" +
                    "|> aggregateWindow(every: 1s, fn: count)" +
                    "|> group(columns: [\"subtype\"])" +
                    "|> filter(fn: (r) => r[\"_value\"] > 0)" +
                    "|> to(bucket: \"Historian_Aggregate\")";

            // Running the query executes the to() step that writes; the returned tables are not
            // read. try-with-resources closes the client afterwards.
            influxClient.getQueryApi().query(fluxQuery);

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    @Transactional(EventLoggingConstant.APEL_TX_MANAGER)
    public void updateAggregationWindow(MigrationWindow window) {
        Instant startTime = window.getStartTime();
        Instant endTime = window.getEndTime();

        // The instants are printed as ISO text and parsed back with STR_TO_DATE under the UTC
        // wall-clock reading used in getAggregationWindows, so a window read as 10:05:01Z matches
        // the stored 10:05:01. Every row with exactly that start and end is marked. If none
        // matches, nothing changes and no error is raised.
        String queryStr = "UPDATE dd_sick_ap_el.ap_el_aggregation_window SET is_processed = true WHERE start_time = STR_TO_DATE('"+startTime.toString()+"', '%Y-%m-%dT%H:%i:%sZ') AND end_time = STR_TO_DATE('"+endTime.toString()+"', '%Y-%m-%dT%H:%i:%sZ')";
        Query query = em.createNativeQuery(queryStr);
        query.executeUpdate();
    }


    /**
     * Holds one window's bounds as read from the window table. isProcessed is the only mutable
     * field, and setting it does not touch the database; updateAggregationWindow does that.
     */
    public class MigrationWindow {
        final Instant startTime;

        final Instant endTime;

        boolean isProcessed;

        public MigrationWindow (Instant startTime, Instant endTime, boolean isProcessed) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isProcessed = isProcessed;
        }

        public void setProcessed(boolean processed) {
            isProcessed = processed;
        }

        public boolean isProcessed() {
            return isProcessed;
        }

        public Instant getStartTime() {
            return startTime;
        }

        public Instant getEndTime() {
            return endTime;
        }
    }
}
