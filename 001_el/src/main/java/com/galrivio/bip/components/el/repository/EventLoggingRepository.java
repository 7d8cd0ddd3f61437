package com.galrivio.bip.components.el.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.bip.components.el.dao.entity.ApElMigrationProgressEntity;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.InfluxApELEvent;
import com.galrivio.bip.components.el.objects.QueryType;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.galrivio.bip.components.influx.client.InfluxDbTaskMaintenance;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.stereotype.Repository;

@Repository
public class EventLoggingRepository implements IEventLogging {

	@Autowired
	InfluxDBClientService bipInfluxDBClientService;

	@Autowired
	InfluxDbTaskMaintenance influxDbTaskMaintenance;

	@Autowired
	private CacheManager cacheManager;

	@Value("${influxdb.bucket:events}")
	private String bucket;

	@Value("${influxdb.userCreatedMeasurements:FieldAnalytics}")
	private String userCreatedMeasurement;

	@Value("${influxdb.aggregation.bucket:Historian_Aggregate}")
	private String aggregateBucket;
	
	@Value("${event-logging.partitioning.data-retention-days:60}")
	private int dataRetentionDays;

	public static final String TASK = "_task";
	public static final String SUBTYPE = "subtype";
	public static final String MONTH = "MONTH";
	public static final String YEAR = "YEAR";
	public static final String CREATED_BY = "created_by";
	public static final String NOTE = "Note";
	/**
	 * Separates a field name from its data type in renamed fields, as in speed$string.
	 */
	private static final String FIELD_NAME_DELIMITERS = "$";
	private static final String AGGREGATE_FUNCTION_DELIMITER = "-";
	private static final String TOTAL_ROWS = "totalRows";
	private static final String FUNCTION = "function";
	private static final String TABLE_NAME = "tableName";
	private static final String DATA_FIELDS = "dataFields";
	private static final String COUNT = "(count)";
	private static final String MEASUREMENT = "measurement";
	private static final String STOP_TIME = "stopTime";
	private static final String BOTTOM = "bottom";
	private static final String VALUE = "_value";
	private static final String MEASUREMENT_FIELD = "_measurement";
	private static final String START_FILTER = "|> filter(fn: (r) => ";
	private static final String HISTORIAN_ERROR = "We are limiting records due to the large amount of records being processed. Please select single datasource.";
	private static final String UNABLE_TO_PERFORM_SEARCH = "Unable to perform a search in Historian.";
	/**
	 * The trailing Z is a literal character, so formatting writes the local time unchanged and
	 * does not convert it to UTC.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * A dot is required, so "-1.5" and "3." match while "42" does not.
	 */
	private static final Pattern numericValueUpto8digitPattern = Pattern.compile("-?\\d*\\.\\d*");
	/**
	 * Matches whole signed integers only, e.g. "+42" or "-7", but not "4.0".
	 */
	private static final Pattern pattern = Pattern.compile("^[-+]?\\d+$");
	/**
	 * The zone is read once, when the class loads; later changes to the default zone are not seen
	 * here.
	 */
	private static final ZoneId zone = ZoneId.of(ZoneId.systemDefault().getId());

	private Cache<Object, Object> fieldsCache;
	private Cache<Object, Object> eventTimeHourMap;
	private Cache<Object, Object> localDateTimeMap;
	private Cache<Object, Object> eventTimeMinuteMap;
	private Cache<Object, Object> eventTimeStringMap;
	private Cache<Object, Object> eventTimeSecondMap;
	private Cache<Object, Object> columnWithDataTypeMap;
	private Cache<Object, Object> columnWithAggregationMap;
	private Cache<Object, Object> renamedAggregateFieldsMap;
	private Cache<Object, Object> renamedValCountAggregateFieldsMap;

	public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

