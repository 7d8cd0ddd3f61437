package com.galrivio.bip.components.el.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.influxdb.client.BucketsApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.FilterDTO;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.influxdb.querybuilder.BuiltQuery.QueryBuilder;
import org.influxdb.querybuilder.SelectQueryImpl;
import org.influxdb.querybuilder.clauses.Clause;
import org.influxdb.querybuilder.clauses.ConjunctionClause;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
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

    @Value("${influxdb.bucket:events}")
    private String bucket;

    @Value("${influxdb.userCreatedMeasurements:FieldAnalytics}")
    private String userCreatedMeasurement;

    private static final ZoneId zone = ZoneId.of(ZoneId.systemDefault().getId());

    private Cache<Object, Object> fieldsCache;

    private Cache<Object, Object> localDateTimeMap;

    public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

    /**
     * This method adds filters from UI into influx new query
     *
     * @param selectQuery select query
     * @param key         key
     * @param filter      filter
     */
    private void addWhereClauseToQuery(SelectQueryImpl selectQuery, String key, JSONObject filter) {
        for (String operator1 : filter.keySet()) {
            JSONArray json = filter.getJSONArray(operator1);
            try {
                String fieldName = "\"" + escapeCharacters(json.getJSONObject(0).getString("var")) + "\"";
                Object value = json.get(1);
                handleConditions(selectQuery, operator1, key, fieldName, value);
            } catch (Exception e) {
                LOG.error("Exception occurred while adding where clause to query: {}", e.getMessage(), e);
                throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
            }
        }
    }

    /**
     * Get list of conjunction clauses
     *
     * @param operator       operator
     * @param fieldNameValues field name values
     * @return conjunction clause
     */
    @NotNull
    private static List<ConjunctionClause> getConjunctionClauses(String operator, List<Clause> fieldNameValues) {
        List<ConjunctionClause> conjunctionClauses = new ArrayList<>();
        for (Clause nestedClause : fieldNameValues) {
            ConjunctionClause conjunctionClause = new ConjunctionClause(nestedClause) {
                @Override
                public void join(StringBuilder stringBuilder) {
                    if (operator.equalsIgnoreCase("or")) {
                        stringBuilder.append(" OR ");
                    } else {
                        stringBuilder.append(" AND ");
                    }
                }
            };
            conjunctionClauses.add(conjunctionClause);
        }
        return conjunctionClauses;
    }

    /**
     * Check operator and generate nested clause
     *
     * @param fieldNameValues field name values
     * @param operator        operator
     * @param fieldName       field name
     * @param value           value
     */
    private void buildClause(List<Clause> fieldNameValues, String operator, String fieldName, Object value) {
        switch (operator.trim()) {
            case ">":
                fieldNameValues.add(QueryBuilder.gt(fieldName, value));
                break;
            case "==":
                fieldNameValues.add(QueryBuilder.eq(fieldName, value));
                break;
            case "!=":
                fieldNameValues.add(QueryBuilder.ne(fieldName, value));
                break;
            case ">=":
                fieldNameValues.add(QueryBuilder.gte(fieldName, value));
                break;
            case "<":
                fieldNameValues.add(QueryBuilder.lt(fieldName, value));
                break;
            case "<=":
                fieldNameValues.add(QueryBuilder.lte(fieldName, value));
                break;
            case "startsWith":
                String startsWithRegexValue = "/^" + value + "/";
                fieldNameValues.add(QueryBuilder.regex(fieldName, startsWithRegexValue));
                break;
            case "endsWith":
                String endsWithRegex = "/" + value + "$/";
                fieldNameValues.add(QueryBuilder.regex(fieldName, endsWithRegex));
                break;
            case "in":
                fieldNameValues.add(QueryBuilder.contains(fieldName, String.valueOf(value)));
                break;
            default:
                break;
        }
    }

    /**
     * Get where clause query by operator
     *
     * @param selectQuery select query
     * @param operator    operator
     * @param key         conjunction ("and" or "or")
     * @param fieldName   field name
     * @param value       value
     */
    private void handleConditions(SelectQueryImpl selectQuery, String operator, String key, String fieldName, Object value) {
        Clause clause = null;
        switch (operator.trim()) {
            case ">":
                clause = QueryBuilder.gt(fieldName, value);
                break;
            case "==":
                clause = QueryBuilder.eq(fieldName, value);
                break;
            case "!=":
                clause = QueryBuilder.ne(fieldName, value);
                break;
            case ">=":
                clause = QueryBuilder.gte(fieldName, value);
                break;
            case "<":
                clause = QueryBuilder.lt(fieldName, value);
                break;
            case "<=":
                clause = QueryBuilder.lte(fieldName, value);
                break;
            case "!":
                clause = QueryBuilder.eq(fieldName, " ");
                break;
            case "!!":
                clause = QueryBuilder.neq(fieldName, " ");
                break;
            case "startsWith":
                String startsWithRegexValue = "/^" + value + "/";
                clause = QueryBuilder.regex(fieldName, startsWithRegexValue);
                break;
            case "endsWith":
                String endsWithRegex = "/" + value + "$/";
                clause = QueryBuilder.regex(fieldName, endsWithRegex);
                break;
            case "in":
                clause = QueryBuilder.contains(fieldName, String.valueOf(value));
                break;
            default:
                break;
        }
        if (clause != null) {
            if ("and".equals(key)) {
                selectQuery.where().and(clause);
            } else if ("or".equals(key)) {
                selectQuery.where().or(clause);
            }
        }
    }

    /**
     * This method gets Bucket List from Influx
     *
     * @return buckets
     */
    @Override
    public List<String> getBucketList() {
        List<String> bucketList = new ArrayList<>();
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(null)) {
            List<Bucket> buckets = client.getBucketsApi().findBucketsByOrgName(bipInfluxDBClientService.getOrg());
            buckets.forEach(k -> bucketList.add(k.getName()));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return bucketList;
    }

    /**
     * This method gets all datasources available across buckets from influx
     *
     * @param bucketList buckets
     * @return datasource list
     */
    @Override
    public List<FilterDTO> getAllDataFilterDTO(List<String> bucketList) {
        List<FilterDTO> filterDTOList = new ArrayList<>();
        List<String> measurements = new ArrayList<>();
        for (String bucketName : bucketList) {
            try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucketName)) {
                InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
                getMeasurementList(measurements, bucketName, influxQLQueryApi);
                getFilterDtoListForMeasurements(measurements, filterDTOList, bucketName);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
        return filterDTOList;
    }

    /**
     * Iterates through the list of measurements and bucketList to generate filterDto List
     *
     * @param measurements
     * @param filterDTOList
     * @param database
     */
    private void getFilterDtoListForMeasurements(List<String> measurements, List<FilterDTO> filterDTOList, String database) {
        for (String measurement : measurements) {
            FilterDTO filterDTO = new FilterDTO();
            Map<String, String> fieldWithDataType = new HashMap<>(getFieldsWithDatatype(measurement, database));
            List<String> tags = new ArrayList<>(getTags(measurement, database, "subtype"));
            if (ObjectUtils.isNotEmpty(fieldWithDataType)) {
                filterDTO.setEventType("Data-Source");
            }
            filterDTO.setFieldwithDataType(fieldWithDataType);
            filterDTO.setFieldTags(tags);
            filterDTO.setFilterName(measurement);
            filterDTOList.add(filterDTO);
        }
    }

    /**
     * This method gets measurements from Influx
     *
     * @param measurements   measurement list
     * @param buckets        buckets
     * @param influxQLQueryApi influx query api
     */
    private void getMeasurementList(List<String> measurements, String buckets, InfluxQLQueryApi influxQLQueryApi) {
        InfluxQLQueryResult result = influxQLQueryApi
            .query(new InfluxQLQuery(
                "SHOW MEASUREMENTS ON \"" + escapeCharacters(StringUtils.isNotBlank(buckets) ? buckets : bucket) + "\" WHERE created_by='" + userCreatedMeasurement + "'", bucket));
        if (ObjectUtils.isNotEmpty(result)) {
            result.getResults().forEach(k -> {
                for (InfluxQLQueryResult.Series series : k.getSeries()) {
                    for (InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                        String measurement = Arrays.stream(seriesValue.getValues()).map(String::valueOf)
                            .collect(Collectors.joining(", "));
                        measurements.add(measurement);
                    }
                }
            });
        }
    }

    /**
     * This method gets fields along with their datatypes for a measurement from influx
     *
     * @param measurement measurement
     * @param bucket bucket
     * @return fields with datatype
     */
    private Map<String, String> getFieldsWithDatatype(String measurement, String bucket) {
        Object fieldObj = fieldsCache.getIfPresent(measurement);
        if (fieldObj != null) {
            Map<String, String> fields = (Map<String, String>) fieldObj;
            if (!fields.isEmpty()) {
                return fields;
            }
        }
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucket);) {
            InfluxQLQueryApi queryApi = client.getInfluxQLQueryApi();
            Map<String, String> fieldWithDataTypeMap = new LinkedHashMap<>();

            InfluxQLQueryResult result = queryApi.query(new InfluxQLQuery("SHOW FIELD KEYS ON \"" + escapeCharacters(bucket)
                + "\" FROM \"" + escapeCharacters(measurement) + "\"", bucket));

            fieldObj = fieldsCache.getIfPresent(bucket);
            if (fieldObj != null) {
                Map<String, String> fields = (Map<String, String>) fieldObj;
                if (fields.containsKey(measurement)) {
                    return fields;
                }
            }

            if (ObjectUtils.isNotEmpty(result)) {
                result.getResults().forEach(k -> {
                    for (InfluxQLQueryResult.Series series : k.getSeries()) {
                        for (InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                            fieldWithDataTypeMap.put(seriesValue.getValueByKey("fieldKey").toString(),
                                seriesValue.getValueByKey("fieldType").toString().equals("float") ? "number" : seriesValue.getValueByKey("fieldType").toString());
                        }
                    }
                });
            }
            fieldsCache.put(measurement, fieldWithDataTypeMap);
            return fieldWithDataTypeMap;
        } catch (Exception e) {
            LOG.error("Exception occurred while getting fields with data-type: {}", e.getMessage(), e);
            throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
        }
    }

    /**
     * This method gets fields for a measurement from influx and maps it to the corresponding datasource
     *
     * @param measurement measurement
     * @param bucket bucket
     * @return fields
     */
    private Map<String, Set<String>> getFields(String measurement, String bucket) {
        Map<String, Set<String>> dsFields = new HashMap<>();
        Object fieldObj = fieldsCache.getIfPresent(bucket);
        if (fieldObj != null) {
            Map<String, String> fields = (Map<String, String>) fieldObj;
            if (fields.containsKey(measurement)) {
                Map<String, String> fieldWithDataTypeMap = (Map<String, String>) fieldsCache.getIfPresent(measurement);
                dsFields.put(measurement, fieldWithDataTypeMap.keySet());
                return dsFields;
            }
        }
        Map<String, String> fieldsWithDatatype = this.getFieldsWithDatatype(measurement, bucket);
        dsFields.put(measurement, fieldsWithDatatype.keySet());
        return dsFields;
    }

    /**
     * This method escapes measurement name
     * @param escapeString measurement name
     * @return escaped measurement name
     */
    private String escapeCharacters(String escapeString) {
        if (StringUtils.isNotBlank(escapeString)) {
            escapeString = escapeString.replace("\\", "\\\\").replace("\"", "\\\"");
        }
        return escapeString;
    }

    /**
     * This method get all the tags from influx
     *
     * @param measurement measurement
     * @param bucketString buckets
     * @param tag tags
     * @return tags list
     */
    @Override
    public List<String> getTags(String measurement, String bucketString, String tag) {
        List<String> tags = new ArrayList<>();
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucketString)) {
        InfluxQLQueryApi queryApi = client.getInfluxQLQueryApi();
            InfluxQLQueryResult result = queryApi.query(new InfluxQLQuery("SHOW TAG Values ON "
                + "\"" + escapeCharacters(bucketString) + "\"" + " FROM \"" + escapeCharacters(measurement) + "\" WITH KEY = \"" + escapeCharacters(tag) + "\"", bucketString));
            if (ObjectUtils.isNotEmpty(result)) {
                result.getResults().forEach(k -> {
                    for (InfluxQLQueryResult.Series series : k.getSeries()) {
                        tags.addAll(series.getValues().stream().map(k1 -> k1.getValueByKey("value").toString()).toList());
                    }
                });
            }
        } catch (Exception exception) {
            LOG.error("Exception occurred while getting tags from influx: {}", exception.getMessage(), exception);
            throw new HistorianRuntimeException("Unable to perform a search in Historian.", exception);
        }
        return tags;
    }

    /**
     * This method converts epoch to localdatetime
     *
     * @param pivotValue epoch nano seconds
     * @return localdatetime
     */
    private LocalDateTime getLocalDateTime(Object pivotValue) {
        Object localDt = localDateTimeMap.getIfPresent(pivotValue);
        if (localDt != null) {
            return (LocalDateTime) localDt;
        }
        long timestampNanoseconds = Long.parseLong(pivotValue.toString());
        Instant instant = Instant.ofEpochSecond(timestampNanoseconds / 1_000_000_000, timestampNanoseconds % 1_000_000_000);
        LocalDateTime localDateTime = ZonedDateTime.ofInstant(instant, zone).toLocalDateTime();
        localDateTimeMap.put(pivotValue, localDateTime);
        return localDateTime;
    }

    /**
     * This method is to get datetime in UTC format with Z at the end
     *
     * @param pivotValue epoch nano seconds
     * @return utc string
     */
    private String getUTCDateTimeStringWithZ(Object pivotValue) {
        long timestampNanoseconds = Long.parseLong(pivotValue.toString());
        Instant instant = Instant.ofEpochSecond(timestampNanoseconds / 1_000_000_000, timestampNanoseconds % 1_000_000_000);
        OffsetDateTime offsetDateTime = instant.atOffset(ZoneOffset.UTC);
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(offsetDateTime);
    }

    /**
     * Get the stack trace of the object
     *
     * @param e the exception
     * @return string error
     */
    private String getStackTrace(Exception e) {
        String message = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "Exception occurred in EventLoggingRepository.publishDataToInflux()";
        StringBuilder errorBuilder = new StringBuilder(message).append("\n");
        for (StackTraceElement element : e.getStackTrace()) {
            errorBuilder.append("\t").append(element.toString()).append("\n");
        }
        return errorBuilder.toString();
    }

    /**
     * This method inserts the fields along with their datatype for datasource which have same fieldname with different datatypes
     *
     * @param searchFilter integrator filter object
     */
    private void populateSimilarFieldsWithDifferentDataTypes(EventHistoryFilterDTO searchFilter) {
        Map<String, Map<String, String>> fieldWithDataTypeMapForNonFABuckets = new HashMap<>();
        for (String measurement : searchFilter.getType()) {
            Map<String, String> fieldWithDataTypeMap = new HashMap<>(getFieldsWithDatatype(measurement, searchFilter.getBucketName()));
            if (ObjectUtils.isNotEmpty(searchFilter.getFieldDataTypes())) {
                for (Map.Entry<String, String> entry : fieldWithDataTypeMap.entrySet()) {
                    if (searchFilter.getFieldDataTypes().containsKey(measurement) && (!searchFilter.getFieldDataTypes().get(measurement).containsKey(entry.getKey()) ||
                        (searchFilter.getFieldDataTypes().get(measurement).containsKey(entry.getKey()) && StringUtils.isBlank(searchFilter.getFieldDataTypes()
                            .get(measurement).get(entry.getKey())) || (StringUtils.isNotBlank(searchFilter.getFieldDataTypes()
                            .get(measurement).get(entry.getKey())) && !(searchFilter.getFieldDataTypes().get(measurement).get(entry.getKey()).equals(entry.getValue())))))) {
                        try {
                            String[] columnWithDataTypeArray = entry.getKey().split(getFieldNameDelimiters());
                            if (columnWithDataTypeArray.length > 1 && searchFilter.getName().contains(replaceCharacters(columnWithDataTypeArray[0]))) {
                                searchFilter.getFieldDataTypes().get(measurement).put(entry.getKey(), entry.getValue());
                                searchFilter.getName().add(entry.getKey());
                            }
                        } catch (Exception e) {
                            LOG.error("Exception occurred while populating similar fields with different datatypes: {}", e.getMessage(), e);
                            throw new HistorianRuntimeException("Unable to perform a search in Historian.", e);
                        }
                    }
                }
            } else {
                fieldWithDataTypeMapForNonFABuckets.put(measurement, fieldWithDataTypeMap);
            }
        }
        if(ObjectUtils.isNotEmpty(fieldWithDataTypeMapForNonFABuckets)) {
            searchFilter.setFieldDataTypes(fieldWithDataTypeMapForNonFABuckets);
        }
    }

    /**
     *  This method returns the regex value for field name delimiters
     *
     * @return regex for field name delimiters
     */
    @NotNull
    private static String getFieldNameDelimiters() {
        return "\\$";
    }

    /**
     * Updates the retention period of a bucket and returns the resulting number of retention days
     */
    @Override
    public long updateDataRetentionSize(long retentionSize, String bucketName) {
        AtomicLong days = new AtomicLong();
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucketName)) {
            BucketsApi bucketsApi = client.getBucketsApi();
            Bucket retriveBucket = bucketsApi.findBucketByName(bucketName);
            Integer seconds = Math.toIntExact(retentionSize * 24 * 60 * 60);
            retriveBucket.getRetentionRules().forEach(bucketRetentionRules -> {
                bucketRetentionRules.setEverySeconds(seconds);
                if (seconds < bucketRetentionRules.getShardGroupDurationSeconds()) {
                    bucketRetentionRules.setShardGroupDurationSeconds(seconds / 2L);
                }
            });
            Bucket response = bucketsApi.updateBucket(retriveBucket);
            response.getRetentionRules().forEach(bucketRetentionRules -> {
                if (bucketRetentionRules.getEverySeconds().equals(seconds)) {
                    days.set(TimeUnit.SECONDS.toDays(Long.parseLong(bucketRetentionRules.getEverySeconds().toString())));
                }
            });
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return days.get();
    }

    /**
     * This property gives number of retention days
     */
    @Override
    public long getDataRetentionDays(String bucketName) {
        long days = 0L;
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucketName)) {
            Bucket retriveBucket = client.getBucketsApi().findBucketByName(bucketName);
            days = TimeUnit.SECONDS.toDays(retriveBucket.getRetentionRules().get(0).getEverySeconds());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return days;
    }
}
