package com.galrivio.bip.components.el.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.Task;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventHistoryDeleteDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.HistoryDataDTO;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.galrivio.bip.components.influx.client.InfluxDbTaskMaintenance;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

@Repository
public class EventLoggingRepository implements IEventLogging {

    @Autowired
    InfluxDBClientService bipInfluxDBClientService;


    @Autowired InfluxDbTaskMaintenance influxDbTaskMaintenance;

    @Value("${influxdb.bucket:events}")
    private String bucket;

    @Value("${influxdb.aggregation.bucket:Historian_Aggregate}")
    private String aggregateBucket;

    @Value("${event-logging.partitioning.data-retention-days:60}")
    private int dataRetentionDays;

    private Cache<Object, Object> columnWithAggregationMap;

    private Cache<Object, Object> renamedAggregateFieldsMap;

    private Cache<Object, Object> renamedValCountAggregateFieldsMap;



    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    private void populateWidgetTypeDataDTO(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue,
                                           List<HistoryDTO> dataHistoryDto, String columnName, String tag) {
        String[] columnWithDataTypeArray = columnName.split(getFieldNameDelimiters());
        String aggregateFunction = null;
        // After the data-type suffix is split off, a leading "function-" part is peeled away:
        // "mean-speed" gives attribute "speed" and function "mean". Without a dash the name stays
        // whole and the function stays null.
        String[] columnWithAggregateTypeArray = replaceCharacters(columnWithDataTypeArray[0]).split("-");
        if (columnWithDataTypeArray.length > 1) {
            if (columnWithAggregateTypeArray.length > 1) {
                columnName = columnWithAggregateTypeArray[1];
                aggregateFunction = columnWithAggregateTypeArray[0];
            } else {
                columnName = columnWithDataTypeArray[0];
            }
        } else if (columnWithAggregateTypeArray.length > 1) {
            columnName = columnWithAggregateTypeArray[1];
            aggregateFunction = columnWithAggregateTypeArray[0];

        }

        if (dataHistoryDto.isEmpty()) {
            createHistoryDataDTO(series, seriesValue, pivotValue, columnName, tag, dataHistoryDto, searchFilter, aggregateFunction);
        } else {

            // checking for existing type in dataHistory list
            String finalColumnName = columnName;
            // The type matches case-insensitively and the attribute name matches exactly.
            List<HistoryDTO> historyDTOList = dataHistoryDto.stream().filter(k -> k.getType().equalsIgnoreCase(series.getName()))
                    .filter(k -> k.getAttributeName().equals(finalColumnName)).collect(Collectors.toList());

            HistoryDTO historyDTO = null;
            if (ObjectUtils.isNotEmpty(historyDTOList)) {
                // With a tag, only the entry with that subtype is reused; without one, the first
                // match is reused. When nothing matches, a new entry is created below.
                if (StringUtils.isNotBlank(tag)) {
                    historyDTO = historyDTOList.stream().filter(k -> StringUtils.isNotBlank(k.getSubtype())).filter(k -> k.getSubtype().equals(tag)).findAny().orElse(null);
                } else {
                    historyDTO = historyDTOList.get(0);
                }
            }

            if (ObjectUtils.isNotEmpty(historyDTO)) {
                List<HistoryDataDTO> historyDataDTOs = historyDTO.getData();
                // The time is truncated to milliseconds. The display form swaps the ISO 'T' for a
                // space, so "...T10:15:30.123" shows as "... 10:15:30.123".
                HistoryDataDTO dataDto = new HistoryDataDTO(pivotValue, getDateValue(getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS).toString()), getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS).toString());
                historyDataDTOs.add(dataDto);
                historyDTO.setData(historyDataDTOs);
                // When functions are requested, the value goes into the matching aggregate slot of
                // the DTO and is cleared from the point, so it is not reported twice.
                if (searchFilter.getFunctions() != null && !searchFilter.getFunctions().isEmpty()) {
                    processAggregateResultsForTimeSeriesTypeData(pivotValue, aggregateFunction, historyDTO);
                    dataDto.setValue(null);
                }
            } else {
                createHistoryDataDTO(series, seriesValue, pivotValue, columnName, tag, dataHistoryDto, searchFilter, aggregateFunction);
            }
        }
    }

    private void createHistoryDataDTO(InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, String columnName, String tag, List<HistoryDTO> dataHistoryDto, EventHistoryFilterDTO searchFilter, String aggregateFunction) {
        HistoryDTO dto = new HistoryDTO();
        dto.setType(series.getName());

        // An explicit tag wins over the record's own subtype column.
        if (StringUtils.isNotBlank(tag)) {
            dto.setSubtype(tag);
        } else if (seriesValue.getValueByKey("subtype") != null) {
            dto.setSubtype(seriesValue.getValueByKey("subtype").toString());
        }
        dto.setAttributeName(columnName);
        List<HistoryDataDTO> historyDataDTOs = new ArrayList<>();
        Object time = seriesValue.getValueByKey("time");
        HistoryDataDTO dataDto = new HistoryDataDTO(pivotValue, getDateValue(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString()), getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());

        historyDataDTOs.add(dataDto);
        dto.setData(historyDataDTOs);
        if (searchFilter.getFunctions() != null && !searchFilter.getFunctions().isEmpty()) {
            processAggregateResultsForTimeSeriesTypeData(pivotValue, aggregateFunction, dto);
            dataDto.setValue(null);
        }
        dataHistoryDto.add(dto);
    }

    private void processAggregateResultsForTimeSeriesTypeData(Object value, String aggregateFunction, HistoryDTO historyDTO) {
        // aggregateFunction must not be null here, because switching on a null String throws
        // NullPointerException. An unknown function name leaves the DTO unchanged.
        switch (aggregateFunction) {
            case "count":
                // The text must parse as a whole number. For count, sum and mean, unparsable text
                // throws NumberFormatException.
                historyDTO.setCount(Long.valueOf(value.toString()));
                break;
            case "min":
                historyDTO.setMin(value.toString());
                break;
            case "max":
                historyDTO.setMax(value.toString());
                break;
            case "sum":
                historyDTO.setSum(Double.valueOf(value.toString()));
                break;
            case "last":
                historyDTO.setLast(value);
                break;
            case "mean":
                historyDTO.setAvg(Double.valueOf(value.toString()));
                break;
            case "median":
                historyDTO.setMedian(value);
                break;
            case "mode":
                historyDTO.setMode(value);
                break;
            case "integral":
                historyDTO.setIntegral(value);
                break;
            case "spread":
                historyDTO.setSpread(value);
                break;
            case "stddev":
                historyDTO.setStddev(value);
                break;
            case "percentile":
                historyDTO.setPercentile(value);
                break;
            case "first":
                historyDTO.setFirst(value);
                break;
            case "top":
                historyDTO.setTop(value);
                break;
            case "bottom":
                historyDTO.setBottom(value);
                break;
        }
    }
    private String getDateValue(Object dateObject) {
        if (dateObject != null) {
            return (dateObject.toString().replace("T", " "));
        } else {
            return "";
        }
    }

    @NotNull
    private String renameAggregateFields(EventHistoryFilterDTO searchFilter, String column) {
        List<AggregateFunction> functions = searchFilter.getFunctions();
        if (functions != null) {
            // The split of each column is cached under its text, so a column seen again is not
            // split again.
            String[] columnWithAggregationArray = (String[]) columnWithAggregationMap.getIfPresent(column);
            if (columnWithAggregationArray == null) {
                columnWithAggregationArray = column.split("-");
                columnWithAggregationMap.put(column, columnWithAggregationArray);
            }
            for (AggregateFunction aggregateFunction : functions) {
                // Any column containing "-value-count" splits into at least three parts, so index
                // 2 exists. For example, "a-value-count" becomes "a(count)".
                if (column.contains("-value-count")) {
                    String key = (String) renamedValCountAggregateFieldsMap.getIfPresent(column);
                    if (key == null) {
                        renamedValCountAggregateFieldsMap.put(column, columnWithAggregationArray[0] + "(" + columnWithAggregationArray[2] + ")");
                    }
                    column = (String) renamedValCountAggregateFieldsMap.getIfPresent(column);
                } else {
                    // A column is renamed only when its prefix is a requested function. For
                    // example, "mean-speed" with mean requested becomes "speed (mean)". Index 0
                    // always exists because split returns at least one element.
                    if (aggregateFunction.toString().equals(columnWithAggregationArray[0]) && columnWithAggregationArray.length > 1) {
                        String key = (String) renamedAggregateFieldsMap.getIfPresent(column);
                        if (key == null) {
                            renamedAggregateFieldsMap.put(column, columnWithAggregationArray[1] + " (" + columnWithAggregationArray[0] + ")");
                        }
                        column = (String) renamedAggregateFieldsMap.getIfPresent(column);
                    }
                }
            }
        }
        return column;
    }

    private boolean isGroupByMonth(EventHistoryFilterDTO searchFilter) {
        boolean isMonth = false;
        // This is true only when aggregate functions are requested as well.
        if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
            for (GroupBy group : searchFilter.getGroupBy()) {
                if (group.equals(GroupBy.BY_MONTH)) {
                    isMonth = true;
                    break;
                }
            }
        }
        return isMonth;
    }

    private boolean isGroupByYear(EventHistoryFilterDTO searchFilter) {
        boolean isYear = false;
        // getGroupBy() must be non-null here; unlike isGroupByMonth, there is no guard.
        for (GroupBy group : searchFilter.getGroupBy()) {
            if (group.equals(GroupBy.BY_YEAR)) {
                isYear = true;
                break;
            }
        }
        return isYear;
    }

    private String extractGroupByMonthAndYear(InfluxQLQueryResult.Series.Record seriesValue, InfluxQLQueryResult.Series series, EventHistoryFilterDTO searchFilter) {
        String month = null;
        String year = null;
        String date = null;
        // A value in the record takes precedence over the series tag, for both month and year.
        if (seriesValue.getValueByKey("MONTH") != null) {
            month = seriesValue.getValueByKey("MONTH").toString();
        } else if (ObjectUtils.isNotEmpty(series.getTags())) {
            month = series.getTags().get("MONTH");
        }
        if (seriesValue.getValueByKey("YEAR") != null) {
            year = seriesValue.getValueByKey("YEAR").toString();
        } else if (ObjectUtils.isNotEmpty(series.getTags())) {
            year = series.getTags().get("YEAR");
        }
        // Single-digit months are zero-padded, so month "3" of year Y gives "Y-03". Year grouping
        // is checked last and overrides the month form when both flags are set. The result is null
        // when neither applies.
        if (searchFilter.isGroupByMonth() && StringUtils.isNotBlank(month) && StringUtils.isNotBlank(year)) {
            if (month.length() == 1) {
                date = (year + "-0" + month);
            } else {
                date = (year + "-" + month);
            }
        }
        if (searchFilter.isGroupByYear() && StringUtils.isNotBlank(year)) {
            date = (year);
        }
        return date;
    }

    private boolean isGroupByDay(EventHistoryFilterDTO searchFilter) {
        boolean isDay = false;
        // getGroupBy() must be non-null here; there is no guard.
        for (GroupBy group : searchFilter.getGroupBy()) {
            if (group.equals(GroupBy.BY_DAY)) {
                isDay = true;
                break;
            }
        }
        return isDay;
    }


    private boolean isFieldWithSameDataSource(EventHistoryFilterDTO searchFilter, String type, String attributeName) {
        // This throws NullPointerException when the type has no entry in getFieldDataTypes().
        return searchFilter.getFieldDataTypes().get(type).containsKey(attributeName);
    }

    @Override
    public boolean createBucket(String bucketName){
        // The result is false on any failure, including when the bucket was created but the
        // retention update failed.
        boolean bucketCreated = false;
        try
        {
        bipInfluxDBClientService.createBucketIfNotExists(bucketName);
        bipInfluxDBClientService.checkAndUpdateRetentionPeriod(bucketName, dataRetentionDays);
        bucketCreated = true;
        } catch (Exception e){
            LOG.error("Exception while Bucket creation for {}", bucketName, e);
        }
        return bucketCreated;
    }
    private void hasSameFieldInMultipleTypes(EventHistoryFilterDTO searchFilter) {
        Set<String> typeListWithDuplicateColumnsDifferentDT = new HashSet<>();
        for (String type : searchFilter.getType()) {
            // Types without any field data types take no part in the comparison.
            if (searchFilter.getFieldDataTypes().get(type) == null || searchFilter.getFieldDataTypes().get(type).isEmpty()) continue;
            Map<String, String> mapToCompare = new HashMap<>(searchFilter.getFieldDataTypes().get(type));
            for (Map.Entry<String, String> entry : mapToCompare.entrySet()) {
                for (String type1 : searchFilter.getType()) {
                    // A type already flagged is not compared again as the inner type, but the
                    // outer loop still checks its own fields.
                    if ((type.equals(type1)) || typeListWithDuplicateColumnsDifferentDT.contains(type1)) continue;
                    Map<String, String> fieldMap = new HashMap<>();
                    if (searchFilter.getFieldDataTypes().get(type1) != null) {
                        fieldMap.putAll(searchFilter.getFieldDataTypes().get(type1));
                    }
                    for (Map.Entry<String, String> dataTypes : fieldMap.entrySet()) {
                        // Blank data types never count as a conflict. Both types of a conflicting
                        // pair end up in the set, because each is also compared once as the inner
                        // type.
                        if (dataTypes.getKey().equals(entry.getKey()) && StringUtils.isNotBlank(dataTypes.getValue()) && StringUtils.isNotBlank(entry.getValue()) && !dataTypes.getValue().equals(entry.getValue())) {
                            typeListWithDuplicateColumnsDifferentDT.add(type1);
                            break;
                        }
                    }
                }
            }
        }
        searchFilter.setMultiDsSameColumnDiffDataType(typeListWithDuplicateColumnsDifferentDT);
    }



    @Override
    public void createTask(Map<String, Map<String, List<String>>> datasourceMap){
        for(Map.Entry<String, Map<String, List<String>>> bucketMap :datasourceMap.entrySet()){
            for(Map.Entry<String, List<String> > dataSourceMap :bucketMap.getValue().entrySet()){
                getTaskToCreate(bucketMap.getKey(),dataSourceMap.getKey(),dataSourceMap.getValue());
            }
        }
    }

    private void getTaskToCreate(String bucketName,String datasourceName,List<String> fields){
        // The query is built outside the try, so failures while building it propagate instead of
        // being logged.
        StringBuilder fluxBuilder = getFluxQueryForTask(bucketName, datasourceName, fields);
        try {
            List<Task> tasks = influxDbTaskMaintenance.getTasks(bucketName);
            if(ObjectUtils.isNotEmpty(tasks)){
                // Existing tasks with the same name are removed first, so repeated creation does
                // not leave duplicates.
                List<Task> taskList = tasks.stream().filter(task -> task.getName().equals(datasourceName + "_task")).toList();
                taskList.forEach(task-> influxDbTaskMaintenance.deleteTask(bucketName, task.getId()));
            }
            influxDbTaskMaintenance.createTask(fluxBuilder.toString());
        } catch (Exception e){
            LOG.error("exception while creating task for {}", datasourceName, e);
        }
    }

    @Override
    public void updateTask(Map<String, Map<String, List<String>>> datasourceMap){
        for(Map.Entry<String, Map<String, List<String>>> bucketMap :datasourceMap.entrySet()){
            for(Map.Entry<String, List<String> > dataSourceMap :bucketMap.getValue().entrySet()){
                StringBuilder fluxBuilder = getFluxQueryForTask(bucketMap.getKey(), dataSourceMap.getKey(),dataSourceMap.getValue());
                try {
                    List<Task> tasks = influxDbTaskMaintenance.getTasks(bucketMap.getKey());
                    Task updateTask = null;
                    for (Task task : tasks) {
                        if (task.getName().equals(dataSourceMap.getKey() + "_task")) {
                            updateTask = task;
                            break;
                        }
                    }
                    // When no task of this name exists, this falls back to delete-and-create.
                    if (ObjectUtils.isEmpty(updateTask)) {
                        getTaskToCreate(bucketMap.getKey(),dataSourceMap.getKey(),dataSourceMap.getValue());
                    } else {
                        influxDbTaskMaintenance.updateTask(fluxBuilder.toString(), bucketMap.getKey(),dataSourceMap.getKey() + "_task");
                    }
                } catch (Exception e){
                    LOG.error("exception while creating for {}", dataSourceMap.getKey(), e);
                }
            }
        }
    }

    @Override
    public void deleteTask (String taskName){
        try
        {
            // This always targets the configured default bucket, whatever bucket the task was
            // created for.
            influxDbTaskMaintenance.deleteTask(bucket, taskName + "_task");
        } catch (Exception e){
            LOG.error("exception while deleting for {}", taskName, e);
        }
    }

    @NotNull
    private StringBuilder getFluxQueryForTask(String bucketName, String measurement, List<String> fields) {
        StringBuilder fluxBuilder = new StringBuilder();
        // The filter only carries settings for the append helpers below; it is never run as a
        // query.
        EventHistoryFilterDTO searchFilter = new EventHistoryFilterDTO();
        searchFilter.setType(List.of(measurement));
        searchFilter.setName(fields);
        searchFilter.setFunctions(List.of(AggregateFunction.count));
        searchFilter.setBucketName(bucketName);
        searchFilter.setGroupBy(new ArrayList<>(List.of(GroupBy.SUBTYPE)));
        // Every minute, the task reads the last minute of data, counts points per one-second
        // window, drops empty windows and writes the counts, grouped by subtype, to
        // "Historian_Aggregate".
        fluxBuilder.append("option task = {name: \"").append(measurement).append("_task").append("\", every: 1m, fromIndex: 1m}\n")
                .append("\n")
                .append("from(bucket: \"").append(bucketName).append("\")\n")
                .append("|> range(start: -task.every)\n");
        appendMeasurementConditionToFluxQuery(searchFilter, fluxBuilder);
        appendFieldConditionToFluxQuery(searchFilter, fluxBuilder);
        fluxBuilder.append("|> aggregateWindow(every: 1s, fn: count) ");
        fluxBuilder.append("|> filter(fn: (r) => r[\"_value\"] > 0) ");
        appendGroupByConditionToFluxQuery(searchFilter, fluxBuilder);
        fluxBuilder.append("|> to(bucket: \"Historian_Aggregate\") ");
        return fluxBuilder;
    }

    @Override
    public Map<String, String> deleteHistoricalEvents(List<EventHistoryDeleteDTO> influxBucketDeleteDTO) {
        // Insertion order follows the request. A repeated measurement overwrites its earlier
        // status.
        Map<String, String> deletedMeasurement = new LinkedHashMap<>();
        // This list is filled once, from the first entry's bucket, and reused to check every later
        // entry. It is reloaded only while it is still empty.
        List<String> measurementList = new ArrayList<>();
        for (EventHistoryDeleteDTO deleteDTO : influxBucketDeleteDTO) {
            // Each entry gets its own client, which is closed after that entry.
            try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(deleteDTO.getBucketName())) {
                if (measurementList.isEmpty()) {
                    getMeasurementList(measurementList, deleteDTO.getBucketName(),client.getInfluxQLQueryApi());
                }
                if (!measurementList.contains(deleteDTO.getMeasurement())) {
                    deletedMeasurement.put(deleteDTO.getMeasurement(), "datasource not found");
                } else {
                    deleteHistoricalEvents(deleteDTO, deletedMeasurement);
                }
            } catch (Exception e) {
                deletedMeasurement.put(deleteDTO.getMeasurement(), "deleteFailed");
                LOG.error("exception while deleting for {}", deleteDTO.getBucketName(), e);
            }
        }
        return deletedMeasurement;
    }

    private void deleteHistoricalEvents(EventHistoryDeleteDTO deleteDTO, Map<String, String> deletedMeasurement) {
        try {
            // The JSON is parsed before the branch, so a malformed deleteTimeFrequency fails even
            // the "ALL" path. Only JSONException is handled here; other failures reach the caller,
            // which records "deleteFailed".
            JSONObject jsonObject = new JSONObject(deleteDTO.getDeleteTimeFrequency());
            // "ALL" drops the entry's bucket and also the shared aggregate bucket, so aggregates
            // of every measurement are lost, not only this bucket's. Each bucket is recreated only
            // when its drop reported true.
            if (deleteDTO.getMeasurement().equals("ALL")) {
                boolean isBucketDeleted = bipInfluxDBClientService.dropBucket(deleteDTO.getBucketName());
                boolean isAggregateBucketDeleted = bipInfluxDBClientService.dropBucket(aggregateBucket);
                if (isBucketDeleted)
                    bipInfluxDBClientService.createBucketIfNotExists(deleteDTO.getBucketName());
                if (isAggregateBucketDeleted)
                    bipInfluxDBClientService.createBucketIfNotExists(aggregateBucket);
            } else {
                bipInfluxDBClientService.deleteDataByTime(deleteDTO.getBucketName(), deleteDTO.getMeasurement(), getValueForJsonKey(jsonObject, "startTime"), getValueForJsonKey(jsonObject, "endTime"));
                bipInfluxDBClientService.deleteDataByTime(aggregateBucket, deleteDTO.getMeasurement(), getValueForJsonKey(jsonObject, "startTime"), getValueForJsonKey(jsonObject, "endTime"));
            }
            deletedMeasurement.put(deleteDTO.getMeasurement(), "Data deleted successfully");
        } catch (JSONException e) {
            deletedMeasurement.put(deleteDTO.getMeasurement(), "Data deleted failed");
            LOG.error("Exception while JSON Parse {}", deleteDTO.getBucketName(), e);
        }
    }

    private String getValueForJsonKey(JSONObject deleteHistorian, final String key) {
        // A missing key yields null, which is passed on to deleteDataByTime as is. getString
        // throws JSONException for a non-string value, and the caller handles it.
        return ObjectUtils.isNotEmpty(deleteHistorian) && deleteHistorian.has(key) ? deleteHistorian.getString(key) : null;
    }

    private static boolean isGroupByTag(EventHistoryFilterDTO searchFilter) {
        boolean isGroupbyTag = false;
        // This is true only when aggregate functions are requested as well.
        if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
            for (GroupBy group : searchFilter.getGroupBy()) {
                if (group.equals(GroupBy.SUBTYPE)) {
                    isGroupbyTag = true;
                    break;
                }
            }
        }
        return isGroupbyTag;
    }
}