	/**
	 * Each cache field is set only when the manager returns a Caffeine-backed cache under that
	 * name. Otherwise it stays null, and code that reads it, such as fieldsCache in
	 * populateAttributeNameAndDataType, fails there instead of here.
	 */
	@PostConstruct
	public void init() {
		if(cacheManager.getCache("eventTimeStringMap") instanceof CaffeineCache eventTimeStringCache) {
			eventTimeStringMap = eventTimeStringCache.getNativeCache();
		}
		if(cacheManager.getCache("eventTimeHourMap") instanceof CaffeineCache eventTimeHourCache) {
			eventTimeHourMap = eventTimeHourCache.getNativeCache();
		}
		if(cacheManager.getCache("eventTimeMinuteMap") instanceof CaffeineCache eventTimeMinuteCache) {
			eventTimeMinuteMap = eventTimeMinuteCache.getNativeCache();
		}
		if(cacheManager.getCache("eventTimeSecondMap") instanceof CaffeineCache eventTimeSecondCache) {
			eventTimeSecondMap = eventTimeSecondCache.getNativeCache();
		}
		if(cacheManager.getCache("columnWithDataTypeMap") instanceof CaffeineCache columnWithDataTypeCache) {
			columnWithDataTypeMap = columnWithDataTypeCache.getNativeCache();
		}
		if(cacheManager.getCache("columnWithAggregationMap") instanceof CaffeineCache columnWithAggregationCache) {
			columnWithAggregationMap = columnWithAggregationCache.getNativeCache();
		}
		if(cacheManager.getCache("renamedValCountAggregateFieldsMap") instanceof CaffeineCache renamedValCountAggregateFieldsCache) {
			renamedValCountAggregateFieldsMap = renamedValCountAggregateFieldsCache.getNativeCache();
		}
		if(cacheManager.getCache("renamedAggregateFieldsMap") instanceof CaffeineCache renamedAggregateFieldsCache) {
			renamedAggregateFieldsMap = renamedAggregateFieldsCache.getNativeCache();
		}
		if(cacheManager.getCache("fieldsCache") instanceof CaffeineCache fieldsSpringCache) {
			fieldsCache = fieldsSpringCache.getNativeCache();
		}
		if(cacheManager.getCache("localDateTimeMap") instanceof CaffeineCache localDateTimeCache) {
			localDateTimeMap = localDateTimeCache.getNativeCache();
		}
		// A failure to create either bucket is only logged, so startup continues and the first
		// write or query against a missing bucket is where it shows.
		try {
			bipInfluxDBClientService.createBucketIfNotExists(bucket);
			bipInfluxDBClientService.createBucketIfNotExists(aggregateBucket);
		} catch (Exception e) {
			LOG.error("Exception while creating bucket", e);
		}
	}

	public void publishDataToInflux(List<InfluxApELEvent> list) {
		publishDataToInflux(list, null, true);
	}

	/**
	 * The loop stops at the first failing event and returns false. Points already published for
	 * earlier events in the list stay written. With a migration entity, the stack trace is stored
	 * on it.
	 */
	public boolean publishDataToInflux(List<InfluxApELEvent> list, ApElMigrationProgressEntity apElMigrationProgressEntity, boolean populateAttributeNameAndDataType) {
		boolean insertSuccessful = true;
		try {
			for (InfluxApELEvent apEvent : list) {
				Map<String, String> tags = new HashMap<>();
				if (StringUtils.isNotEmpty(apEvent.getSubtype())) {
					  tags.put(SUBTYPE,apEvent.getSubtype());
				}
				// The created_by tag is the fixed text "FieldAnalytics" for every point, whatever
				// userCreatedMeasurement is set to.
				tags.put(CREATED_BY, "FieldAnalytics");
				setMonthAndYearTags(apEvent, tags);

				Point point = Point.measurement(apEvent.getType()).addTags(tags);

				if (populateAttributeNameAndDataType) {
					populateAttributeNameAndDataType(apEvent);
				}

				point = addFieldByDataType(apEvent, point);

				bipInfluxDBClientService.publishInfluxData(point);

			}

		} catch (Exception exception) {
			insertSuccessful = false;
			if(apElMigrationProgressEntity != null) {
				apElMigrationProgressEntity.setErrorMessage(getStackTrace(exception));
			}
			LOG.error("exception", exception);
		}
		return insertSuccessful;
	}

	private static void setMonthAndYearTags(InfluxApELEvent apEvent, Map<String, String> subtypeMap) {
		try{
			// Month and year come from the JVM default zone, not UTC. An instant late on a month's
			// last day in UTC can carry the next month's tags on a server ahead of UTC.
			ZonedDateTime zoned = ZonedDateTime.ofInstant(apEvent.getTime(), ZoneId.systemDefault());
			subtypeMap.put(MONTH, String.valueOf(zoned.getMonthValue()));
			subtypeMap.put(YEAR, String.valueOf(zoned.getYear()));
		}
		catch (Exception e){
			LOG.error("Exception while getting year from time for time {}", apEvent.getTime(), e);
			subtypeMap.put(MONTH, String.valueOf(LocalDateTime.now().getMonthValue()));
			subtypeMap.put(YEAR, String.valueOf(LocalDateTime.now().getYear()));
		}
	}

