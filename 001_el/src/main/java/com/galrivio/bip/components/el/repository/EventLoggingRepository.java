/*
 * Writes event points into InfluxDB, answers history searches over them as tabular, widget or
 * pivot results, and manages bucket retention, aggregate tasks and deletes. Each written event
 * becomes a point tagged subtype, created_by, MONTH and YEAR, and a field is renamed name$type
 * when its declared type clashes with the stored schema. A search first completes the caller's
 * filter in place, then getTotalCount sizes the result, and only then are InfluxQL or Flux queries
 * built, run and folded into one page of rows; each step reads what the one before wrote into the
 * filter. Caffeine caches fetched in init, chiefly fieldsCache of per-measurement field types,
 * serve both paths.
 */
package com.galrivio.bip.components.el.repository;

import com.github.benmanes.caffeine.cache.Cache;
import com.influxdb.client.BucketsApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxQLQueryApi;
import com.influxdb.client.QueryApi;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.client.domain.Task;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;
import com.influxdb.query.InfluxQLQueryResult;
import com.galrivio.ap.dateutils.DateTimeUtils;
import com.galrivio.bip.components.el.dao.entity.ApElMigrationProgressEntity;
import com.galrivio.bip.components.el.exception.HistorianRuntimeException;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryDeleteDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.FilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.HistoryDataDTO;
import com.galrivio.bip.components.el.objects.InfluxApELEvent;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryTableDTO;
import com.galrivio.bip.components.el.objects.QueryType;
import com.galrivio.bip.components.el.objects.SortAttribute;
import com.galrivio.bip.components.el.objects.SortType;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.galrivio.bip.components.influx.client.InfluxDbTaskMaintenance;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.influxdb.querybuilder.BuiltQuery;
import org.influxdb.querybuilder.BuiltQuery.QueryBuilder;
import org.influxdb.querybuilder.SelectQueryImpl;
import org.influxdb.querybuilder.clauses.Clause;
import org.influxdb.querybuilder.clauses.ConjunctionClause;
import org.influxdb.querybuilder.clauses.NestedClause;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.stereotype.Repository;

/**
 * Builds and runs InfluxDB history queries and turns the results into event and pivot records.
 * <p>
 * This class handles the repository operations for integrating with InfluxDB.
 * It provides methods to query and manage event logs.
 * The class uses InfluxDB Java client to interact with the InfluxDB instance.
 * <p>
 * Builds InfluxQL query parts from an EventHistoryFilterDTO. The query target is the filter's
 * bucket name when it is set, and otherwise the configured bucket.
 *
 * @see InfluxDBClient
 * @see QueryApi
 * @see FluxTable
 * @see FluxRecord
 */
@Repository
public class EventLoggingRepository implements IEventLogging {

	/**
	 * The Bip influx db client service.
	 */
	@Autowired
	InfluxDBClientService bipInfluxDBClientService;

	/**
	 * Lists, creates, updates and deletes the per-measurement tasks whose names are the
	 * measurement name plus the _task suffix.
	 */
	@Autowired
	InfluxDbTaskMaintenance influxDbTaskMaintenance;

	/**
	 * Only read in init, where each named Spring cache is unwrapped into the native Caffeine cache
	 * fields below.
	 */
	@Autowired
	private CacheManager cacheManager;

	/**
	 * The default bucket, used when the search filter names none.
	 * Defaults to "events" when the influxdb.bucket property is not set.
	 */
	@Value("${influxdb.bucket:events}")
	private String bucket;

	/**
	 * Matched against the created_by tag in SHOW MEASUREMENTS and in the group-by-value Flux
	 * filter, so only measurements carrying this tag value are listed or counted there.
	 */
	@Value("${influxdb.userCreatedMeasurements:FieldAnalytics}")
	private String userCreatedMeasurement;

	/**
	 * Bucket the per-measurement tasks write their one-second counts into; it is created in init
	 * and cleared together with the event bucket when history is deleted.
	 */
	@Value("${influxdb.aggregation.bucket:Historian_Aggregate}")
	private String aggregateBucket;
	
	/**
	 * Retention in days that createBucket applies to every bucket it creates; 60 unless the
	 * property says otherwise.
	 */
	@Value("${event-logging.partitioning.data-retention-days:60}")
	private int dataRetentionDays;

	/**
	 * Suffix that turns a measurement name into its task name, e.g. measurement M gives task
	 * M_task.
	 */
	public static final String TASK = "_task";
	public static final String SUBTYPE = "subtype";
	/**
	 * Tag keys written on every point in publishDataToInflux and read back for month and year
	 * grouping, both in GROUP BY and in the MONTH and YEAR equality clauses.
	 */
	public static final String MONTH = "MONTH";
	public static final String YEAR = "YEAR";
	public static final String CREATED_BY = "created_by";
	public static final String NOTE = "Note";
	/**
	 * Joins a field name to its declared data type when that type clashes with the stored one,
	 * e.g. level written as string beside a stored number field becomes level$string. It is split
	 * back with the regex from getFieldNameDelimiters, since a bare $ is a regex anchor.
	 */
	private static final String FIELD_NAME_DELIMITERS = "$";
	/**
	 * Separates function and field in aggregate column aliases, e.g. max-temp; splitting an alias
	 * on it gives the function at index 0 and the field at index 1.
	 */
	private static final String AGGREGATE_FUNCTION_DELIMITER = "-";
	/**
	 * TOTAL_ROWS and DATA_FIELDS are the two keys of the map getTotalCount returns: the total row
	 * count used for paging, and the number of distinct measurement and field pairs that held
	 * data.
	 */
	private static final String TOTAL_ROWS = "totalRows";
	/**
	 * FUNCTION and TABLE_NAME are placeholder words put into built queries and later swapped with
	 * String.replace for the aggregate select list and the quoted measurement name.
	 */
	private static final String FUNCTION = "function";
	private static final String TABLE_NAME = "tableName";
	private static final String DATA_FIELDS = "dataFields";
	/**
	 * Suffix added to a field name for the column holding its count in pivot rows, e.g.
	 * door(count).
	 */
	private static final String COUNT = "(count)";
	private static final String MEASUREMENT = "measurement";
	/**
	 * Name of the column that the windowed Flux query duplicates from _stop, read back as each
	 * record's group time.
	 */
	private static final String STOP_TIME = "stopTime";
	private static final String BOTTOM = "bottom";
	private static final String VALUE = "_value";
	private static final String MEASUREMENT_FIELD = "_measurement";
	/**
	 * Opening of a Flux filter step; every caller closes it with its own parenthesis after the
	 * conditions.
	 */
	private static final String START_FILTER = "|> filter(fn: (r) => ";
	/**
	 * Thrown by getTotalCount when a search over several measurements would process more than
	 * 500000 records.
	 */
	private static final String HISTORIAN_ERROR = "We are limiting records due to the large amount of records being processed. Please select single datasource.";
	private static final String UNABLE_TO_PERFORM_SEARCH = "Unable to perform a search in Historian.";
	/**
	 * The trailing Z is a literal character, so formatting writes the local time unchanged and
	 * does not convert it to UTC.
	 * The trailing Z is matched as a literal, so parsed times carry no zone or offset.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Matches an optional minus and digits around a dot, such as -1.5, 2. or .5;
	 * processNumericValueUpto8digit uses it to pick decimal text for rounding. A lone dot also
	 * matches, and its parse error is caught there.
	 */
	private static final Pattern numericValueUpto8digitPattern = Pattern.compile("-?\\d*\\.\\d*");
	/**
	 * Matches signed whole numbers such as -12 or +7, which processNumericValueUpto8digit turns
	 * into longs.
	 */
	private static final Pattern integerPattern = Pattern.compile("^[-+]?\\d+$");
	/**
	 * System default zone fixed once at class load; epoch nanoseconds and Flux stop times are
	 * turned into local times in this zone.
	 */
	private static final ZoneId zone = ZoneId.of(ZoneId.systemDefault().getId());

	/**
	 * Native Caffeine caches resolved in init. fieldsCache maps a measurement name to its
	 * field-to-type map, and getFields also looks it up under a bucket name; the other caches
	 * memoize formatted times, split column names and renamed column labels.
	 */
	private Cache<Object, Object> fieldsCache;
	/**
	 * Event time to its hour label for BY_HOUR grouping.
	 */
	private Cache<Object, Object> eventTimeHourMap;
	/**
	 * Raw epoch nanosecond value to its LocalDateTime, filled by getLocalDateTime.
	 */
	private Cache<Object, Object> localDateTimeMap;
	/**
	 * Event time to its minute label for BY_MINUTE grouping.
	 */
	private Cache<Object, Object> eventTimeMinuteMap;
	/**
	 * Event time to its plain toString form, filled by the two-argument extractDateTime.
	 */
	private Cache<Object, Object> eventTimeStringMap;
	/**
	 * Event time to its second label for BY_SECOND grouping.
	 */
	private Cache<Object, Object> eventTimeSecondMap;
	/**
	 * Column name to its parts after splitting on $, shared by processColumns and
	 * populatePivotValues.
	 */
	private Cache<Object, Object> columnWithDataTypeMap;
	/**
	 * Column name to its parts after splitting on the - delimiter, used by renameAggregateFields.
	 */
	private Cache<Object, Object> columnWithAggregationMap;
	/**
	 * Aggregate alias to its display label, e.g. max-temp to temp (max).
	 */
	private Cache<Object, Object> renamedAggregateFieldsMap;
	/**
	 * Columns containing -value-count to their function(part) display label.
	 */
	private Cache<Object, Object> renamedValCountAggregateFieldsMap;

	/**
	 * The constant LOG.
	 */
	public static final Logger LOG = LoggerFactory.getLogger(EventLoggingRepository.class);

	/**
	 * Runs once after injection. Each cache field is assigned only when the manager returns a
	 * CaffeineCache under that name; otherwise the field stays null.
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
		// Bucket creation errors are logged and swallowed so the bean still starts; both the
		// default bucket and the aggregate bucket are ensured here.
		try {
			bipInfluxDBClientService.createBucketIfNotExists(bucket);
			bipInfluxDBClientService.createBucketIfNotExists(aggregateBucket);
		} catch (Exception e) {
			LOG.error("Exception while creating bucket", e);
		}
	}

	/**
	 * Convenience overload with no migration record to annotate and with field types checked
	 * against the stored schema.
	 */
	public void publishDataToInflux(List<InfluxApELEvent> list) {
		publishDataToInflux(list, null, true);
	}

