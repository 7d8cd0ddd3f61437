package com.galrivio.bip.components.el.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryTableDTO;
import com.galrivio.bip.components.el.objects.SortAttribute;
import com.galrivio.bip.components.el.objects.SortType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.querybuilder.BuiltQuery;
import org.influxdb.querybuilder.SelectQueryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class EventLoggingRepository implements IEventLogging {


    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    private Cache<Object, Object> eventTimeHourMap;

    private Cache<Object, Object> eventTimeMinuteMap;

    private Cache<Object, Object> eventTimeStringMap;

    private Cache<Object, Object> eventTimeSecondMap;

    private Cache<Object, Object> columnWithDataTypeMap;

    // Each field gets two consecutive column indexes: one for the value and one for its count.
    private static Map<String, String> createColumnMapForPivotCountGBValue(EventHistoryFilterDTO searchFilter) {
        Map<String, String> columnMap = new LinkedHashMap<>();
        AtomicInteger index = new AtomicInteger(1);
        if (ObjectUtils.isNotEmpty(searchFilter.getName())) {
            searchFilter.getName().forEach(field -> {
                columnMap.put(String.valueOf(index.getAndIncrement()), field);
                columnMap.put(String.valueOf(index.getAndIncrement()), field + "(count)");
            });
        } else {
            searchFilter.getFieldDataTypes().forEach((ds, fieldDatatype) -> fieldDatatype.keySet().forEach(field -> {
                columnMap.put(String.valueOf(index.getAndIncrement()), field);
                columnMap.put(String.valueOf(index.getAndIncrement()), field + "(count)");
            }));
        }
        return columnMap;
    }

    private void setTotalRows(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow,
                              PivotHistoryTableDTO data, Map<String, Long> totalCount) {

        Long totalRows;
        // On download the total is never set.
        if (!searchFilter.isDownload()) {
            if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                // With a last-N limit the total is the smaller of the row count and N.
                totalRows = pivotHistoryRow.size() < searchFilter.getLast().longValue() ? (long) pivotHistoryRow.size() :
                        searchFilter.getLast().longValue();
            } else if (ObjectUtils.isEmpty(searchFilter.getFunctions())) {
                // The row count is used only when the page size exceeds both the stored total and
                // the rows returned.
                if ((searchFilter.getPageSize() > totalCount.get("totalRows")) && (searchFilter.getPageSize() > pivotHistoryRow.size())) {
                    totalRows = (long) pivotHistoryRow.size();
                } else {
                    totalRows = totalCount.get("totalRows");
                }
            } else {

                if (ObjectUtils.isEmpty(searchFilter.getGroupBy())) {
                    totalRows = (long) pivotHistoryRow.size();
                } else if (searchFilter.getFunctions().contains(AggregateFunction.count) &&
                        (searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE) || searchFilter.isGroupByTime())) {
                    totalRows = (long) pivotHistoryRow.size();
                } else {
                    totalRows = totalCount.get("totalRows");
                }

            }

            data.setTotalRows(totalRows);
        }
    }

    private void retrievePivotRecords(InfluxQLQueryResult result, List<String> columnList,
                                      List<PivotHistoryDTO> pivotHistoryRow, EventHistoryFilterDTO searchFilter) {

        for (InfluxQLQueryResult.Result resultItem : result.getResults()) {
            // One column map per result is shared by all its series. A later series overwrites an
            // index already used, and the value names keep growing across series.
            Map<String, String> columnMap = new ConcurrentHashMap<>();

            for (InfluxQLQueryResult.Series series : resultItem.getSeries()) {
                createColumnMapForPivot(columnMap, series);

                for (InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                    Map<String, Object> pivotValues = new LinkedHashMap<>();
                    Object[] valObj = seriesValue.getValues();
                    String subtype = null;
                    PivotHistoryDTO rowDto = null;
                    Map<Integer, Object> map = new HashMap<>(getRecordsMap(valObj));

                    populatePivotValues(columnMap, searchFilter, map, pivotValues);

                    // A subtype on the record takes precedence over the series tag.
                    if(seriesValue.getValueByKey("subtype") != null) {
                        subtype = seriesValue.getValueByKey("subtype").toString();
                    }
                    else if(ObjectUtils.isNotEmpty(series.getTags()))
                    {
                        subtype = series.getTags().get("subtype");
                    }

                    // && binds tighter than ||, so this runs either when rows already exist with
                    // functions and no group-by, or whenever the query runs by field.
                    if (ObjectUtils.isNotEmpty(pivotHistoryRow) && searchFilter.getFunctions() != null &&
                            !searchFilter.getFunctions().isEmpty() && ObjectUtils.isEmpty(searchFilter.getGroupBy()) || searchFilter.isRunQueryByField()) {
                        for (AggregateFunction aggregate : searchFilter.getFunctions()) {
                            if (aggregate.equals(AggregateFunction.integral) ||
                                    aggregate.equals(AggregateFunction.last) ||
                                    aggregate.equals(AggregateFunction.first)) {
                                // Rows for integral, last and first are merged into an existing
                                // row instead of adding a new one. The match uses the data source
                                // name, plus the subtype when there is one, plus the millisecond
                                // time string for last and first.
                                if (StringUtils.isBlank(subtype)) {
                                    rowDto = pivotHistoryRow.stream().filter(pivotHistoryDTO -> pivotHistoryDTO.getDsName().equals(series.getName()))
                                            .findFirst()
                                            .orElse(null);
                                } else {
                                    String finalSubtype = subtype;
                                    if (aggregate.equals(AggregateFunction.integral)) {
                                        rowDto = pivotHistoryRow.stream().filter(pivotHistoryDTO -> pivotHistoryDTO.getDsName().equals(series.getName()) &&
                                                        pivotHistoryDTO.getTag().equalsIgnoreCase(finalSubtype))
                                                .findFirst()
                                                .orElse(null);
                                    } else if ((searchFilter.isRunQueryByField() && aggregate.equals(AggregateFunction.first)) ||
                                            (aggregate.equals(AggregateFunction.last) && seriesValue.getValueByKey("time") != null)) {

                                        String time = getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS).toString();
                                        rowDto = pivotHistoryRow.stream().filter(pivotHistoryDTO -> pivotHistoryDTO.getDsName().equals(series.getName()) &&
                                                        pivotHistoryDTO.getTag().equalsIgnoreCase(finalSubtype) &&
                                                        pivotHistoryDTO.getDateTime().equals(time))
                                                .findFirst()
                                                .orElse(null);

                                    }
                                }

                                if (rowDto != null) {
                                    // Selection is a substring match on the key name, so any key
                                    // containing "integral", "last" or "first" is carried over.
                                    Map<String, Object> integralValueMap = new HashMap<>(pivotValues.entrySet().stream()
                                            .filter(entry -> entry.getKey().contains("integral") || entry.getKey().contains("last") || entry.getKey().contains("first"))
                                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                                    Map<String, Object> keyValues = rowDto.getKeyValues();
                                    // Integral overwrites the matched keys. First and last only
                                    // fill keys that are absent or still empty, so the first value
                                    // seen is kept.
                                    if (!aggregate.equals(AggregateFunction.first) && !aggregate.equals(AggregateFunction.last)) {
                                        if (aggregate.equals(AggregateFunction.integral)) {
                                            keyValues.putAll(integralValueMap);
                                        }
                                    } else {
                                        for (Map.Entry<String, Object> iv : integralValueMap.entrySet()) {
                                            if (keyValues.containsKey(iv.getKey())) {
                                                Object keyVal = keyValues.get(iv.getKey());
                                                if (ObjectUtils.isEmpty(keyVal) && ObjectUtils.isNotEmpty(iv.getValue())) {
                                                    keyValues.put(iv.getKey(), iv.getValue());
                                                }
                                            } else {
                                                keyValues.put(iv.getKey(), iv.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                    if (rowDto == null) {
                        rowDto = new PivotHistoryDTO();
                        // A record with no usable values produces no row.
                        if (!pivotValues.isEmpty()) {
                            if (includeTimeAndSortByTime(searchFilter)) {
                                LocalDateTime eventTime = getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS);
                                if (eventTime != null) {
                                    rowDto.setEventTime(eventTime);
                                    if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
                                        if (searchFilter.isGroupByMonth() || searchFilter.isGroupByYear()) {
                                            rowDto.setDateTime(extractGroupByMonthAndYear(seriesValue, series, searchFilter));
                                        } else if (searchFilter.isGroupByTime()) {
                                            // With functions and time grouping the ISO "T"
                                            // separator is shown as a space.
                                            rowDto.setDateTime(extractDateTime(searchFilter, eventTime).replace("T", " "));
                                        }
                                    } else {
                                        rowDto.setDateTime(extractDateTime(searchFilter, eventTime));
                                    }
                                }
                            }

                            rowDto.setTag(subtype);
                            rowDto.setDsName(series.getName());
                            rowDto.setKeyValues(pivotValues);

                            pivotHistoryRow.add(rowDto);
                        }

                    }

                    // Adds every column name once per record, so the list holds repeats.
                    columnList.addAll(columnMap.values());
                }

            }
        }
    }

    private String extractDateTime(EventHistoryFilterDTO searchFilter, LocalDateTime eventTime) {

        // Caches LocalDateTime.toString per event time; the string is then reshaped by the
        // group-by rules.
        String dateString = (String) eventTimeStringMap.getIfPresent(eventTime);
        if (dateString == null) {

            dateString = eventTime.toString();
            eventTimeStringMap.put(eventTime, dateString);
        }

        return extractDateTime(searchFilter, eventTime, dateString);
    }

    private String extractDateTime(EventHistoryFilterDTO searchFilter, LocalDateTime eventTime, String dateString) {
        // Each time group in the list overwrites dateString, so the last time group listed decides
        // the result. Non-time groups leave it unchanged.
        for (GroupBy groupby : searchFilter.getGroupBy()) {
            if (groupby.isTimeGroup()) {

                switch (groupby) {
                    case BY_YEAR:
                        dateString = String.valueOf(eventTime.getYear());
                        break;
                    case BY_MONTH:
                        // The month is not zero-padded, so March gives "<year>-3".
                        dateString = eventTime.getYear() + "-" + eventTime.getMonthValue();
                        break;
                    case BY_DAY:
                        // Keeps the date part before "T".
                        String[] timeArray = dateString.split("T");
                        if (timeArray.length > 1) {
                            dateString = timeArray[0];
                        }
                        break;
                    case BY_HOUR:
                        // Each granularity has its own cache because the same eventTime maps to a
                        // different string per granularity.
                        dateString = (String) eventTimeHourMap.getIfPresent(eventTime);
                        if (dateString == null) {
                            int minute = eventTime.getMinute();
                            int second = eventTime.getSecond();
                            int nano = eventTime.getNano();


                            LocalDateTime eventTimeTruncated;
                            if (minute > 0 || second > 0 || nano > 0) {
                                // Partial hours round up to the next hour and exact hours stay. A
                                // time of 10:15 gives hour 11, while 10:00:00.000 stays at 10. The
                                // string is cut at the first ":", so it ends in "T11".
                                eventTimeTruncated = eventTime.truncatedTo(ChronoUnit.HOURS).plusHours(1);

                            } else {
                                eventTimeTruncated = eventTime.truncatedTo(ChronoUnit.HOURS);
                            }

                            String[] timeArray1 = eventTimeTruncated.toString().split(":");

                            if (timeArray1.length > 1) {
                                dateString = timeArray1[0];
                                eventTimeHourMap.put(eventTime, dateString);
                            }

                        }
                        break;
                    case BY_MINUTE:
                        dateString = (String) eventTimeMinuteMap.getIfPresent(eventTime);
                        if (dateString == null) {
                            int second = eventTime.getSecond();
                            int nano = eventTime.getNano();


                            if (second > 0 || nano > 0) {
                                // Rounds up like the hour case. 10:15:01 becomes "T10:16", and
                                // LocalDateTime.toString drops the zero seconds.
                                dateString = eventTime.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).toString();
                            } else {
                                dateString = eventTime.truncatedTo(ChronoUnit.MINUTES).toString();
                            }
                            eventTimeMinuteMap.put(eventTime, dateString);
                        }
                        break;
                    case BY_SECOND:
                        dateString = (String) eventTimeSecondMap.getIfPresent(eventTime);
                        if (dateString == null) {
                            int nano = eventTime.getNano();

                            if (nano > 0) {
                                dateString = eventTime.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1).toString();
                            } else {
                                dateString = eventTime.truncatedTo(ChronoUnit.SECONDS).toString();
                            }
                            eventTimeSecondMap.put(eventTime, dateString);
                        }
                        break;

                }
            }
        }
        return dateString;
    }

    private void populatePivotValues(Map<String, String> columnMap, EventHistoryFilterDTO searchFilter, Map<Integer, Object> map,
                                     Map<String, Object> pivotValues) {
        for (Map.Entry<Integer, Object> entry : map.entrySet()) {

            Integer pivotKey = entry.getKey();
            Object pivotValue = entry.getValue();
            String columnName = columnMap.get(String.valueOf(pivotKey));
            if (StringUtils.isNotBlank(columnName) && !(columnName.equals("subtype") || columnName.equals("created_by") || columnName.equals("time"))) {
                // "mean" is renamed to "avg" before the type-suffix lookup, so the cache is keyed
                // by the renamed name.
                if (columnName.contains("mean")) {
                    columnName = columnName.replace("mean", "avg");
                }
                String[] columnWithDataTypeArray = (String[]) columnWithDataTypeMap.getIfPresent(columnName);
                if (columnWithDataTypeArray == null) {
                    columnWithDataTypeArray = columnName.split(getFieldNameDelimiters());

                    columnWithDataTypeMap.put(columnName, columnWithDataTypeArray);
                }
                // Only a String, Number or Boolean type suffix is stripped. Any other second part
                // leaves the full name in place.
                if (columnWithDataTypeArray.length > 1 && (columnWithDataTypeArray[1].equalsIgnoreCase("String") ||
                        columnWithDataTypeArray[1].equalsIgnoreCase("Number") ||
                        columnWithDataTypeArray[1].equalsIgnoreCase("Boolean"))) {
                    columnName = columnWithDataTypeArray[0];
                }

                // With any aggregate functions present this branch is always taken (the two
                // group-by halves cancel out), so even empty values are stored; without functions,
                // empty values are dropped.
                if ((ObjectUtils.isNotEmpty(searchFilter.getFunctions())) &&
                        (ObjectUtils.isNotEmpty(searchFilter.getGroupBy()))
                        ||
                        (ObjectUtils.isNotEmpty(searchFilter.getFunctions())) && (
                                ObjectUtils.isEmpty(searchFilter.getGroupBy()))) {
                    if (ObjectUtils.isNotEmpty(pivotValue) && ObjectUtils.isNotEmpty(pivotValues)) {
                        String updatedColumn = renameAggregateFields(searchFilter, columnName);
                        Long value = null;
                        // Two series can carry the same renamed column. For count columns the
                        // earlier total is added to this one, e.g. 3 then 4 gives "7", which is
                        // normalized to the Long 7 below.
                        if (pivotValues.containsKey(updatedColumn)) {
                            value = Long.parseLong(pivotValues.get(updatedColumn).toString());
                        }
                        if (ObjectUtils.isNotEmpty(value) && (columnName.contains(AggregateFunction.count.toString()))) {
                            Object tempValue = pivotValue;
                            pivotValue = value + Long.parseLong(tempValue.toString());
                            pivotValue = String.valueOf(pivotValue);
                        }
                    }
                    pivotValues.put(renameAggregateFields(searchFilter, columnName), processNumericValueUpto8digit(pivotValue));
                } else if (ObjectUtils.isNotEmpty(pivotValue)) {
                    pivotValues.put(renameAggregateFields(searchFilter, columnName), processNumericValueUpto8digit(pivotValue));
                }
            }
        }
    }

    private static final Pattern numericValueUpto8digitPattern = Pattern.compile("-?\\d*\\.\\d*");
    private static final Pattern pattern = Pattern.compile("^[-+]?\\d+$");

    private static Object processNumericValueUpto8digit(Object value) {
        String valueString = (String) value;
        // A decimal with more than 8 fractional digits is rounded half-up to 8 and its trailing
        // zeros are stripped, e.g. "0.123456789" gives 0.12345679. Shorter decimals become Double.
        // A lone "." matches, fails in BigDecimal, and the original string is returned. A leading
        // "+" or an exponent does not match.
        if (numericValueUpto8digitPattern.matcher(valueString).matches()) {
            try {
                BigDecimal numericValue = new BigDecimal(valueString);
                if (numericValue.scale() > 8) {
                    numericValue = numericValue.setScale(8, RoundingMode.HALF_UP);
                    value = numericValue.stripTrailingZeros();
                } else {
                    value = Double.parseDouble(valueString);
                }

            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        } else if (pattern.matcher(valueString).matches()) {
            try {
                value = Long.parseLong(valueString);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return value;
    }

    /**
     * Maps each column index, as a string, to its column name. Subtype, created_by and time are
     * excluded, so they never become pivot values.
     */
    private static void createColumnMapForPivot(Map<String, String> targetColumnMap, InfluxQLQueryResult.Series series) {
        series.getColumns().forEach((key, value) -> {
            if (!(String.valueOf(key).equals("subtype") || String.valueOf(key).equals("created_by") || String.valueOf(key).equals("time"))) {
                targetColumnMap.put(String.valueOf(value), key);
            }
        });
    }

    private SelectQueryImpl queryBuilderForQueryQL(EventHistoryFilterDTO searchFilter, boolean skipPagination,
                                                   Map<String, Integer> countDetails,
                                                   Map<String, Integer> offsetDetails, Long totalCount) {

        SelectQueryImpl selectQuery;
        String typeSelectors = getTypeAsString(searchFilter.getType());
        if (ObjectUtils.isEmpty(searchFilter.getFunctions())) {
            if (ObjectUtils.isNotEmpty(searchFilter.getName())) {
                List<String> mod = new ArrayList<>(searchFilter.getName());
                // Subtype is always selected so rows can carry and be matched by it. Month and
                // year columns are added only for month or year grouping.
                mod.add("subtype");
                if (searchFilter.isGroupByMonth() || searchFilter.isGroupByYear()) {
                    mod.add("MONTH");
                    mod.add("YEAR");
                }

                ListIterator<String> it = mod.listIterator();
                while (it.hasNext()) {
                    // Each selected name is escaped and double-quoted.
                    it.set("\"" + escapeCharacters(it.next()) + "\"");
                }
                selectQuery = BuiltQuery.QueryBuilder.select(mod.toArray(String[]::new)).from(searchFilter.getBucketName(),
                        typeSelectors);
            } else {
                selectQuery = BuiltQuery.QueryBuilder.select().from(searchFilter.getBucketName(),
                        typeSelectors);
            }
        } else {
            selectQuery = BuiltQuery.QueryBuilder.select("function").from(searchFilter.getBucketName(),
                    typeSelectors);
        }

        buildWhereClause(searchFilter, selectQuery, false, skipPagination,
                countDetails, offsetDetails, totalCount);

        // Group-by clauses are built whenever functions exist, or when pivoting with a group-by.
        if ((ObjectUtils.isNotEmpty(searchFilter.getFunctions())) || searchFilter.isPivoting() &&
                ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
            buildGroupByQueries(searchFilter, selectQuery);
        }

        // Ordering is applied only for a date sort with a sort type; any type other than asc sorts
        // descending.
        if (searchFilter.getSortAttribute() != null && searchFilter.getSortAttribute() == SortAttribute.date &&
                searchFilter.getSortType() != null) {
            if (searchFilter.getSortType() == SortType.asc) {
                selectQuery.orderBy(BuiltQuery.QueryBuilder.asc());
            } else {
                selectQuery.orderBy(BuiltQuery.QueryBuilder.desc());
            }

        }


        return selectQuery;
    }

    /**
     * Gives "\"a\",\"b\"" for [a, b]. The last comma is removed, and a null or empty list gives an
     * empty string.
     */
    private String getTypeAsString(List<String> types) {
        StringBuilder typeSelectors = new StringBuilder();
        if (ObjectUtils.isNotEmpty(types)) {
            for (String type : types) {
                typeSelectors.append("\"").append(escapeCharacters(type)).append("\"").append(",");
            }
            typeSelectors.deleteCharAt(typeSelectors.length() - 1);
        }
        return typeSelectors.toString();
    }

}