	@NotNull
	private static Point addFieldByDataType(InfluxApELEvent apEvent, Point point) {
		// With a declared "number" type, a non-numeric value makes Double.valueOf throw, which
		// aborts the rest of the batch in publishDataToInflux. Without a declared type,
		// numeric-looking text is stored as a double, so "12" becomes 12.0.
		if (StringUtils.isNotBlank(apEvent.getAttributeDataType())) {
			if (apEvent.getAttributeDataType().equalsIgnoreCase("number")) {
				point = point.addField(apEvent.getAttributeName(), Double.valueOf(apEvent.getAttributeValue()));
			} else if (apEvent.getAttributeDataType().equalsIgnoreCase("boolean")) {
				point = point.addField(apEvent.getAttributeName(), Boolean.parseBoolean(apEvent.getAttributeValue()));
			} else {
				point = point.addField(apEvent.getAttributeName(), apEvent.getAttributeValue());
			}
		} else {
			if (NumberUtils.isCreatable(apEvent.getAttributeValue())) {
				point = point.addField(apEvent.getAttributeName(), Double.valueOf(apEvent.getAttributeValue()));
			} else {
				point = point.addField(apEvent.getAttributeName(), apEvent.getAttributeValue());
			}
		}
		if (apEvent.getNote() != null) {
			point = point.addField(NOTE, apEvent.getNote());
		}
		// Without an event time the point has no timestamp, so InfluxDB uses its own write time.
		if (apEvent.getTime() != null) {
			point = point.time(apEvent.getTime(), WritePrecision.MS);
		}
		// The measurement name is also written as the ENTITY field on every point.
		point = point.addField("ENTITY", apEvent.getType());
		return point;
	}

	/**
	 * InfluxDB rejects a value whose type differs from the type an existing field already has.
	 * This renames the field to name$type instead, e.g. "speed" stored as number but sent as
	 * "string" becomes "speed$string".
	 */
	private void populateAttributeNameAndDataType(InfluxApELEvent apEvent) {

		try {
			//Alter the field name if a different datatype is detected
			String bucketName = StringUtils.isBlank(apEvent.getBucket()) ? bucket : apEvent.getBucket();
			Map<String, String> fieldDataTypes = getFieldsWithDatatype(apEvent.getType(), bucketName);
			// An empty type map leaves the name unchanged. So does a field that is not yet known,
			// or an event with no declared type.
			if (!fieldDataTypes.isEmpty()) {
				String fieldDatatype = fieldDataTypes.get(apEvent.getAttributeName());

				if (StringUtils.isNotBlank(fieldDatatype) && StringUtils.isNotBlank(apEvent.getAttributeDataType())) {
					if (!apEvent.getAttributeDataType().equals(fieldDatatype)) {
						apEvent.setAttributeName(apEvent.getAttributeName().concat(FIELD_NAME_DELIMITERS)
								.concat((apEvent.getAttributeDataType())));

						updateFieldCache(apEvent.getType(), apEvent.getAttributeName(), apEvent.getAttributeDataType());
					}
				}
			}

			//Update FieldsCache only when field missing on present measurement
			Object fieldObj = fieldsCache.getIfPresent(apEvent.getType());
			// The cache is only extended for measurements already loaded. An uncached measurement
			// is left to the next full field lookup.
			if (fieldObj != null) {
				Map<String, String> fields = ((Map<String, String>) fieldObj);
				if (!fields.containsKey(apEvent.getAttributeName())) {
					updateFieldCache(apEvent.getType(), apEvent.getAttributeName(), apEvent.getAttributeDataType());
				}
			}

		} catch (HistorianRuntimeException hre) {
			LOG.error(hre.getMessage(), hre);
			throw hre;
		} catch (Exception e) {
			LOG.error("Exception while getting fields from influx db: {}", e.getMessage(), e);
		}
	}

