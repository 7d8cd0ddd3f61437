package com.galrivio.bip.components.el.repository;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.BucketRetentionRules;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.ap.dateutils.DateTimeUtils;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.el.objects.QueryType;
import com.galrivio.bip.components.el.objects.SortAttribute;
import com.galrivio.bip.components.el.objects.SortType;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class EventLoggingRepository implements IEventLogging {

    @Autowired
    InfluxDBClientService bipInfluxDBClientService;

    @Value("${influxdb.bucket:events}")
    private String bucket;

    @Value("${influxdb.userCreatedMeasurements:FieldAnalytics}")
    private String userCreatedMeasurement;

    public static final String SUBTYPE = "subtype";

    /**
     * Resolved once at class load, so a later change of the JVM default zone does not affect
     * conversions here.
     */
    private  static final ZoneId zone = ZoneId.of(ZoneId.systemDefault().getId());

    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    /**
     * Puts the field value, its count and the measurement into the map and returns true.
     *
     * @param field       field name used as key.
     * @param value       field value.
     * @param createdBy   count stored under the key field + "(count)".
     * @param measurement measurement name.
     * @param keyValues   map to fill.
     * @return true.
     */
    private static boolean setKeyValues(final String field, final Object value, final Object createdBy, final String measurement, final Map<String, Object> keyValues) {
        keyValues.put(field, value);
        // The count is stored under the field name with "(count)" appended; the measurement key is
        // overwritten on every call.
        keyValues.put(field+"(count)", createdBy);
        keyValues.put("measurement", measurement);
        return true;
    }

    private boolean fieldNotPresentInMap(final String measurement, final String field, final Object value, final PivotHistoryDTO pivotHistoryDTO, final Map<String, Object> keyValues, final LocalDateTime timeForGroupValueAndTime, final Object subtype, final EventHistoryFilterDTO searchFilter) {

        if(pivotHistoryDTO != null) {
            // The event-time check compares references, so it passes only for the same
            // LocalDateTime instance, such as the one handed back from the dateMap cache for a
            // repeated stop string.
            boolean fieldNotPresent = keyValues != null && !keyValues.isEmpty() && pivotHistoryDTO.getDsName().equals(measurement) && !keyValues.containsKey(field) && pivotHistoryDTO.getEventTime() == timeForGroupValueAndTime && value != null;
            if (fieldNotPresent && searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                // Under subtype grouping a null subtype still counts as a match, a blank one never
                // does, and otherwise it must equal the pivot tag.
                fieldNotPresent = subtype == null || (!subtype.toString().isBlank() && subtype.equals(pivotHistoryDTO.getTag()));
            }
            return fieldNotPresent;
        }
        return false;
    }

    /**
     * Get time for group value and time.
     *
     * @param fluxRecord Flux record value
     * @param dateMap cache of already parsed stop times, keyed by their string form
     * @return Local stop time of the record, or null if it has none
     */
    private LocalDateTime getTimeForGroupValueAndTime(final FluxRecord fluxRecord, final Map<String, LocalDateTime> dateMap) {
        final Object stopTime = fluxRecord.getValueByKey("stopTime");
        if (stopTime != null) {
            final String dateString = stopTime.toString();
            // Caching by the raw string returns the same instance for repeated stop times and
            // avoids parsing each record again.
            if (dateMap.containsKey(dateString)) {
                return dateMap.get(dateString);
            } else {
                final String parsedDateTime = DateTimeUtils.getParsedDateTime(dateString);
                // The parsed text must be an ISO-8601 instant, otherwise Instant.parse throws
                // DateTimeParseException.
                final Instant instant =  Instant.parse(parsedDateTime);
                final LocalDateTime localDateTime = ZonedDateTime.ofInstant(instant, zone).toLocalDateTime();
                dateMap.put(dateString, localDateTime);
                return localDateTime;
            }
        }
        return null;
    }

    @NotNull
    private String getFluxQueryForGroupByValue(final EventHistoryFilterDTO searchFilter) {
        String queryName = "q";  // Base name for variables
        int queryCounter = 1; // Counter to increment variable names

        // Names of the query variables, one per measurement
        final Set<String> queryList = new HashSet<>();
        final StringBuilder fluxQueryBuilder = new StringBuilder();

        // Loop through the list of measurements to create a Flux query for each
        final String bucketName = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
        for (String measurement : searchFilter.getType()) {
            // Generate a query variable name like q1, q2, q3, etc.
            String varName = queryName + queryCounter++;
            queryList.add(varName);

            // Start the query for this measurement from the bucket
            final StringBuilder queryBuilder = new StringBuilder(varName).append("=").append("from(bucket: \"").append(escapeCharacters(bucketName)).append("\")");

            // Append the time range
            if (StringUtils.isNotBlank(searchFilter.getStartDate())&& StringUtils.isNotBlank(searchFilter.getEndDate())) {
                Instant startDate = Instant.parse(searchFilter.getStartDate());
                Instant endDate = Instant.parse(searchFilter.getEndDate());
                // Equal start and end give a range with only a start, which runs up to the time
                // the query executes.
                if(startDate.equals(endDate))
                    queryBuilder.append("|> range(start: ").append(searchFilter.getStartDate()).append(" )");
                else {
                    // Flux range stop is exclusive, so one millisecond is added to keep events
                    // stamped exactly at the end date; an end of 12:00:00Z becomes 12:00:00.001Z.
                    Instant endDateInstant = Instant.parse(searchFilter.getEndDate()).plusMillis(1);
                    String newEndDateStr = DateTimeFormatter.ISO_INSTANT.format(endDateInstant);
                    queryBuilder.append("|> range(start: ").append(searchFilter.getStartDate()).append(", stop: ").append(newEndDateStr).append(") ");
                }
            } else if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                String startDate = null;
                // For a single measurement its own creation date is used; an empty type list
                // leaves startDate null and falls to the retention lookup.
                if(searchFilter.getType().size() == 1) {
                    startDate = searchFilter.getDataSourceCreationDates().get(searchFilter.getType().get(0));
                } else if(!searchFilter.getType().isEmpty() && searchFilter.getType().size() > 1) {
                    // Picks the earliest non-blank creation date by string order, which matches
                    // time order only while all dates share one format; throws
                    // NoSuchElementException if no date is non-blank.
                    startDate = searchFilter.getDataSourceCreationDates().values().stream().filter(StringUtils::isNotBlank).min(Comparator.comparing(String::valueOf)).get();
                }
                if(StringUtils.isBlank(startDate)) {
                    // With no creation date, the look-back becomes the bucket's first retention
                    // rule; a missing bucket adds no range, and any failure, including an empty
                    // rule list, is rethrown as HistorianRuntimeException.
                    try (InfluxDBClient client = this.bipInfluxDBClientService.getInfluxClient(bucketName)){
                        final Bucket buckets = client.getBucketsApi().findBucketByName(bucketName);
                        if(ObjectUtils.isNotEmpty(buckets)) {
                            queryBuilder.append("|> range(start: -").append(buckets.getRetentionRules().get(0).getEverySeconds()).append("s ) ");
                        }
                    } catch (Exception e) {
                        LOG.error("Exception occurred while getting flux query for group by value: {}", e.getMessage(), e);
                        throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
                    }
                } else {
                    // The creation date is read as UTC by appending "Z", then shifted to local
                    // time, and the span up to now is taken in seconds despite the variable name;
                    // a source created two hours ago gives range(start: -7200s).
                    long daysDifference = ChronoUnit.SECONDS.between(ZonedDateTime.ofInstant(Instant.parse(DateTimeUtils.getParsedDateTime(startDate.concat("Z"))), ZoneId.systemDefault()).toLocalDateTime(), ZonedDateTime.of(LocalDateTime.now(), ZoneId.systemDefault()).toLocalDateTime());
                    // A zero span would produce range(start: -0s) with an empty window, so it is
                    // raised to one second.
                    if(daysDifference == 0) {
                        daysDifference = 1;
                    }
                    queryBuilder.append("|> range(start: -").append(daysDifference).append("s )");
                }
            }

            // Append the measurement filter for the current measurement
            queryBuilder.append("|> filter(fn: (r) => ").append("r[\"_measurement\"] == \"")
                    .append(escapeCharacters(measurement))
                    .append("\"")
                    .append(")");

            // Restricts to records whose created_by tag equals the configured value,
            // FieldAnalytics by default; the value is inserted without escaping.
            queryBuilder.append("|> filter(fn: (r) => r[\"created_by\"] == \"").append(userCreatedMeasurement)
                    .append("\") ");

            // Append the attribute filter
            final Set<String> strings = new HashSet<>(searchFilter.getFieldDataTypes().get(measurement).keySet());
            if(!new HashSet<>(searchFilter.getName()).containsAll(strings)) {
                strings.retainAll(searchFilter.getName());
            }
            queryBuilder.append("|> filter(fn: (r) => ");
            strings.forEach(field -> {
                // queryBuilder is new for each measurement, so this check only sees fields of the
                // current query and the first field gets no "or".
                if (queryBuilder.indexOf("r[\"_field\"]") > -1) {
                    queryBuilder.append("or ");
                }
                queryBuilder.append("r[\"_field\"] == \"").append(escapeCharacters(field)).append("\" ");
            });
            queryBuilder.append(") ");

            // Append subtype filter if provided
            if (!searchFilter.getSubType().isEmpty()) {
                queryBuilder.append("|> filter(fn: (r) => ");
                for (final String subtype : searchFilter.getSubType()) {
                    // Same per-query check as for fields, scoped to the subtype filter.
                    if (queryBuilder.indexOf("r[\"subtype\"]") > -1) {
                        queryBuilder.append("or ");
                    }
                    queryBuilder.append("r[\"subtype\"] == \"")
                            .append(escapeCharacters(subtype))
                            .append("\" ");
                }
                queryBuilder.append(") ");
            }

            // Apply the limit for the top event records
            if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                // The limit is applied per table before grouping and counting, so counts cover at
                // most this many records per series.
                queryBuilder.append("|> limit(n: ").append(searchFilter.getLast()).append(") ");
            }

            boolean hasTimeGroup = false;
            // Time windows are built only when more than one grouping is requested; a lone time
            // grouping goes to appendGroupByConditionToFluxQuery, where time groups add no column.
            if(searchFilter.getGroupBy().size() > 1) {
                for(GroupBy groupBy : searchFilter.getGroupBy()) {
                    if (groupBy.isTimeGroup()) {
                        hasTimeGroup = true;
                        if(queryBuilder.indexOf("|> aggregateWindow(") == -1) {
                            queryBuilder.append("|> aggregateWindow(");
                        }
                        switch (groupBy) {
                            case BY_SECOND -> queryBuilder.append("every: 1s,");
                            case BY_MINUTE -> queryBuilder.append("every: 1m,");
                            case BY_HOUR -> queryBuilder.append("every: 1h,");
                            case BY_DAY -> queryBuilder.append("every: 1d,");
                            case BY_MONTH -> queryBuilder.append("every: 1mo,");
                            case BY_YEAR -> queryBuilder.append("every: 1y,");
                            default -> {}
                        }
                    }
                }
                if(hasTimeGroup) {
                    // The window function copies _stop into stopTime so the window end survives
                    // regrouping; getTimeForGroupValueAndTime reads this column back.
                    queryBuilder.append("fn: (column, tables=<-) =>");
                    queryBuilder.append("tables");
                    queryBuilder.append("|> duplicate(column: \"_stop\", as: \"stopTime\")");
                    queryBuilder.append("|> group(columns: [\"_measurement\",\"_field\",\"_value\",\"stopTime\"");
                    if (searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                        queryBuilder.append(", \"subtype\"");
                    }
                    // The subtype column is kept when filtering by subtype without grouping by it,
                    // matching appendGroupByConditionToFluxQuery.
                    if (searchFilter.getSubType() != null && !searchFilter.getSubType().isEmpty() && !searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                        queryBuilder.append(", \"subtype\"");
                    }
                    queryBuilder.append("])");
                    queryBuilder.append(")");
                    queryBuilder.append("|> count(column:\"created_by\")");
                }
            }
            if(!hasTimeGroup) {
                appendGroupByConditionToFluxQuery(searchFilter, queryBuilder);

                // Each group is sorted newest first and then reduced to a count of created_by.
                queryBuilder.append("|> sort(columns: [\"_time\"], desc: true) ");
                queryBuilder.append("|> count(column: \"created_by\") ");
            }
            fluxQueryBuilder.append(queryBuilder);
        }
        // Combine all queries into one Flux query string
        // If there are multiple queries, use the 'union' function to combine them

        if (!queryList.isEmpty() && searchFilter.getType().size() > 1) {
            fluxQueryBuilder.append("union(tables: [")
                    .append(String.join(",", queryList))
                    .append("])");
        } else {
            fluxQueryBuilder.append(queryList.iterator().next());
        }
        if (!fluxQueryBuilder.isEmpty()) {
            // The pivot turns the counts into one row per measurement with one column per field,
            // taking values from the counted created_by column.
            fluxQueryBuilder.append(
                    "|> pivot(rowKey:[\"_measurement\"], columnKey: [\"_field\"], valueColumn: \"created_by\")");
        }

        return fluxQueryBuilder.toString();
    }

    /**
     * Appends the group by condition to the given flux query builder based on the provided search filter.
     *
     * @param searchFilter The event history filter DTO containing the group by options.
     * @param fluxQueryBuilder The flux query builder to append the group by condition to.
     */
    private void appendGroupByConditionToFluxQuery(final EventHistoryFilterDTO searchFilter, final StringBuilder fluxQueryBuilder) {
        final List<GroupBy> groupByList = searchFilter.getGroupBy();

        if (ObjectUtils.isNotEmpty(groupByList)) {
            // Each grouping adds its columns in list order; for example TYPE then SUBTYPE gives
            // group(columns: ["_measurement", "subtype"]).
            fluxQueryBuilder.append("|> group(columns: [");
            for (int index = 0; index < groupByList.size(); index++) {

                // Append a comma and space before every group by column after the first
                if (index > 0) {
                    fluxQueryBuilder.append(", ");
                }

                // Get the current group by enum
                final GroupBy groupBy = groupByList.get(index);

                // Append the appropriate group by column based on the group by enum
                switch (groupBy) {
                    case ATTRIBUTE_NAME:
                        // Group by the attribute name (field)
                        buildGroupByClause(fluxQueryBuilder, GroupBy.ATTRIBUTE_NAME);
                        break;
                    case ATTRIBUTE_VALUE:
                        // Group by the measurement, field and value
                        buildGroupByClause(fluxQueryBuilder, GroupBy.ATTRIBUTE_VALUE);
                        break;
                    case TYPE:
                        // Group by the measurement
                        buildGroupByClause(fluxQueryBuilder, GroupBy.TYPE);
                        break;
                    case SUBTYPE:
                        // Group by the subtype
                        buildGroupByClause(fluxQueryBuilder, GroupBy.SUBTYPE);
                        break;
                    default:
                        break;
                }
            }
            if (searchFilter.getSubType() != null && !searchFilter.getSubType().isEmpty() && !searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                fluxQueryBuilder.append(",\"subtype\"");
            }
            fluxQueryBuilder.append("]) ");
        }
    }

    private void buildGroupByClause(final StringBuilder fluxQueryBuilder, final GroupBy function) {
        // ATTRIBUTE_VALUE emits _measurement, _field and _value together, so it groups on the full
        // value identity.
        if (function == GroupBy.TYPE || function == GroupBy.ATTRIBUTE_VALUE) {
            fluxQueryBuilder.append("\"_measurement\"");
            fluxQueryBuilder.append(",");
        }
        if (function == GroupBy.ATTRIBUTE_NAME || function == GroupBy.ATTRIBUTE_VALUE) {
            fluxQueryBuilder.append("\"_field\"");
            fluxQueryBuilder.append(",");
        }
        if (function == GroupBy.SUBTYPE) {
            fluxQueryBuilder.append("\"subtype\"");
            fluxQueryBuilder.append(",");
        }
        if (function == GroupBy.ATTRIBUTE_VALUE) {
            fluxQueryBuilder.append("\"_value\"");
            fluxQueryBuilder.append(",");
        }

        // Check if the last character of the stringBuilder is a comma
        if (fluxQueryBuilder != null && !fluxQueryBuilder.isEmpty() && fluxQueryBuilder.charAt(fluxQueryBuilder.length() - 1) == ',') {
            fluxQueryBuilder.deleteCharAt(fluxQueryBuilder.length() - 1); // Remove the last character (the comma)
        }
    }

    /**
     * Appends the field condition to the given flux query builder based on the provided search filter.
     *
     * @param searchFilter The event history filter DTO containing the field names.
     * @param fluxQueryBuilder The flux query builder to append the field condition to.
     */
    private void appendFieldConditionToFluxQuery(final EventHistoryFilterDTO searchFilter, final StringBuilder fluxQueryBuilder) {
        // Check if there are any field names specified in the search filter
        if (ObjectUtils.isNotEmpty(searchFilter.getName())) {
            // Start building the field condition for the flux query
            fluxQueryBuilder.append("|> filter(fn: (r) => ");
            // Iterate over each element in the field list
            searchFilter.getName().forEach(field -> {
                // If the string builder already contains a field condition, append "or"
                if (fluxQueryBuilder.indexOf("_field") != -1) {
                    fluxQueryBuilder.append("or ");
                }
                // Append the field condition for the current field name
                fluxQueryBuilder.append("r[\"_field\"] == \"")
                        .append(escapeCharacters(field))
                        .append("\" ");
            });
            // Close the field condition with the entity check
            fluxQueryBuilder.append(" or r[\"_field\"] == \"")
                    .append("ENTITY")
                    .append("\")");
        }
    }

    /**
     * Appends the measurement condition to the given flux query builder based on the provided search filter.
     *
     * @param searchFilter The event history filter DTO containing the measurement names.
     * @param fluxQueryBuilder The flux query builder to append the measurement condition to.
     */
    private void appendMeasurementConditionToFluxQuery(final EventHistoryFilterDTO searchFilter, final StringBuilder fluxQueryBuilder) {
        // Check if there are any data types specified in the search filter
        if (ObjectUtils.isNotEmpty(searchFilter.getType())) {
            // Start building the measurement condition for the flux query
            fluxQueryBuilder.append("|> filter(fn: (r) => ");
            // Iterate over each element in the measurement type list
            searchFilter.getType().forEach(dataSource -> {
                // If the string builder already contains a measurement condition, append "or"
                if (fluxQueryBuilder.indexOf("_measurement") != -1) {
                    fluxQueryBuilder.append("or ");
                }
                // Append the measurement condition for the current data type
                fluxQueryBuilder.append("r[\"_measurement\"] == \"")
                        .append(escapeCharacters(dataSource))
                        .append("\" ");
            });
            // Close the measurement condition
            fluxQueryBuilder.append(") ");
        }
    }

    /**
     * Processes the list of InfluxQLQueryResults and populates the historyDTO.
     *
     * @param resultList  List of InfluxQLQueryResults.
     * @param searchFilter SearchFilter.
     * @param totalRows  Total Rows.
     * @param data       List of historyDTO.
     */
    private void processResultData(final List<InfluxQLQueryResult> resultList, final EventHistoryFilterDTO searchFilter,
                                   final Long totalRows, final List<HistoryDTO> data) {
        // Maps column index text to column name, reversing the series column map; it is shared
        // across all series, so a later series overwrites entries with the same index.
        final Map<String, String> columnMap = new LinkedHashMap<>();
        List<EventDTO> eventDto = new ArrayList<>();
        // One HistoryDTO collects all tabular rows from every result.
        final HistoryDTO historyDTO = new HistoryDTO();
        for (final InfluxQLQueryResult r : resultList) {
            for (final InfluxQLQueryResult.Result result : r.getResults()) {
                for (final InfluxQLQueryResult.Series series : result.getSeries()) {
                    series.getColumns().forEach((key, value) -> columnMap.put(String.valueOf(value), key));
                    for (final InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                        final Map<Integer, Object> map = new HashMap<>(getRecordsMap(seriesValue.getValues()));
                        processRecords(searchFilter, series, seriesValue, map, columnMap, eventDto, data);
                    }
                }
            }
        }
        // Only TABLE queries are collected and post-processed here; WIDGET data is written
        // straight into data while records are processed.
        if (searchFilter.getQueryType() == QueryType.TABLE && ObjectUtils.isNotEmpty(eventDto)) {
            if(searchFilter.getSortAttribute() != null && searchFilter.getSortAttribute() == SortAttribute.date && searchFilter.getSortType() != null && includeTimeAndSortByTime(searchFilter)) {
                if(searchFilter.getSortType() == SortType.asc) {
                    eventDto.sort(Comparator.comparing(EventDTO::getEventTime));
                } else {
                    eventDto.sort(Comparator.comparing(EventDTO::getEventTime).reversed());
                }
            }
            if(ObjectUtils.isNotEmpty(searchFilter.getLast()) && !searchFilter.isDownload()) {
                // When fewer rows came back than the requested last count, the real row count
                // replaces totalRows as the total.
                if (eventDto.size() < searchFilter.getLast()) {
                    final Long totalRowsForTabular = (long) eventDto.size();
                    eventDto = getTabularHistoryForPageNo(searchFilter, eventDto);
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRowsForTabular);
                } else {
                    eventDto = getTabularHistoryForPageNo(searchFilter, eventDto);
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRows);
                }
            } else if(ObjectUtils.isNotEmpty(searchFilter.getLast()) && searchFilter.isDownload()) {
                if (eventDto.size() < searchFilter.getLast()) {
                    final Long totalRowsForTabular = (long) eventDto.size();
                    eventDto = eventDto.subList(0, eventDto.size());
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRowsForTabular);
                } else {
                    // Downloads skip paging and keep at most last rows; last must fit in an int.
                    eventDto = eventDto.subList(0, searchFilter.getLast().intValue());
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRows);
                }
            } else {
                prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRows);
            }
        }
    }

    private boolean includeTimeAndSortByTime(final EventHistoryFilterDTO searchFilter) {
        final List<AggregateFunction> functions = searchFilter.getFunctions();
        final List<GroupBy> groupBy = searchFilter.getGroupBy();
        final boolean functionsIsEmpty = functions == null || functions.isEmpty();
        final boolean groupByIsEmpty = groupBy == null || groupBy.isEmpty();

        // && binds tighter than ||, so time is included when there are neither functions nor
        // groupings, or both are present together with time grouping.
        boolean includeTimeAndSortByTime = functionsIsEmpty && groupByIsEmpty || (!functionsIsEmpty && !groupByIsEmpty && searchFilter.isGroupByTime());
        if (!functionsIsEmpty) {
            for (AggregateFunction agg : functions) {
                // A first or last aggregate among one or two functions also enables time sorting.
                if ((agg == AggregateFunction.first || agg == AggregateFunction.last) && (functions.size() == 1 || functions.size() == 2)) {
                    includeTimeAndSortByTime = true;
                    break;
                }
            }
        }

        return includeTimeAndSortByTime;
    }

    private void processRecords(final EventHistoryFilterDTO searchFilter, final InfluxQLQueryResult.Series series, final InfluxQLQueryResult.Series.Record seriesValue,
                                final Map<Integer, Object> map, final Map<String, String> columnMap,
                                final List<EventDTO> eventDto, final List<HistoryDTO> data) {
        for (final Map.Entry<Integer, Object> entry : map.entrySet()) {
            final String columnName = columnMap.get(String.valueOf(entry.getKey()));

            // Empty values are kept only for non-count aggregates under time grouping;
            // getFunctions must be non-null here.
            if (!ObjectUtils.isNotEmpty(entry.getValue()) && (searchFilter.getFunctions().isEmpty() || searchFilter.getFunctions().contains(AggregateFunction.count) || !isGroupByTime(searchFilter))) {
                continue;
            } else if (StringUtils.isNotBlank(columnName) && (columnName.equals("time") || columnName.equals(SUBTYPE) || columnName.equals("created_by"))) {
                continue;
            }

            if (searchFilter.getQueryType() == QueryType.TABLE) {
                populateEventsList(searchFilter, series, seriesValue, entry.getValue(), columnName, eventDto);
            } else if (searchFilter.getQueryType() == QueryType.WIDGET) {
                populateWidgetTypeDataDTO(searchFilter, series, seriesValue, entry.getValue(), data,columnName, null);
            }
        }
    }

    
}
