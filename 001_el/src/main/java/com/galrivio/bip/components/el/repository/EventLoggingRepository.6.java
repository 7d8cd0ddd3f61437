package com.galrivio.bip.components.el.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.QueryApi;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryTableDTO;
import com.galrivio.bip.components.el.objects.SortAttribute;
import com.galrivio.bip.components.el.objects.SortType;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.querybuilder.SelectQueryImpl;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * This class handles the repository operations for integrating with InfluxDB.
 * It provides methods to query and manage event logs.
 * The class uses InfluxDB Java client to interact with the InfluxDB instance.
 *
 * @see InfluxDBClient
 * @see QueryApi
 * @see FluxTable
 * @see FluxRecord
 */

@Repository
public class EventLoggingRepository implements IEventLogging {

    @Autowired
    InfluxDBClientService bipInfluxDBClientService;

    @Value("${influxdb.bucket:events}")
    private String bucket;

    /**
     * Holds column names mapped to their split String array; the cast on read relies on that.
     */
    private Cache<Object, Object> columnWithDataTypeMap;


    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    private static List<PivotHistoryDTO> getPivotHistoryForPageNo(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow, Long limitCount) {
        // Trims the last page to what the count allows. For limitCount 25 and pageSize 10, the
        // last page is 2 with 5 rows, so page 2 keeps rows 20 to 25.
        if (searchFilter.getLast() == null && !searchFilter.isDownload() && limitCount != null) {
            //find last page based on count
            int lastPageNo = limitCount.intValue() / searchFilter.getPageSize().intValue();

            //find last pageNo record size
            int lastPageRecordSize = limitCount.intValue() % searchFilter.getPageSize().intValue();
            if (searchFilter.getPageNo().intValue() == lastPageNo && lastPageRecordSize < pivotHistoryRow.size()) {
                int startIndex = searchFilter.getPageSize().intValue() * searchFilter.getPageNo().intValue();
                int endIndex = startIndex + lastPageRecordSize;
                //no trimming when grouping by exactly one tag
                if (!isGroupByTag(searchFilter) || searchFilter.getGroupBy().size() != 1) {
                    // The slice is taken only when rows extend past endIndex; otherwise the list
                    // is left as is.
                    if (pivotHistoryRow.size() > endIndex) {
                        pivotHistoryRow = pivotHistoryRow.subList(startIndex, endIndex);
                    }
                }
            }
        }
        // When last is null, the size check against last is never evaluated.
        if (searchFilter.isDownload() || pivotHistoryRow.size() > searchFilter.getPageSize().intValue() || searchFilter.getLast() == null || pivotHistoryRow.size() > searchFilter.getLast()) {
            if (searchFilter.isDownload()) {
                if (searchFilter.getLast() != null && pivotHistoryRow.size() > searchFilter.getLast().intValue()) {
                    // If download is set return only records within limited by last parameter
                    pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getLast().intValue());
                } else {
                    // Otherwise return all records
                    pivotHistoryRow = pivotHistoryRow.subList(0, pivotHistoryRow.size());
                }
            } else if (searchFilter.getLast() != null) {
                // If last is set and downloaded is not set then Return only records within last parameter.
                if (pivotHistoryRow.size() < searchFilter.getLast().intValue()) {
                    // Rows fit within last, so all rows are kept.
                    pivotHistoryRow = pivotHistoryRow.subList(0, pivotHistoryRow.size());
                } else {
                    pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getLast().intValue());
                }
                if (searchFilter.getPageNo().intValue() == 0 && pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
                    pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getPageSize());
                } else if (searchFilter.getPageNo().intValue() > 0 && pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
                    if (searchFilter.getLast().intValue() > pivotHistoryRow.size()) {
                        pivotHistoryRow = getDataByOffset(searchFilter, pivotHistoryRow, pivotHistoryRow.size());
                    } else {
                        pivotHistoryRow = getDataByOffset(searchFilter, pivotHistoryRow, searchFilter.getLast().intValue());
                    }
                }
            } else {
                //if last is not set and if pageNo is 0
                if (searchFilter.getPageNo().intValue() == 0 && pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
                    pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getPageSize());
                } else if (searchFilter.getPageNo().intValue() > 0 && pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
                    pivotHistoryRow = getDataByOffset(searchFilter, pivotHistoryRow, pivotHistoryRow.size());
                }
            }
        }
        return pivotHistoryRow;
    }

    /**
     * toIndex is the size or last, whichever bounds the rows. When the offset is at or past
     * toIndex, no slice is taken and only the pageSize cap applies.
     */
    private static List<PivotHistoryDTO> getDataByOffset(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow, int toIndex) {
        int fromIndex = getOffset(searchFilter);
        if (fromIndex < toIndex) {
            pivotHistoryRow = pivotHistoryRow.subList(fromIndex, toIndex);
        }
        if (pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
            pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getPageSize());
        }
        return pivotHistoryRow;
    }

    /**
     * Equals pageNo * pageSize, for example page 3 of size 20 gives 60; a negative pageNo gives 0.
     */
    private static int getOffset(EventHistoryFilterDTO searchFilter) {
        int fromIndex = 0;
        for (int i = 0; i < searchFilter.getPageNo().intValue(); i++) {
            fromIndex += searchFilter.getPageSize().intValue();
        }
        return fromIndex;
    }

    /**
     * One clone is reused: setType overwrites it on each pass, so it holds only the last
     * measurement afterwards.
     */
    private void createQueryForRequiredMeasurements(EventHistoryFilterDTO searchFilter, Set<String> measurementsSet, EventHistoryFilterDTO searchFilterClone, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, List<String> influxQueryList, Long totalCount) {
        for (String type : measurementsSet) {
            searchFilterClone.setType(List.of(type));
            if (ObjectUtils.isNotEmpty(searchFilter.getFieldDataTypes().get(type))) {
                filterFields(searchFilter, type, searchFilterClone);
            }
            //preparing InfluxQl for each measurement
            SelectQueryImpl selectPivotQuery = queryBuilderForQueryQL(searchFilterClone, false, limitDetails, offsetDetails, totalCount);
            //query list for each measurement
            List<String> influxQLQueryForPivot = getInfluxQLQueryForPivot(searchFilterClone, selectPivotQuery);
            if (!influxQLQueryForPivot.isEmpty()) {
                influxQueryList.addAll(influxQLQueryForPivot);
            }
        }

    }

    /**
     * Yields one query per template and measurement. Every occurrence of "tableName" is replaced,
     * including any inside other text.
     */
    private void createQueryForEachMeasurement(EventHistoryFilterDTO searchFilter, List<String> queryList, List<String> influxQueryList) {
        for (String strQuery : queryList) {
            for (String measurement : searchFilter.getType()) {
                String updatedQuery = strQuery.replace("tableName", getTypeAsString(List.of(measurement)));//replace place holder to actual measurement name.
                influxQueryList.add(updatedQuery);
            }
        }

    }

    /**
     * One query per function and field. For mean and field temp, "function" becomes mean("temp")
     * AS "mean-temp",subtype.
     */
    private void createAggregateQuery(EventHistoryFilterDTO searchFilter, String influxQLQuery, List<String> queryList) {
        for (AggregateFunction aggregateFunction : searchFilter.getFunctions()) {
            for (String fieldName : searchFilter.getName()) {
                String aggregateEntry = aggregateFunction + "-" + escapeCharacters(fieldName);
                String updatedQuery = influxQLQuery.replace("function", aggregateFunction.toString() + "(\"" + escapeCharacters(fieldName) + "\") AS \"" + aggregateEntry + "\",subtype");
                queryList.add(updatedQuery);
            }
        }
    }

    private void getMeasurementLimitOffset(EventHistoryFilterDTO searchFilter, Set<String> measurementsSet, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, Long totalRecords) {
        List<FluxTable> tables = getCountDetailsFromHistorianAggregate(searchFilter);
        if (searchFilter.getPageNo().intValue() > 0) {
            // Must run before limitDetails is cleared below: the offset is built from the limits
            // of the previous page, and the limits are then refilled for this one.
            calculateOffset(limitDetails, offsetDetails);
        }
        measurementsSet.clear();
        limitDetails.clear();
        for (FluxTable fluxTable : tables) {
            List<FluxRecord> records = fluxTable.getRecords();
            for (FluxRecord fluxRecord : records) {
                String measurement = fluxRecord.getMeasurement();
                measurementsSet.add(measurement);
                getLimitPerMeasurement(limitDetails, fluxRecord);
            }
        }
    }

    /**
     * Sums _value over all records of one measurement, for example 10 and 15 give 25. A missing
     * _value counts as 0; text that is not an integer throws NumberFormatException.
     */
    private static void getLimitPerMeasurement(Map<String, Integer> limitDetails, FluxRecord fluxRecord) {
        //calculating limit per measurement.
        if (limitDetails.containsKey(fluxRecord.getMeasurement())) {
            Integer oldCount = limitDetails.get(fluxRecord.getMeasurement());
            limitDetails.put(fluxRecord.getMeasurement(), oldCount + Integer.parseInt(Objects.toString(fluxRecord.getValueByKey("_value"), "0")));
        } else {
            limitDetails.put(fluxRecord.getMeasurement(), Integer.parseInt(Objects.toString(fluxRecord.getValueByKey("_value"), "0")));
        }
    }

    /**
     * First call copies the limits as offsets. Later calls add each limit to its offset, for
     * example 20 plus 15 gives 35. Every offset key needs a limit entry, or unboxing null throws
     * NullPointerException. Keys found only in the limits are not added after the first call.
     */
    private static void calculateOffset(Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails) {
        if (offsetDetails.isEmpty()) {
            offsetDetails.putAll(limitDetails); //initially putting limit as
            //offset as we don't have
            //data in offset row.
        } else {
            for (Map.Entry<String, Integer> offsetEntry : offsetDetails.entrySet()) {
                offsetEntry.setValue(offsetEntry.getValue() + limitDetails.get(offsetEntry.getKey()));
            }
        }
    }

    @NotNull
    private List<FluxTable> getCountDetailsFromHistorianAggregate(EventHistoryFilterDTO searchFilter) {
        // The query result is a fully read list, so it stays usable after try-with-resources
        // closes the client.
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            if (!searchFilter.getType().isEmpty()) {
                String queryName = "q";
                int queryCounter = 1;
                Set<String> queryList = new HashSet<>();
                StringBuilder query = new StringBuilder();
                for (String measurement : searchFilter.getType()) {
                    // Each measurement becomes a Flux variable q1, q2 and so on; these names are
                    // what the union or the final reference points to.
                    String varName = queryName + queryCounter++;
                    queryList.add(varName);
                    StringBuilder queryBuilder = new StringBuilder(varName).append("=").append("from(bucket: \"Historian_Aggregate\")").append("|> range(start: time(v: \"").append(escapeCharacters(String.valueOf(searchFilter.getStartDate()))).append("\"), stop: time(v: \"").append(escapeCharacters(String.valueOf(searchFilter.getEndDate()))).append("\"))").append("|> filter(fn: (r) => ").append("r[\"_measurement\"] == \"").append(escapeCharacters(measurement)).append("\"").append(")");
                    // The HashMap copy is shallow, so the set that getFields returned is the one
                    // ENTITY is removed from.
                    Map<String, Set<String>> fields = new HashMap<>(getFields(measurement, bucket));
                    fields.get(measurement).remove("ENTITY");
                    // The field filter lists every field of the measurement, not the requested
                    // names; the requested names only decide whether it is added.
                    if (!searchFilter.getName().isEmpty() && !fields.isEmpty() && !fields.get(measurement).isEmpty()) {
                        queryBuilder.append("|> filter(fn: (r) => ");
                        fields.get(measurement).forEach(field -> {
                            // The whole builder is searched, so " or " goes before every field
                            // clause except the first. This works because the earlier parts hold
                            // no _field clause.
                            if (queryBuilder.indexOf("r[\"_field\"]") > -1) {
                                queryBuilder.append(" or ");
                            }
                            queryBuilder.append("r[\"_field\"] == \"").append(escapeCharacters(field)).append("\"");
                        });
                        queryBuilder.append(")");
                    }
                    if (!searchFilter.getSubType().isEmpty()) {
                        queryBuilder.append("|> filter(fn: (r) => ");
                        searchFilter.getSubType().forEach(tag -> {
                            if (queryBuilder.indexOf("r[\"subtype\"]") > -1) {
                                queryBuilder.append(" or ");
                            }
                            queryBuilder.append("r[\"subtype\"] == \"").append(escapeCharacters(tag)).append("\"");
                        });
                        queryBuilder.append(")");
                    }
                    queryBuilder.append("|> group(columns: [\"_measurement\", \"year\", \"month\"])").append("|> sort(columns: [\"_time\"], desc: true)");
                    query.append(queryBuilder);

                }
                // With one measurement, its variable alone is the query's result. Union order
                // follows the HashSet and is not fixed, so the final sort restores newest-first
                // order.
                if (!queryList.isEmpty() && searchFilter.getType().size() > 1) {
                    query.append("union(tables: [").append(String.join(",", queryList)).append("])").append("|> group()").append("|> sort(columns: [\"_time\"], desc: true)");
                } else {
                    query.append(queryList.iterator().next());
                }
                String fluxQuery = query.toString();
                QueryApi queryApi = client.getQueryApi();
                return queryApi.query(fluxQuery);
            }
        } catch (HistorianRuntimeException hre) {
            LOG.error(hre.getMessage(), hre);
            throw hre;
        } catch (Exception e) {
            LOG.error("Exception occurred while getting count details from historian aggregate: {}", e.getMessage(), e);
            throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
        }
        // Reached only when no measurement type is given.
        return Collections.emptyList();
    }

    /**
     * Blank bucket names fall back to the influxdb.bucket property, "events" by default.
     */
    private void addBucket(EventHistoryFilterDTO searchFilter) {
        if (StringUtils.isBlank(searchFilter.getBucketName())) {
            searchFilter.setBucketName(bucket);
        }
    }

    private boolean isRunQueryByField(EventHistoryFilterDTO searchFilter) {
        boolean runQueryByField = false;
        // True only with no last, no groupBy, one or two functions, and at least one of them first
        // or last.
        if (searchFilter.getLast() == null && searchFilter.getFunctions() != null && !searchFilter.getFunctions().isEmpty() && (searchFilter.getFunctions().size() == 1 || searchFilter.getFunctions().size() == 2) && searchFilter.getGroupBy().isEmpty()) {
            for (AggregateFunction aggregateFunction : searchFilter.getFunctions()) {
                if (aggregateFunction.equals(AggregateFunction.last) || aggregateFunction.equals(AggregateFunction.first)) {
                    runQueryByField = true;
                    break;
                }
            }
        }
        return runQueryByField;
    }

    private void prepareSearchFilterForAggregateQuery(EventHistoryFilterDTO searchFilter, Map<String, Long> totalCount, Map<String, Integer> limitDetails) {
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
            boolean skipQuery = evaluateSkipQuery(searchFilter);
            // Because && binds tighter than ||, skipQuery only guards the grouped case; with last
            // and functions set and no groupBy, the count query always runs.
            if ((ObjectUtils.isNotEmpty(searchFilter.getLast()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isEmpty(searchFilter.getGroupBy())) || (ObjectUtils.isNotEmpty(searchFilter.getLast()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) && !skipQuery) {
                // The count query runs on a clone with functions and groupBy cleared, so it
                // returns raw points whose time span narrows the real query.
                EventHistoryFilterDTO searchFilterForCount = searchFilter.clone();
                searchFilterForCount.setFunctions(new ArrayList<>());
                searchFilterForCount.setGroupBy(new ArrayList<>());
                String aggregateQuery;
                if (searchFilter.isPivoting()) {
                    SelectQueryImpl selectPivotAggregate = queryBuilderForQueryQL(searchFilterForCount, true, limitDetails, null, null);
                    aggregateQuery = selectPivotAggregate.buildQueryString().toString();
                } else {
                    aggregateQuery = getInfluxQLQuery(searchFilterForCount, totalCount, true);
                }
                InfluxQLQueryResult result = influxQLQueryApi.query(new InfluxQLQuery(aggregateQuery, StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName()));
                result.getResults().forEach(result1 -> result1.getSeries().forEach(series -> {
                    if (!series.getValues().isEmpty()) {
                        // Column 0 of each row is the time; rows are taken as newest first, so the
                        // last entry becomes the start and the first the end. For times [t3, t2,
                        // t1], start is t1 and end is t3. Each non-empty series overwrites the
                        // dates, so the last series read wins.
                        List<Object> timeList = series.getValues().stream().map(val -> val.getValues()[0]).collect(Collectors.toList());
                        searchFilter.setStartDate(getUTCDateTimeStringWithZ(timeList.get(timeList.size() - 1)));
                        searchFilter.setEndDate(getUTCDateTimeStringWithZ(timeList.get(0)));
                    }
                }));
            }
        } catch (HistorianRuntimeException hre) {
            LOG.error(hre.getMessage(), hre);
            throw hre;
        } catch (Exception e) {
            LOG.error("Exception occurred while preparing search filter for aggregate query: {}", e.getMessage(), e);
            throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
        }
    }

    /**
     * True only when exactly one function is given and it is last, first or percentile.
     */
    private static boolean evaluateSkipQuery(EventHistoryFilterDTO searchFilter) {
        boolean skipQuery = false;
        for (AggregateFunction aggregateFunction : searchFilter.getFunctions()) {
            if (searchFilter.getFunctions().size() == 1 && (aggregateFunction.equals(AggregateFunction.last) || aggregateFunction.equals(AggregateFunction.first) || aggregateFunction.equals(AggregateFunction.percentile))) {
                skipQuery = true;
                break;
            }
        }
        return skipQuery;
    }

    private void sortRowByEventTime(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow) {
        // Sorts in place, so the list must be mutable. A null event time makes the comparator
        // throw NullPointerException.
        if (searchFilter.getSortAttribute() != null && searchFilter.getSortAttribute() == SortAttribute.date && searchFilter.getSortType() != null && includeTimeAndSortByTime(searchFilter)) {
            if (searchFilter.getSortType() == SortType.asc) {
                pivotHistoryRow.sort(Comparator.comparing(PivotHistoryDTO::getEventTime));
            } else {
                pivotHistoryRow.sort(Comparator.comparing(PivotHistoryDTO::getEventTime).reversed());
            }
        }
    }

    /**
     * Cached splits are read here but never stored, so a cache miss splits again each time.
     */
    private void processColumns(List<String> columnList, PivotHistoryTableDTO data, EventHistoryFilterDTO searchFilter) {
        for (String column : columnList) {
            // Check if the column has already been split and cached
            String[] columnWithDataTypeArray = (String[]) columnWithDataTypeMap.getIfPresent(column);
            if (columnWithDataTypeArray == null) {
                columnWithDataTypeArray = column.split(getFieldNameDelimiters());
            }
            // Check if the columnWithDataType string has multiple entries (field_name and dataType) like (field_name,dataType)
            if (columnWithDataTypeArray.length > 1) {
                // A typed column such as name plus String is dropped when its plain name, without
                // backslashes, is already listed. Types other than String, Number or boolean (any
                // case) keep the full column text.
                if (!columnList.contains(replaceCharacters(columnWithDataTypeArray[0])) && !column.equals("time")) {
                    if (columnWithDataTypeArray[1].equalsIgnoreCase("String") || columnWithDataTypeArray[1].equalsIgnoreCase("Number") || columnWithDataTypeArray[1].equalsIgnoreCase("boolean")) {
                        column = columnWithDataTypeArray[0];
                    }
                } else {
                    // Skip it if the columnList already contains the field name or the column is "time"
                    continue;
                }
            }
            if (!searchFilter.getFunctions().isEmpty()) {
                //Replacing the mean by avg to align the API
                if (column.contains("mean")) {
                    column = column.replace("mean", "avg");
                }
                column = renameAggregateFields(searchFilter, column);
            }
            data.getColumns().add(column);
        }
    }

    @NotNull
    private static String replaceCharacters(String columnWithDataTypeArray) {
        // Strips every backslash, so names match their unescaped form.
        return columnWithDataTypeArray.replace("\\", "");
    }

    private List<String> getInfluxQLQueryForPivot(EventHistoryFilterDTO searchFilter, SelectQueryImpl selectPivotQuery) {
        List<String> queryList = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())) {
            buildAggregateQuery(searchFilter, selectPivotQuery.buildQueryString().toString(), queryList);
        } else {
            queryList.add(selectPivotQuery.buildQueryString().toString());
        }
        return queryList;
    }

    private void processSearchFilterForPivotHistory(EventHistoryFilterDTO searchFilter) {
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
            // A blank bucket name falls into the else branch, so addBucket must run first for the
            // default bucket's handling.
            if (StringUtils.isNotBlank(searchFilter.getBucketName()) && searchFilter.getBucketName().equals(bucket)) {
                if (ObjectUtils.isEmpty(searchFilter.getType())) {
                    setMeasurements(searchFilter, influxQLQueryApi);
                    if (ObjectUtils.isEmpty(searchFilter.getName())) {
                        populateFieldsBasedFromType(searchFilter);
                    }
                } else if (ObjectUtils.isNotEmpty(searchFilter.getType()) && ObjectUtils.isEmpty(searchFilter.getName())) {
                    populateFieldsBasedFromType(searchFilter);
                }
                if (ObjectUtils.isNotEmpty(searchFilter.getName()) && ObjectUtils.isNotEmpty(searchFilter.getType())) {
                    populateSimilarFieldsWithDifferentDataTypes(searchFilter);
                }
            } else {
                processSearchFilterForNonFABuckets(searchFilter, influxQLQueryApi);
            }
        } catch (HistorianRuntimeException hre) {
            LOG.error(hre.getMessage(), hre);
            throw hre;
        } catch (Exception e) {
            LOG.error("Exception occurred while processing search filter for pivot history: {}", e.getMessage(), e);
            throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
        }
    }

    /**
     * Merges field names across all types; duplicates collapse and order is not fixed. Each type
     * must have an entry in the field data types, or get returns null and the call throws.
     */
    private void populateFieldsBasedFromType(EventHistoryFilterDTO searchFilter) {
        Set<String> fields = new HashSet<>();
        searchFilter.getType().forEach(type ->
                fields.addAll(searchFilter.getFieldDataTypes().get(type).keySet()));
        searchFilter.setName(new ArrayList<>(fields));
    }
}