	/**
	 * The cached map is modified in place and put back. It is a no-op when the measurement is not
	 * cached.
	 */
	private void updateFieldCache(String type, String attributeName, String attributeDataType) {
		Object fieldObj;
		fieldObj = fieldsCache.getIfPresent(type);
		if (fieldObj != null) {
			Map<String, String> fields = ((Map<String, String>) fieldObj);
			fields.put(attributeName, attributeDataType);
			fieldsCache.put(type, fields);
		}
	}

	@Override
	public List<HistoryDTO> getEvents(EventHistoryFilterDTO searchFilter) {
		HistoryDTO historyDTO = new HistoryDTO();
		List<HistoryDTO> data = new ArrayList<>();
		List<EventDTO> eventDto;

		// A null or empty type list returns one empty history entry with a total of 0 and runs no
		// query.
		if (searchFilter.getType() == null || searchFilter.getType().isEmpty()) {
			prepareHistoryDto(searchFilter, new ArrayList<>(), historyDTO, data, 0L);
			return data;
		} else {
			addBucket(searchFilter);

			//SearchFilter modifications for flux query
			searchFilter.setGroupByTime(isGroupByTime(searchFilter));
			searchFilter.setRunQueryByField(isRunQueryByField(searchFilter));
			searchFilter.setGroupByMonth(isGroupByMonth(searchFilter));
			searchFilter.setGroupByYear(isGroupByYear(searchFilter));

			try {
				processSearchFilter(searchFilter);

				Map<String, Long> totalRowsAndLimit = this.getTotalCount(searchFilter, false);

				// Downloads go on even when the count query returns nothing; only on-screen
				// searches stop early.
				if (!searchFilter.isDownload()) {
					if (totalRowsAndLimit.isEmpty()) {
						prepareHistoryDto(searchFilter,new ArrayList<>(),historyDTO,data,0L);
						return data;
					}
				}

				// Counting grouped by attribute value takes its total from the size of the grouped
				// result, not from the count query.
				if (searchFilter.getFunctions().contains(AggregateFunction.count)
						&& searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE)) {
					prepareSearchFilterForAggregateQuery(searchFilter, totalRowsAndLimit, null);
					eventDto = getEventsGroupedByValue(searchFilter);
					long totalCount = eventDto.size();
					// Sorting newest-first has to happen before paging, so that each page is a
					// slice of the ordered list.
					if (searchFilter.isGroupByTime()) {
						eventDto.sort(Comparator.comparing(EventDTO::getDate).reversed());
					}

					eventDto = getTabularHistoryForPageNo(searchFilter, eventDto);

					// With "last" set, the reported total is capped at the counted rows. For
					// example, 250 groups against totalRows 100 reports 100.
					if (searchFilter.getLast() != null) {
						prepareHistoryDto(searchFilter, eventDto, historyDTO, data,
                                totalCount > totalRowsAndLimit.get(TOTAL_ROWS) ? totalRowsAndLimit.get(TOTAL_ROWS)
								: totalCount);
					} else {
						prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalCount);
					}
				} else {
					getEventsNotGroupedByValue(searchFilter,totalRowsAndLimit,data);
				}
			} catch (HistorianRuntimeException hre) {
				LOG.error(hre.getMessage(), hre);
				throw hre;
			} catch (Exception e) {
				LOG.error("Exception occurred while getting events: {}", e.getMessage(), e);
				throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
			}
		}

		return data;
	}

	private boolean isGroupByTime(EventHistoryFilterDTO searchFilter) {
		boolean groupByTime = false;
		for (GroupBy groupBy : searchFilter.getGroupBy()) {
			if (groupBy.isTimeGroup()) {
				groupByTime = true;
				break;
			}
		}
		return groupByTime;
	}

	/**
	 * A client is opened for the filter's bucket on each call and is closed when the block exits.
	 */
	private void processSearchFilter(EventHistoryFilterDTO searchFilter) {
		try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
			InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();

			//if search type is not selected, populate types and fields based on the search filter
			if (searchFilter.getBucketName().equals(bucket)) {

				if (ObjectUtils.isEmpty(searchFilter.getType())) {
					setMeasurements(searchFilter, influxQLQueryApi);

					if (ObjectUtils.isEmpty(searchFilter.getName())) {
						// With no fields named, every field of every resolved measurement is
						// selected. A field present in several measurements appears once per
						// measurement.
						searchFilter.setName(searchFilter.getFieldDataTypes().values().stream().map(Map::keySet)
								.flatMap(Collection::stream).collect(Collectors.toList()));
					}
				} else if (ObjectUtils.isNotEmpty(searchFilter.getType())) {
					if (ObjectUtils.isEmpty(searchFilter.getName())) {
						populateFieldsBasedFromType(searchFilter);
					}
				}

				if (searchFilter.getQueryType().equals(QueryType.WIDGET)
						&& ObjectUtils.isEmpty(searchFilter.getName()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions())) {
					searchFilter.setName(searchFilter.getFieldDataTypes().values().stream().map(Map::keySet)
							.flatMap(Collection::stream).collect(Collectors.toList()));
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
			LOG.error("Exception occurred while processing search filter: {}", e.getMessage(), e);
			throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
		}
	}

	/**
	 * Three cases: a subtype filter asks InfluxDB which measurements carry those subtypes;
	 * selected fields pick the measurements that contain any of them; otherwise all known
	 * measurements are used. The result replaces the filter's type list and may be empty.
	 */
	private void setMeasurements(EventHistoryFilterDTO searchFilter, InfluxQLQueryApi influxQLQueryApi) {
		Map<String, Map<String, String>> fieldDataTypes = searchFilter.getFieldDataTypes();
		ArrayList<String> types = new ArrayList<>(fieldDataTypes.keySet());
		List<String> measurements = new ArrayList<>();

		if (ObjectUtils.isNotEmpty(searchFilter.getSubType())) {
			// The query has the form: show tag values from <types> with key="subtype" where
			// "subtype"='a' or "subtype"='b'.
			StringBuilder tagQuery = new StringBuilder("show tag values from ");
			tagQuery.append(getTypeAsString(types));
			tagQuery.append(" with key=\"subtype\" where \"subtype\"='");

			for (int index = 0; index < searchFilter.getSubType().size(); index++) {
				String subType = searchFilter.getSubType().get(index);
				if (index > 0) {
					tagQuery.append(" or \"subtype\"='");
				}
				// escape backslashes and quotes so the value stays inside the string literal
				tagQuery.append(StringUtils.replace(StringUtils.replace(subType, "\\", "\\\\"), "'", "\\'")).append("'");
			}
			// A blank bucket name falls back to the configured default bucket.
			String bucketString = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
			InfluxQLQueryResult influxQLQueryResult = influxQLQueryApi.query(new InfluxQLQuery(tagQuery.toString(), bucketString));

			if (ObjectUtils.isNotEmpty(influxQLQueryResult)) {
				List<InfluxQLQueryResult.Result> results = influxQLQueryResult.getResults();

				if (ObjectUtils.isNotEmpty(results)) {
					for(InfluxQLQueryResult.Result result: results){
						List<InfluxQLQueryResult.Series> series = new ArrayList<>(result.getSeries());
						// Each returned series name is a measurement name. A measurement returned
						// in more than one result is added once per result.
						series.forEach(s-> measurements.add(s.getName()));
					}
				}
			}
		} else if(ObjectUtils.isNotEmpty(searchFilter.getName())) {
			Set<String> dsWithSelectedFields = new HashSet<>();
			for (Map.Entry<String, Map<String, String>> stringMapEntry : fieldDataTypes.entrySet()) {
				for (String searchField : searchFilter.getName()) {
					if (stringMapEntry.getValue().containsKey(searchField)) {
						dsWithSelectedFields.add(stringMapEntry.getKey());
					}
				}
			}
			measurements.addAll(dsWithSelectedFields);

		} else {
			measurements.addAll(types);
		}
		searchFilter.setType(measurements);
	}

	private void processSearchFilterForNonFABuckets(EventHistoryFilterDTO searchFilter, InfluxQLQueryApi influxQLQueryApi) {

		// A null type list is replaced with an empty list before it is passed on.
		if (searchFilter.getType() == null) {
			searchFilter.setType(new ArrayList<>());
		}

		if (ObjectUtils.isEmpty(searchFilter.getType())) {
			getMeasurementList(searchFilter.getType(), searchFilter.getBucketName(), influxQLQueryApi);
		}

		populateSimilarFieldsWithDifferentDataTypes(searchFilter);
	}

}