	/**
	 * Writes each event as one point, in list order. One try wraps the whole loop, so the first
	 * failure stops the remaining events and the method returns false, storing the message and
	 * stack trace on the migration entity when one is given; points already published stay
	 * written.
	 */
	public boolean publishDataToInflux(List<InfluxApELEvent> list, ApElMigrationProgressEntity apElMigrationProgressEntity, boolean populateAttributeNameAndDataType) {
		boolean insertSuccessful = true;
		try {
			for (InfluxApELEvent apEvent : list) {
				Map<String, String> tags = new HashMap<>();
				// The subtype tag is added only for a non-empty subtype; created_by is set on
				// every point so measurement listing and Flux filters on created_by can find it.
				if (StringUtils.isNotEmpty(apEvent.getSubtype())) {
					  tags.put(SUBTYPE,apEvent.getSubtype());
				}
				tags.put(CREATED_BY, "FieldAnalytics");
				// MONTH and YEAR tags let month and year grouping filter and group on tags rather
				// than on time.
				setMonthAndYearTags(apEvent, tags);

				// The event type becomes the measurement name.
				Point point = Point.measurement(apEvent.getType()).addTags(tags);

				// Must run before addFieldByDataType, because it may rename the attribute to
				// name$type and the renamed name is the one written.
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

	/**
	 * Tags come from the event time in the JVM default zone, so an instant late on a month's last
	 * day in UTC can carry the next month in a zone ahead of UTC. A null time makes ofInstant
	 * throw, and the current month and year are used instead.
	 */
	private static void setMonthAndYearTags(InfluxApELEvent apEvent, Map<String, String> tags) {
		try{
			ZonedDateTime zoned = ZonedDateTime.ofInstant(apEvent.getTime(), ZoneId.systemDefault());
			tags.put(MONTH, String.valueOf(zoned.getMonthValue()));
			tags.put(YEAR, String.valueOf(zoned.getYear()));
		}
		catch (Exception e){
			LOG.error("Exception while getting year from time for time {}", apEvent.getTime(), e);
			tags.put(MONTH, String.valueOf(LocalDateTime.now().getMonthValue()));
			tags.put(YEAR, String.valueOf(LocalDateTime.now().getYear()));
		}
	}

	/**
	 * The declared type wins: number is parsed with Double.valueOf, boolean with parseBoolean so
	 * anything but true in any case is false, and any other type is stored as text. Without a
	 * declared type, text NumberUtils accepts is written as a double, e.g. 42 becomes 42.0, and
	 * other text stays text.
	 */
	@NotNull
	private static Point addFieldByDataType(InfluxApELEvent apEvent, Point point) {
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
		// Without a time the point carries no timestamp and the server assigns one when it is
		// written.
		if (apEvent.getTime() != null) {
			point = point.time(apEvent.getTime(), WritePrecision.MS);
		}
		// Every point gets an ENTITY field holding the measurement name;
		// buildAggregateQueryForTotalCount relies on it to count whole records with one count.
		point = point.addField("ENTITY", apEvent.getType());
		return point;
	}

	/**
	 * Compares the declared type with the type already stored for the field in the target bucket.
	 * On a mismatch, e.g. level stored as number but declared string, the attribute becomes
	 * level$string so the point lands in a separate field, and the cache learns the new name.
	 * HistorianRuntimeException from the schema lookup is rethrown; other errors are logged and
	 * the event is written unchanged.
	 */
	private void populateAttributeNameAndDataType(InfluxApELEvent apEvent) {

		try {
			//Alter the field name if a different datatype is detected
			String bucketName = StringUtils.isBlank(apEvent.getBucket()) ? bucket : apEvent.getBucket();
			// The bucket decides which schema is queried, but the lookup is cached under the
			// measurement name alone.
			Map<String, String> fieldDataTypes = getFieldsWithDatatype(apEvent.getType(), bucketName);
			if (!fieldDataTypes.isEmpty()) {
				String fieldDatatype = fieldDataTypes.get(apEvent.getAttributeName());

				// Both a stored type and a declared type are needed; an event with no declared
				// type is never renamed.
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
			// Only a measurement that already has a cache entry is updated; the type recorded for
			// a new field follows the same rule addFieldByDataType uses when writing.
			if (fieldObj != null) {
				Map<String, String> fields = ((Map<String, String>) fieldObj);
				if (!fields.containsKey(apEvent.getAttributeName())) {
					// The type the point is written with: the declared one, else addFieldByDataType's rule.
					String writtenDataType = StringUtils.isNotBlank(apEvent.getAttributeDataType()) ? apEvent.getAttributeDataType()
							: NumberUtils.isCreatable(apEvent.getAttributeValue()) ? "number" : "string";
					updateFieldCache(apEvent.getType(), apEvent.getAttributeName(), writtenDataType);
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
	 * Puts the field and type into the cached map in place and stores it again; nothing happens
	 * when the measurement has no cache entry.
	 */
	private void updateFieldCache(String type, String attributeName, String attributeDataType) {
		Object fieldObj = fieldsCache.getIfPresent(type);
		if (fieldObj != null) {
			Map<String, String> fields = ((Map<String, String>) fieldObj);
			fields.put(attributeName, attributeDataType);
			fieldsCache.put(type, fields);
		}
	}

	/**
	 * Entry for tabular and widget history. It mutates the caller's filter: defaults and grouping
	 * flags, then measurements and fields, then the total count. Counts grouped by attribute value
	 * go through Flux; everything else goes through getEventsNotGroupedByValue. Failures other
	 * than HistorianRuntimeException are wrapped in one carrying the generic search message.
	 */
	@Override
	public List<HistoryDTO> getEvents(EventHistoryFilterDTO searchFilter) {
		HistoryDTO historyDTO = new HistoryDTO();
		List<HistoryDTO> data = new ArrayList<>();
		List<EventDTO> eventDto;

		// A null or empty type list is resolved by processSearchFilter: from the field data types
		// for the default bucket, from the bucket's measurements for any other. With neither, one
		// empty history entry with a total of 0 is returned and no query runs.
		if (ObjectUtils.isEmpty(searchFilter.getType()) && ObjectUtils.isEmpty(searchFilter.getFieldDataTypes())
				&& (StringUtils.isBlank(searchFilter.getBucketName()) || searchFilter.getBucketName().equals(bucket))) {
			prepareHistoryDto(searchFilter, new ArrayList<>(), historyDTO, data, 0L);
			return data;
		} else {
			// From here on the bucket name is never blank, which processSearchFilter relies on
			// when comparing it to the default bucket.
			addBucket(searchFilter);

			//SearchFilter modifications for flux query
			searchFilter.setGroupByTime(isGroupByTime(searchFilter));
			searchFilter.setRunQueryByField(isRunQueryByField(searchFilter));
			searchFilter.setGroupByMonth(isGroupByMonth(searchFilter));
			searchFilter.setGroupByYear(isGroupByYear(searchFilter));

			try {
				processSearchFilter(searchFilter);

				// May throw when the record volume is too large, and may shrink the filter's type
				// list to the measurements that returned counts.
				Map<String, Long> totalRowsAndLimit = this.getTotalCount(searchFilter, false);

				if (!searchFilter.isDownload()) {
					// getTotalCount returns an empty map only for a download or when no
					// measurement is left, so here it means one empty page with total 0.
					if (totalRowsAndLimit.isEmpty()) {
						prepareHistoryDto(searchFilter,new ArrayList<>(),historyDTO,data,0L);
						return data;
					}
				}

				if (searchFilter.getFunctions().contains(AggregateFunction.count)
						&& searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE)) {
					// With last and functions this may narrow the filter's start and end dates to
					// the span of the newest raw points before the Flux query is built from them.
					prepareSearchFilterForAggregateQuery(searchFilter, totalRowsAndLimit, null);
					eventDto = getEventsGroupedByValue(searchFilter);
					long totalCount = eventDto.size();
					// Dates are strings, so this is string order, which follows time order while
					// all labels share one format.
					if (searchFilter.isGroupByTime()) {
						eventDto.sort(Comparator.comparing(EventDTO::getDate).reversed());
					}

					// Cuts the list to last and then to the requested page.
					eventDto = getTabularHistoryForPageNo(searchFilter, eventDto);

					// With "last" set, the reported total is capped at the counted rows. For
					// example, 250 groups against totalRows 100 reports 100. A download takes no
					// count, so nothing caps its total.
					if (searchFilter.getLast() != null && totalRowsAndLimit.get(TOTAL_ROWS) != null) {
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

	/**
	 * True when any group-by entry is a time bucket as GroupBy.isTimeGroup reports, e.g. [TYPE,
	 * BY_HOUR] gives true and [TYPE, SUBTYPE] false.
	 */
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
	 * Fills in the measurement list (type) and field list (name) the later queries need. For the
	 * default bucket, missing types come from setMeasurements and missing names from the field
	 * data types; other buckets go through processSearchFilterForNonFABuckets. The client is
	 * opened for the filter's bucket and closed on exit.
	 */
	private void processSearchFilter(EventHistoryFilterDTO searchFilter) {
		try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
			InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();

			//if search type is not selected, populate types and fields based on the search filter
			if (searchFilter.getBucketName().equals(bucket)) {

				if (ObjectUtils.isEmpty(searchFilter.getType())) {
					setMeasurements(searchFilter, influxQLQueryApi);

					if (ObjectUtils.isEmpty(searchFilter.getName())) {
						// With no names selected, every field of every known measurement becomes
						// selected, e.g. {A:{a,b}, B:{c}} gives [a, b, c] in map order.
						searchFilter.setName(searchFilter.getFieldDataTypes().values().stream().map(Map::keySet)
								.flatMap(Collection::stream).collect(Collectors.toList()));
					}
				} else if (ObjectUtils.isNotEmpty(searchFilter.getType())) {
					if (ObjectUtils.isEmpty(searchFilter.getName())) {
						// Names become the union of the listed measurements' fields.
						populateFieldsBasedFromType(searchFilter);
					}
				}

				// A widget with functions still needs field names to aggregate, so it falls back
				// to every known field.
				if (searchFilter.getQueryType().equals(QueryType.WIDGET)
						&& ObjectUtils.isEmpty(searchFilter.getName()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions())) {
					searchFilter.setName(searchFilter.getFieldDataTypes().values().stream().map(Map::keySet)
							.flatMap(Collection::stream).collect(Collectors.toList()));
				}

				if (ObjectUtils.isNotEmpty(searchFilter.getName()) && ObjectUtils.isNotEmpty(searchFilter.getType())) {
					// Adds name$type variants of the selected fields that exist in the schema, so
					// split fields are queried too.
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
	 * Picks measurements when none were given, using the keys of the field data types map as
	 * candidates. With subtypes it asks InfluxDB which candidates carry any of them; with names it
	 * keeps candidates holding at least one selected field; otherwise it keeps every candidate.
	 * The result replaces the filter's type list and can be empty.
	 */
	private void setMeasurements(EventHistoryFilterDTO searchFilter, InfluxQLQueryApi influxQLQueryApi) {
		Map<String, Map<String, String>> fieldDataTypes = searchFilter.getFieldDataTypes();
		ArrayList<String> types = new ArrayList<>(fieldDataTypes.keySet());
		List<String> measurements = new ArrayList<>();

		if (ObjectUtils.isNotEmpty(searchFilter.getSubType())) {
			// e.g. candidates A and B with subtypes x and y give: show tag values from "A","B"
			// with key="subtype" where "subtype"='x' or "subtype"='y'.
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
			String bucketString = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
			// The bucket name is passed as the database the InfluxQL request runs against.
			InfluxQLQueryResult influxQLQueryResult = influxQLQueryApi.query(new InfluxQLQuery(tagQuery.toString(), bucketString));

			if (ObjectUtils.isNotEmpty(influxQLQueryResult)) {
				List<InfluxQLQueryResult.Result> results = influxQLQueryResult.getResults();

				if (ObjectUtils.isNotEmpty(results)) {
					for(InfluxQLQueryResult.Result result: results){
						List<InfluxQLQueryResult.Series> series = new ArrayList<>(result.getSeries());
						// Each series in a SHOW TAG VALUES result is one measurement, so its name
						// is the measurement name.
						series.forEach(s-> measurements.add(s.getName()));
					}
				}
			}
		} else if(ObjectUtils.isNotEmpty(searchFilter.getName())) {
			// A set so a measurement holding several selected fields is listed once; its order is
			// not kept.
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

	/**
	 * For buckets other than the default one: a missing type list becomes empty and, when empty,
	 * is filled with every measurement carrying the configured created_by value; field types are
	 * then loaded from the schema.
	 */
	private void processSearchFilterForNonFABuckets(EventHistoryFilterDTO searchFilter, InfluxQLQueryApi influxQLQueryApi) {

		if (searchFilter.getType() == null) {
			searchFilter.setType(new ArrayList<>());
		}

		if (ObjectUtils.isEmpty(searchFilter.getType())) {
			// getMeasurementList adds into the list it is given, which here is the filter's own
			// type list.
			getMeasurementList(searchFilter.getType(), searchFilter.getBucketName(), influxQLQueryApi);
		}

		populateSimilarFieldsWithDifferentDataTypes(searchFilter);
	}

  /**
   * The prepare history dto.
   *
   * @param searchFilter the search filter
   * @param eventDto     the event dto
   * @param historyDTO   the history dto
   * @param data         the data
   * @param totalRows    the total rows
   */
  private void prepareHistoryDto(
          EventHistoryFilterDTO searchFilter,
          List<EventDTO> eventDto,
          HistoryDTO historyDTO,
          List<HistoryDTO> data,
          Long totalRows) {
    // Work out the last page number and the number of records on the last page

    int lastPageNo = 0;
    int lastPageRecord = 0;
    // Pages count from 0. e.g. totalRows 25 with page size 10 give lastPageNo 2 and lastPageRecord
    // 5, so page 2 is the final, partial page.
    if (!searchFilter.isDownload() && totalRows != null) {
      lastPageNo =
              totalRows.intValue() / searchFilter.getPageSize().intValue(); // last page no
      lastPageRecord = totalRows.intValue() % searchFilter.getPageSize().intValue();
    }

    if (ObjectUtils.isNotEmpty(eventDto)) {
      // The partial-last-page trim applies only on that page, without last, when more rows came
      // back than the page holds and more than one measurement was queried.
      if (!searchFilter.isDownload()
              && searchFilter.getLast() == null
              && searchFilter.getPageNo().intValue() == lastPageNo
              && lastPageRecord < eventDto.size()
              && searchFilter.getTotalDSSize() > 1) {
        // e.g. page 2 of size 10 gives startIndex 20 and endIndex 25; a list longer than 25 is
        // then cut to rows 20 to 24.
        int startIndex = searchFilter.getPageSize().intValue() * searchFilter.getPageNo().intValue();
        int endIndex = startIndex + lastPageRecord;
        // Grouping by subtype alone with a function keeps the whole list.
        if (isGroupByTag(searchFilter)
                && searchFilter.getGroupBy().size() == 1
                && eventDto.size() > endIndex) {
          historyDTO.setEvents(eventDto);
        } else if (eventDto.size() > endIndex) {
          historyDTO.setEvents(eventDto.subList(startIndex, endIndex));
        } else {
          historyDTO.setEvents(eventDto);
        }
      } else if (searchFilter.getPageSize() != null
              && eventDto.size() > searchFilter.getPageSize().intValue()) {
        historyDTO.setEvents(eventDto.subList(0, searchFilter.getPageSize()));
      } else {
        historyDTO.setEvents(eventDto);
      }

      // This will check and set the totalRows
      if (totalRows != null) {
        // With last, functions and no grouping, the total is the smaller of the returned rows and
        // totalRows, e.g. 3 rows against 10 give 3; otherwise it is the larger, so 3 rows against
        // 10 give 10.
        if (searchFilter.getLast() != null
                && !searchFilter.getFunctions().isEmpty()
                && searchFilter.getGroupBy().isEmpty()) {
          historyDTO.setTotalRows(
                  eventDto.size() < totalRows
                          ? (long) eventDto.size()
                          : totalRows.longValue());
        } else {
          historyDTO.setTotalRows(
                  eventDto.size() > totalRows
                          ? (long) eventDto.size()
                          : totalRows.longValue());
        }
      }
      data.add(historyDTO);
    } else {
      // empty the events
      historyDTO.setEvents(new ArrayList<>());
      historyDTO.setTotalRows(0L);
      data.add(historyDTO);
    }
  }

  /**
   * The get tabular history for page no.
   *
   * @param searchFilter the search filter
   * @param eventDto     the event dto
   * @return the list
   */
  private List<EventDTO> getTabularHistoryForPageNo(
          EventHistoryFilterDTO searchFilter, List<EventDTO> eventDto) {
    // First cut to at most last rows, e.g. 50 rows with last 20 keep 20; without last the view
    // covers the whole list.
    if (searchFilter.getLast() != null && eventDto.size() > searchFilter.getLast().intValue()) {
      eventDto = eventDto.subList(0, searchFilter.getLast().intValue());
    } else {
      eventDto = eventDto.subList(0, eventDto.size());
    }
    if (!searchFilter.isDownload()) {
      // this condition means the size of downloaded Data is not more than the defined page size
      // and last value so
      // no need to process the sublist again
      if ((eventDto.size() <= searchFilter.getPageSize().intValue()
              && searchFilter.getLast() != null)
              && (eventDto.size() <= searchFilter.getLast())) {
        return eventDto;
      }

      // Page 0 keeps the first page-size rows.
      if (searchFilter.getPageNo().intValue() == 0
              && eventDto.size() > searchFilter.getPageSize().intValue()) {
        eventDto = eventDto.subList(0, searchFilter.getPageSize());
      } else {
        // Else case is added for pagination
        if (searchFilter.getLast() != null
                && searchFilter.getPageNo().intValue() > 0
                && eventDto.size() > searchFilter.getPageSize().intValue()) {
          // After the cut above the list holds at most last rows, so both branches end the slice
          // at the list size.
          if (searchFilter.getLast().intValue() > eventDto.size()) {
            eventDto = getDataByOffsetForTabular(searchFilter, eventDto, eventDto.size());
          } else {
            eventDto =
                    getDataByOffsetForTabular(
                            searchFilter, eventDto, searchFilter.getLast().intValue());
          }
        } else {
          if (searchFilter.getPageNo().intValue() > 0
                  && eventDto.size() > searchFilter.getPageSize().intValue()) {
            // Without last, later pages are sliced by page offset.
            eventDto = getDataByOffsetForTabular(searchFilter, eventDto, eventDto.size());
          }
        }
      }
    }
    return eventDto;
  }

  /**
   * Get data by offset for tabular list.
   *
   * @param searchFilter   the search filter
   * @param eventDto       the event dto
   * @param toIndex        the end index of the page
   * @return the list
   */
  private static List<EventDTO> getDataByOffsetForTabular(
          EventHistoryFilterDTO searchFilter, List<EventDTO> eventDto, int toIndex) {
    // e.g. page 2 with size 10 gives fromIndex 20; with toIndex 45 the 25 rows from 20 on are cut
    // to 10.
    int fromIndex = getOffset(searchFilter);
    eventDto = eventDto.subList(fromIndex, toIndex);
    // If the remaining records after the offset are more than the page size,
    // keep only one page of them
    if (eventDto.size() > searchFilter.getPageSize().intValue()) {
      eventDto = eventDto.subList(0, searchFilter.getPageSize());
    }
    return eventDto;
  }

  /**
   * The get events not grouped by value.
   *
   * @param searchFilter   the search filter
   * @param totalRowsAndLimit the count
   * @param data           the data
   */
  private void getEventsNotGroupedByValue(
          EventHistoryFilterDTO searchFilter,
          Map<String, Long> totalRowsAndLimit,
          List<HistoryDTO> data) {
    // Builds one InfluxQL text of statements joined by semicolons, runs it, and turns the series
    // into events in processResultData. First and last without grouping use one template per
    // function and field, expanded per measurement; everything else builds one statement per
    // measurement from a clone of the filter narrowed to that measurement and its fields.
    List<InfluxQLQueryResult> resultList = new ArrayList<>();
    StringBuilder stringQueryBuilder = new StringBuilder();
    List<String> influxQueryList = new ArrayList<>();
    if (searchFilter.isRunQueryByField()) {
      // The select list is the placeholder function and the source the placeholder tableName;
      // createAggregateQuery and createQueryForEachMeasurement fill them. e.g. function last,
      // names [a, b] and types [M1, M2] give four statements.
      SelectQueryImpl selectQuery =
              BuiltQuery.QueryBuilder.select(FUNCTION)
                      .from(searchFilter.getBucketName(), TABLE_NAME);
      buildWhereClause(searchFilter, selectQuery, false, false, null, null, null);
      String query = selectQuery.buildQueryString().toString();
      List<String> queryList = new ArrayList<>();
      createAggregateQuery(searchFilter, query, queryList);
      createQueryForEachMeasurement(searchFilter, queryList, influxQueryList);
      if (!influxQueryList.isEmpty()) {
        stringQueryBuilder.append(String.join(";", influxQueryList));
      }
    } else {
      // Runs before the clone is taken, since it may rewrite the filter's start and end dates and
      // the clone must carry them.
      prepareSearchFilterForAggregateQuery(searchFilter, totalRowsAndLimit, null);
      // totalDSSize is read by paging in getInfluxQLQuery and prepareHistoryDto.
      searchFilter.setTotalDSSize(searchFilter.getType().size());
      // query based on datasources
      EventHistoryFilterDTO searchFilterClone = searchFilter.clone();
      for (String type : searchFilter.getType()) {
        searchFilterClone.setType(List.of(type));
        filterFields(searchFilter, type, searchFilterClone);
        stringQueryBuilder
                .append(
                        getInfluxQLQuery(searchFilterClone, totalRowsAndLimit, false))
                .append(";");
      }
    }
    String influxQLQuery = stringQueryBuilder.toString();
    if (StringUtils.isNotBlank(influxQLQuery)) {
      // Any * in the text, such as from a select with no column list, sends the query through
      // getQueryResultByField, which replaces every * with one field and subtype.
      if (ObjectUtils.isNotEmpty(searchFilter.getName())
              && influxQLQuery.contains("*")) {
        getQueryResultByField(searchFilter, influxQLQuery, resultList);
      } else {
        String bucketName =
                StringUtils.isBlank(searchFilter.getBucketName())
                        ? bucket
                        : searchFilter.getBucketName();
        try (InfluxDBClient client =
                     bipInfluxDBClientService.getInfluxClient(bucketName)) {
          InfluxQLQueryResult result =
                  client
                          .getInfluxQLQueryApi()
                          .query(new InfluxQLQuery(influxQLQuery, bucketName));
          if (result != null) {
            resultList.add(result);
          }
        } catch (Exception e) {
          LOG.error("Exception occurred while executing query: {}", e.getMessage(), e);
          throw new HistorianRuntimeException(
                  UNABLE_TO_PERFORM_SEARCH, e);
        }
      }
      if (ObjectUtils.isNotEmpty(resultList)) {
        Long totalCount;
        if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())
                && ObjectUtils.isEmpty(searchFilter.getGroupBy())) {
          // if not group by result then set the count to fetched tables and not the total rows
          totalCount = totalRowsAndLimit.get(DATA_FIELDS);
        } else {
          totalCount = totalRowsAndLimit.get(TOTAL_ROWS);
        }
        // processResultData pages and appends the HistoryDTO; an empty result list adds nothing to
        // data.
        processResultData(resultList, searchFilter, totalCount, data);
      }
    }
  }

  /**
   * The filter fields.
   *
   * @param searchFilter      the search filter
   * @param type              the type
   * @param searchFilterClone the search filter clone
   */
  private void filterFields(
          EventHistoryFilterDTO searchFilter,
          String type,
          EventHistoryFilterDTO searchFilterClone) {
    // Narrows the clone's names to the selected fields this measurement has, e.g. fields {a, b, c}
    // and selection [b, d] give [b]. The measurement must be a key of the field data types map.
    if (ObjectUtils.isNotEmpty(searchFilter.getFieldDataTypes().get(type).keySet())) {
      List<String> fieldNames =
              searchFilter.getFieldDataTypes().get(type).keySet().stream()
                      .collect(Collectors.toList());
      if (fieldNames != null && !fieldNames.isEmpty()) {
        fieldNames.retainAll(searchFilter.getName());
        if (!fieldNames.isEmpty()) {
          searchFilterClone.setName(fieldNames);
        }
      }
    }
  }

  /**
   * The get query result by field.
   *
   * @param searchFilter  the search filter
   * @param influxQLQuery the influx ql query
   * @param resultList    the result list
   */
  private void getQueryResultByField(
          EventHistoryFilterDTO searchFilter,
          String influxQLQuery,
          List<InfluxQLQueryResult> resultList) {
    // Runs the query once per selected field, each time replacing every * with that field quoted
    // and escaped plus subtype, e.g. SELECT * becomes SELECT "temp",subtype. Results are added in
    // field order; any failure aborts with the generic search error.
    try (InfluxDBClient client =
                 bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
      InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
      List<String> fieldNames = new ArrayList<>(searchFilter.getName());
      for (String fieldName : fieldNames) {
        String updatedQuery =
                influxQLQuery.replace("*", "\"" + escapeCharacters(fieldName) + "\",subtype");
        InfluxQLQueryResult result =
                influxQLQueryApi.query(
                        new InfluxQLQuery(
                                updatedQuery,
                                StringUtils.isBlank(searchFilter.getBucketName())
                                        ? bucket
                                        : searchFilter.getBucketName()));
        if (result != null) {
          resultList.add(result);
        }
      }
    } catch (Exception e) {
      LOG.error(
              "Exception occurred while getting query result by field: {}", e.getMessage(), e);
      throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
    }
  }

  /**
   * The get events grouped by value.
   *
   * @param searchFilter the search filter
   * @return a list
   */
  @NotNull
  private List<EventDTO> getEventsGroupedByValue(EventHistoryFilterDTO searchFilter) {
    // Sends the Flux text through the client for the filter's bucket; try-with-resources closes
    // the client after the tables are read.
    try (InfluxDBClient client =
                 bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {

      String fluxQuery = getFluxQueryForGroupByValue(searchFilter);

      QueryApi queryApi = client.getQueryApi();
      List<FluxTable> tables = queryApi.query(fluxQuery);

      return processFluxQueryResultsForTabular(tables, searchFilter);
    } catch (HistorianRuntimeException hre) {
      LOG.error(hre.getMessage(), hre);
      throw hre;
    } catch (Exception e) {
      LOG.error("Exception occurred while getting events grouped by value: {}", e.getMessage(), e);
      throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
    }
  }

  /**
   * Gets pivot history grouped by value.
   *
   * @param searchFilter the search filter
   * @return pivot history grouped by value
   */
  @NotNull
  private List<PivotHistoryDTO> getPivotHistoryGroupedByValue(EventHistoryFilterDTO searchFilter) {
    // Same Flux query as the tabular path, read into pivot rows instead of events.
    try (InfluxDBClient client =
                 bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {

      String fluxQuery = getFluxQueryForGroupByValue(searchFilter);

      QueryApi queryApi = client.getQueryApi();
      List<FluxTable> tables = queryApi.query(fluxQuery);

      return processFluxQueryResultsForPivot(tables, searchFilter);
    } catch (HistorianRuntimeException hre) {
      LOG.error(hre.getMessage(), hre);
      throw hre;
    } catch (Exception e) {
      LOG.error(
              "Exception occurred while getting pivot history grouped by value: {}",
              e.getMessage(),
              e);
      throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
    }
  }

  /**
   * The get InfluxQLQuery.
   *
   * @param searchFilter      the search filter
   * @param totalRowsAndLimit the count
   * @param skipPagination    the set true for export
   * @return the InfluxQLQuery
   */
  private String getInfluxQLQuery(
          EventHistoryFilterDTO searchFilter, Map<String, Long> totalRowsAndLimit, boolean skipPagination) {
    // Builds the select for one measurement with its where, group and order parts, then adds
    // LIMIT, OFFSET and SLIMIT for the requested page. Paging is applied only when not downloading
    // and DATA_FIELDS is present in the count map.
    SelectQueryImpl selectQuery =
            queryBuilderForQueryQL(searchFilter, skipPagination, null, null, null);
    List<String> queryList = new ArrayList<>();
    String query = "";
    if (!searchFilter.isDownload() && totalRowsAndLimit.get(DATA_FIELDS) != null) {
      // e.g. TOTAL_ROWS 45 with page size 10 give lastPageNo 4 and lastPageRecord 5.
      int lastPageNo =
              totalRowsAndLimit.get(TOTAL_ROWS).intValue()
                      / searchFilter.getPageSize().intValue(); // last page no
      int lastPageRecord =
              totalRowsAndLimit.get(TOTAL_ROWS).intValue()
                      % searchFilter.getPageSize().intValue();

      int limit;
      if (searchFilter.getLast() != null) {
        if (skipPagination) {
          // for export filter get the last value
          limit = searchFilter.getLast().intValue();
        } else if (searchFilter.getLast() > searchFilter.getPageSize().intValue()) {
          // Case: if the page size is 10 And last 12 then we need to get first page 10
          // records as 12
          // now comes the next page and start value is 10
          limit = searchFilter.getLast().intValue(); // last value
          // remainingRecords is the total minus the rows before this page, e.g. total 12 on page 1
          // of size 10 gives 2, so the limit drops from 12 to 2.
          int remainingRecords = 0;
          if (ObjectUtils.isNotEmpty(totalRowsAndLimit)) {
            remainingRecords =
                    (int)
                            (totalRowsAndLimit.get(TOTAL_ROWS).longValue()
                                    - (searchFilter.getPageNo() * searchFilter.getPageSize()));
          }
          if (limit > remainingRecords) {
            limit = remainingRecords;
          }

        } else {
          limit = searchFilter.getLast().intValue();
        }
      } else {
        // Without last the page is spread over the fields with data: page size 10 over 3 fields
        // gives 3, and since 3 times 3 leaves 1 over, the limit becomes 4. DATA_FIELDS 0 is
        // treated as 1 to avoid division by zero.
        limit =
                searchFilter.getPageSize()
                        / (totalRowsAndLimit.get(DATA_FIELDS).intValue() == 0
                        ? 1
                        : totalRowsAndLimit.get(DATA_FIELDS).intValue());
        if (totalRowsAndLimit.get(DATA_FIELDS) != null) {
          int offset =
                  searchFilter.getPageSize()
                          - (limit * totalRowsAndLimit.get(DATA_FIELDS).intValue());
          if (offset > 0) {
            limit++;
          }
        }
      }
      if (searchFilter.getPageNo().intValue() == 0) {
        // A limit of 0 falls back to the total: 45 rows with page size 10 give LIMIT 4, while 7
        // rows give LIMIT 7.
        if (limit == 0) {
          int remainingRecords =
                  (int)
                          (totalRowsAndLimit.get(TOTAL_ROWS).longValue()
                                  - searchFilter.getPageNo()
                                  * searchFilter.getPageSize());
          if (remainingRecords > searchFilter.getPageSize()) {
            remainingRecords = remainingRecords / searchFilter.getPageSize();
            selectQuery.where().limit(remainingRecords);
          } else {
            selectQuery.where().limit(remainingRecords);
          }
        } else {
          selectQuery.where().limit(limit);
        }
      } else {
        // Else case the page no is greater than  zero
        if (searchFilter.getLast() != null) {
          // Later pages with last use LIMIT last and no offset.
          selectQuery.where().limit(searchFilter.getLast().intValue());
        } else if (searchFilter.getPageNo().intValue() != lastPageNo) {
          // Middle pages use LIMIT limit OFFSET limit times pageNo and SLIMIT 1, e.g. limit 4 on
          // page 2 gives LIMIT 4 OFFSET 8.
          selectQuery
                  .where()
                  .limit(limit, (long) limit * searchFilter.getPageNo())
                  .sLimit(1);
        } else if (searchFilter.getTotalDSSize() > 1) {
          // if last page is less than the total values of group by size then we need to limit the
          // lastPageRecord Divide by size
          int lastPageLimit = lastPageRecord / totalRowsAndLimit.get(DATA_FIELDS).intValue();
          selectQuery
                  .where()
                  .limit(
                          (lastPageLimit == 0 ? 1 : lastPageLimit)
                                  + totalRowsAndLimit.get(DATA_FIELDS).intValue(),
                          (long) limit * searchFilter.getPageNo())
                  .sLimit(1);
        } else {
          // A single measurement on the last page takes just the leftover rows, e.g. LIMIT 5
          // OFFSET limit times pageNo.
          selectQuery
                  .where()
                  .limit(lastPageRecord, (long) limit * searchFilter.getPageNo())
                  .sLimit(1);
        }
      }
    }
    if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())) {
      // The placeholder select list is swapped per measurement for aliased aggregates, and the
      // resulting statements are joined with commas.
      buildAggregateQuery(searchFilter, selectQuery.buildQueryString().toString(), queryList);
      if (!queryList.isEmpty()) {
        query = String.join(",", queryList);
      }
    } else {
      query = selectQuery.buildQueryString().toString();
    }
    return query;
  }

  /**
   * Process flux query results for the tabular data.
   *
   * @param tables       The flux tables containing query results.
   * @param searchFilter The search filter DTO.
   * @return List of event DTOs.
   */
  @NotNull
  private List<EventDTO> processFluxQueryResultsForTabular(
          List<FluxTable> tables, EventHistoryFilterDTO searchFilter) {
    // After the Flux pivot each record holds _value, the grouped value, plus one column per field
    // with its count. Each column naming a selected field becomes an EventDTO with type from the
    // measurement, value from _value and count from the column, e.g. a record with _value open,
    // door 3 and window 1 gives two events. dateMap keeps each stop time parsed once.
    List<EventDTO> eventDto = new ArrayList<>();
    Map<String, LocalDateTime> dateMap = new HashMap<>();
    for (FluxTable fluxTable : tables) {
      for (FluxRecord fluxRecord : fluxTable.getRecords()) {
        Map<String, Object> values = new HashMap<>(fluxRecord.getValues());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
          String field = entry.getKey();
          Object valueCount = entry.getValue();
          // These columns are Flux bookkeeping or the grouped value and subtype, not field counts.
          if (!"result".equals(field)
                  && !"table".equals(field)
                  && !MEASUREMENT_FIELD.equals(field)
                  && !VALUE.equals(field)
                  && !SUBTYPE.equals(field)) {
            for (String fieldName : searchFilter.getName()) {
              if (fieldName.equals(field)) {
                EventDTO eventDTO = new EventDTO();
                if (searchFilter.isGroupByTime()) {
                  LocalDateTime localDateTime = getTimeForGroupValueAndTime(fluxRecord, dateMap);
                  if (localDateTime != null) {
                    eventDTO.setDate(
                            extractDateTime(searchFilter, localDateTime).replace("T", " "));
                  }
                }
                eventDTO.setType(fluxRecord.getMeasurement());
                eventDTO.setAttributeName(field);
                eventDTO.setValue(fluxRecord.getValue());
                eventDTO.setCount(Long.parseLong(String.valueOf(valueCount)));
                if (ObjectUtils.isNotEmpty(fluxRecord.getValueByKey(SUBTYPE))) {
                  eventDTO.setSubtype(
                          String.valueOf(fluxRecord.getValueByKey(SUBTYPE)));
                }
                eventDto.add(eventDTO);
                // One event per matching column and record; the remaining names need no check once
                // one matched.
                break;
              }
            }
          }
        }
      }
    }
    return eventDto;
  }

  /**
   * The process flux query results for pivot data.
   *
   * @param tables       the tables
   * @param searchFilter the search filter
   * @return pivot history row
   */
  @NotNull
  private List<PivotHistoryDTO> processFluxQueryResultsForPivot(
          List<FluxTable> tables, EventHistoryFilterDTO searchFilter) {
    // Turns pivoted count records into PivotHistoryDTO rows. Each field column of a record is
    // first merged into an existing row with the same measurement and stop time that lacks the
    // field; while nothing of the record has been merged (containsField still false), an unmatched
    // column builds a new row through populatePivotDataForGroupByValue.
    List<PivotHistoryDTO> pivotHistoryRow = new ArrayList<>();
    Map<String, LocalDateTime> dateMap = new HashMap<>();

    for (FluxTable fluxTable : tables) {
      for (FluxRecord fluxRecord : fluxTable.getRecords()) {
        Map<String, Object> pivotValues = new LinkedHashMap<>();
        // Get the event time from the time bucket
        LocalDateTime timeForGroupValueAndTime = getTimeForGroupValueAndTime(fluxRecord, dateMap);
        //  assign the value if localDateTime is null
        String dateString =
                timeForGroupValueAndTime == null
                        ? StringUtils.EMPTY
                        : timeForGroupValueAndTime.toString();
        boolean containsField = false;
        String measurement = fluxRecord.getMeasurement();
        Object value = fluxRecord.getValue();
        Object subtype = fluxRecord.getValueByKey(SUBTYPE);
        Map<String, Object> values = new HashMap<>(fluxRecord.getValues());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
          String field = entry.getKey();
          Object valueCount = entry.getValue();
          // Flux bookkeeping, the grouped value, subtype and time columns are not field counts.
          if (!"result".equals(field)
                  && !"table".equals(field)
                  && !MEASUREMENT_FIELD.equals(field)
                  && !VALUE.equals(field)
                  && !SUBTYPE.equals(field)
                  && !"_start".equals(field)
                  && !"_stop".equals(field)
                  && !STOP_TIME.equals(field)) {
            for (PivotHistoryDTO existingRow : pivotHistoryRow) {
              // A copy of the row's map is filled and then set back on the row.
              Map<String, Object> keyValues = new HashMap<>();
              if (existingRow.getKeyValues() != null) {
                keyValues.putAll(existingRow.getKeyValues());
              }
              if (fieldNotPresentInMap(
                      measurement,
                      field,
                      value,
                      existingRow,
                      keyValues,
                      timeForGroupValueAndTime,
                      subtype, searchFilter)) {
                containsField = setKeyValues(field, value, valueCount, measurement, keyValues);
                existingRow.setKeyValues(keyValues);
                break;
              }
            }

            if (!containsField) {
              PivotHistoryDTO pivotHistoryDTO = new PivotHistoryDTO();
              setEventAndDateTime(timeForGroupValueAndTime, dateString, pivotHistoryDTO, searchFilter);
              populatePivotDataForGroupByValue(
                      pivotHistoryRow,
                      pivotHistoryDTO,
                      pivotValues,
                      field,
                      valueCount,
                      measurement,
                      subtype,
                      value);
            }
          }
        }
      }
    }
    return pivotHistoryRow;
  }

  /**
   * A record without a stop time leaves the row's event time and date label unset.
   */
  private void setEventAndDateTime(LocalDateTime timeForGroupValueAndTime, String dateString, PivotHistoryDTO pivotHistoryDTO, EventHistoryFilterDTO searchFilter) {
    if (timeForGroupValueAndTime != null) {
      pivotHistoryDTO.setEventTime(timeForGroupValueAndTime);
      // The date label gets its T separator replaced by a space.
      pivotHistoryDTO.setDateTime(extractDateTime(searchFilter, timeForGroupValueAndTime, dateString).replace("T", " "));
    }
  }

  /**
   * The populate pivot data for group by value.
   *
   * @param pivotHistoryRow the pivot history row
   * @param pivotHistoryDTO the pivot history dto
   * @param pivotValues     the pivot values
   * @param field           the field
   * @param valueCount      the value count
   * @param measurement     the measurement
   * @param subtype         the subtype
   * @param value           the value
   * @return pivot history row
   */
  private List<PivotHistoryDTO> populatePivotDataForGroupByValue(
          List<PivotHistoryDTO> pivotHistoryRow,
          PivotHistoryDTO pivotHistoryDTO,
          Map<String, Object> pivotValues,
          String field,
          Object valueCount,
          String measurement,
          Object subtype,
          Object value) {
    // The row stores the value under the field name and its count under the field name plus
    // (count), e.g. field door, value open and count 3 give measurement M, door open, door(count)
    // 3.
    pivotValues.put(MEASUREMENT, measurement);
    pivotValues.put(field, value);
    pivotValues.put(field + COUNT, valueCount);
    if (ObjectUtils.isNotEmpty(subtype)) {
      pivotHistoryDTO.setTag(subtype.toString());
    }
    pivotHistoryDTO.setDsName(measurement);
    pivotHistoryDTO.setKeyValues(pivotValues);
    pivotHistoryRow.add(pivotHistoryDTO);
    return pivotHistoryRow;
  }

    /**
     * Puts the field value, its count and the measurement into the map and returns true.
     *
     * @param field       field name used as key.
     * @param value       field value.
     * @param valueCount  count stored under the key field + "(count)".
     * @param measurement measurement name.
     * @param keyValues   map to fill.
     * @return true.
     */
    private static boolean setKeyValues(final String field, final Object value, final Object valueCount, final String measurement, final Map<String, Object> keyValues) {
        keyValues.put(field, value);
        keyValues.put(field+COUNT, valueCount);
        keyValues.put(MEASUREMENT, measurement);
        return true;
    }

    /**
     * Decides whether a record's field can join an existing row: the row must already hold values,
     * share the measurement and stop time, lack this field, and the value must be non-null.
     */
    private boolean fieldNotPresentInMap(final String measurement, final String field, final Object value, final PivotHistoryDTO pivotHistoryDTO, final Map<String, Object> keyValues, final LocalDateTime timeForGroupValueAndTime, final Object subtype, final EventHistoryFilterDTO searchFilter) {

        if(pivotHistoryDTO != null) {
            // The == time test works because getTimeForGroupValueAndTime returns the same cached
            // LocalDateTime object for equal stop-time strings within one processing call, and
            // null matches null.
            boolean fieldNotPresent = keyValues != null && !keyValues.isEmpty() && pivotHistoryDTO.getDsName().equals(measurement) && !keyValues.containsKey(field) && pivotHistoryDTO.getEventTime() == timeForGroupValueAndTime && value != null;
            if (fieldNotPresent && searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                // With subtype grouping, a record with no subtype still merges, a blank subtype
                // does not, and otherwise the subtype must equal the row's tag.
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
        final Object stopTime = fluxRecord.getValueByKey(STOP_TIME);
        if (stopTime != null) {
            final String dateString = stopTime.toString();
            if (dateMap.containsKey(dateString)) {
                return dateMap.get(dateString);
            } else {
                // The parsed text is read as an ISO instant and moved to the class zone; the
                // result is kept in dateMap under the raw string.
                final String parsedDateTime = DateTimeUtils.getParsedDateTime(dateString);
                final Instant instant =  Instant.parse(parsedDateTime);
                final LocalDateTime localDateTime = ZonedDateTime.ofInstant(instant, zone).toLocalDateTime();
                dateMap.put(dateString, localDateTime);
                return localDateTime;
            }
        }
        return null;
    }

    /**
     * Builds one Flux pipeline per measurement, named q1, q2 and so on, filtered by time range,
     * measurement, created_by, fields and subtypes, then counted per value or per time window.
     * Several pipelines are combined with union, and the result is pivoted so each field becomes a
     * column of counts.
     */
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
                // Equal start and end give a range open at the end.
                if(startDate.equals(endDate))
                    queryBuilder.append("|> range(start: ").append(searchFilter.getStartDate()).append(" )");
                else {
                    // Flux range stop is exclusive, so one millisecond is added to keep events at
                    // the end time.
                    Instant endDateInstant = Instant.parse(searchFilter.getEndDate()).plusMillis(1);
                    String newEndDateStr = DateTimeFormatter.ISO_INSTANT.format(endDateInstant);
                    queryBuilder.append("|> range(start: ").append(searchFilter.getStartDate()).append(", stop: ").append(newEndDateStr).append(") ");
                }
            } else if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                String startDate = null;
                // For a single measurement its own creation date is used; an empty type list, or
                // no creation dates at all, leaves startDate null and falls to the retention lookup.
                Map<String, String> creationDates = ObjectUtils.defaultIfNull(searchFilter.getDataSourceCreationDates(), Map.of());
                if(searchFilter.getType().size() == 1) {
                    startDate = creationDates.get(searchFilter.getType().get(0));
                } else if(!searchFilter.getType().isEmpty() && searchFilter.getType().size() > 1) {
                    // Picks the earliest non-blank creation date by string order, which matches
                    // time order only while all dates share one format; null if no date is
                    // non-blank.
                    startDate = creationDates.values().stream().filter(StringUtils::isNotBlank).min(Comparator.comparing(String::valueOf)).orElse(null);
                }
                // With no creation date the range reaches back the bucket's retention period, e.g.
                // 30 days of retention give range(start: -2592000s ). A bucket that is not found
                // adds no range.
                if(StringUtils.isBlank(startDate)) {
                    try (InfluxDBClient client = this.bipInfluxDBClientService.getInfluxClient(bucketName)){
                        final Bucket foundBucket = client.getBucketsApi().findBucketByName(bucketName);
                        if(ObjectUtils.isNotEmpty(foundBucket)) {
                            queryBuilder.append("|> range(start: -").append(foundBucket.getRetentionRules().get(0).getEverySeconds()).append("s ) ");
                        }
                    } catch (Exception e) {
                        LOG.error("Exception occurred while getting flux query for group by value: {}", e.getMessage(), e);
                        throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
                    }
                } else {
                    // The creation date is read as UTC by appending "Z", then shifted to local
                    // time, and the span up to now is taken in seconds; a source created two hours
                    // ago gives range(start: -7200s).
                    long secondsDifference = ChronoUnit.SECONDS.between(ZonedDateTime.ofInstant(Instant.parse(DateTimeUtils.getParsedDateTime(startDate.concat("Z"))), ZoneId.systemDefault()).toLocalDateTime(), ZonedDateTime.of(LocalDateTime.now(), ZoneId.systemDefault()).toLocalDateTime());
                    // A zero span becomes one second so the start stays before now.
                    if(secondsDifference == 0) {
                        secondsDifference = 1;
                    }
                    queryBuilder.append("|> range(start: -").append(secondsDifference).append("s )");
                }
            }

            // Append the measurement filter for the current measurement
            queryBuilder.append(START_FILTER).append("r[\"_measurement\"] == \"")
                    .append(escapeCharacters(measurement))
                    .append("\"")
                    .append(")");

            // Only points carrying the configured created_by value are counted.
            queryBuilder.append("|> filter(fn: (r) => r[\"created_by\"] == \"").append(userCreatedMeasurement)
                    .append("\") ");

            // Append the attribute filter
            // No names means every field; names that match none of this measurement's fields
            // give a filter that matches nothing.
            final Set<String> fieldNames = new HashSet<>(searchFilter.getFieldDataTypes().get(measurement).keySet());
            // e.g. fields {a, b, c} with names [b, x] narrow to {b}; names [a, b, c, d] cover all
            // fields, so all three stay.
            if(ObjectUtils.isNotEmpty(searchFilter.getName()) && !new HashSet<>(searchFilter.getName()).containsAll(fieldNames)) {
                fieldNames.retainAll(searchFilter.getName());
            }
            queryBuilder.append(START_FILTER);
            if (fieldNames.isEmpty()) {
                queryBuilder.append("false ");
            }
            // Joins field tests with or; the check sees any earlier _field test in this
            // measurement's builder, so only the first test goes without it.
            fieldNames.forEach(field -> {
                if (queryBuilder.indexOf("r[\"_field\"]") > -1) {
                    queryBuilder.append("or ");
                }
                queryBuilder.append("r[\"_field\"] == \"").append(escapeCharacters(field)).append("\" ");
            });
            queryBuilder.append(") ");

            // Append subtype filter if provided
            if (!searchFilter.getSubType().isEmpty()) {
                queryBuilder.append(START_FILTER);
                for (final String subtype : searchFilter.getSubType()) {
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
                // The limit comes before grouping, so it bounds the raw points read per table.
                queryBuilder.append("|> limit(n: ").append(searchFilter.getLast()).append(") ");
            }

            boolean hasTimeGroup = false;
            // The windowed path runs only with two or more group-by entries including a time
            // bucket; a single time entry takes the plain group path below.
            if(searchFilter.getGroupBy().size() > 1) {
                for(GroupBy groupBy : searchFilter.getGroupBy()) {
                    if (groupBy.isTimeGroup()) {
                        hasTimeGroup = true;
                        // aggregateWindow is opened once, and each time entry adds its every:
                        // argument.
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
                    // The window function duplicates _stop as stopTime, groups by measurement,
                    // field, value and stopTime, adding subtype when grouping or filtering by it,
                    // and the counts are taken on created_by.
                    queryBuilder.append("fn: (column, tables=<-) =>");
                    queryBuilder.append("tables");
                    queryBuilder.append("|> duplicate(column: \"_stop\", as: \"stopTime\")");
                    queryBuilder.append("|> group(columns: [\"_measurement\",\"_field\",\"_value\",\"stopTime\"");
                    if (searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                        queryBuilder.append(", \"subtype\"");
                    }
                    if (searchFilter.getSubType() != null && !searchFilter.getSubType().isEmpty() && !searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                        queryBuilder.append(", \"subtype\"");
                    }
                    queryBuilder.append("])");
                    queryBuilder.append(")");
                    queryBuilder.append("|> count(column:\"created_by\")");
                }
            }
            if(!hasTimeGroup) {
                // Without time windows the group columns come from
                // appendGroupByConditionToFluxQuery; rows are sorted newest first and created_by
                // is counted per group.
                appendGroupByConditionToFluxQuery(searchFilter, queryBuilder);

                queryBuilder.append("|> sort(columns: [\"_time\"], desc: true) ");
                queryBuilder.append("|> count(column: \"created_by\") ");
            }
            fluxQueryBuilder.append(queryBuilder);
        }
        // Combine all queries into one Flux query string
        // If there are multiple queries, use the 'union' function to combine them

        if (!queryList.isEmpty() && searchFilter.getType().size() > 1) {
            // e.g. two measurements give union(tables: [q1,q2]); one gives just q1 followed by the
            // pivot.
            fluxQueryBuilder.append("union(tables: [")
                    .append(String.join(",", queryList))
                    .append("])");
        } else {
            fluxQueryBuilder.append(queryList.iterator().next());
        }
        if (!fluxQueryBuilder.isEmpty()) {
            // pivot turns each _field into a column holding its created_by count, keyed by
            // _measurement within each group.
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
            fluxQueryBuilder.append("|> group(columns: [");
            // e.g. [TYPE, SUBTYPE] gives group(columns: ["_measurement", "subtype"]).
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
            // Subtype is added when subtypes are filtered but not grouped, so counts per subtype
            // stay separate.
            if (searchFilter.getSubType() != null && !searchFilter.getSubType().isEmpty() && !searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
                fluxQueryBuilder.append(",\"subtype\"");
            }
            fluxQueryBuilder.append("]) ");
        }
    }

    /**
     * ATTRIBUTE_VALUE expands to _measurement, _field and _value. Each column is followed by a
     * comma and the last one is dropped; callers end the builder with [ or a comma and space
     * before calling, so only this call's comma is removed.
     */
    private void buildGroupByClause(final StringBuilder fluxQueryBuilder, final GroupBy groupBy) {
        if (groupBy == GroupBy.TYPE || groupBy == GroupBy.ATTRIBUTE_VALUE) {
            fluxQueryBuilder.append("\"_measurement\"");
            fluxQueryBuilder.append(",");
        }
        if (groupBy == GroupBy.ATTRIBUTE_NAME || groupBy == GroupBy.ATTRIBUTE_VALUE) {
            fluxQueryBuilder.append("\"_field\"");
            fluxQueryBuilder.append(",");
        }
        if (groupBy == GroupBy.SUBTYPE) {
            fluxQueryBuilder.append("\"subtype\"");
            fluxQueryBuilder.append(",");
        }
        if (groupBy == GroupBy.ATTRIBUTE_VALUE) {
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
            fluxQueryBuilder.append(START_FILTER);
            // Iterate over each element in the field list
            searchFilter.getName().forEach(field -> {
                // If the string builder already contains a field condition, append "or"
                if (fluxQueryBuilder.indexOf("_field") != -1) {
                    // The or is added whenever _field already appears anywhere in the builder, so
                    // only the first name goes without it; e.g. [a, b] give r["_field"] == "a" or
                    // r["_field"] == "b", and the closing part adds the ENTITY field with one more
                    // or.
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
            fluxQueryBuilder.append(START_FILTER);
            // Iterate over each element in the measurement type list
            searchFilter.getType().forEach(dataSource -> {
                // If the string builder already contains a measurement condition, append "or"
                if (fluxQueryBuilder.indexOf(MEASUREMENT_FIELD) != -1) {
                    // Any earlier _measurement text in the builder triggers the or, so every data
                    // source after the first is joined with it, e.g. [M1, M2] give
                    // r["_measurement"] == "M1" or r["_measurement"] == "M2".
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
        // columnMap maps a column index, as text, to its name; it is shared across all series, so
        // a later series overwrites names an earlier one set for the same index.
        final Map<String, String> columnMap = new LinkedHashMap<>();
        List<EventDTO> eventDto = new ArrayList<>();
        final HistoryDTO historyDTO = new HistoryDTO();
        for (final InfluxQLQueryResult queryResult : resultList) {
            for (final InfluxQLQueryResult.Result result : queryResult.getResults()) {
                for (final InfluxQLQueryResult.Series series : result.getSeries()) {
                    series.getColumns().forEach((key, value) -> columnMap.put(String.valueOf(value), key));
                    for (final InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                        // A copy keyed by index, so processRecords can look each cell's column
                        // name up in columnMap.
                        final Map<Integer, Object> map = new HashMap<>(getRecordsMap(seriesValue.getValues()));
                        processRecords(searchFilter, series, seriesValue, map, columnMap, eventDto, data);
                    }
                }
            }
        }
        // Only TABLE queries collect events here; WIDGET queries have already appended their
        // HistoryDTO entries to data inside processRecords.
        if (searchFilter.getQueryType() == QueryType.TABLE && ObjectUtils.isNotEmpty(eventDto)) {
            if(searchFilter.getSortAttribute() != null && searchFilter.getSortAttribute() == SortAttribute.date && searchFilter.getSortType() != null && includeTimeAndSortByTime(searchFilter)) {
                if(searchFilter.getSortType() == SortType.asc) {
                    // Event times are ISO strings, so string order follows time order.
                    eventDto.sort(Comparator.comparing(EventDTO::getEventTime));
                } else {
                    eventDto.sort(Comparator.comparing(EventDTO::getEventTime).reversed());
                }
            }
            if(ObjectUtils.isNotEmpty(searchFilter.getLast()) && !searchFilter.isDownload()) {
                // With last, fewer rows than last make the row count the reported total, e.g. last
                // 100 with 40 rows reports 40; otherwise totalRows is reported.
                if (eventDto.size() < searchFilter.getLast()) {
                    final Long totalRowsForTabular = (long) eventDto.size();
                    eventDto = getTabularHistoryForPageNo(searchFilter, eventDto);
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRowsForTabular);
                } else {
                    eventDto = getTabularHistoryForPageNo(searchFilter, eventDto);
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRows);
                }
            } else if(ObjectUtils.isNotEmpty(searchFilter.getLast()) && searchFilter.isDownload()) {
                // A download with last keeps at most last rows and skips page slicing.
                if (eventDto.size() < searchFilter.getLast()) {
                    final Long totalRowsForTabular = (long) eventDto.size();
                    eventDto = eventDto.subList(0, eventDto.size());
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRowsForTabular);
                } else {
                    eventDto = eventDto.subList(0, searchFilter.getLast().intValue());
                    prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRows);
                }
            } else {
                prepareHistoryDto(searchFilter, eventDto, historyDTO, data, totalRows);
            }
        }
    }

    /**
     * Time is shown and sortable for raw rows with neither functions nor grouping, for aggregates
     * grouped by a time bucket, and whenever first or last is among one or two functions, e.g.
     * [first] or [last, max], since those selectors return the time of the chosen point.
     */
    private boolean includeTimeAndSortByTime(final EventHistoryFilterDTO searchFilter) {
        final List<AggregateFunction> functions = searchFilter.getFunctions();
        final List<GroupBy> groupBy = searchFilter.getGroupBy();
        final boolean functionsIsEmpty = functions == null || functions.isEmpty();
        final boolean groupByIsEmpty = groupBy == null || groupBy.isEmpty();

        boolean includeTimeAndSortByTime = functionsIsEmpty && groupByIsEmpty || (!functionsIsEmpty && !groupByIsEmpty && searchFilter.isGroupByTime());
        if (!functionsIsEmpty) {
            for (AggregateFunction agg : functions) {
                if ((agg == AggregateFunction.first || agg == AggregateFunction.last) && (functions.size() == 1 || functions.size() == 2)) {
                    includeTimeAndSortByTime = true;
                    break;
                }
            }
        }

        return includeTimeAndSortByTime;
    }

    /**
     * Walks every cell of one result row. Empty cells are skipped unless the query has functions,
     * none of them count, and a time group, so empty windows of a time-grouped aggregate still
     * yield entries. Time, subtype and created_by columns never become events.
     */
    private void processRecords(final EventHistoryFilterDTO searchFilter, final InfluxQLQueryResult.Series series, final InfluxQLQueryResult.Series.Record seriesValue,
                                final Map<Integer, Object> map, final Map<String, String> columnMap,
                                final List<EventDTO> eventDto, final List<HistoryDTO> data) {
        for (final Map.Entry<Integer, Object> entry : map.entrySet()) {
            final String columnName = columnMap.get(String.valueOf(entry.getKey()));

            if (!ObjectUtils.isNotEmpty(entry.getValue()) && (searchFilter.getFunctions().isEmpty() || searchFilter.getFunctions().contains(AggregateFunction.count) || !isGroupByTime(searchFilter))) {
                continue;
            } else if (StringUtils.isNotBlank(columnName) && (columnName.equals("time") || columnName.equals(SUBTYPE) || columnName.equals(CREATED_BY))) {
                continue;
            }

            // TABLE rows become EventDTOs; WIDGET rows go straight into data as HistoryDTO points.
            if (searchFilter.getQueryType() == QueryType.TABLE) {
                populateEventsList(searchFilter, series, seriesValue, entry.getValue(), columnName, eventDto);
            } else if (searchFilter.getQueryType() == QueryType.WIDGET) {
                populateWidgetTypeDataDTO(searchFilter, series, seriesValue, entry.getValue(), data,columnName, null);
            }
        }
    }

	/**
	 * 
	 * This method constructs the event dto list extracting values from
	 * queryresults
	 */
	private void populateEventsList(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series,
			InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, String columnName,
			List<EventDTO> eventDto) {

		EventDTO dto = new EventDTO();
		// Column names may be field$type or, for aggregates, function-field$type; splitting on $
		// leaves the name part at index 0.
		String[] columnWithDataTypeArray = columnName.split(getFieldNameDelimiters());
		String tag = series.getTags().get(SUBTYPE);
		// Reads as (functions without distinct) or any grouping.
		if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && !hasDistinct(searchFilter)
				|| ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
			if (columnWithDataTypeArray.length > 1 && pivotValue != null) {
				String[] columnWithAggregate = columnWithDataTypeArray[0].split(AGGREGATE_FUNCTION_DELIMITER);
				// Only aliases with a - are aggregates; their field part, with backslashes
				// removed, must be one of the selected names.
				if (columnWithAggregate.length > 1) {
					if (ObjectUtils.isNotEmpty(searchFilter.getName())
							&& !searchFilter.getName().contains(replaceCharacters(columnWithAggregate[1]))) {
						return;
					}
					// For count columns, counts already collected for the same field and
					// measurement, and with grouping the same event time, are added to this cell,
					// e.g. an earlier 4 plus this 6 give 10. This merges field and field$type
					// counts into one.
					long value = 0;
					if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())
							&& ObjectUtils.isEmpty(searchFilter.getGroupBy())) {
						value = eventDto.stream()
								.filter(k -> k.getAttributeName().equals(columnWithAggregate[1])
										&& k.getType().equals(series.getName()))
								.flatMapToLong(k -> LongStream.of(k.getCount())).sum();
					} else if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())
							&& ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
						value = eventDto.stream()
								.filter(k -> k.getType().equals(series.getName())
										&& k.getAttributeName().equals(columnWithAggregate[1])
										&& k.getEventTime()
												.equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()))
								.flatMapToLong(k -> LongStream.of(k.getCount())).sum();
					}
					if (ObjectUtils.isNotEmpty(value) && columnName.contains(AggregateFunction.count.toString())) {
						pivotValue = value + Long.parseLong(pivotValue.toString());
						pivotValue = String.valueOf(pivotValue);
					}
					// The type suffix is dropped, leaving function-field.
					columnName = columnWithDataTypeArray[0];
				}
			}
			populateAggregateAndGroupByValues(searchFilter, series, seriesValue, pivotValue, columnName, eventDto, dto,
					tag);
		} else if (hasDistinct(searchFilter)) {
			// For distinct the type suffix is dropped and each value becomes its own event through
			// a fresh EventDTO.
			if (columnWithDataTypeArray.length > 1 && pivotValue != null) {
				columnName = columnWithDataTypeArray[0];
			}
			populateAggregateAndGroupByValues(searchFilter, series, seriesValue, pivotValue, columnName, eventDto,
					new EventDTO(), tag);
		} else if (ObjectUtils.isNotEmpty(pivotValue) || ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
			// Raw rows: a field$type column must have its base name selected and is reported under
			// that base name.
			if (columnWithDataTypeArray.length > 1) {
				if (ObjectUtils.isNotEmpty(searchFilter.getName())
						&& !searchFilter.getName().contains(replaceCharacters(columnWithDataTypeArray[0]))) {
					return;
				}
				columnName = columnWithDataTypeArray[0];
			}
			populateEventDTO(series, seriesValue, pivotValue, dto, columnName, true, null,searchFilter);
			eventDto.add(dto);
		}
	}

	/**
	 * True when distinct is among the functions.
	 */
	private boolean hasDistinct(EventHistoryFilterDTO searchFilter) {
		boolean hasDistinctAggregateFunction = false;
		for(AggregateFunction agg: searchFilter.getFunctions()) {
			if(agg.equals(AggregateFunction.distinct)) {
				hasDistinctAggregateFunction = true;
				break;
			}
		}
		return hasDistinctAggregateFunction;
	}

	/**
	 * 
	 * This method sets the fields of EventDTO
	 */
	private void populateEventDTO(InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue,
			Object pivotValue, EventDTO dto, String columnName, boolean setAttributeValue, final String tag, EventHistoryFilterDTO searchFilter) {
		// Fills name, time, subtype and type. Date and event time are set when the time is
		// present, not 0, and time applies to the query; month and year grouping take the date
		// label from the MONTH and YEAR tags.
		dto.setAttributeName(columnName);
		Object time = seriesValue.getValueByKey("time");
		if(ObjectUtils.isNotEmpty(time) && StringUtils.isNotBlank(time.toString()) && !time.toString().equals("0") 
				&& includeTimeAndSortByTime(searchFilter)) {
			if(searchFilter.isGroupByYear() || searchFilter.isGroupByMonth()) {
				dto.setDate(extractGroupByMonthAndYear(seriesValue, series, searchFilter));
				dto.setEventTime(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());
			} else {
				dto.setEventTime(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());
				dto.setDate(extractDateTime(searchFilter, getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS)).replace("T", " "));
			}
		} else if (searchFilter.isGroupByYear() || searchFilter.isGroupByMonth()) {
			// Month or year grouping sets both even when the time test above failed, so
			// getLocalDateTime needs a time value in the row here.
			dto.setDate(extractGroupByMonthAndYear(seriesValue, series, searchFilter));
			dto.setEventTime(getLocalDateTime(time).truncatedTo(ChronoUnit.MILLIS).toString());
		} 
		// Subtype comes from the series tag, then the row's subtype column, else an empty string,
		// so later equals checks on subtype never meet null.
		if (StringUtils.isNotBlank(tag)) {
			dto.setSubtype(tag);
		} else if (seriesValue.getValueByKey(SUBTYPE) != null) {
			dto.setSubtype(seriesValue.getValueByKey(SUBTYPE).toString());
		} else {
			dto.setSubtype("");
		}
		dto.setType(series.getName());
		// Aggregate callers pass false and set the value through processAggregateResults instead.
		if (setAttributeValue) {
			dto.setValue(pivotValue);
		}
	}

	/**
	 * 
	 * This method determines process of updating eventdto list by aggregate or
	 * groupby values
	 */
	private void populateAggregateAndGroupByValues(EventHistoryFilterDTO searchFilter,
			InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue,
			String columnName, final List<EventDTO> eventDto, final EventDTO dto, final String tag) {
		// keys[0] is the function and keys[1] the field, from an alias like max-temp.
		String[] keys = columnName.split(AGGREGATE_FUNCTION_DELIMITER);
		if (ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
			processGroupBy(searchFilter, series, seriesValue, pivotValue, eventDto, dto, tag, keys);
		} else {
			processAggregation(searchFilter, series, seriesValue, pivotValue, eventDto, dto, tag, keys);
		}
	}

	/**
	 * This method processes the groupby values and updates the eventdto if fields
	 * exists
	 */
	private void processGroupBy(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series,
			InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, final List<EventDTO> eventDto,
			final EventDTO dto, final String tag, String[] keys) {
		boolean hasAnyDsWithTag;
		boolean hasDSwithTagAndTime;
		boolean isFieldPresent;
		// With subtype grouping, events match on measurement, field and subtype, an empty string
		// standing for no tag.
		if (searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)) {
			hasAnyDsWithTag = false;
			String dsName = series.getName();
			if (StringUtils.isNotBlank(tag)) {
				hasAnyDsWithTag = eventDto.stream().anyMatch(event -> event.getType().equalsIgnoreCase(dsName)
						&& event.getSubtype().equals(tag) && event.getAttributeName().equals(keys[1]) && event.getType().equals(series.getName()));
			} else if (StringUtils.isBlank(tag)) {
				hasAnyDsWithTag = eventDto.stream().anyMatch(event -> event.getType().equalsIgnoreCase(dsName)
						&& event.getSubtype().equals("") && event.getAttributeName().equals(keys[1]) && event.getType().equals(series.getName()));
			}
			// Reads as (no matching event and (no subtype filter or subtype grouping or no
			// functions)) or no events yet or time grouping; then a new event is added or merged
			// by time, and otherwise the value is written into the matching events.
			if (!hasAnyDsWithTag
					&& (!ObjectUtils.isNotEmpty(searchFilter.getSubType())
							|| searchFilter.getGroupBy().contains(GroupBy.SUBTYPE)
							|| !ObjectUtils.isNotEmpty(searchFilter.getFunctions()))
					|| !ObjectUtils.isNotEmpty(eventDto) || isGroupByTime(searchFilter)) {
				// With time grouping the row's time must also match an existing event: a match
				// writes this function's value into every such event, otherwise a new event is
				// added.
				if (isGroupByTime(searchFilter)) {
					hasDSwithTagAndTime = false;
					if (StringUtils.isNotBlank(tag)) {
						hasDSwithTagAndTime = eventDto.stream()
								.anyMatch(event -> event.getType().equalsIgnoreCase(dsName) && event.getSubtype().equals(tag)
										&& event.getAttributeName().equals(keys[1]) && event.getType().equals(series.getName()) 
										&& event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()));
					}
					if (StringUtils.isBlank(tag)) {
						hasDSwithTagAndTime = eventDto.stream()
								.anyMatch(event -> event.getType().equalsIgnoreCase(dsName)
										&& event.getAttributeName().equals(keys[1]) && event.getType().equals(series.getName()) 
										&& event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()));
					}
					if (hasDSwithTagAndTime) {
						if (StringUtils.isNotBlank(tag)) {
							eventDto.stream()
									.filter(event -> event.getAttributeName().equals(keys[1])
											&& event.getType().equalsIgnoreCase(dsName)
											&& event.getSubtype().equals(tag) 
											&& event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()))
									.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
						} else if (StringUtils.isBlank(tag)) {
							eventDto.stream()
									.filter(event -> event.getAttributeName().equals(keys[1])
											&& event.getType().equalsIgnoreCase(dsName) && event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()))
									.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
						}
					} else {
						addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
					}
				} else {
					addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
				}
			} else {
				// The value is written into every existing event for this field and measurement,
				// and subtype when a tag is set.
				if (StringUtils.isNotBlank(tag)) {
					eventDto.stream()
							.filter(event -> event.getAttributeName().equals(keys[1])
									&& event.getType().equalsIgnoreCase(dsName) && event.getSubtype().equals(tag))
							.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
				} else if (StringUtils.isBlank(tag)) {
					eventDto.stream().filter(event -> event.getAttributeName().equals(keys[1])
							&& event.getType().equalsIgnoreCase(dsName))
							.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
				}
			} 
		} else {
			// Without subtype grouping, fields the measurement does not have in the field data
			// types are dropped.
			if (isFieldWithSameDataSource(searchFilter, series.getName(), keys[1])) {
				// Events match on field, measurement and either the exact event time or, for month
				// and year grouping, the date label; e.g. max-temp and min-temp for the same hour
				// end as one event holding both max and min.
				if(!searchFilter.isGroupByMonth() && !searchFilter.isGroupByYear()) {
					isFieldPresent = eventDto.stream().anyMatch(val -> val.getAttributeName().equals(keys[1]) 
							&& val.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString())
							&& val.getType().equals(series.getName()));
				} else {
					isFieldPresent = eventDto.stream().anyMatch(val -> val.getAttributeName().equals(keys[1])
							&& val.getDate().equals(extractGroupByMonthAndYear(seriesValue, series, searchFilter))
							&& val.getType().equals(series.getName()));
				}
				if (isFieldPresent) {
					if(!searchFilter.isGroupByMonth() && !searchFilter.isGroupByYear()) {
						eventDto.stream()
						.filter(event -> event.getAttributeName().equals(keys[1]) 
								&& event.getEventTime().equals(getLocalDateTime(seriesValue.getValueByKey("time")).toString()) 
								&& event.getType().equals(series.getName()))
						.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
					} else {
						eventDto.stream()
						.filter(event -> event.getAttributeName().equals(keys[1]) 
								&& event.getDate().equals(extractGroupByMonthAndYear(seriesValue, series, searchFilter))
								&& event.getType().equals(series.getName()))
						.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
					}
				} else {
					addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
				}
			}
		}
	}

	/**
	 * 
	 * This method processes the aggregate values for eventdto
	 */
	private void processAggregation(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series,
			InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, final List<EventDTO> eventDto,
			final EventDTO dto, final String tag, String[] keys) {
		// Merges several functions of one field into one event, e.g. max-temp and min-temp of
		// measurement M give one event with max and min set. With a subtype filter and a non-blank
		// subtype the subtype must match too. distinct skips the search, so each distinct value
		// becomes a new event.
		boolean isFieldPresent = false;
		String subtype;
		// Subtype comes from the row's subtype column first, then the series tag.
		if (seriesValue.getValueByKey(SUBTYPE) != null) {
			subtype = seriesValue.getValueByKey(SUBTYPE).toString();
		} else if (ObjectUtils.isNotEmpty(series.getTags())) {
			subtype = series.getTags().get(SUBTYPE);
		} else {
			subtype = null;
		}
		if(!hasDistinct(searchFilter)) {
			if (!ObjectUtils.isEmpty(searchFilter.getSubType()) && !StringUtils.isBlank(subtype)) {
				isFieldPresent = eventDto.stream()
						.anyMatch(val -> val.getAttributeName().equals(keys[1]) 
								&& val.getType().equals(series.getName()) 
								&& val.getSubtype().equals(subtype));
			} else {
				isFieldPresent = eventDto.stream().anyMatch(val -> val.getAttributeName().equals(keys[1]) 
						&& val.getType().equals(series.getName()));
			}
		}
		// Only the first function is checked; top and bottom return several rows, each kept as its
		// own event.
		String topOrBottom = searchFilter.getFunctions().get(0).toString();
		if (isFieldPresent && !topOrBottom.equalsIgnoreCase("top") && !topOrBottom.equalsIgnoreCase("bottom")) {
			eventDto.stream().filter(event -> event.getAttributeName().equals(keys[1]) && event.getType().equals(series.getName())
							&& (ObjectUtils.isEmpty(searchFilter.getSubType()) || StringUtils.isBlank(subtype) || event.getSubtype().equals(subtype)))
					.forEach(event -> processAggregateResults(pivotValue, keys[0], event));
		} else {
			addEventToEventsList(series, seriesValue, pivotValue, eventDto, dto, tag, keys, searchFilter);
		}
	}

	/**
	 * This method adds the new event in the eventdto list
	 */
	private void addEventToEventsList(InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue,
			Object pivotValue, final List<EventDTO> eventDto, final EventDTO dto, final String tag, String[] keys, EventHistoryFilterDTO searchFilter) {
		// keys[1] is the field name; the value goes in through processAggregateResults, so a key
		// that is not a function name lands in value.
		populateEventDTO(series, seriesValue, pivotValue, dto, keys[1], false, tag, searchFilter);
		processAggregateResults(pivotValue, keys[0], dto);
		eventDto.add(dto);
	}

	/**
	 * 
	 * This method gets the map of records, keyed by their index
	 */
	private Map<Integer, Object> getRecordsMap(Object[] val) {
		// Index-keyed view of a row, matching the indexes in the column maps.
		Map<Integer, Object> recordMap = new HashMap<>(val.length);
		for (int i = 0; i < val.length; i++) {
			recordMap.put(i, val[i]);
		}
		return recordMap;

	}

    /**
     * Returns TOTAL_ROWS and DATA_FIELDS for paging, or an empty map for a download or when there
     * are no measurements. With last both come from the filter; otherwise count queries run per
     * measurement and their per-row totals are summed. It rejects oversized multi-measurement
     * searches and may drop measurements that returned nothing from the filter.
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
                // Dates must match the class formatter with its literal Z; other shapes throw
                // DateTimeParseException, which the callers wrap.
                LocalDateTime startDate = LocalDateTime.parse(startDateStr, formatter);
                LocalDateTime endDate = LocalDateTime.parse(endDateStr, formatter);
                Duration duration = Duration.between(startDate, endDate);
                int fieldsCount = searchFilter.getName().size();
                //validate groupBy intervals
                if (measurementsCount > 1) {
                    for (GroupBy groupBy : searchFilter.getGroupBy()) {
                        switch (groupBy) {
                            case BY_DAY:
                                if ((duration.toDays() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException(HISTORIAN_ERROR);
                                }
                                break;
                            case BY_HOUR:
                                if ((duration.toHours() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException(HISTORIAN_ERROR);
                                }
                                break;
                            case BY_MINUTE:
                                if ((duration.toMinutes() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException(HISTORIAN_ERROR);
                                }
                                break;
                            case BY_SECOND:
                                if ((duration.toSeconds() * measurementsCount * fieldsCount) > 500000) {
                                    throw new HistorianRuntimeException(HISTORIAN_ERROR);
                                }
                                break;
                            default:
                        }
                    }
                }
            }
            //with 'last' set, the total rows are the 'last' value
            if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                totalRowsAndLimit.put(TOTAL_ROWS, searchFilter.getLast());
                // DATA_FIELDS is the number of selected names, which the filter must hold.
                totalRowsAndLimit.put(DATA_FIELDS, (long) searchFilter.getName().size());
            } else {
                try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
                    InfluxQLQueryApi queryApi = client.getInfluxQLQueryApi();

                    //Use a copy of original SearchFilter object to form a new query count based on search filter
                    final EventHistoryFilterDTO eventCountFilterDTO = searchFilter.clone();
                    // The clone counts every selected field, while the original keeps its own
                    // functions.
                    eventCountFilterDTO.setFunctions(List.of(AggregateFunction.count));
                    List<String> queryList = new ArrayList<>();
                    // A template with the function and dsName placeholders, built from the
                    // original filter, so its where clause carries the original's dates, subtypes
                    // and value filter.
                    SelectQueryImpl countQuery = BuiltQuery.QueryBuilder.select(FUNCTION).from(searchFilter.getBucketName(), "dsName");
                    buildWhereClause(searchFilter, countQuery, true, skipPagination, null, null, null);
                    buildGroupByQueries(searchFilter, countQuery);
                    // Plain pivot rows count records through buildAggregateQueryForTotalCount;
                    // everything else counts each field separately.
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
                        // Each statement runs on its own, and all result blocks are gathered
                        // before reading.
                        InfluxQLQueryResult influxQueryResult = executeQuery(queryApi, query, searchFilter.getBucketName());
                        if (influxQueryResult != null) {
                            resultList.addAll(influxQueryResult.getResults());
                        }
                    }
                    if (!resultList.isEmpty()) {
                        resultList.forEach(result -> {
                            for (InfluxQLQueryResult.Series series : result.getSeries()) {
                                series.getColumns().forEach((key, value) -> columnMap.put(String.valueOf(value), key));
                                measurements.add(series.getName());
                                for (InfluxQLQueryResult.Series.Record seriesRecord : series.getValues()) {
                                    getMaxValue(searchFilter, seriesRecord.getValues(), columnMap, maxValue, fieldsWithData, series.getName());
                                }
                            }
                        });

                        //Find SUM of all elements of maxValue
                        sum = maxValue.stream().reduce(0L, Long::sum);

                        //limit the record volume when several measurements are queried
                        if (measurementsCount > 1 &&
                                ((searchFilter.getFunctions().isEmpty() && searchFilter.getGroupBy().isEmpty() && sum > 500000) ||
                                        (!searchFilter.getFunctions().isEmpty() && !searchFilter.getGroupBy().isEmpty() && (fieldsWithData.size() * sum) > 500000))) {
                            throw new HistorianRuntimeException(HISTORIAN_ERROR);
                        }
                    }
                    long totalRows;
                    // With functions and grouping each returned row is one group, so the total is
                    // the number of rows.
                    if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
                        totalRows = maxValue.size();//count of groups
                    } else {
                        totalRows = sum;
                    }
                    // Measurements that returned no series are dropped from the filter, e.g. types
                    // [A, B, C] with results only for A and C become A and C in set order.
                    if (ObjectUtils.isNotEmpty(measurements) && measurements.size() < searchFilter.getType().size()) {
                        searchFilter.setType(measurements.stream().toList());
                    }
                    totalRowsAndLimit.put(TOTAL_ROWS, totalRows);
                    // DATA_FIELDS counts measurement_column pairs that held data.
                    totalRowsAndLimit.put(DATA_FIELDS, (long) fieldsWithData.size());
                } catch (HistorianRuntimeException hre) {
                    LOG.error(hre.getMessage(), hre);
                    throw hre;
                } catch (Exception e) {
                    LOG.error("Exception occurred while getting total records count: {}", e.getMessage(), e);
                    throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
                }
            }
        }
        return totalRowsAndLimit;
    }

    /**
     * Runs the InfluxQL text against the given database name.
     */
    private InfluxQLQueryResult executeQuery(InfluxQLQueryApi queryApi, String query, String bucketName) {
        return queryApi.query(new InfluxQLQuery(query, bucketName));
    }

    /**
     * Reduces one count row to one number added to maxValue. Blank cells and the time column are
     * removed, and each remaining column is noted as measurement_column in fieldsWithData. For
     * pivot rows, counts of type variants of a field are added and the largest field total taken,
     * e.g. count-a$string 2 and count-a$number 5 against count-b 4 give 7; otherwise all counts
     * are summed.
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
                            columnsCount.put(columns[0], fieldCount + Long.parseLong(entry.getValue().toString()));
                        } else {
                            columnsCount.put(columns[0], Long.parseLong(entry.getValue().toString()));
                        }
                    } else {
                        columnsCount.put(column, Long.parseLong(entry.getValue().toString()));
                    }
                }
            }
            maxValue.add(columnsCount.values().stream().mapToLong(o -> o).max().getAsLong());
        } else {
            maxValue.add(map.values().stream().mapToLong(o -> Long.parseLong(o.toString())).sum());
        }
    }

    /**
     * Maps the function name, the part before - in the alias, to the matching EventDTO field. The
     * value is normalized first; count, sum and mean parse it and skip empty values. Names
     * matching no case, including plain columns, set value.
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
        // Pivot counterpart of getEvents; the filter is mutated in the same order, and the result
        // is one table of columns and rows with a total.
        PivotHistoryTableDTO data = new PivotHistoryTableDTO();
        // No measurements, and none to resolve them from (see getEvents), means zero rows and no
        // query at all.
        if (ObjectUtils.isEmpty(searchFilter.getType()) && ObjectUtils.isEmpty(searchFilter.getFieldDataTypes())
                && (StringUtils.isBlank(searchFilter.getBucketName()) || searchFilter.getBucketName().equals(bucket))) {
            data.setTotalRows(0L);
        } else {
            // Same defaults and flags as getEvents, set before the filter is processed.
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

                // Also computed when the result is replaced below; count by value discards it.
                Map<String, Long> totalCount = getTotalCount(searchFilter, false);
                //Measurement limit-offset & totalRows calculation using getTotalCount is not required in case of aggregate functions like max,min
                if (ObjectUtils.isEmpty(searchFilter.getFunctions()) && searchFilter.getLast() == null && !searchFilter.isDownload()) {
                    // A single measurement takes page size as its limit and page times size as its
                    // offset, e.g. page 3 of size 25 gives LIMIT 25 OFFSET 75.
                    if (searchFilter.getType().size() == 1) {
                        measurementsSet.addAll(searchFilter.getType());
                        limitDetails.put(searchFilter.getType().get(0), searchFilter.getPageSize());
                        int offset = searchFilter.getPageNo() * searchFilter.getPageSize();
                        offsetDetails.put(searchFilter.getType().get(0), offset);
                    } else {
                        // Several measurements get their limits from the per-minute counts in the
                        // aggregate bucket.
                        getMeasurementLimitOffset(searchFilter, measurementsSet, limitDetails, offsetDetails, totalCount.get(TOTAL_ROWS));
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
                        totalCount = new HashMap<>();
                    }
                    measurementsSet.addAll(searchFilter.getType());
                    // With last, every measurement is limited to last rows.
                    if (searchFilter.getLast() != null) {
                        measurementsSet.forEach(measurement -> {
                            limitDetails.put(measurement, searchFilter.getLast().intValue());
                        });
                    }
                }

                if (searchFilter.getFunctions().contains(AggregateFunction.count) && searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE)) {
                    // Count by value is answered by Flux. Columns are field and field(count) pairs
                    // in name order, rows are sorted by time only for day, minute, second, hour or
                    // year grouping, and the total is the row count before paging.
                    prepareSearchFilterForAggregateQuery(searchFilter, null, limitDetails);
                    Map<String, String> columnMap = createColumnMapForPivotCountGBValue(searchFilter);
                    List<PivotHistoryDTO> pivotHistoryRow = getPivotHistoryGroupedByValue(searchFilter);
                    processColumns(columnMap.values().stream().toList(), data, searchFilter);
                    if (searchFilter.getGroupBy().contains(GroupBy.BY_DAY) || searchFilter.getGroupBy().contains(GroupBy.BY_MINUTE) ||
                            searchFilter.getGroupBy().contains(GroupBy.BY_SECOND) || searchFilter.getGroupBy().contains(GroupBy.BY_HOUR) ||
                            searchFilter.getGroupBy().contains(GroupBy.BY_YEAR)) {
                        sortRowByEventTime(searchFilter, pivotHistoryRow);
                    }
                    data.setTotalRows((long) pivotHistoryRow.size());
                    pivotHistoryRow = getPivotHistoryForPageNo(searchFilter, pivotHistoryRow, totalCount.get(TOTAL_ROWS));
                    data.setRows(pivotHistoryRow);
                } else {
                    List<String> influxQueryList = new ArrayList<>();
                    if (searchFilter.isRunQueryByField()) {
                        // First or last without grouping: one template per function and field,
                        // expanded per measurement, with the limit and offset maps applied in the
                        // where clause.
                        searchFilter.setTotalDSSize(searchFilter.getType().size());
                        String database = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
                        SelectQueryImpl selectQuery = BuiltQuery.QueryBuilder.select(FUNCTION).from(database, TABLE_NAME);
                        buildWhereClause(searchFilter, selectQuery, false, false, limitDetails, offsetDetails, null);
                        String influxQLQuery = selectQuery.buildQueryString().toString();
                        List<String> queryList = new ArrayList<>();
                        createAggregateQuery(searchFilter, influxQLQuery, queryList);
                        createQueryForEachMeasurement(searchFilter, queryList, influxQueryList);
                    } else {
                        // Otherwise one statement set per measurement, built from a reused clone.
                        prepareSearchFilterForAggregateQuery(searchFilter, totalCount, limitDetails);
                        searchFilter.setTotalDSSize(searchFilter.getType().size());
                        final EventHistoryFilterDTO searchFilterClone = searchFilter.clone();
                        createQueryForRequiredMeasurements(searchFilter, measurementsSet, searchFilterClone, limitDetails, offsetDetails, influxQueryList, totalCount.get(TOTAL_ROWS));
                    }
                    if (!influxQueryList.isEmpty()) {
                        List<InfluxQLQueryResult.Result> influxResult = new ArrayList<>();
                        // Each statement runs on its own and all result blocks are merged into one
                        // InfluxQLQueryResult.
                        for (String qry : influxQueryList) {
                            getQueryResult(searchFilter, qry, influxResult);
                        }
                        InfluxQLQueryResult result = new InfluxQLQueryResult(influxResult);
                        if (!result.getResults().isEmpty()) {
                            List<PivotHistoryDTO> pivotHistoryRow = new ArrayList<>();
                            final List<String> columnsList = new ArrayList<>();
                            // Rows are built, columns collected, rows sorted by time, the total
                            // set from the unpaged rows, and only then is one page cut, so the
                            // total is not one page's size.
                            retrievePivotRecords(result, columnsList, pivotHistoryRow, searchFilter);
                            processColumns(columnsList, data, searchFilter);
                            sortRowByEventTime(searchFilter, pivotHistoryRow);
                            setTotalRows(searchFilter, pivotHistoryRow, data, totalCount);
                            pivotHistoryRow = getPivotHistoryForPageNo(searchFilter, pivotHistoryRow, totalCount.get(TOTAL_ROWS));
                            data.setRows(pivotHistoryRow);
                        } else {
                            data.setTotalRows(0L);
                        }
                    }
                }
            } catch (HistorianRuntimeException hre) {
                LOG.error(hre.getMessage(), hre);
                throw hre;
            } catch (Exception e) {
                LOG.error("Exception occurred while getting pivot events: {}", e.getMessage(), e);
                throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
            }
        }
        return data;
    }

    /**
     * Opens a client for the filter's bucket per statement and appends every result block; any
     * failure aborts the search.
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
            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
        }
    }

    /**
     * Trims the full row list to the requested page. With a known count and no last, the final
     * partial page is cut first; then downloads are cut to last, last cuts to at most last rows
     * before paging, and without last pages are cut by offset.
     */
    private static List<PivotHistoryDTO> getPivotHistoryForPageNo(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow, Long limitCount) {
        if (searchFilter.getLast() == null && !searchFilter.isDownload() && limitCount != null) {
            //find last page based on count
            int lastPageNo = limitCount.intValue() / searchFilter.getPageSize().intValue();

            //find last pageNo record size
            int lastPageRecordSize = limitCount.intValue() % searchFilter.getPageSize().intValue();
            // e.g. 45 counted rows, page size 10 and page 4 keep rows 40 to 44 when more than 45
            // rows came back.
            if (searchFilter.getPageNo().intValue() == lastPageNo && lastPageRecordSize < pivotHistoryRow.size()) {
                int startIndex = searchFilter.getPageSize().intValue() * searchFilter.getPageNo().intValue();
                int endIndex = startIndex + lastPageRecordSize;
                //no trimming when grouping by exactly one tag
                if (!isGroupByTag(searchFilter) || searchFilter.getGroupBy().size() != 1) {
                    if (pivotHistoryRow.size() > endIndex) {
                        pivotHistoryRow = pivotHistoryRow.subList(startIndex, endIndex);
                    }
                }
            }
        }
        // Entered unless last is set, it is not a download, and the rows fit within both the page
        // size and last.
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
                    pivotHistoryRow = pivotHistoryRow.subList(0, pivotHistoryRow.size());
                } else {
                    pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getLast().intValue());
                }
                // Page 0 keeps the first page-size rows.
                if (searchFilter.getPageNo().intValue() == 0 && pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
                    pivotHistoryRow = pivotHistoryRow.subList(0, searchFilter.getPageSize());
                } else if (searchFilter.getPageNo().intValue() > 0 && pivotHistoryRow.size() > searchFilter.getPageSize().intValue()) {
                    // After the cut above the list holds at most last rows, so both branches end
                    // the slice at the list size.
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
     * When the offset is not below toIndex the slice is skipped and only the page-size cut
     * applies.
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
     * Adds the page size once per earlier page, giving pageNo times pageSize, e.g. page 3 of size
     * 20 gives 60.
     */
    private static int getOffset(EventHistoryFilterDTO searchFilter) {
        int fromIndex = 0;
        for (int i = 0; i < searchFilter.getPageNo().intValue(); i++) {
            fromIndex += searchFilter.getPageSize().intValue();
        }
        return fromIndex;
    }

    /**
     * For each measurement the clone is narrowed to it and its selected fields, its select is
     * built with that measurement's limit and offset, and aggregates are expanded. The set is a
     * HashSet, so statement order is not fixed.
     */
    private void createQueryForRequiredMeasurements(EventHistoryFilterDTO searchFilter, Set<String> measurementsSet, EventHistoryFilterDTO searchFilterClone, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, List<String> influxQueryList, Long totalCount) {
        for (String type : measurementsSet) {
            searchFilterClone.setType(List.of(type));
            // filterFields reads the measurement's field map without a null check, so it is called
            // only when one exists.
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
     * Replaces every tableName in each template with the quoted measurement, template by template,
     * e.g. 2 templates and 3 measurements give 6 statements.
     */
    private void createQueryForEachMeasurement(EventHistoryFilterDTO searchFilter, List<String> queryList, List<String> influxQueryList) {
        for (String strQuery : queryList) {
            for (String measurement : searchFilter.getType()) {
                String updatedQuery = strQuery.replace(TABLE_NAME, getTypeAsString(List.of(measurement)));//replace place holder to actual measurement name.
                influxQueryList.add(updatedQuery);
            }
        }

    }

    /**
     * Replaces function with one aliased aggregate plus subtype per function and field, e.g. last
     * and temp give last("temp") AS "last-temp",subtype.
     */
    private void createAggregateQuery(EventHistoryFilterDTO searchFilter, String influxQLQuery, List<String> queryList) {
        for (AggregateFunction aggregateFunction : searchFilter.getFunctions()) {
            for (String fieldName : searchFilter.getName()) {
                String aggregateEntry = aggregateFunction + AGGREGATE_FUNCTION_DELIMITER + escapeCharacters(fieldName);
                String updatedQuery = influxQLQuery.replace(FUNCTION, aggregateFunction.toString() + "(\"" + escapeCharacters(fieldName) + "\") AS \"" + aggregateEntry + "\",subtype");
                queryList.add(updatedQuery);
            }
        }
    }

    /**
     * Reads per-measurement counts from the aggregate bucket and makes each measurement's limit
     * the sum of its _value counts. calculateOffset runs with the maps as passed in, before they
     * are cleared and refilled. The measurement set becomes the measurements that have counts.
     */
    private void getMeasurementLimitOffset(EventHistoryFilterDTO searchFilter, Set<String> measurementsSet, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, Long totalRecords) {
        List<FluxTable> tables = getCountDetailsFromHistorianAggregate(searchFilter);
        if (searchFilter.getPageNo().intValue() > 0) {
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
     * A missing _value counts as 0, e.g. records 3 and 5 for M give M a limit of 8.
     */
    private static void getLimitPerMeasurement(Map<String, Integer> limitDetails, FluxRecord fluxRecord) {
        //calculating limit per measurement.
        if (limitDetails.containsKey(fluxRecord.getMeasurement())) {
            Integer oldCount = limitDetails.get(fluxRecord.getMeasurement());
            limitDetails.put(fluxRecord.getMeasurement(), oldCount + Integer.parseInt(Objects.toString(fluxRecord.getValueByKey(VALUE), "0")));
        } else {
            limitDetails.put(fluxRecord.getMeasurement(), Integer.parseInt(Objects.toString(fluxRecord.getValueByKey(VALUE), "0")));
        }
    }

    /**
     * The first call copies the limits as offsets; later calls add each measurement's limit to its
     * offset.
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

    /**
     * Builds Flux over the aggregate bucket: per measurement, records between the filter's dates,
     * optionally limited to the measurement's fields and selected subtypes, grouped by
     * measurement, year and month and sorted newest first. Several measurements are joined with
     * union and regrouped into one table; an empty type list returns an empty list with no query.
     */
    @NotNull
    private List<FluxTable> getCountDetailsFromHistorianAggregate(EventHistoryFilterDTO searchFilter) {
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            if (!searchFilter.getType().isEmpty()) {
                String queryName = "q";
                int queryCounter = 1;
                Set<String> queryList = new HashSet<>();
                StringBuilder query = new StringBuilder();
                for (String measurement : searchFilter.getType()) {
                    String varName = queryName + queryCounter++;
                    queryList.add(varName);
                    // Dates go through time(v: ...) so their ISO text becomes Flux time values.
                    StringBuilder queryBuilder = new StringBuilder(varName).append("=").append("from(bucket: \"Historian_Aggregate\")").append("|> range(start: time(v: \"").append(escapeCharacters(String.valueOf(searchFilter.getStartDate()))).append("\"), stop: time(v: \"").append(escapeCharacters(String.valueOf(searchFilter.getEndDate()))).append("\"))").append(START_FILTER).append("r[\"_measurement\"] == \"").append(escapeCharacters(measurement)).append("\"").append(")");
                    // Fields are read from the default bucket's schema, and ENTITY is left out of
                    // the field filter.
                    Map<String, Set<String>> fields = new HashMap<>(getFields(measurement, bucket));
                    fields.get(measurement).remove("ENTITY");
                    // The field filter lists all the measurement's fields and is added only when
                    // names were selected.
                    if (!searchFilter.getName().isEmpty() && !fields.isEmpty() && !fields.get(measurement).isEmpty()) {
                        queryBuilder.append(START_FILTER);
                        fields.get(measurement).forEach(field -> {
                            if (queryBuilder.indexOf("r[\"_field\"]") > -1) {
                                queryBuilder.append(" or ");
                            }
                            queryBuilder.append("r[\"_field\"] == \"").append(escapeCharacters(field)).append("\"");
                        });
                        queryBuilder.append(")");
                    }
                    if (!searchFilter.getSubType().isEmpty()) {
                        queryBuilder.append(START_FILTER);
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
            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
        }
        return Collections.emptyList();
    }

    /**
     * The default bucket is written onto the filter so every later step sees it.
     */
    private void addBucket(EventHistoryFilterDTO searchFilter) {
        if (StringUtils.isBlank(searchFilter.getBucketName())) {
            searchFilter.setBucketName(bucket);
        }
    }

    /**
     * True for one or two functions including first or last, with no last limit and no grouping,
     * e.g. [last] or [first, max]; [max] alone, or [first] with grouping, give false.
     */
    private boolean isRunQueryByField(EventHistoryFilterDTO searchFilter) {
        boolean runQueryByField = false;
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

    /**
     * With last and functions, finds the time span of the newest raw points and narrows the
     * filter's start and end dates to it, so the aggregate covers just those points. Without
     * grouping it always runs; with grouping it is skipped when the only function is first, last
     * or percentile. The raw query uses a clone with functions and grouping cleared.
     */
    private void prepareSearchFilterForAggregateQuery(EventHistoryFilterDTO searchFilter, Map<String, Long> totalCount, Map<String, Integer> limitDetails) {
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
            boolean skipQuery = evaluateSkipQuery(searchFilter);
            if ((ObjectUtils.isNotEmpty(searchFilter.getLast()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isEmpty(searchFilter.getGroupBy())) || (ObjectUtils.isNotEmpty(searchFilter.getLast()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) && !skipQuery) {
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
                result.getResults().forEach(resultItem -> resultItem.getSeries().forEach(series -> {
                    if (!series.getValues().isEmpty()) {
                        // The first cell of each raw row is its time in epoch nanoseconds; the
                        // last row's time becomes the start and the first row's the end, and with
                        // several series the last one processed sets them.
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
            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
        }
    }

    /**
     * True when the single function is first, last or percentile.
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

    /**
     * Sorts in place by event time when date sorting is asked for and the rows carry time.
     */
    private void sortRowByEventTime(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow) {
        if (searchFilter.getSortAttribute() != null && searchFilter.getSortAttribute() == SortAttribute.date && searchFilter.getSortType() != null && includeTimeAndSortByTime(searchFilter)) {
            if (searchFilter.getSortType() == SortType.asc) {
                pivotHistoryRow.sort(Comparator.comparing(PivotHistoryDTO::getEventTime));
            } else {
                pivotHistoryRow.sort(Comparator.comparing(PivotHistoryDTO::getEventTime).reversed());
            }
        }
    }

    /**
     * Turns raw column names into display columns, in order. field$type shows as field unless the
     * plain field is also listed, in which case it is skipped; mean shows as avg, and aggregate
     * aliases become field (function), e.g. max-temp becomes temp (max).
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
                    // mean-temp becomes avg-temp and then temp (avg) when avg is among the
                    // filter's functions.
                    column = column.replace("mean", "avg");
                }
                column = renameAggregateFields(searchFilter, column);
            }
            data.getColumns().add(column);
        }
    }

    /**
     * Strips backslashes, so escaped names from aliases compare equal to the selected names.
     */
    @NotNull
    private static String replaceCharacters(String fieldName) {
        return fieldName.replace("\\", "");
    }

    /**
     * With functions, one aggregate statement per measurement; otherwise the plain select.
     */
    private List<String> getInfluxQLQueryForPivot(EventHistoryFilterDTO searchFilter, SelectQueryImpl selectPivotQuery) {
        List<String> queryList = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(searchFilter.getFunctions())) {
            buildAggregateQuery(searchFilter, selectPivotQuery.buildQueryString().toString(), queryList);
        } else {
            queryList.add(selectPivotQuery.buildQueryString().toString());
        }
        return queryList;
    }

    /**
     * Pivot counterpart of processSearchFilter: for the default bucket missing types come from
     * setMeasurements and missing names from the types' fields, then name$type variants are added;
     * other buckets load measurements and schema.
     */
    private void processSearchFilterForPivotHistory(EventHistoryFilterDTO searchFilter) {
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(searchFilter.getBucketName())) {
            InfluxQLQueryApi influxQLQueryApi = client.getInfluxQLQueryApi();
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
            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
        }
    }

    /**
     * Union of the fields of all listed types, in HashSet order; every type must be a key of the
     * field data types map.
     */
    private void populateFieldsBasedFromType(EventHistoryFilterDTO searchFilter) {
        Set<String> fields = new HashSet<>();
        searchFilter.getType().forEach(type ->
                fields.addAll(searchFilter.getFieldDataTypes().get(type).keySet()));
        searchFilter.setName(new ArrayList<>(fields));
    }

    // Each field gets two consecutive column indexes: one for the value and one for its count.
    private static Map<String, String> createColumnMapForPivotCountGBValue(EventHistoryFilterDTO searchFilter) {
        // Indexes start at 1, e.g. names [a, b] give 1 a, 2 a(count), 3 b, 4 b(count); only the
        // values are used, as column headers.
        Map<String, String> columnMap = new LinkedHashMap<>();
        AtomicInteger index = new AtomicInteger(1);
        if (ObjectUtils.isNotEmpty(searchFilter.getName())) {
            searchFilter.getName().forEach(field -> {
                columnMap.put(String.valueOf(index.getAndIncrement()), field);
                columnMap.put(String.valueOf(index.getAndIncrement()), field + COUNT);
            });
        } else {
            searchFilter.getFieldDataTypes().forEach((ds, fieldDatatype) -> fieldDatatype.keySet().forEach(field -> {
                columnMap.put(String.valueOf(index.getAndIncrement()), field);
                columnMap.put(String.valueOf(index.getAndIncrement()), field + COUNT);
            }));
        }
        return columnMap;
    }

    /**
     * Chooses the pivot total; downloads get none. With last it is the smaller of row count and
     * last. Without functions it is the row count when page size exceeds both it and the counted
     * total, e.g. page size 50, counted 30, rows 30 give 30, else the counted total. With
     * functions it is the row count when ungrouped or for count by value or time, else the counted
     * total.
     */
    private void setTotalRows(EventHistoryFilterDTO searchFilter, List<PivotHistoryDTO> pivotHistoryRow,
                              PivotHistoryTableDTO data, Map<String, Long> totalCount) {

        Long totalRows;
        if (!searchFilter.isDownload()) {
            if (ObjectUtils.isNotEmpty(searchFilter.getLast())) {
                totalRows = pivotHistoryRow.size() < searchFilter.getLast().longValue() ? (long) pivotHistoryRow.size() :
                        searchFilter.getLast().longValue();
            } else if (ObjectUtils.isEmpty(searchFilter.getFunctions())) {
                if ((searchFilter.getPageSize() > totalCount.get(TOTAL_ROWS)) && (searchFilter.getPageSize() > pivotHistoryRow.size())) {
                    totalRows = (long) pivotHistoryRow.size();
                } else {
                    totalRows = totalCount.get(TOTAL_ROWS);
                }
            } else {

                if (ObjectUtils.isEmpty(searchFilter.getGroupBy())) {
                    totalRows = (long) pivotHistoryRow.size();
                } else if (searchFilter.getFunctions().contains(AggregateFunction.count) &&
                        (searchFilter.getGroupBy().contains(GroupBy.ATTRIBUTE_VALUE) || searchFilter.isGroupByTime())) {
                    totalRows = (long) pivotHistoryRow.size();
                } else {
                    totalRows = totalCount.get(TOTAL_ROWS);
                }

            }

            data.setTotalRows(totalRows);
        }
    }

    /**
     * Turns each InfluxQL row into a PivotHistoryDTO keyed by display column. Rows for integral,
     * first or last are folded into an existing row of the same measurement, and subtype, and for
     * first and last the same time, so per-field statements end as one row. columnList gathers
     * every column name once per row.
     */
    private void retrievePivotRecords(InfluxQLQueryResult result, List<String> columnList,
                                      List<PivotHistoryDTO> pivotHistoryRow, EventHistoryFilterDTO searchFilter) {

        for (InfluxQLQueryResult.Result resultItem : result.getResults()) {
            // A new index-to-name map per result block.
            Map<String, String> columnMap = new ConcurrentHashMap<>();

            for (InfluxQLQueryResult.Series series : resultItem.getSeries()) {
                createColumnMapForPivot(columnMap, series);

                for (InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                    Map<String, Object> pivotValues = new LinkedHashMap<>();
                    Object[] recordValues = seriesValue.getValues();
                    String subtype = null;
                    PivotHistoryDTO rowDto = null;
                    Map<Integer, Object> map = new HashMap<>(getRecordsMap(recordValues));

                    populatePivotValues(columnMap, searchFilter, map, pivotValues);

                    if(seriesValue.getValueByKey(SUBTYPE) != null) {
                        subtype = seriesValue.getValueByKey(SUBTYPE).toString();
                    }
                    else if(ObjectUtils.isNotEmpty(series.getTags()))
                    {
                        subtype = series.getTags().get(SUBTYPE);
                    }

                    // Reads as (rows exist and functions without grouping) or runQueryByField.
                    if (ObjectUtils.isNotEmpty(pivotHistoryRow) && searchFilter.getFunctions() != null &&
                            !searchFilter.getFunctions().isEmpty() && ObjectUtils.isEmpty(searchFilter.getGroupBy()) || searchFilter.isRunQueryByField()) {
                        for (AggregateFunction aggregate : searchFilter.getFunctions()) {
                            if (aggregate.equals(AggregateFunction.integral) ||
                                    aggregate.equals(AggregateFunction.last) ||
                                    aggregate.equals(AggregateFunction.first)) {
                                // A blank subtype takes the first row of the measurement.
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

                                        // The row's time, to match the date label stored on the
                                        // row.
                                        String time = getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS).toString();
                                        rowDto = pivotHistoryRow.stream().filter(pivotHistoryDTO -> pivotHistoryDTO.getDsName().equals(series.getName()) &&
                                                        pivotHistoryDTO.getTag().equalsIgnoreCase(finalSubtype) &&
                                                        pivotHistoryDTO.getDateTime().equals(time))
                                                .findFirst()
                                                .orElse(null);

                                    }
                                }

                                if (rowDto != null) {
                                    Map<String, Object> integralValueMap = new HashMap<>(pivotValues.entrySet().stream()
                                            .filter(entry -> entry.getKey().contains("integral") || entry.getKey().contains("last") || entry.getKey().contains("first"))
                                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                                    Map<String, Object> keyValues = rowDto.getKeyValues();
                                    // integral values overwrite; for first and last a value only
                                    // fills a key that is missing or empty, so the first non-empty
                                    // value found is kept.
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
                        if (!pivotValues.isEmpty()) {
                            // Time is set only when it applies to the query.
                            if (includeTimeAndSortByTime(searchFilter)) {
                                LocalDateTime eventTime = getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS);
                                if (eventTime != null) {
                                    rowDto.setEventTime(eventTime);
                                    if (ObjectUtils.isNotEmpty(searchFilter.getFunctions()) && ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
                                        if (searchFilter.isGroupByMonth() || searchFilter.isGroupByYear()) {
                                            rowDto.setDateTime(extractGroupByMonthAndYear(seriesValue, series, searchFilter));
                                        } else if (searchFilter.isGroupByTime()) {
                                            rowDto.setDateTime(extractDateTime(searchFilter, eventTime).replace("T", " "));
                                        }
                                    } else {
                                        // Without grouping the label keeps its ISO T.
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

                    // Column names are added once per row, duplicates included.
                    columnList.addAll(columnMap.values());
                }

            }
        }
    }

    /**
     * Caches the event time's toString and then applies the time-group label.
     */
    private String extractDateTime(EventHistoryFilterDTO searchFilter, LocalDateTime eventTime) {

        String dateString = (String) eventTimeStringMap.getIfPresent(eventTime);
        if (dateString == null) {

            dateString = eventTime.toString();
            eventTimeStringMap.put(eventTime, dateString);
        }

        return extractDateTime(searchFilter, eventTime, dateString);
    }

    /**
     * Labels a time by each time group-by entry in turn, each overwriting the last. BY_YEAR gives
     * the year, BY_MONTH year-month without padding, BY_DAY the date part; BY_HOUR, BY_MINUTE and
     * BY_SECOND round a time off the boundary up to the next one, e.g. 10:15 under BY_HOUR is
     * labelled hour 11 while 10:00 stays 10.
     */
    private String extractDateTime(EventHistoryFilterDTO searchFilter, LocalDateTime eventTime, String dateString) {
        for (GroupBy groupby : searchFilter.getGroupBy()) {
            if (groupby.isTimeGroup()) {

                switch (groupby) {
                    case BY_YEAR:
                        dateString = String.valueOf(eventTime.getYear());
                        break;
                    case BY_MONTH:
                        dateString = eventTime.getYear() + "-" + eventTime.getMonthValue();
                        break;
                    case BY_DAY:
                        String[] timeArray = dateString.split("T");
                        if (timeArray.length > 1) {
                            dateString = timeArray[0];
                        }
                        break;
                    case BY_HOUR:
                        dateString = (String) eventTimeHourMap.getIfPresent(eventTime);
                        if (dateString == null) {
                            int minute = eventTime.getMinute();
                            int second = eventTime.getSecond();
                            int nano = eventTime.getNano();


                            LocalDateTime eventTimeTruncated;
                            if (minute > 0 || second > 0 || nano > 0) {
                                eventTimeTruncated = eventTime.truncatedTo(ChronoUnit.HOURS).plusHours(1);

                            } else {
                                eventTimeTruncated = eventTime.truncatedTo(ChronoUnit.HOURS);
                            }

                            // Cutting the ISO text at the first colon leaves the date and hour,
                            // ending in T and the hour.
                            String[] hourParts = eventTimeTruncated.toString().split(":");

                            if (hourParts.length > 1) {
                                dateString = hourParts[0];
                                eventTimeHourMap.put(eventTime, dateString);
                            }

                        }
                        break;
                    case BY_MINUTE:
                        dateString = (String) eventTimeMinuteMap.getIfPresent(eventTime);
                        if (dateString == null) {
                            int second = eventTime.getSecond();
                            int nano = eventTime.getNano();


                            // e.g. 10:15:30 becomes 10:16 and 10:15:00 stays 10:15.
                            if (second > 0 || nano > 0) {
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

    /**
     * Copies one row's cells into pivotValues under display names: time, subtype and created_by
     * are left out, mean becomes avg, a String, Number or Boolean suffix is dropped so type
     * variants share one key, and aliases are renamed. Count values for a key already present are
     * added, e.g. count-a$string 2 then count-a$number 5 give a (count) 7.
     */
    private void populatePivotValues(Map<String, String> columnMap, EventHistoryFilterDTO searchFilter, Map<Integer, Object> map,
                                     Map<String, Object> pivotValues) {
        for (Map.Entry<Integer, Object> entry : map.entrySet()) {

            Integer pivotKey = entry.getKey();
            Object pivotValue = entry.getValue();
            String columnName = columnMap.get(String.valueOf(pivotKey));
            if (StringUtils.isNotBlank(columnName) && !(columnName.equals(SUBTYPE) || columnName.equals(CREATED_BY) || columnName.equals("time"))) {
                if (columnName.contains("mean")) {
                    columnName = columnName.replace("mean", "avg");
                }
                String[] columnWithDataTypeArray = (String[]) columnWithDataTypeMap.getIfPresent(columnName);
                if (columnWithDataTypeArray == null) {
                    columnWithDataTypeArray = columnName.split(getFieldNameDelimiters());

                    columnWithDataTypeMap.put(columnName, columnWithDataTypeArray);
                }
                if (columnWithDataTypeArray.length > 1 && (columnWithDataTypeArray[1].equalsIgnoreCase("String") ||
                        columnWithDataTypeArray[1].equalsIgnoreCase("Number") ||
                        columnWithDataTypeArray[1].equalsIgnoreCase("Boolean"))) {
                    columnName = columnWithDataTypeArray[0];
                }

                // Both sides together mean any functions are present.
                if ((ObjectUtils.isNotEmpty(searchFilter.getFunctions())) &&
                        (ObjectUtils.isNotEmpty(searchFilter.getGroupBy()))
                        ||
                        (ObjectUtils.isNotEmpty(searchFilter.getFunctions())) && (
                                ObjectUtils.isEmpty(searchFilter.getGroupBy()))) {
                    if (ObjectUtils.isNotEmpty(pivotValue) && ObjectUtils.isNotEmpty(pivotValues)) {
                        String updatedColumn = renameAggregateFields(searchFilter, columnName);
                        Long value = null;
                        if (pivotValues.containsKey(updatedColumn) && columnName.contains(AggregateFunction.count.toString())) {
                            value = Long.parseLong(pivotValues.get(updatedColumn).toString());
                        }
                        if (ObjectUtils.isNotEmpty(value) && (columnName.contains(AggregateFunction.count.toString()))) {
                            pivotValue = value + Long.parseLong(pivotValue.toString());
                            pivotValue = String.valueOf(pivotValue);
                        }
                    }
                    // With functions even an empty cell is stored, so the column exists in the
                    // row.
                    pivotValues.put(renameAggregateFields(searchFilter, columnName), processNumericValueUpto8digit(pivotValue));
                } else if (ObjectUtils.isNotEmpty(pivotValue)) {
                    pivotValues.put(renameAggregateFields(searchFilter, columnName), processNumericValueUpto8digit(pivotValue));
                }
            }
        }
    }

    /**
     * Turns numeric text into numbers: decimals with more than 8 places are rounded half up to 8
     * with trailing zeros stripped, e.g. 1.123456789 gives 1.12345679; shorter decimals become
     * doubles, e.g. 2.50 gives 2.5; whole numbers become longs. Other text is returned unchanged.
     * The value must be text.
     */
    private static Object processNumericValueUpto8digit(Object value) {
        String valueString = (String) value;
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
        } else if (integerPattern.matcher(valueString).matches()) {
            try {
                value = Long.parseLong(valueString);
            } catch (NumberFormatException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return value;
    }

    /**
     * Adds index-to-name entries for this series' columns except subtype, created_by and time, so
     * those are never shown; entries from earlier series in the block stay.
     */
    private static void createColumnMapForPivot(Map<String, String> targetColumnMap, InfluxQLQueryResult.Series series) {
        series.getColumns().forEach((key, value) -> {
            if (!(String.valueOf(key).equals(SUBTYPE) || String.valueOf(key).equals(CREATED_BY) || String.valueOf(key).equals("time"))) {
                targetColumnMap.put(String.valueOf(value), key);
            }
        });
    }

    /**
     * Builds the SELECT for the filter's measurements: without functions, the quoted selected
     * fields plus subtype, and MONTH and YEAR for month or year grouping, or every column when no
     * names; with functions, the function placeholder. Then where, group-by and time ordering are
     * added.
     */
    private SelectQueryImpl queryBuilderForQueryQL(EventHistoryFilterDTO searchFilter, boolean skipPagination,
                                                   Map<String, Integer> limitDetails,
                                                   Map<String, Integer> offsetDetails, Long totalCount) {

        SelectQueryImpl selectQuery;
        String typeSelectors = getTypeAsString(searchFilter.getType());
        if (ObjectUtils.isEmpty(searchFilter.getFunctions())) {
            if (ObjectUtils.isNotEmpty(searchFilter.getName())) {
                List<String> selectedColumns = new ArrayList<>(searchFilter.getName());
                selectedColumns.add(SUBTYPE);
                if (searchFilter.isGroupByMonth() || searchFilter.isGroupByYear()) {
                    selectedColumns.add(MONTH);
                    selectedColumns.add(YEAR);
                }

                ListIterator<String> it = selectedColumns.listIterator();
                while (it.hasNext()) {
                    // Each entry is escaped and wrapped in double quotes, e.g. a becomes "a".
                    it.set("\"" + escapeCharacters(it.next()) + "\"");
                }
                selectQuery = BuiltQuery.QueryBuilder.select(selectedColumns.toArray(String[]::new)).from(searchFilter.getBucketName(),
                        typeSelectors);
            } else {
                selectQuery = BuiltQuery.QueryBuilder.select().from(searchFilter.getBucketName(),
                        typeSelectors);
            }
        } else {
            selectQuery = BuiltQuery.QueryBuilder.select(FUNCTION).from(searchFilter.getBucketName(),
                    typeSelectors);
        }

        buildWhereClause(searchFilter, selectQuery, false, skipPagination,
                limitDetails, offsetDetails, totalCount);

        // Reads as functions or (pivoting with grouping).
        if ((ObjectUtils.isNotEmpty(searchFilter.getFunctions())) || searchFilter.isPivoting() &&
                ObjectUtils.isNotEmpty(searchFilter.getGroupBy())) {
            buildGroupByQueries(searchFilter, selectQuery);
        }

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
     * Joins escaped, quoted names with commas, e.g. [A, B] give "A","B"; an empty list gives an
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

    /**
     * Adds GROUP BY entries: time(1s) up to time(1d) for time buckets, the MONTH and YEAR tags for
     * month and year, and subtype when grouping by it or when subtypes are filtered with
     * functions. Subtype is added once at the end if no time entry carried it.
     */
    private void buildGroupByQueries(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        boolean addSubtype = ObjectUtils.isNotEmpty(searchFilter.getSubType()) && ObjectUtils.isNotEmpty(searchFilter.getFunctions())
                || searchFilter.getGroupBy() != null && searchFilter.getGroupBy().contains(GroupBy.SUBTYPE);
        boolean subTypeGrpAdded = false;

        if (searchFilter.getGroupBy() != null && !searchFilter.getGroupBy().isEmpty()) {
            for (GroupBy groupBy : searchFilter.getGroupBy()) {
                switch (groupBy) {
                    case BY_SECOND -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "s"), SUBTYPE);
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "s"));
                        }
                    }
                    case BY_MINUTE -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "m"), SUBTYPE);
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "m"));
                        }
                    }
                    case BY_HOUR -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "h"), SUBTYPE);
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "h"));
                        }
                    }
                    case BY_DAY -> {
                        if (addSubtype) {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "d"), SUBTYPE);
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(BuiltQuery.QueryBuilder.time(1L, "d"));
                        }
                    }
                    case BY_MONTH -> {
                        if (addSubtype) {
                            selectQuery.groupBy(MONTH, YEAR, SUBTYPE);
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(MONTH, YEAR);
                        }
                    }
                    case BY_YEAR -> {
                        if (addSubtype) {
                            selectQuery.groupBy(YEAR, SUBTYPE);
                            subTypeGrpAdded = true;
                        } else {
                            selectQuery.groupBy(YEAR);
                        }
                    }
                    default -> {
                    }
                }
            }
        }
        if (addSubtype && !subTypeGrpAdded) {
            selectQuery.groupBy(SUBTYPE);
        }
    }

    /**
     * Expands the template once per measurement with that measurement's aggregate select list.
     */
    private void buildAggregateQuery(@NotNull EventHistoryFilterDTO searchFilter, String countQuery, @NotNull List<String> queryList) {
        String database = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
        for (String type : searchFilter.getType()) {
            buildAggregateQueryForMeasurement(searchFilter, countQuery, queryList, type, database);
        }
    }

    /**
     * For plain pivot counts: when the selected names cover every known field except Note, one
     * count of ENTITY counts whole records, since publishDataToInflux writes ENTITY on every
     * point; otherwise fields are counted one by one.
     */
    private void buildAggregateQueryForTotalCount(@NotNull EventHistoryFilterDTO searchFilter, String countQuery, @NotNull List<String> queryList) {
        String countFn = "count(\"ENTITY\") AS \"count-ENTITY\"";
        for (String type : searchFilter.getType()) {
            Map<String, String> fieldMap = new HashMap<>();

            if (searchFilter.getFieldDataTypes().get(type) != null) {
                fieldMap.putAll(searchFilter.getFieldDataTypes().get(type));
            }
            Set<String> knownFields = new HashSet<>(fieldMap.keySet());
            knownFields.remove(NOTE);

            Set<String> names = new HashSet<>(searchFilter.getName());

            if (names.containsAll(knownFields)) {
                // e.g. fields {a, b, Note} with names [a, b] give count("ENTITY") AS
                // "count-ENTITY" from "M".
                String updatedQuery = countQuery.replace("dsName", getTypeAsString(List.of(type)));
                updatedQuery = updatedQuery.replace(FUNCTION, countFn);
                queryList.add(updatedQuery);
            } else{
                String database = StringUtils.isBlank(searchFilter.getBucketName()) ? bucket : searchFilter.getBucketName();
                buildAggregateQueryForMeasurement(searchFilter, countQuery, queryList, type, database);
            }
        }
    }

    /**
     * Builds the aggregate list for one measurement and fills the dsName and function
     * placeholders. Field types come from the filter, with blank types and a missing map filled
     * from the schema, and the filter's map is updated. Each function applies to each selected
     * field whose type allows it; avg is sent as mean, and a field without a type gets only count.
     */
    private void buildAggregateQueryForMeasurement(@NotNull EventHistoryFilterDTO searchFilter, String countQuery, @NotNull List<String> queryList, String type, String database) {
        Map<String, String> fieldWithDataTypeMap = getFieldsWithDatatype(type, database);
        Map<String, String> fieldDataType = searchFilter.getFieldDataTypes().get(type);

        StringBuilder aggregateQueryBuilder = new StringBuilder();
        if (ObjectUtils.isNotEmpty(fieldWithDataTypeMap)) {
            if (fieldDataType == null) {
                fieldDataType = fieldWithDataTypeMap;
                searchFilter.getFieldDataTypes().put(type, fieldDataType);
            } else {
                for (Map.Entry<String, String> entry : fieldDataType.entrySet()) {
                    if (StringUtils.isBlank(entry.getValue()) && fieldWithDataTypeMap.containsKey(entry.getKey())) {
                        fieldDataType.put(entry.getKey(), fieldWithDataTypeMap.get(entry.getKey()));
                    }
                }
                searchFilter.getFieldDataTypes().put(type, fieldDataType);
            }

            for (AggregateFunction aggregateFunction : searchFilter.getFunctions()) {
                if(ObjectUtils.isNotEmpty(searchFilter.getName())) {
                    for (Map.Entry<String, String> entry : fieldDataType.entrySet()) {
                        String field = entry.getKey();
                        String dataType = entry.getValue();
                        if (searchFilter.getName().contains(field)) {
                            if (StringUtils.isNotBlank(dataType) && isApplicableAggregateFunction(aggregateFunction, dataType)) {
                                if (aggregateFunction == AggregateFunction.avg) {
                                    //For avg aggregate function, we need to apply mean function in influx-db
                                    aggregateFunction = AggregateFunction.mean;
                                }
                                String aggregateEntry = aggregateFunction + AGGREGATE_FUNCTION_DELIMITER + escapeCharacters(field);
                                getAggregateQueryWithColumnName(searchFilter, aggregateFunction, aggregateQueryBuilder, field, aggregateEntry);
                            } else if(StringUtils.isBlank(dataType) && aggregateFunction == AggregateFunction.count){
                                String aggregateEntry = aggregateFunction.toString() + AGGREGATE_FUNCTION_DELIMITER + escapeCharacters(field);
                                getAggregateQueryWithColumnName(searchFilter, aggregateFunction, aggregateQueryBuilder, field, aggregateEntry);
                            }
                        }
                    }
                }
            }
        }

        // No applicable field means no statement for this measurement.
        if (!aggregateQueryBuilder.isEmpty()) {
            // Drops the comma left after the last entry.
            aggregateQueryBuilder.deleteCharAt(aggregateQueryBuilder.length() - 1);
            String updatedQuery = countQuery.replace("dsName", getTypeAsString(List.of(type)));
            updatedQuery = updatedQuery.replace(FUNCTION, aggregateQueryBuilder.toString());

            queryList.add(updatedQuery);
        }
    }

    /**
     * top and bottom take the filter's data size as N, percentile takes the filter's nth
     * percentile, e.g. percentile("a",95) AS "percentile-a"; every entry ends with a comma.
     */
    private void getAggregateQueryWithColumnName(@NotNull EventHistoryFilterDTO searchFilter, @NotNull AggregateFunction aggregateFunction, @NotNull StringBuilder sb, String name, String aggregateEntry) {
        if (aggregateFunction == AggregateFunction.top || aggregateFunction == AggregateFunction.bottom) {
            sb.append(aggregateFunction)
                    .append("(\"").append(escapeCharacters(name)).append("\"")
                    .append(",")
                    .append(searchFilter.getDataSize())
                    .append(")").append(" AS ").append("\"").append(aggregateEntry).append("\",");
        } else if (aggregateFunction == AggregateFunction.percentile) {
            sb.append(aggregateFunction)
                    .append("(\"").append(escapeCharacters(name)).append("\"")
                    .append(",")
                    .append(searchFilter.getNthPercentile())
                    .append(")").append(" AS ").append("\"").append(aggregateEntry).append("\",");
        } else {
            sb.append(aggregateFunction).append("(\"").append(escapeCharacters(name)).append("\")").append(" AS ").append("\"").append(aggregateEntry).append("\",");
        }
    }

    /**
     * String fields allow only count, distinct, mode, first and last; any other non-blank type
     * allows every function.
     */
    private boolean isApplicableAggregateFunction(@NotNull AggregateFunction aggregateFunction, String fieldType) {
        if ("string".equalsIgnoreCase(fieldType)) {
            return aggregateFunction == AggregateFunction.count || aggregateFunction == AggregateFunction.distinct
                    || aggregateFunction == AggregateFunction.mode || aggregateFunction == AggregateFunction.first || aggregateFunction == AggregateFunction.last;
        } else {
            return StringUtils.isNotBlank(fieldType);
        }
    }

    private void buildWhereClause(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery, boolean getRecordsCount,
                                  boolean skipPagination, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, Long totalCount) {
        // Order matters: filter conditions go in first, in parentheses, so that subtype clauses
        // attach to all of them with AND. The time range follows.
        if (StringUtils.isNotBlank(searchFilter.getFilter())) {
            processFilterByValueConditions(searchFilter, selectQuery);
            // The value-filter clauses are moved into one nested group so the later AND clauses
            // apply to all of them.
            List<ConjunctionClause> filterClauses = new ArrayList<>(selectQuery.where().getClauses());
            selectQuery.where().getClauses().clear();
            if (!filterClauses.isEmpty()) {
                selectQuery.where().and(new NestedClause(filterClauses));
            }
        }
        appendConditionForSubtypes(searchFilter, selectQuery);
        if (StringUtils.isNotBlank(searchFilter.getStartDate()) && StringUtils.isNotBlank(searchFilter.getEndDate())) {
            // Equal dates give only a lower time bound.
            if (searchFilter.getStartDate().equals(searchFilter.getEndDate())) {
                selectQuery.where(BuiltQuery.QueryBuilder.gte("time", searchFilter.getStartDate()));
            } else {
                selectQuery.where(BuiltQuery.QueryBuilder.gte("time", searchFilter.getStartDate())).and(BuiltQuery.QueryBuilder.lte("time", searchFilter.getEndDate()));
            }
        }
        // Pivot queries, other than counts and downloads, get limits from addRecordLimitToQuery;
        // downloads with last but no full date range get LIMIT last.
        if (searchFilter.isPivoting() && !getRecordsCount && !searchFilter.isDownload()) {
            addRecordLimitToQuery(searchFilter, selectQuery, skipPagination, limitDetails, offsetDetails, totalCount);
        } else if (searchFilter.isDownload() && searchFilter.getLast() != null && (StringUtils.isBlank(searchFilter.getStartDate()) ||
                StringUtils.isBlank(searchFilter.getEndDate()))) {
            selectQuery.where().limit(searchFilter.getLast().intValue());
        }
        if (searchFilter.isGroupByMonth() || searchFilter.isGroupByYear()) {
            buildGroupMonthAndYearQuery(searchFilter, selectQuery);
        }

        if (isGroupByDay(searchFilter)) {
            // Day grouping runs in the JVM zone through tz(), so day windows follow local
            // midnight.
            selectQuery.tz(ZoneId.systemDefault().getId());
        }
    }

    private void buildGroupMonthAndYearQuery(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        // Equal dates leave the range open at the end (see buildWhereClause), so no month or year
        // is matched then.
        if (StringUtils.isNotBlank(searchFilter.getStartDate()) && StringUtils.isNotBlank(searchFilter.getEndDate())
                && !searchFilter.getStartDate().equals(searchFilter.getEndDate())) {
            // Years and months are taken in the DateTimeUtils zone.
            ZonedDateTime startDate = ZonedDateTime.ofInstant(Instant.parse(DateTimeUtils.getParsedDateTime(searchFilter.getStartDate())), DateTimeUtils.ZONE_ID);
            ZonedDateTime endDate = ZonedDateTime.ofInstant(Instant.parse(DateTimeUtils.getParsedDateTime(searchFilter.getEndDate())), DateTimeUtils.ZONE_ID);
            String bucketName = StringUtils.isNotBlank(searchFilter.getBucketName()) ? searchFilter.getBucketName() : bucket;
            int startYear = startDate.getYear();
            int endYear = endDate.getYear();
            int startMonth = startDate.getMonthValue();
            int endMonth = endDate.getMonthValue();
            if (searchFilter.isGroupByMonth()) {
                // The same month of the same year on both ends adds only a MONTH match, AND-ed onto
                // the rest, e.g. 2023-03-01 to 2023-03-20 gives MONTH = '3'.
                if (startMonth == endMonth && startYear == endYear) {
                    Clause clause = BuiltQuery.QueryBuilder.eq(MONTH, escapeCharacters(String.valueOf(startMonth)));
                    selectQuery.where().and(clause);
                } else {
                    // A TreeSet sorts the tag values and removes duplicates.
                    Set<String> tags = new TreeSet<>();
                    for (String measurement : searchFilter.getType()) {
                        // The MONTH values come from the tags stored for all measurements, not
                        // from the months inside the date range.
                        tags.addAll(getTags(measurement, bucketName, MONTH));
                    }

                    List<Clause> monthClauses = new ArrayList<>();
                    for (String tag : tags) {
                        Clause clause = BuiltQuery.QueryBuilder.eq(MONTH, escapeCharacters(tag));
                        monthClauses.add(clause);
                    }
                    if (ObjectUtils.isNotEmpty(monthClauses)) {
                        List<ConjunctionClause> monthConjunctionClause = getConjunctionClauses("OR", monthClauses);
                        selectQuery.where().and(new NestedClause(monthConjunctionClause));
                    }

                    addYearClause(selectQuery, startYear, endYear);
                }
            } else if (searchFilter.isGroupByYear()) {
                addYearClause(selectQuery, startYear, endYear);
            }
        }
    }

    /**
     * One year gives a single equality test.
     */
    private void addYearClause(SelectQueryImpl selectQuery, int startYear, int endYear) {
        if (isSameYear(startYear, endYear)) {
            selectQuery.where().and(BuiltQuery.QueryBuilder.eq(YEAR, escapeCharacters(String.valueOf(startYear))));
        } else {
            // Every year from start to end is matched; the years are nested and AND-ed, so they
            // narrow the rest.
            List<Clause> yearClauses = new ArrayList<>();
            // e.g. an end year two after the start year gives three OR-ed equality tests.
            for (int year = startYear; year <= endYear; year++) {
                yearClauses.add(BuiltQuery.QueryBuilder.eq(YEAR, escapeCharacters(String.valueOf(year))));
            }
            List<ConjunctionClause> yearConjunctionClause = getConjunctionClauses("OR", yearClauses);
            selectQuery.where().and(new NestedClause(yearConjunctionClause));
        }
    }

    /**
     * True when both years are equal.
     */
    private boolean isSameYear(int startYear, int endYear) {
        return startYear == endYear;
    }

    /**
     * Adds LIMIT, and OFFSET, for pivot pages. limitCount is last when skipping pagination, the
     * measurement's own limit for a single measurement, and 1 otherwise. OFFSET is used on later
     * pages without last, or when several measurements together hold fewer rows than a page, and
     * only for a single measurement with a known offset.
     */
    private void addRecordLimitToQuery(EventHistoryFilterDTO searchFilter, SelectQueryImpl selectQuery,
                                       boolean skipPagination, Map<String, Integer> limitDetails, Map<String, Integer> offsetDetails, Long totalCount) {
        if (limitDetails != null && !limitDetails.isEmpty()) {
            int limitCount = 1;
            if (skipPagination) {
                limitCount = searchFilter.getLast().intValue();
            } else if (searchFilter.getType().size() == 1) {
                String measurementName = searchFilter.getType().get(0);

                limitCount = limitDetails.get(measurementName);
            }

            if ((searchFilter.getPageNo() != 0 && searchFilter.getLast() == null) || (searchFilter.getTotalDSSize() > 1 && (searchFilter.getPageSize() > totalCount))) {
                if (offsetDetails != null && !offsetDetails.isEmpty() && searchFilter.getType().size() == 1) {
                    selectQuery.where().limit(limitCount, offsetDetails.get(searchFilter.getType().get(0)));
                }
            } else {
                selectQuery.where().limit(limitCount);
            }
        }
    }

    private void appendConditionForSubtypes(@NotNull EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        if (ObjectUtils.isNotEmpty(searchFilter.getSubType())) {
            List<Clause> subtypeClauses = new ArrayList<>();
            for (String subType : searchFilter.getSubType()) {
                // e.g. subtypes x and y become subtype = 'x' OR subtype = 'y' inside the group.
                subtypeClauses.add(BuiltQuery.QueryBuilder.eq(SUBTYPE, escapeCharacters(subType)));
            }
            // The subtypes are OR-ed inside parentheses and AND-ed onto the filter conditions, so
            // every subtype is held to the filter and the time range.
            selectQuery.where().and(new NestedClause(getConjunctionClauses("OR", subtypeClauses)));
        }
    }

    private void processFilterByValueConditions(EventHistoryFilterDTO searchFilter, @NotNull SelectQueryImpl selectQuery) {
        // The filter is JSON with a logic object whose keys, and or or, map to condition arrays;
        // without logic no clause is added. Text that is not JSON throws JSONException.
        JSONObject filterByValue = new JSONObject(searchFilter.getFilter());

        JSONObject filterJson = filterByValue.has("logic") ? filterByValue.getJSONObject("logic") : null;
        if (ObjectUtils.isNotEmpty(filterJson)) {
            buildNestedConditions(filterJson, selectQuery);
        }
    }

    private void buildNestedConditions(JSONObject filterJson, SelectQueryImpl selectQuery) {
        // Only array values are handled; arrays holding nested and or or groups go to
        // buildFieldConditions, flat arrays to buildIndividualConditions.
        Iterator<String> keys = filterJson.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (filterJson.get(key) instanceof JSONArray) {
                JSONArray filterArray = filterJson.getJSONArray(key);

                // Check if there are 'or' or 'and' conditions within the array
                boolean groupOperators = containsGroupOperators(filterArray);

                if (groupOperators) {
                    buildFieldConditions(filterArray, selectQuery, key);
                } else {
                    buildIndividualConditions(filterArray, key, selectQuery);
                }
            }
        }
    }

  /**
   * Each item must be a JSON object, else getJSONObject throws.
   */
  private boolean containsGroupOperators(@NotNull JSONArray filterArray) {
    for (int i = 0; i < filterArray.length(); i++) {
      JSONObject item = filterArray.getJSONObject(i);
      if (item.has("or") || item.has("and")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each item maps an operator to a pair of a var object naming the field and a value, e.g. > with
   * temp and 10 gives "temp" > 10, joined by the outer key.
   */
  private void buildIndividualConditions(JSONArray filterArray, String key, SelectQueryImpl selectQuery) {
    for (int i = 0; i < filterArray.length(); i++) {
      JSONObject filter = filterArray.getJSONObject(i);
      for (String operator : filter.keySet()) {
        String fieldName;
        Object value;
        try {
          JSONArray json = filter.getJSONArray(operator);
          fieldName = "\"" + escapeCharacters(json.getJSONObject(0).getString("var")) + "\"";
          value = json.get(1);
        } catch (Exception e) {
          LOG.error("Exception occurred while building query conditions: {}", e.getMessage(), e);
          throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
        }
        handleConditions(selectQuery, operator, key, fieldName, value);
      }
    }
  }

  /**
   * A nested group becomes one parenthesized set of clauses joined by its own operator and
   * attached with the outer key, e.g. and over an or of a = 1 and b = 2 gives AND ("a" = 1 OR "b"
   * = 2); plain conditions are added one by one.
   */
  private void buildFieldConditions(JSONArray filterArray, SelectQueryImpl selectQuery, String key) {
    for (int i = 0; i < filterArray.length(); i++) {
      JSONObject filter = filterArray.getJSONObject(i);
      for (String operator : filter.keySet()) {

        List<Clause> fieldNameValues = new ArrayList<>();
        List<ConjunctionClause> conjunctionClauses = new ArrayList<>();

        if ("or".equals(operator) || "and".equals(operator)) {
          // Build nested conditions for "or" and "and" groups
          fieldNameValues.addAll(getClauses(operator, filter));
          conjunctionClauses.addAll(getConjunctionClauses(operator, fieldNameValues));

          if ("and".equals(key)) {
            selectQuery.where().and(new NestedClause(conjunctionClauses));
          } else {
            selectQuery.where().or(new NestedClause(conjunctionClauses));
          }
        } else {
          // Handle non-group operators
          addWhereClauseToQuery(selectQuery, key, filter);
        }
      }
    }
  }

  @NotNull
  private List<Clause> getClauses(String operator, @NotNull JSONObject filter) {
    // Unknown operators add no clause, since buildClause ignores them; this path has no case for !
    // or !!.
    List<Clause> fieldNameValues = new ArrayList<>();
    JSONArray jsonArray = filter.getJSONArray(operator);
    for (int j = 0; j < jsonArray.length(); j++) {
      JSONObject condition = jsonArray.getJSONObject(j);
      for (String conditionOperator : condition.keySet()) {
        // This lookup sits outside the try, so a non-array value here throws the JSON error
        // itself.
        JSONArray json = condition.getJSONArray(conditionOperator);
        try {
          String fieldName = "\"" + escapeCharacters(json.getJSONObject(0).getString("var")) + "\"";
          Object value = json.get(1);
          // Build the clause
          buildClause(fieldNameValues, conditionOperator, fieldName, value);
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
          throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
        }
      }
    }
    return fieldNameValues;
  }

    /**
     * This method adds filters from UI into influx new query
     *
     * @param selectQuery select query
     * @param key         key
     * @param filter      filter
     */
    private void addWhereClauseToQuery(SelectQueryImpl selectQuery, String key, JSONObject filter) {
        for (String operator : filter.keySet()) {
            // This lookup sits outside the try, so a value that is not an array throws
            // JSONException unwrapped.
            JSONArray json = filter.getJSONArray(operator);
            try {
                String fieldName = "\"" + escapeCharacters(json.getJSONObject(0).getString("var")) + "\"";
                Object value = json.get(1);
                handleConditions(selectQuery, operator, key, fieldName, value);
            } catch (Exception e) {
                LOG.error("Exception occurred while adding where clause to query: {}", e.getMessage(), e);
                throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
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
        // Wraps each clause so its join writes OR for or in any case and AND for anything else.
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
        // startsWith and endsWith wrap the value in a regex, e.g. abc gives /^abc/ and /abc$/; in
        // becomes a contains test on the value as text.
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
        // Same operators as buildClause plus ! (equal to a single space) and !! (not equal to a
        // single space). A key other than and or or adds no clause.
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
        // Lists the bucket names of the configured organization through a client opened without a
        // bucket; errors are logged and give an empty list.
        List<String> bucketList = new ArrayList<>();
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(null)) {
            List<Bucket> buckets = client.getBucketsApi().findBucketsByOrgName(bipInfluxDBClientService.getOrg());
            buckets.forEach(foundBucket -> bucketList.add(foundBucket.getName()));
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
        // For each bucket, lists the measurements carrying the configured created_by value and
        // makes one FilterDTO each with field types and subtype values. Any failure stops the
        // whole call with a RuntimeException.
        List<FilterDTO> filterDTOList = new ArrayList<>();
        for (String bucketName : bucketList) {
            List<String> measurements = new ArrayList<>();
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
            List<String> tags = new ArrayList<>(getTags(measurement, database, SUBTYPE));
            // eventType is set only when the measurement has fields.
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
     * @param bucketName     bucket name
     * @param influxQLQueryApi influx query api
     */
    private void getMeasurementList(List<String> measurements, String bucketName, InfluxQLQueryApi influxQLQueryApi) {
        // SHOW MEASUREMENTS ON the target bucket, limited to the configured created_by value; the
        // request's database is always the default bucket while ON names the target. Each row is
        // one measurement, its cells joined with a comma and space.
        InfluxQLQueryResult result = influxQLQueryApi
            .query(new InfluxQLQuery(
                "SHOW MEASUREMENTS ON \"" + escapeCharacters(StringUtils.isNotBlank(bucketName) ? bucketName : bucket) + "\" WHERE created_by='" + userCreatedMeasurement + "'", bucket));
        if (ObjectUtils.isNotEmpty(result)) {
            result.getResults().forEach(resultItem -> {
                for (InfluxQLQueryResult.Series series : resultItem.getSeries()) {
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
        // Cached per measurement name only, so equally named measurements in two buckets share one
        // entry. An empty cached map counts as a miss.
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
                result.getResults().forEach(resultItem -> {
                    for (InfluxQLQueryResult.Series series : resultItem.getSeries()) {
                        for (InfluxQLQueryResult.Series.Record seriesValue : series.getValues()) {
                            // SHOW FIELD KEYS gives fieldKey and fieldType; float is reported as
                            // number to match the write types, other types keep their names.
                            fieldWithDataTypeMap.put(seriesValue.getValueByKey("fieldKey").toString(),
                                seriesValue.getValueByKey("fieldType").toString().equals("float") ? "number" : seriesValue.getValueByKey("fieldType").toString());
                        }
                    }
                });
            }
            // The result is cached even when empty; an empty entry is ignored on the next lookup.
            fieldsCache.put(measurement, fieldWithDataTypeMap);
            return fieldWithDataTypeMap;
        } catch (Exception e) {
            LOG.error("Exception occurred while getting fields with data-type: {}", e.getMessage(), e);
            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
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
        // Builds a one-entry map from the measurement to its field names, from the cache or the
        // schema query.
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
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again, e.g. a"b becomes a\"b; blank text is returned unchanged.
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
        // SHOW TAG VALUES for one key; each row's value column is one tag value, gathered across
        // all series. Failures are wrapped in HistorianRuntimeException.
        List<String> tags = new ArrayList<>();
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucketString)) {
        InfluxQLQueryApi queryApi = client.getInfluxQLQueryApi();
            InfluxQLQueryResult result = queryApi.query(new InfluxQLQuery("SHOW TAG Values ON "
                + "\"" + escapeCharacters(bucketString) + "\"" + " FROM \"" + escapeCharacters(measurement) + "\" WITH KEY = \"" + escapeCharacters(tag) + "\"", bucketString));
            if (ObjectUtils.isNotEmpty(result)) {
                result.getResults().forEach(resultItem -> {
                    for (InfluxQLQueryResult.Series series : resultItem.getSeries()) {
                        tags.addAll(series.getValues().stream().map(record -> record.getValueByKey("value").toString()).toList());
                    }
                });
            }
        } catch (Exception exception) {
            LOG.error("Exception occurred while getting tags from influx: {}", exception.getMessage(), exception);
            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, exception);
        }
        return tags;
    }

    /**
     * This method converts epoch to localdatetime
     *
     * @param epochNanos epoch nano seconds
     * @return localdatetime
     */
    private LocalDateTime getLocalDateTime(Object epochNanos) {
        // InfluxQL times arrive as epoch nanoseconds, split into seconds and nanos for Instant,
        // e.g. 5000000007 gives 5 seconds and 7 nanos, and then moved to the class zone. Results
        // are cached by the raw value.
        Object localDt = localDateTimeMap.getIfPresent(epochNanos);
        if (localDt != null) {
            return (LocalDateTime) localDt;
        }
        long timestampNanoseconds = Long.parseLong(epochNanos.toString());
        Instant instant = Instant.ofEpochSecond(timestampNanoseconds / 1_000_000_000, timestampNanoseconds % 1_000_000_000);
        LocalDateTime localDateTime = ZonedDateTime.ofInstant(instant, zone).toLocalDateTime();
        localDateTimeMap.put(epochNanos, localDateTime);
        return localDateTime;
    }

    /**
     * This method is to get datetime in UTC format with Z at the end
     *
     * @param epochNanos epoch nano seconds
     * @return utc string
     */
    private String getUTCDateTimeStringWithZ(Object epochNanos) {
        // Same split as getLocalDateTime, formatted in UTC, where ISO_OFFSET_DATE_TIME writes a
        // zero offset as Z.
        long timestampNanoseconds = Long.parseLong(epochNanos.toString());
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
        // The message, or a fixed fallback, followed by one tab-indented line per stack frame; it
        // is stored on the migration record.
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
        // Adds type-suffixed variants of selected fields: schema fields named field$type whose
        // base name is selected join the filter's field types and names, e.g. selected temp with
        // schema field temp$string adds temp$string. When the filter has no field types at all, it
        // takes each measurement's full schema instead.
        Map<String, Map<String, String>> fieldWithDataTypeMapForNonFABuckets = new HashMap<>();
        for (String measurement : searchFilter.getType()) {
            Map<String, String> fieldWithDataTypeMap = new HashMap<>(getFieldsWithDatatype(measurement, searchFilter.getBucketName()));
            if (ObjectUtils.isNotEmpty(searchFilter.getFieldDataTypes())) {
                for (Map.Entry<String, String> entry : fieldWithDataTypeMap.entrySet()) {
                    // A schema field counts as new when the filter's map for this measurement
                    // lacks it, has no type for it, or has another type; measurements missing from
                    // the filter's map are skipped.
                    if (searchFilter.getFieldDataTypes().containsKey(measurement) && (!searchFilter.getFieldDataTypes().get(measurement).containsKey(entry.getKey()) ||
                        (searchFilter.getFieldDataTypes().get(measurement).containsKey(entry.getKey()) && StringUtils.isBlank(searchFilter.getFieldDataTypes()
                            .get(measurement).get(entry.getKey())) || (StringUtils.isNotBlank(searchFilter.getFieldDataTypes()
                            .get(measurement).get(entry.getKey())) && !(searchFilter.getFieldDataTypes().get(measurement).get(entry.getKey()).equals(entry.getValue())))))) {
                        try {
                            String[] columnWithDataTypeArray = entry.getKey().split(getFieldNameDelimiters());
                            if (columnWithDataTypeArray.length > 1 && searchFilter.getName().contains(replaceCharacters(columnWithDataTypeArray[0]))) {
                                searchFilter.getFieldDataTypes().get(measurement).put(entry.getKey(), entry.getValue());
                                // The name list must be mutable, since the variant is appended to
                                // it.
                                searchFilter.getName().add(entry.getKey());
                            }
                        } catch (Exception e) {
                            LOG.error("Exception occurred while populating similar fields with different datatypes: {}", e.getMessage(), e);
                            throw new HistorianRuntimeException(UNABLE_TO_PERFORM_SEARCH, e);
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
        // $ is escaped because String.split takes a regex, where a bare $ is an end anchor.
        return "\\$";
    }

    /**
     * Updates the retention period of a bucket and returns the resulting number of retention days
     */
    @Override
    public long updateDataRetentionSize(long retentionSize, String bucketName) {
        // Sets every retention rule to the given days in seconds, e.g. 7 days give 604800, and a
        // longer shard group is cut to half the retention. Returns the days read back from a rule
        // that kept those seconds, else 0. Math.toIntExact throws beyond int range, wrapped like
        // other errors.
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
                    days.set(TimeUnit.SECONDS.toDays(bucketRetentionRules.getEverySeconds()));
                }
            });
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new HistorianRuntimeException("Unable to update the retention of bucket " + bucketName, e);
        }
        return days.get();
    }

    /**
     * This property gives number of retention days
     */
    @Override
    public long getDataRetentionDays(String bucketName) {
        // Days of the first retention rule, rounded down; any error, including a bucket that is
        // not found, gives 0.
        long days = 0L;
        try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(bucketName)) {
            Bucket retriveBucket = client.getBucketsApi().findBucketByName(bucketName);
            days = TimeUnit.SECONDS.toDays(retriveBucket.getRetentionRules().get(0).getEverySeconds());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return days;
    }

    /**
     * Builds widget time series: one HistoryDTO per measurement, field and subtype, each holding
     * value, date and time points. Column names split into function and field, e.g.
     * max-temp$number gives max and temp. With functions the aggregate is set on the HistoryDTO
     * itself, each row overwriting the previous one, and the point keeps no value.
     */
    private void populateWidgetTypeDataDTO(EventHistoryFilterDTO searchFilter, InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue,
                                           List<HistoryDTO> dataHistoryDto, String columnName, String tag) {
        String[] columnWithDataTypeArray = columnName.split(getFieldNameDelimiters());
        String aggregateFunction = null;
        String[] columnWithAggregateTypeArray = replaceCharacters(columnWithDataTypeArray[0]).split(AGGREGATE_FUNCTION_DELIMITER);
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
            List<HistoryDTO> historyDTOList = dataHistoryDto.stream().filter(history -> history.getType().equalsIgnoreCase(series.getName()))
                    .filter(history -> history.getAttributeName().equals(finalColumnName)).collect(Collectors.toList());

            HistoryDTO historyDTO = null;
            if (ObjectUtils.isNotEmpty(historyDTOList)) {
                // With a tag only an entry with that subtype matches; without one the first entry
                // for the field is taken.
                if (StringUtils.isNotBlank(tag)) {
                    historyDTO = historyDTOList.stream().filter(history -> StringUtils.isNotBlank(history.getSubtype())).filter(history -> history.getSubtype().equals(tag)).findAny().orElse(null);
                } else {
                    historyDTO = historyDTOList.get(0);
                }
            }

            if (ObjectUtils.isNotEmpty(historyDTO)) {
                List<HistoryDataDTO> historyDataDTOs = historyDTO.getData();
                // The date label is the row time with its T replaced by a space; the raw ISO time
                // is stored beside it.
                HistoryDataDTO dataDto = new HistoryDataDTO(pivotValue, getDateValue(getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS).toString()), getLocalDateTime(seriesValue.getValueByKey("time")).truncatedTo(ChronoUnit.MILLIS).toString());
                historyDataDTOs.add(dataDto);
                historyDTO.setData(historyDataDTOs);
                if (searchFilter.getFunctions() != null && !searchFilter.getFunctions().isEmpty()) {
                    processAggregateResultsForTimeSeriesTypeData(pivotValue, aggregateFunction, historyDTO);
                    dataDto.setValue(null);
                }
            } else {
                createHistoryDataDTO(series, seriesValue, pivotValue, columnName, tag, dataHistoryDto, searchFilter, aggregateFunction);
            }
        }
    }

    /**
     * Starts a new HistoryDTO with its first point; subtype comes from the series tag, else the
     * row's subtype column, else stays unset.
     */
    private void createHistoryDataDTO(InfluxQLQueryResult.Series series, InfluxQLQueryResult.Series.Record seriesValue, Object pivotValue, String columnName, String tag, List<HistoryDTO> dataHistoryDto, EventHistoryFilterDTO searchFilter, String aggregateFunction) {
        HistoryDTO dto = new HistoryDTO();
        dto.setType(series.getName());

        if (StringUtils.isNotBlank(tag)) {
            dto.setSubtype(tag);
        } else if (seriesValue.getValueByKey(SUBTYPE) != null) {
            dto.setSubtype(seriesValue.getValueByKey(SUBTYPE).toString());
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

    /**
     * Like processAggregateResults but on HistoryDTO, with no normalization and no distinct or
     * default case, so an unmatched name sets nothing.
     */
    private void processAggregateResultsForTimeSeriesTypeData(Object value, String aggregateFunction, HistoryDTO historyDTO) {
        switch (aggregateFunction) {
            case "count":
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
    /**
     * e.g. a time ending T10:15:30 becomes one ending with a space and 10:15:30; null gives an
     * empty label.
     */
    private String getDateValue(Object dateObject) {
        if (dateObject != null) {
            return (dateObject.toString().replace("T", " "));
        } else {
            return "";
        }
    }

    /**
     * Turns an alias function-field into field (function) when the function is one of the
     * filter's, e.g. max-temp with [max] gives temp (max). A column containing -value-count
     * becomes first part (third part), e.g. x-value-count gives x(count). Splits and labels are
     * cached per column.
     */
    @NotNull
    private String renameAggregateFields(EventHistoryFilterDTO searchFilter, String column) {
        List<AggregateFunction> functions = searchFilter.getFunctions();
        if (functions != null) {
            String[] columnWithAggregationArray = (String[]) columnWithAggregationMap.getIfPresent(column);
            if (columnWithAggregationArray == null) {
                columnWithAggregationArray = column.split(AGGREGATE_FUNCTION_DELIMITER);
                columnWithAggregationMap.put(column, columnWithAggregationArray);
            }
            for (AggregateFunction aggregateFunction : functions) {
                if (column.contains("-value-count")) {
                    String renamedColumn = (String) renamedValCountAggregateFieldsMap.getIfPresent(column);
                    if (renamedColumn == null) {
                        renamedValCountAggregateFieldsMap.put(column, columnWithAggregationArray[0] + "(" + columnWithAggregationArray[2] + ")");
                    }
                    column = (String) renamedValCountAggregateFieldsMap.getIfPresent(column);
                } else {
                    if (aggregateFunction.toString().equals(columnWithAggregationArray[0]) && columnWithAggregationArray.length > 1) {
                        String renamedColumn = (String) renamedAggregateFieldsMap.getIfPresent(column);
                        if (renamedColumn == null) {
                            renamedAggregateFieldsMap.put(column, columnWithAggregationArray[1] + " (" + columnWithAggregationArray[0] + ")");
                        }
                        column = (String) renamedAggregateFieldsMap.getIfPresent(column);
                    }
                }
            }
        }
        return column;
    }

    /**
     * Month grouping counts only when functions are present, while isGroupByYear looks at the
     * group-by list alone.
     */
    private boolean isGroupByMonth(EventHistoryFilterDTO searchFilter) {
        boolean isMonth = false;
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

    /**
     * True when BY_YEAR is among the group-by entries.
     */
    private boolean isGroupByYear(EventHistoryFilterDTO searchFilter) {
        boolean isYear = false;
        for (GroupBy group : searchFilter.getGroupBy()) {
            if (group.equals(GroupBy.BY_YEAR)) {
                isYear = true;
                break;
            }
        }
        return isYear;
    }

    /**
     * Month and year come from the row's MONTH and YEAR columns, else the series tags. Month
     * grouping pads one-digit months, e.g. year Y and month 3 give Y-03; year grouping gives the
     * year alone and wins when both are set. Null when the parts are missing.
     */
    private String extractGroupByMonthAndYear(InfluxQLQueryResult.Series.Record seriesValue, InfluxQLQueryResult.Series series, EventHistoryFilterDTO searchFilter) {
        String month = null;
        String year = null;
        String date = null;
        if (seriesValue.getValueByKey(MONTH) != null) {
            month = seriesValue.getValueByKey(MONTH).toString();
        } else if (ObjectUtils.isNotEmpty(series.getTags())) {
            month = series.getTags().get(MONTH);
        }
        if (seriesValue.getValueByKey(YEAR) != null) {
            year = seriesValue.getValueByKey(YEAR).toString();
        } else if (ObjectUtils.isNotEmpty(series.getTags())) {
            year = series.getTags().get(YEAR);
        }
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

    /**
     * True when BY_DAY is among the group-by entries.
     */
    private boolean isGroupByDay(EventHistoryFilterDTO searchFilter) {
        boolean isDay = false;
        for (GroupBy group : searchFilter.getGroupBy()) {
            if (group.equals(GroupBy.BY_DAY)) {
                isDay = true;
                break;
            }
        }
        return isDay;
    }


    /**
     * The measurement must be a key of the field data types map.
     */
    private boolean isFieldWithSameDataSource(EventHistoryFilterDTO searchFilter, String type, String attributeName) {
        return searchFilter.getFieldDataTypes().get(type).containsKey(attributeName);
    }

    /**
     * Ensures the bucket exists and applies dataRetentionDays; any failure is logged and gives
     * false.
     */
    @Override
    public boolean createBucket(String bucketName){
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
    /**
     * Collects measurements sharing a field name with another listed measurement but holding a
     * different non-blank type, e.g. A.temp number and B.temp string put both A and B in the set.
     * A measurement already in the set is not compared again. The set is stored on the filter.
     */
    private void hasSameFieldInMultipleTypes(EventHistoryFilterDTO searchFilter) {
        Set<String> typeListWithDuplicateColumnsDifferentDT = new HashSet<>();
        for (String type : searchFilter.getType()) {
            if (searchFilter.getFieldDataTypes().get(type) == null || searchFilter.getFieldDataTypes().get(type).isEmpty()) continue;
            Map<String, String> mapToCompare = new HashMap<>(searchFilter.getFieldDataTypes().get(type));
            for (Map.Entry<String, String> entry : mapToCompare.entrySet()) {
                for (String otherType : searchFilter.getType()) {
                    if ((type.equals(otherType)) || typeListWithDuplicateColumnsDifferentDT.contains(otherType)) continue;
                    Map<String, String> fieldMap = new HashMap<>();
                    if (searchFilter.getFieldDataTypes().get(otherType) != null) {
                        fieldMap.putAll(searchFilter.getFieldDataTypes().get(otherType));
                    }
                    for (Map.Entry<String, String> otherField : fieldMap.entrySet()) {
                        if (otherField.getKey().equals(entry.getKey()) && StringUtils.isNotBlank(otherField.getValue()) && StringUtils.isNotBlank(entry.getValue()) && !otherField.getValue().equals(entry.getValue())) {
                            typeListWithDuplicateColumnsDifferentDT.add(otherType);
                            break;
                        }
                    }
                }
            }
        }
        searchFilter.setMultiDsSameColumnDiffDataType(typeListWithDuplicateColumnsDifferentDT);
    }



    /**
     * One task per bucket and measurement in the map; failures are logged per measurement in
     * getTaskToCreate and the loop goes on.
     */
    @Override
    public void createTask(Map<String, Map<String, List<String>>> datasourceMap){
        for(Map.Entry<String, Map<String, List<String>>> bucketMap :datasourceMap.entrySet()){
            for(Map.Entry<String, List<String> > dataSourceMap :bucketMap.getValue().entrySet()){
                getTaskToCreate(bucketMap.getKey(),dataSourceMap.getKey(),dataSourceMap.getValue());
            }
        }
    }

    /**
     * Deletes any task named measurement_task in the bucket before creating the new one, so
     * repeated calls leave one task; errors are only logged.
     */
    private void getTaskToCreate(String bucketName,String datasourceName,List<String> fields){
        StringBuilder fluxBuilder = getFluxQueryForTask(bucketName, datasourceName, fields);
        try {
            List<Task> tasks = influxDbTaskMaintenance.getTasks(bucketName);
            if(ObjectUtils.isNotEmpty(tasks)){
                List<Task> taskList = tasks.stream().filter(task -> task.getName().equals(datasourceName + TASK)).toList();
                taskList.forEach(task-> influxDbTaskMaintenance.deleteTask(bucketName, task.getId()));
            }
            influxDbTaskMaintenance.createTask(fluxBuilder.toString());
        } catch (Exception e){
            LOG.error("exception while creating task for {}", datasourceName, e);
        }
    }

    /**
     * Updates the task named measurement_task in place, or creates it when absent; errors are
     * logged per measurement and the loop goes on.
     */
    @Override
    public void updateTask(Map<String, Map<String, List<String>>> datasourceMap){
        for(Map.Entry<String, Map<String, List<String>>> bucketMap :datasourceMap.entrySet()){
            for(Map.Entry<String, List<String> > dataSourceMap :bucketMap.getValue().entrySet()){
                StringBuilder fluxBuilder = getFluxQueryForTask(bucketMap.getKey(), dataSourceMap.getKey(),dataSourceMap.getValue());
                try {
                    List<Task> tasks = influxDbTaskMaintenance.getTasks(bucketMap.getKey());
                    Task updateTask = null;
                    for (Task task : tasks) {
                        if (task.getName().equals(dataSourceMap.getKey() + TASK)) {
                            updateTask = task;
                            break;
                        }
                    }
                    if (ObjectUtils.isEmpty(updateTask)) {
                        getTaskToCreate(bucketMap.getKey(),dataSourceMap.getKey(),dataSourceMap.getValue());
                    } else {
                        influxDbTaskMaintenance.updateTask(fluxBuilder.toString(), bucketMap.getKey(),dataSourceMap.getKey() + TASK);
                    }
                } catch (Exception e){
                    LOG.error("exception while creating for {}", dataSourceMap.getKey(), e);
                }
            }
        }
    }

    /**
     * Always targets the default bucket.
     */
    @Override
    public void deleteTask (String taskName){
        try
        {
            influxDbTaskMaintenance.deleteTask(bucket, taskName + TASK);
        } catch (Exception e){
            LOG.error("exception while deleting for {}", taskName, e);
        }
    }

    @NotNull
    private StringBuilder getFluxQueryForTask(String bucketName, String measurement, List<String> fields) {
        StringBuilder fluxBuilder = new StringBuilder();
        // A throwaway filter carries the measurement, fields and subtype grouping so the shared
        // Flux helpers render the filters and the group step.
        EventHistoryFilterDTO searchFilter = new EventHistoryFilterDTO();
        searchFilter.setType(List.of(measurement));
        searchFilter.setName(fields);
        searchFilter.setFunctions(List.of(AggregateFunction.count));
        searchFilter.setBucketName(bucketName);
        searchFilter.setGroupBy(new ArrayList<>(List.of(GroupBy.SUBTYPE)));
        // Every minute, the task reads the last minute of data, counts points per one-second
        // window, drops empty windows and writes the counts, grouped by subtype, to the aggregate
        // bucket.
        fluxBuilder.append("option task = {name: \"").append(measurement).append(TASK).append("\", every: 1m, offset: 1m}\n")
                .append("\n")
                .append("from(bucket: \"").append(bucketName).append("\")\n")
                .append("|> range(start: -task.every)\n");
        // e.g. measurement M and fields [a] add a filter on _measurement M and a filter on _field
        // a or ENTITY.
        appendMeasurementConditionToFluxQuery(searchFilter, fluxBuilder);
        appendFieldConditionToFluxQuery(searchFilter, fluxBuilder);
        fluxBuilder.append("|> aggregateWindow(every: 1s, fn: count) ");
        fluxBuilder.append("|> filter(fn: (r) => r[\"_value\"] > 0) ");
        appendGroupByConditionToFluxQuery(searchFilter, fluxBuilder);
        // The counts are written into the aggregate bucket, which
        // getCountDetailsFromHistorianAggregate reads for pivot paging.
        fluxBuilder.append("|> to(bucket: \"").append(aggregateBucket).append("\") ");
        return fluxBuilder;
    }

    /**
     * Returns a status per measurement name in request order; a repeated measurement keeps its
     * last status. Each entry opens its own client.
     */
    @Override
    public Map<String, String> deleteHistoricalEvents(List<EventHistoryDeleteDTO> deleteRequests) {
        Map<String, String> deletedMeasurement = new LinkedHashMap<>();
        for (EventHistoryDeleteDTO deleteDTO : deleteRequests) {
            // Each entry is checked against the measurements of its own bucket.
            List<String> measurementList = new ArrayList<>();
            try (InfluxDBClient client = bipInfluxDBClientService.getInfluxClient(deleteDTO.getBucketName())) {
                getMeasurementList(measurementList, deleteDTO.getBucketName(),client.getInfluxQLQueryApi());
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

    /**
     * ALL drops and recreates both the bucket and the aggregate bucket, each only if its drop
     * succeeded; other names delete that measurement's data between startTime and endTime from
     * both buckets. Only JSON errors are caught here; others reach the caller, which records
     * deleteFailed.
     */
    private void deleteHistoricalEvents(EventHistoryDeleteDTO deleteDTO, Map<String, String> deletedMeasurement) {
        try {
            JSONObject jsonObject = new JSONObject(deleteDTO.getDeleteTimeFrequency());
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

    /**
     * A missing key gives null for that end of the delete range.
     */
    private String getValueForJsonKey(JSONObject timeFrameJson, final String key) {
        return ObjectUtils.isNotEmpty(timeFrameJson) && timeFrameJson.has(key) ? timeFrameJson.getString(key) : null;
    }

    /**
     * True only with functions and a SUBTYPE group-by entry.
     */
    private static boolean isGroupByTag(EventHistoryFilterDTO searchFilter) {
        boolean isGroupbyTag = false;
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
