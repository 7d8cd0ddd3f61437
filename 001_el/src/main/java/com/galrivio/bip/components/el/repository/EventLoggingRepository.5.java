package com.galrivio.bip.components.el.repository;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryTableDTO;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.querybuilder.BuiltQuery;
import org.influxdb.querybuilder.SelectQueryImpl;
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

    /**
     * The trailing Z is matched as a literal, so parsed times carry no zone or offset.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    /**
     * Returns "totalRows" and "dataFields", or an empty map when no types are selected or the
     * request is a download. Throws HistorianRuntimeException when the record limits are exceeded.
     */
    private Map<String, Long> getTotalCount(EventHistoryFilterDTO searchFilter, boolean skipPagination) {
        Map<String, Long> totalRowsAndLimit = new HashMap<>();
        Set<String> fieldsWithData = new HashSet<>();
        int measurementsCount = searchFilter.getType().size();
        if (measurementsCount > 0 && !searchFilter.isDownload()) {
            //perform validation of dates if user is attempted groupByTime
            if (searchFilter.isGroupByTime() && StringUtils.isNotBlank(searchFilter.getStartDate()) && StringUtils.isNotBlank(searchFilter.getEndDate())) {
                String startDateStr = searchFilter.getStartDate();
                String endDateStr = searchFilter.getEndDate();
                // Both dates must match the formatter exactly. This parse sits outside the try
                // below, so a DateTimeParseException reaches the caller unwrapped by this method.
                LocalDateTime startDate = LocalDateTime.parse(startDateStr, formatter);
                LocalDateTime endDate = LocalDateTime.parse(endDateStr, formatter);
                Duration duration = Duration.between(startDate, endDate);
                int fieldsCount = searchFilter.getName().size();
                //validate groupBy intervals
                if (measurementsCount > 1) {
                    for (GroupBy groupBy : searchFilter.getGroupBy()) {
                        switch (groupBy) {
                            case BY_DAY:
                                // Each interval check multiplies buckets by measurements by fields
                                // and rejects above 500000. For example, BY_SECOND over one day
                                // with 3 measurements and 2 fields gives 86400 * 3 * 2 = 518400,
                                // which throws, while BY_HOUR over seven days gives 168 * 3 * 2 =
                                // 1008. The checks run only when more than one measurement is
                                // selected.
                                if ((duration.toDays() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException("We are limiting records due to the large amount of records being processed. Please select single datasource.");
                                }
                                break;
                            case BY_HOUR:
                                if ((duration.toHours() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException("We are limiting records due to the large amount of records being processed. Please select single datasource.");
                                }
                                break;
                            case BY_MINUTE:
                                if ((duration.toMinutes() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException("We are limiting records due to the large amount of records being processed. Please select single datasource.");
                                }
                                break;
                            case BY_SECOND:
                                if ((duration.toSeconds() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException("We are limiting records due to the large amount of records being processed. Please select single datasource.");
                                }
                                break;
                            default:
                        }
                    }
                }
            }
            //with 'last' set, the total rows are the 'last' value
            if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                // The 'last' value is taken as the row count without querying.
                totalRowsAndLimit.put("totalRows", searchFilter.getLast());
                totalRowsAndLimit.put("dataFields", (long) searchFilter.getName().size());
            } else {
                // A fresh client is opened per call and closed by try-with-resources.
                try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
                    InfluxQLQueryApi queryApi = client.getInfluxQLQueryApi();

                    //Use a copy of original SearchFilter object to form a new query count based on search filter
                    final EventHistoryFilterDTO eventCountFilterDTO = searchFilter.clone();
                    eventCountFilterDTO.setFunctions(List.of(AggregateFunction.count));
                    List<String> queryList = new ArrayList<>();
                    SelectQueryImpl countQuery = BuiltQuery.QueryBuilder.select(new String[]{"function"}).from(searchFilter.getBucketName(), "dsName");
                    buildWhereClause(searchFilter, countQuery, true, skipPagination, null, null, null);
                    buildGroupByQueries(searchFilter, countQuery);
                    // Plain pivot queries with neither functions nor groupBy take a separate
                    // total-count query shape.
                    if (searchFilter.isPivoting() && searchFilter.getFunctions().isEmpty() && searchFilter.getGroupBy().isEmpty()) {
                        buildAggregateQueryForTotalCount(eventCountFilterDTO, countQuery.buildQueryString().toString(), queryList);
                    } else {
                        buildAggregateQuery(eventCountFilterDTO, countQuery.buildQueryString().toString(), queryList);
                    }
                    List<InfluxQLQueryResult.Result> resultList = new ArrayList<>();
                    List<Long> maxValue = new ArrayList<>();
                    Set<String> measurements = new HashSet<>();
                    Map<String, String> columnMap = new HashMap<>();

                    long sum = 0;
                    for (String query : queryList) {
                        InfluxQLQueryResult influxQueryResult = executeQuery(queryApi, query, searchFilter.getBucketName());
                        if (influxQueryResult != null) {
                            resultList.addAll(influxQueryResult.getResults());
                        }
                    }
                    if (!resultList.isEmpty()) {
                        InfluxQLQueryResult influxQLQueryResult = new InfluxQLQueryResult(resultList);

                        influxQLQueryResult.getResults().forEach(result -> {
                            for (InfluxQLQueryResult.Series seriesValue : result.getSeries()) {
                                // getColumns maps a column name to its index; the map is inverted
                                // so getMaxValue can look up names by index. It is shared across
                                // series, so a later series overwrites names at the same index.
                                seriesValue.getColumns().forEach((key, value) -> columnMap.put(String.valueOf(value), key));
                                measurements.add(seriesValue.getName());
                                for (InfluxQLQueryResult.Series.Record seriesRecord : seriesValue.getValues()) {
                                    Object[] val = seriesRecord.getValues();
                                    getMaxValue(searchFilter, val, columnMap, maxValue, fieldsWithData, seriesValue.getName());
                                }
                            }
                        });

                        //Find SUM of all elements of maxValue
                        sum = maxValue.stream().reduce(0L, Long::sum);

                        //limit the record volume when several measurements are queried
                        if (measurementsCount > 1 &&
                                ((searchFilter.getFunctions().isEmpty() && searchFilter.getGroupBy().isEmpty() && sum > 500000) ||
                                        (!searchFilter.getFunctions().isEmpty() && !searchFilter.getGroupBy().isEmpty() && (fieldsWithData.size() * sum) > 500000))) {
                            throw new HistorianRuntimeException("We are limiting records due to the large amount of records being processed. Please select single datasource.");
                        }
                    }
                    long totalRows;
                    if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
                        // With functions and groupBy, each record added one maxValue entry, so the
                        // entry count is the number of groups, not the summed counts.
                        totalRows = maxValue.size();//count of groups
                    } else {
                        totalRows = sum;
                    }
                    // This narrows the caller's type list to the measurements that returned data,
                    // and later steps in getPivotEvents use the narrowed list. It is left
                    // untouched when nothing came back.
                    if (ObjectUtils.isNotEmpty(measurements) && measurements.size() < searchFilter.getType().size()) {
                        searchFilter.setType(measurements.stream().toList());
                    }
                    totalRowsAndLimit.put("totalRows", totalRows);
                    totalRowsAndLimit.put("dataFields", (long) fieldsWithData.size());
                } catch (HistorianRuntimeException hre) {
                    LOG.error(hre.getMessage(), hre);
                    throw hre;
                } catch (Exception e) {
                    LOG.error("Exception occurred while getting total records count: {}", e.getMessage(), e);
                    throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
                }
            }
        }
        return totalRowsAndLimit;
    }

    private InfluxQLQueryResult executeQuery(InfluxQLQueryApi queryApi, String query, String bucketName) {
        InfluxQLQuery influxQuery = new InfluxQLQuery(query, bucketName);
        InfluxQLQueryResult influxQueryResult = queryApi.query(influxQuery);
        return influxQueryResult;
    }

    /**
     * Adds exactly one entry to maxValue per record after dropping null, blank and "time" columns.
     * In pivot mode, columns whose name splits on the field delimiter are summed under the part
     * before it, and the largest group total is kept. For example, prefix counts 4 + 6 = 10 and 7
     * keep 10. Otherwise all remaining counts are summed.
     */
    private void getMaxValue(EventHistoryFilterDTO searchFilter, Object[] val, Map<String, String> columnMap,
                             List<Long> maxValue, Set<String> fieldsWithData, String dsName) {
        Map<Integer, Object> map = getRecordsMap(val);
        map.entrySet().removeIf(entry -> (entry.getValue() == null || StringUtils.isBlank(entry.getValue().toString())
                || ((entry.getKey() != null && columnMap.get(String.valueOf(entry.getKey())) != null)
                && columnMap.get(String.valueOf(entry.getKey())).equals("time")
        )));
        //To keep track of distinct fields having count
        map.keySet().forEach(key -> fieldsWithData.add(dsName + "_" + columnMap.get(key.toString())));

        //To find max value for pivot scenario
        if (searchFilter.isPivoting()) {
            Map<String, Long> columnsCount = new HashMap<>();
            for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                String column = columnMap.get(String.valueOf(entry.getKey()));
                if (StringUtils.isNotBlank(column)) {
                    String[] columns = column.split(getFieldNameDelimiters());
                    if (columns.length > 1) {
                        if (columnsCount.containsKey(columns[0])) {
                            long fieldCount = columnsCount.get(columns[0]);
                            // Count values must parse as whole numbers; anything else throws
                            // NumberFormatException.
                            columnsCount.put(columns[0], fieldCount + Long.parseLong(entry.getValue().toString()));
                        } else {
                            columnsCount.put(columns[0], Long.parseLong(entry.getValue().toString()));
                        }
                    } else {
                        columnsCount.put(column, Long.parseLong(entry.getValue().toString()));
                    }
                }
            }
            // If every column of a record was dropped, columnsCount is empty and getAsLong throws
            // NoSuchElementException, which getTotalCount rethrows as a HistorianRuntimeException.
            maxValue.add(columnsCount.values().stream().mapToLong(o -> o).max().getAsLong());
        } else {
            maxValue.add(map.values().stream().mapToLong(o -> Long.parseLong(o.toString())).sum());
        }
    }

    /**
     * The value is rounded first. count, sum and mean are converted to Long or Double and skipped
     * when empty; the other functions store the value as given, and unknown names fall through to
     * setValue.
     */
    private void processAggregateResults(Object value, String aggregateFunction, EventDTO eventDTO) {
        //limit value to 8 precision
        value = processNumericValueUpto8digit(value);
        switch (aggregateFunction) {
            case "count":
                if (ObjectUtils.isNotEmpty(value)) {
                    eventDTO.setCount(Long.valueOf(value.toString()));
                }
                break;
            case "min":
                eventDTO.setMin(value);
                break;
            case "max":
                eventDTO.setMax(value);
                break;
            case "sum":
                if (ObjectUtils.isNotEmpty(value)) {
                    eventDTO.setSum(Double.valueOf(value.toString()));
                }
                break;
            case "last":
                eventDTO.setLast(value);
                break;
            case "mean":
                if (ObjectUtils.isNotEmpty(value)) {
                    eventDTO.setAvg(Double.valueOf(value.toString()));
                }
                break;
            case "median":
                eventDTO.setMedian(value);
                break;
            case "mode":
                eventDTO.setMode(value);
                break;
            case "integral":
                eventDTO.setIntegral(value);
                break;
            case "spread":
                eventDTO.setSpread(value);
                break;
            case "stddev":
                eventDTO.setStddev(value);
                break;
            case "percentile":
                eventDTO.setPercentile(value);
                break;
            case "first":
                eventDTO.setFirst(value);
                break;
            case "top":
                eventDTO.setTop(value);
                break;
            case "bottom":
                eventDTO.setBottom(value);
                break;
            case "distinct":
                eventDTO.setDistinct(value);
                break;
            default:
                eventDTO.setValue(value);
                break;
        }
    }

    /**
     * This method fetches the list of pivot events based on the search criteria.
     *
     * @param searchFilter Filter criteria of the event
     * @return PivotHistoryTableDTO
     */
    @Override
    public PivotHistoryTableDTO getPivotEvents(EventHistoryFilterDTO searchFilter) {
        PivotHistoryTableDTO data = new PivotHistoryTableDTO();
        // No measurements means zero rows and no query at all.
        if (searchFilter.getType() == null || searchFilter.getType().isEmpty()) {
            data.setTotalRows(0L);
        } else {
            // These flags must be set before getTotalCount, which reads isGroupByTime.
            addBucket(searchFilter);
            searchFilter.setGroupByTime(isGroupByTime(searchFilter));
            searchFilter.setRunQueryByField(isRunQueryByField(searchFilter));
            searchFilter.setGroupByMonth(isGroupByMonth(searchFilter));
            searchFilter.setGroupByYear(isGroupByYear(searchFilter));
            try {
                processSearchFilterForPivotHistory(searchFilter);

                //check if same field exists in multiple measurements
                hasSameFieldInMultipleTypes(searchFilter);

                //to create map for select and tablename in select
                final Set<String> measurementsSet = new HashSet<>();
                final Map<String, Integer> limitDetails = new HashMap<>();
                final Map<String, Integer> offsetDetails = new HashMap<>();

                // Must run before the size checks below, since it can throw on the limits and can
                // shrink the type list.
                Map<String, Long> totalCount = getTotalCount(searchFilter, false);
                //Measurement limit-offset & totalRows calculation using getTotalCount is not required in case of aggregate functions like max,min
                if (ObjectUtils.isEmpty(searchFilter.getFunctions()) && searchFilter.getLast() == null && !searchFilter.isDownload()) {
                    if (searchFilter.getType().size() == 1) {
                        measurementsSet.addAll(searchFilter.getType());
                        limitDetails.put(searchFilter.getType().get(0), searchFilter.getPageSize());
                        // Offset is pageNo times pageSize, so page 0 starts at 0 and page 2 of
                        // size 50 starts at 100.
                        int offset = searchFilter.getPageNo() * searchFilter.getPageSize();
                        offsetDetails.put(searchFilter.getType().get(0), offset);
                    } else {
                        // With several measurements the page is split across them using the total
                        // row count.
                        getMeasurementLimitOffset(searchFilter, measurementsSet, limitDetails, offsetDetails, totalCount.get("totalRows"));
                        //if limitDetails is empty meaning there are not records for a particular set of filter criteria, return response without any rows
                        if (limitDetails.isEmpty()) {
                            data.setTotalRows(0L);
                            return data;
                        }
                    }
                } else {
                    //count grouped by attribute value does not use the total count
                    if (searchFilter.getFunctions() != null && !searchFilter.getFunctions().isEmpty() && searchFilter.getFunctions().contains(AggregateFunction.count)
                            && searchFilter.getGroupBy() != null && !searchFilter.getGroupBy().isEmpty() && searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE)) {
                        // Replacing the map makes totalCount.get("totalRows") return null from
                        // here on.
                        totalCount = new HashMap<>();
                    }
                    measurementsSet.addAll(searchFilter.getType());
                    if (searchFilter.getLast() != null) {
                        measurementsSet.forEach(measurement -> {
                            limitDetails.put(measurement, searchFilter.getLast().intValue());
                        });
                    }
                }

                if (searchFilter.getFunctions().contains(AggregateFunction.count) && searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE)) {
                    prepareSearchFilterForAggregateQuery(searchFilter, null, limitDetails);
                    Map<String, String> columnMap = createColumnMapForPivotCountGBValue(searchFilter);
                    List<PivotHistoryDTO> pivotHistoryRow = getPivotHistoryGroupedByValue(searchFilter);
                    processColumns(columnMap.values().stream().toList(), data, searchFilter);
                    if (searchFilter.getGroupBy().contains(GroupBy.BY_DAY) || searchFilter.getGroupBy().contains(GroupBy.BY_MINUTE) ||
                            searchFilter.getGroupBy().contains(GroupBy.BY_SECOND) || searchFilter.getGroupBy().contains(GroupBy.BY_HOUR) ||
                            searchFilter.getGroupBy().contains(GroupBy.BY_YEAR)) {
                        sortRowByEventTime(searchFilter, pivotHistoryRow);
                    }
                    // Total rows are taken from the full grouped list before it is cut to the
                    // requested page.
                    data.setTotalRows((long) pivotHistoryRow.size());
                    pivotHistoryRow = getPivotHistoryForPageNo(searchFilter, pivotHistoryRow, totalCount.get("totalRows"));
                    data.setRows(pivotHistoryRow);
                } else {
                    List<String> influxQueryList = new ArrayList<>();
                    if (searchFilter.isRunQueryByField()) {
                        searchFilter.setTotalDSSize(searchFilter.getType().size());
                        // A blank bucket name falls back to the configured bucket, which defaults
                        // to "events".
                        String database = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
                        SelectQueryImpl selectQuery = BuiltQuery.QueryBuilder.select(new String[]{"function"}).from(database, "tableName");
                        buildWhereClause(searchFilter, selectQuery, false, false, limitDetails, offsetDetails, null);
                        String influxQLQuery = selectQuery.buildQueryString().toString();
                        List<String> queryList = new ArrayList<>();
                        createAggregateQuery(searchFilter, influxQLQuery, queryList);
                        createQueryForEachMeasurement(searchFilter, queryList, influxQueryList);
                    } else {
                        prepareSearchFilterForAggregateQuery(searchFilter, totalCount, limitDetails);
                        searchFilter.setTotalDSSize(searchFilter.getType().size());
                        // The copy is passed alongside the original so query building can change
                        // one without touching the other.
                        final EventHistoryFilterDTO searchFilterClone = searchFilter.clone();
                        createQueryForRequiredMeasurements(searchFilter, measurementsSet, searchFilterClone, limitDetails, offsetDetails, influxQueryList, totalCount.get("totalRows"));
                    }
                    // When no queries were built, data is returned without rows or totalRows set.
                    if (!influxQueryList.isEmpty()) {
                        List<InfluxQLQueryResult.Result> influxResult = new ArrayList<>();
                        for (String qry : influxQueryList) {
                            getQueryResult(searchFilter, qry, influxResult);
                        }
                        InfluxQLQueryResult result = new InfluxQLQueryResult(influxResult);
                        if (!result.getResults().isEmpty()) {
                            List<PivotHistoryDTO> pivotHistoryRow = new ArrayList<>();
                            final List<String> columnsList = new ArrayList<>();
                            retrievePivotRecords(result, columnsList, pivotHistoryRow, searchFilter);
                            processColumns(columnsList, data, searchFilter);
                            sortRowByEventTime(searchFilter, pivotHistoryRow);
                            setTotalRows(searchFilter, pivotHistoryRow, data, totalCount);
                            pivotHistoryRow = getPivotHistoryForPageNo(searchFilter, pivotHistoryRow, totalCount.get("totalRows"));
                            data.setRows(pivotHistoryRow);
                        } else {
                            data.setTotalRows(0L);
                        }
                    }
                }
            } catch (HistorianRuntimeException hre) {
                // Limit errors pass through unchanged; anything else becomes the generic search
                // failure.
                LOG.error(hre.getMessage(), hre);
                throw hre;
            } catch (Exception e) {
                LOG.error("Exception occurred while getting pivot events: {}", e.getMessage(), e);
                throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
            }
        }
        return data;
    }

    /**
     * Opens and closes one client per query and appends its results; a null result adds nothing,
     * and any failure is wrapped in HistorianRuntimeException.
     */
    private void getQueryResult(EventHistoryFilterDTO searchFilter, String qry, List<InfluxQLQueryResult.Result> influxResult) {
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
            InfluxQLQuery influxQlQuery = new InfluxQLQuery(qry, searchFilter.getBucketName());
            InfluxQLQueryResult influxQLQueryResult = influxQLQueryApi.query(influxQlQuery);
            if (influxQLQueryResult != null) {
                influxResult.addAll(influxQLQueryResult.getResults());
            }
        } catch (Exception e) {
            LOG.error("Exception occurred while getting query result: {}", e.getMessage(), e);
            throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
        }
    }
}
