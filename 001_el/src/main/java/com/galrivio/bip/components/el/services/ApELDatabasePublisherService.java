/*
 * Records application events either to InfluxDB or to a MySQL table, chosen by the use.database
 * property. In influx mode each publish call turns its event into an InfluxApELEvent and writes it
 * at once through EventLoggingRepository. In mysql mode publish swaps the type, subtype, attribute
 * name, log level and reference strings for numeric ids taken from in-memory maps. Any name not
 * yet seen gets a new lookup row with id max+1. The resulting row goes onto an unbounded queue,
 * and a scheduled task drains it every interval seconds into one JDBC batch over a c3p0 pool. The
 * maps are loaded from the repositories at startup, and both publish methods skip the mysql path
 * until that load has set initialized.
 */
package com.galrivio.bip.components.el.services;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.galrivio.bip.components.el.configuration.IApELDatabaseConfiguration;
import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.constants.EventLoggingConstant;
import com.galrivio.bip.components.el.dao.entity.ApELAttributeNameEntity;
import com.galrivio.bip.components.el.dao.entity.ApELCurrentValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventSubtypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventTypeEntity;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.dao.entity.ApELLogLevelEntity;
import com.galrivio.bip.components.el.dao.entity.ApELOldValueEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceIdEntity;
import com.galrivio.bip.components.el.dao.entity.ApELReferenceTypeEntity;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.ApELValue;
import com.galrivio.bip.components.el.objects.InfluxApELEvent;
import com.galrivio.bip.components.el.repository.EventLoggingRepository;
import com.galrivio.bip.components.el.repository.IApELAttributeNameRepository;
import com.galrivio.bip.components.el.repository.IApELCurrentValueRepository;
import com.galrivio.bip.components.el.repository.IApELEventSubtypeRepository;
import com.galrivio.bip.components.el.repository.IApELEventTypeRepository;
import com.galrivio.bip.components.el.repository.IApELLogLevelRepository;
import com.galrivio.bip.components.el.repository.IApELOldValueRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceIdRepository;
import com.galrivio.bip.components.el.repository.IApELReferenceTypeRepository;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Spring creates a single instance, so its queue, id maps, locks and pool are shared by every
 * thread that publishes.
 */
@Service
public class ApELDatabasePublisherService implements IApELDatabasePublisherService {

	/**
	 * Carries mysql-mode rows, already reduced to ids, from the publishing threads to callBatch,
	 * which is the only consumer and empties it with drainTo.
	 */
	TransferQueue<ApELEvent> eventQueue = new LinkedTransferQueue<ApELEvent>();
	TransferQueue<InfluxApELEvent> eventQueueInflux = new LinkedTransferQueue<InfluxApELEvent>();
	/**
	 * Five threads are created, but only callBatch is scheduled here, and only in mysql mode.
	 */
	ScheduledExecutorService exec = Executors.newScheduledThreadPool(5);
	public static final Logger LOG = LoggerFactory.getLogger(ApELDatabasePublisherService.class);
	/**
	 * Set at the end of configure, once the id maps are filled; publish checks it before reading
	 * any map.
	 */
	boolean initialized = false;
	/**
	 * Name-to-id caches of the lookup tables. updateReferences fills them, and publish adds an
	 * entry whenever a new name is saved. The largest cached id, plus one, becomes the next id.
	 */
	private Map<String, Long> eventTypeMap;
	private Map<String, Long> eventSubtypeMap;
	private Map<String, Long> attributeNameIdMap;
	/**
	 * Keyed by an ApELValue built from a stored value, its data type and its time; only
	 * updateReferences fills this and currentValueMap.
	 */
	private Map<ApELValue, Long> oldValueMap;
	private Map<ApELValue, Long> currentValueMap;
	private Map<String, Long> referenceIdMap;
	/**
	 * Maps a reference type value, as returned by getReferenceType on each reference id entity, to
	 * that entity's id. A later entity with the same type replaces the earlier one.
	 */
	private Map<Long, Long> referenceIdTypeMap;
	private Map<String, Long> referenceTypeMap;
	private Map<String, Long> logLevelMap;
	/**
	 * One lock per id family. Each lock covers the lookup, the max+1 computation, the repository
	 * save and the put, so two threads cannot give one name two ids or two names one id. A
	 * synchronized map alone would not make that sequence atomic. referenceLock guards both
	 * reference maps, because a new reference id can also create a new reference type.
	 */
	private Object typeLock = new Object();
	private Object subTypeLock = new Object();
	private Object attributeNameLock = new Object();
	private Object oldValueLock = new Object();
	private Object currentValueLock = new Object();
	private Object referenceLock = new Object();
	private Object logLevelLock = new Object();
	/**
	 * Hold the rows read by the latest findAll calls; updateReferences copies them into the maps
	 * above.
	 */
	private List<ApELEventTypeEntity> eventTypes;
	private List<ApELEventSubtypeEntity> eventSubtypes;
	private List<ApELAttributeNameEntity> attributeNames;
	private List<ApELOldValueEntity> oldValues;
	private List<ApELCurrentValueEntity> currentValues;
	private List<ApELReferenceIdEntity> referenceIds;
	private List<ApELReferenceTypeEntity> referenceTypes;
	private List<ApELLogLevelEntity> logLevels;
	@Autowired
	private IApELEventTypeRepository eventTypeRepository;
	@Autowired
	private IApELEventSubtypeRepository eventSubtypeRepository;
	@Autowired
	private IApELAttributeNameRepository attributeNameRepository;
	@Autowired
	private IApELOldValueRepository oldValueRepository;
	@Autowired
	private IApELCurrentValueRepository currentValueRepository;
	@Autowired
	private IApELReferenceIdRepository referenceIdRepository;
	@Autowired
	private IApELReferenceTypeRepository referenceTypeRepository;
	@Autowired
	private IApELLogLevelRepository logLevelRepository;
	@Autowired
	private IApELDatabaseConfiguration databaseConfiguration;

	/**
	 * Rows for ap_el_events are written through this template, while lookup rows go through the
	 * repositories.
	 */
	private JdbcTemplate template;

	private ComboPooledDataSource dataSource;

	@Autowired

	@Qualifier("elEntityManager")

	private EntityManager em;

	/**
	 * Seconds between batch runs. It is also the longest time shutdown waits for a running batch.
	 */
	@Value("${db.batch.execution.interval:1}")
	private long interval;

	@Value("${eventLogging.db.validationQuery:SELECT 1}")
	private String validationQuery;

	@Value("${eventLogging.db.testWhileIdle:true}")
	private String testWhileIdle;

	@Value("${eventLogging.db.timeBetweenEvictionRunsMillis:60000}")
	private String timeBetweenEvictionRunsMillis;

	@Value("${eventLogging.db.connectionValidationTimeout:5}")
	private int connectionValidationTimeout;

	/**
	 * c3p0 pool settings; resetConnection applies them when it builds the pool.
	 */
	@Value("${c3p0.event_min_size:5}")
	private int minSize;

	@Value("${c3p0.event_max_size:25}")
	private int maxSize;

	@Value("${c3p0.idle_test_period:30}")
	private int testPeriod;

	@Value("${c3p0.timeout:40}")
	private int timeout;

	@Value("${c3p0.max_statements:300}")
	private int maxStatements;

	@Value("${c3p0.num_Helper_Threads:15}")
	private int numHelperThreads;

	@Autowired
	private ApELDataConversionService entityConvertor;

	@Value("${c3p0.max_administrative_tasktime:50}")
	private int maxAdministrativeTaskTime;

	@Autowired
	InfluxDBClientService bipInfluxDBClientService;

	@Autowired
	EventLoggingRepository eventLoggingRepository;

	/**
	 * This bean through its proxy, so that the cache evictions of saveEventType and
	 * saveEventSubType apply.
	 */
	@Autowired
	@Lazy
	private ApELDatabasePublisherService self;

	/**
	 * Compared case-insensitively. With "mysql", rows are queued for batch insert; with the
	 * default "influx", each event is written at once. With any other value, publish writes
	 * nothing.
	 */
	@Value("${use.database:influx}")
	private String database;

	/**
	 * Nine placeholders in this column order; saveBatch and both direct inserts bind their values
	 * in the same order.
	 */
	private static final String QUERY_SAVE = "INSERT INTO ap_el_events (type,type_info,subtype,subtype_info,attribute_name,attribute_value,event_time,reference_id,log_level) VALUES(?,?,?,?,?,?,?,?,?)";

	
	/**
	 * Order matters: the pool and template come first, then the id maps are loaded, and only then
	 * is initialized set, so publish never reads half-filled maps.
	 */
	@PostConstruct
	private void configure() {

		resetConnection();

		updateReferences();

		initialized = true;
		
		// Only mysql mode drains a queue. The first run starts at once, then one run every
		// interval seconds; a fixed-rate task never runs concurrently with itself.
		if(database.equalsIgnoreCase("mysql")) {
			
		exec.scheduleAtFixedRate(this::callBatch, 0, interval, TimeUnit.SECONDS);
		
		}

	}

	/**
	 * Stops the batch executor, lets a running batch finish, and closes the pool when the context
	 * closes.
	 */
	@PreDestroy
	private void shutdown() throws InterruptedException {
		exec.shutdown();
		// Waits at most interval seconds. If a batch is still running after that, the pool is
		// closed anyway.
		exec.awaitTermination(interval, TimeUnit.SECONDS);
		dataSource.close();
	}

	/**
	 * Builds a new pool and a new template from the configured URL and credentials; configure is
	 * its only caller here.
	 */
	private void resetConnection() {

		dataSource = new ComboPooledDataSource();
		dataSource.setJdbcUrl(databaseConfiguration.getUrl());
		dataSource.setUser(databaseConfiguration.getUsername());
		dataSource.setPassword(databaseConfiguration.getPassword());
		dataSource.setMinPoolSize(minSize);
		dataSource.setMaxPoolSize(maxSize);
		dataSource.setIdleConnectionTestPeriod(testPeriod);
		dataSource.setMaxIdleTime(timeout);
		dataSource.setMaxStatements(maxStatements);
		dataSource.setNumHelperThreads(numHelperThreads);
		dataSource.setMaxAdministrativeTaskTime(maxAdministrativeTaskTime);
		// Work a connection leaves uncommitted is rolled back, not committed, when that connection
		// returns to the pool.
		dataSource.setAutoCommitOnClose(false);
		
		template = new JdbcTemplate(dataSource);
		
	}

	/**
	 * Writes one event given as separate strings. In influx mode it is written at once; in mysql
	 * mode it is reduced to ids and queued. Calls made before initialized is set are dropped.
	 */
	@Override
	public void publish(final String eventType, final String eventTypeInfo, final String eventSubtype,
			final String eventSubtypeInfo, final String attributeName, final String attributeValue, final ApELLogLevel logLevel,
			final String referenceId, final String referenceType, LocalDateTime currentTimestamp) {

		if (initialized) {
			long eventTypeId = 0l;
			long eventSubtypeId = 0l;
			long actionTypeId = 0l;
			long logLevelId = 0l;
			long referenceIdId = 0l;
			String eventTypeInf = EventLoggingConstant.APEL_UNKNOWN;
			String actionTypeInf = EventLoggingConstant.APEL_UNKNOWN;
			ApELEvent ev = null;

			Map<String, Object> fields = new LinkedHashMap<>();

			InfluxApELEvent influxEvent = null;
			// The influx event carries one field, named by the attribute name and holding its
			// value; the type and subtype are passed through unchanged.
			if(database.equalsIgnoreCase("influx")) {
			
				influxEvent = new InfluxApELEvent();

				influxEvent.setAttributeName(attributeName);

				influxEvent.setAttributeValue(attributeValue);

				fields.put(attributeName, attributeValue);

				influxEvent.setFields(fields);

				influxEvent.setType(eventType);

				influxEvent.setSubtype(eventSubtype);

				// A null timestamp becomes the current UTC time. The LocalDateTime is read as UTC
				// to produce the Instant.
				influxEvent.setTime((currentTimestamp == null ? LocalDateTime.now(ZoneOffset.UTC) : currentTimestamp).toInstant(ZoneOffset.UTC));

				List<InfluxApELEvent> influxList = new ArrayList<>();

				influxList.add(influxEvent);

				// Written immediately as a one-element list; influx events are never queued.
				eventLoggingRepository.publishDataToInflux(influxList);
			
			}
			
			if(database.equalsIgnoreCase("mysql")) {
				
			
			// Empty type info or an empty attribute value is stored as APEL_UNKNOWN, not as null.
			if (StringUtils.isNotEmpty(eventTypeInfo)) {
				eventTypeInf = eventTypeInfo;
			}

			if (StringUtils.isNotEmpty(attributeValue)) {
				actionTypeInf = attributeValue;
			}

			// The mysql row gets the same UTC default; its event_time column later receives
			// LocalDateTime.toString().
			if (currentTimestamp == null) {
				currentTimestamp = LocalDateTime.now(ZoneOffset.UTC);
			}

			// Each family resolves its id this way. For example, with cached ids {A:1, B:4}, a new
			// name C gets getMaxValue([1, 4]) + 1 = 5 and is saved. An empty map starts at 1.
			synchronized (typeLock) {
				if (!eventTypeMap.keySet().contains(eventType)) {
					if (!eventTypeMap.isEmpty())
						eventTypeId = ApELDatabasePublisherService
								.getMaxValue(eventTypeMap.values().toArray(new Long[eventTypeMap.keySet().size()])) + 1;
					else
						eventTypeId = 1;

					// Called through self so that the cache eviction on saveEventType runs; a
					// plain this call would skip it.
					self.saveEventType(new ApELEventTypeEntity(eventTypeId, eventType));

					eventTypeMap.put(eventType, eventTypeId);
				}
			}

			// Read after the lock is released, so known names and newly saved ones both take their
			// id from the map.
			eventTypeId = eventTypeMap.get(eventType);

			synchronized (subTypeLock) {
				if (!eventSubtypeMap.keySet().contains(eventSubtype)) {
					if (!eventSubtypeMap.isEmpty())
						eventSubtypeId = ApELDatabasePublisherService.getMaxValue(
								eventSubtypeMap.values().toArray(new Long[eventSubtypeMap.keySet().size()])) + 1;
					else
						eventSubtypeId = 1;

					self.saveEventSubType(new ApELEventSubtypeEntity(eventSubtypeId, eventSubtype));

					eventSubtypeMap.put(eventSubtype, eventSubtypeId);
				}
			}

			eventSubtypeId = eventSubtypeMap.get(eventSubtype);
			synchronized (attributeNameLock) {
				if (!attributeNameIdMap.keySet().contains(attributeName)) {
					if (!attributeNameIdMap.isEmpty())
						actionTypeId = ApELDatabasePublisherService.getMaxValue(
								attributeNameIdMap.values().toArray(new Long[attributeNameIdMap.keySet().size()])) + 1;
					else
						actionTypeId = 1;

					// Saved directly on the repository, not through self.
					attributeNameRepository.save(new ApELAttributeNameEntity(actionTypeId, attributeName));
					attributeNameIdMap.put(attributeName, actionTypeId);
				}
			}

			actionTypeId = attributeNameIdMap.get(attributeName);

			synchronized (logLevelLock) {

				// logLevel must not be null on this path, since its name is read without a check.
				if (!logLevelMap.keySet().contains(logLevel.name())) {
					if (!logLevelMap.isEmpty())
						logLevelId = ApELDatabasePublisherService
								.getMaxValue(logLevelMap.values().toArray(new Long[logLevelMap.keySet().size()])) + 1;
					else
						logLevelId = 1;

					logLevelRepository.save(new ApELLogLevelEntity(logLevelId, logLevel.name()));
					logLevelMap.put(logLevel.name(), logLevelId);
				}
			}

			logLevelId = logLevelMap.get(logLevel.name());

			synchronized (referenceLock) {

				// A new reference id first resolves its reference type, creating a type row if
				// needed, so the new reference row can store that type id. When the reference id
				// is already known, referenceType is not looked at.
				if (!referenceIdMap.keySet().contains(referenceId)) {
					if (!referenceIdMap.isEmpty())
						referenceIdId = ApELDatabasePublisherService
								.getMaxValue(referenceIdMap.values().toArray(new Long[referenceIdMap.keySet().size()])) + 1;
					else
						referenceIdId = 1;

					if (!referenceTypeMap.keySet().contains(referenceType)) {
						long referenceTypeId;

						if (!referenceTypeMap.isEmpty())
							referenceTypeId = ApELDatabasePublisherService.getMaxValue(
									referenceTypeMap.values().toArray(new Long[referenceTypeMap.keySet().size()])) + 1;
						else
							referenceTypeId = 1;

						referenceTypeRepository.save(new ApELReferenceTypeEntity(referenceTypeId, referenceType));
						referenceTypeMap.put(referenceType, referenceTypeId);
					}

					long referenceTypeId = referenceTypeMap.get(referenceType);

					referenceIdRepository.save(new ApELReferenceIdEntity(referenceIdId, referenceId, referenceTypeId));
					referenceIdMap.put(referenceId, referenceIdId);
				}
			}

			referenceIdId = referenceIdMap.get(referenceId);

			 SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The ids are stored as decimal strings; saveBatch parses them back into integers.
			ev = new ApELEvent();
			ev.setType(String.valueOf(eventTypeId));
			ev.setTypeInfo(eventTypeInf);
			ev.setSubtype(String.valueOf(eventSubtypeId));
			ev.setSubtypeInfo(eventSubtypeInfo);
			ev.setAttributeName(String.valueOf(actionTypeId));
			ev.setAttributeValue(actionTypeInf);
			ev.setReferenceId(String.valueOf(referenceIdId));
			ev.setTime(currentTimestamp);
			ev.setLogLevel(logLevel);
			
			}

			// add on a LinkedTransferQueue is unbounded, so a false result is not expected. The
			// retry loop below runs up to 5 more times. If every attempt fails, the row is written
			// synchronously through the template, and this happens only in mysql mode. Influx
			// events were written directly above, so only the mysql event is queued.
			if (ev != null && !eventQueue.add(ev)) {
				
				int retries = 5;
				
				while (retries > 0 && ev != null && !eventQueue.add(ev)) {
					if (LOG.isWarnEnabled()) {
						LOG.warn(" Data Enqueue FAILED {}, Will RETRY to ENQUEUE again for {} times",
								ev.getAttributeName(), retries);
					}
					retries--;
				}
				if (retries == 0) {
					LOG.error(" Data Enqueue FAILED {} ", ev.getAttributeName());
					LOG.info("inserting directly into the database ");
					if(database.equalsIgnoreCase("mysql")) {
						
					template.update(QUERY_SAVE, eventTypeId, eventTypeInf, eventSubtypeId, eventSubtypeInfo,
							actionTypeId, actionTypeInf, currentTimestamp.toString(), referenceIdId, logLevelId);
					
					}
				}
			} else
				if (LOG.isWarnEnabled() && eventQueue !=  null && eventQueue.size() > 1000 ) {

					LOG.warn(" Publish Current Queue size : {}", eventQueue.size());
			}
		}
	}

	/**
	 * Writes a prebuilt event. The influx path runs whether or not initialization has finished.
	 * The mysql path needs initialized, and it treats subtype, attribute name, log level and
	 * reference id as optional.
	 */
	@Override
	public void publish(ApELEvent event) {
		
		if(database.equalsIgnoreCase("influx")) {	
			Map<String, Object> fields = new LinkedHashMap<>();

			InfluxApELEvent influxEvent = new InfluxApELEvent();
	
	
			influxEvent.setAttributeName(event.getAttributeName());
	
			influxEvent.setAttributeValue(event.getAttributeValue());
	
			fields.put(event.getAttributeName(), event.getAttributeValue());
	
			influxEvent.setFields(fields);
	
			influxEvent.setType(event.getType());
	
			influxEvent.setSubtype(event.getSubtype());
			
			// The attribute data type, bucket and note are forwarded only by this overload.
			influxEvent.setAttributeDataType(event.getAttributeDatatype());
			
			// The event time is read as UTC. Events with no time are stamped with the current UTC
			// time, as on the mysql path.
			influxEvent.setTime((event.getTime() == null ? LocalDateTime.now(ZoneOffset.UTC) : event.getTime()).toInstant(ZoneOffset.UTC));
			
			influxEvent.setBucket(event.getBucketName());
			
			
			// The subtype info becomes the influx note, but only when it is non-empty.
			if(event.getSubtypeInfo() != null  && !event.getSubtypeInfo().isEmpty())
						
			influxEvent.setNote(event.getSubtypeInfo());
			
			List<InfluxApELEvent> influxList = new ArrayList<>();
			
			influxList.add(influxEvent);
	
			eventLoggingRepository.publishDataToInflux(influxList);
		
		
		
		}else if(database.equalsIgnoreCase("mysql")) {		
		// The mysql path runs only after the maps are loaded. Until then the else branch below
		// only reports the queue size.
		if (initialized) {
			// map the event to the ap_el_events schema, saving any references not yet known

			Long eventTypeId = null;
			Long eventSubtypeId = null;
			Long attributeNameId = null;
			Long logLevelId = null;
			Long referenceIdId = null;
			Long referenceTypeId = null;
			String eventTypeInf = null;
			String eventSubtypeInf = null;
			String appAttrValue = null;

			// Empty info strings stay null here, whereas the string overload substitutes
			// APEL_UNKNOWN.
			if (StringUtils.isNotEmpty(event.getTypeInfo())) {

				eventTypeInf = event.getTypeInfo();

			}

			if (StringUtils.isNotEmpty(event.getAttributeValue())) {

				appAttrValue = event.getAttributeValue();

			}

			if (StringUtils.isNotEmpty(event.getSubtypeInfo())) {

				eventSubtypeInf = event.getSubtypeInfo();

			}
			synchronized (typeLock) {
				if (!eventTypeMap.keySet().contains(event.getType())) {
					if (!eventTypeMap.isEmpty())
						eventTypeId = ApELDatabasePublisherService.getMaxValue(
								eventTypeMap.values().toArray(new Long[eventTypeMap.keySet().size()])) + 1;
					else
						eventTypeId = 1l;

					self.saveEventType(new ApELEventTypeEntity(eventTypeId, event.getType()));

					eventTypeMap.put(event.getType(), eventTypeId);

				}
			}
			eventTypeId = eventTypeMap.get(event.getType());

			// A null subtype leaves eventSubtypeId null. String.valueOf then yields "null", and
			// saveBatch binds SQL NULL for that column; the attribute name and reference id behave
			// the same way.
			if (event.getSubtype() != null) {
				synchronized (subTypeLock) {
					if (!eventSubtypeMap.keySet().contains(event.getSubtype())) {
						if (!eventSubtypeMap.isEmpty())
							eventSubtypeId = ApELDatabasePublisherService.getMaxValue(
									eventSubtypeMap.values().toArray(new Long[eventSubtypeMap.keySet().size()])) + 1;
						else
							eventSubtypeId = 1l;

						self.saveEventSubType(new ApELEventSubtypeEntity(eventSubtypeId, event.getSubtype()));

						eventSubtypeMap.put(event.getSubtype(), eventSubtypeId);
					}
				}

				eventSubtypeId = eventSubtypeMap.get(event.getSubtype());
			}

			if (event.getAttributeName() != null) {
				synchronized (attributeNameLock) {
					if (!attributeNameIdMap.keySet().contains(event.getAttributeName())) {
						if (!attributeNameIdMap.isEmpty())
							attributeNameId = ApELDatabasePublisherService.getMaxValue(
									attributeNameIdMap.values().toArray(new Long[attributeNameIdMap.keySet().size()])) + 1;
						else
							attributeNameId = 1l;

						attributeNameRepository
								.save(new ApELAttributeNameEntity(attributeNameId, event.getAttributeName()));

						attributeNameIdMap.put(event.getAttributeName(), attributeNameId);

					}
				}
				attributeNameId = attributeNameIdMap.get(event.getAttributeName());
			}

			if (event.getLogLevel() != null) {
				synchronized (logLevelLock) {

					if (!logLevelMap.keySet().contains(event.getLogLevel().name())) {
						if (!logLevelMap.isEmpty())
							logLevelId = ApELDatabasePublisherService
									.getMaxValue(logLevelMap.values().toArray(new Long[logLevelMap.keySet().size()])) + 1;
						else
							logLevelId = 1l;

						logLevelRepository.save(new ApELLogLevelEntity(logLevelId, event.getLogLevel().name()));

						logLevelMap.put(event.getLogLevel().name(), logLevelId);

					}
				}

				logLevelId = logLevelMap.get(event.getLogLevel().name());
			}

			// As in the string overload, a reference type is resolved or created only when the
			// reference id itself is new.
			if (event.getReferenceId() != null) {
				synchronized (referenceLock) {

					if (!referenceIdMap.keySet().contains(event.getReferenceId())) {
						if (!referenceIdMap.isEmpty())
							referenceIdId = ApELDatabasePublisherService.getMaxValue(
									referenceIdMap.values().toArray(new Long[referenceIdMap.keySet().size()])) + 1;
						else
							referenceIdId = 1l;

						if (!referenceTypeMap.keySet().contains(event.getReferenceType())) {

							if (!referenceTypeMap.isEmpty())
								referenceTypeId = ApELDatabasePublisherService.getMaxValue(
										referenceTypeMap.values().toArray(new Long[referenceTypeMap.keySet().size()])) + 1;
							else
								referenceTypeId = 1l;

							referenceTypeRepository.save(new ApELReferenceTypeEntity(referenceTypeId, event.getReferenceType()));
							referenceTypeMap.put(event.getReferenceType(), referenceTypeId);

						}

						referenceTypeId = referenceTypeMap.get(event.getReferenceType());
						referenceIdRepository.save(new ApELReferenceIdEntity(referenceIdId, event.getReferenceId(), referenceTypeId));
						referenceIdMap.put(event.getReferenceId(), referenceIdId);

					}
				}

				referenceIdId = referenceIdMap.get(event.getReferenceId());
			}

			LocalDateTime currentTimestamp;

			if (event.getTime() == null)
				currentTimestamp = LocalDateTime.now(ZoneOffset.UTC);
			else
				currentTimestamp = event.getTime();

			entityConvertor.getApELEventInstance(event, true);

			CriteriaBuilder builder = em.getCriteriaBuilder();

			CriteriaQuery<ApELEventsEntity> query = builder.createQuery(ApELEventsEntity.class);

			query.from(ApELEventsEntity.class);

			// ev carries ids, not names, so callBatch can insert it without further lookups.
			ApELEvent ev = new ApELEvent();
			ev.setType(String.valueOf(eventTypeId));
			ev.setTypeInfo(eventTypeInf);
			ev.setSubtype(String.valueOf(eventSubtypeId));
			ev.setSubtypeInfo(eventSubtypeInf);
			ev.setAttributeName(String.valueOf(attributeNameId));
			ev.setAttributeValue(appAttrValue);
			ev.setReferenceId(String.valueOf(referenceIdId));
			ev.setTime(currentTimestamp);
			ev.setLogLevel(event.getLogLevel());

			// The first add normally succeeds, since the queue is unbounded. The direct insert
			// below is reached only after five failed attempts.
			int retries = 5;
			while (retries>0 && !eventQueue.add(ev)) {
				if (LOG.isWarnEnabled()) {
					LOG.warn(" Data Enqueue FAILED {}, Will RETRY to ENQUEUE again for {} times", ev.getAttributeName(),
							retries);
				}
				retries--;
			}
			if (retries == 0) {
				LOG.error(" Data Enqueue FAILED {} ", ev.getAttributeName());
				LOG.info("inserting directly into the database ");

				// Boxed ids that are still null are passed to the template as null arguments.
				template.update(QUERY_SAVE, eventTypeId, eventTypeInf, eventSubtypeId, eventSubtypeInf,
						attributeNameId, appAttrValue, currentTimestamp.toString(), referenceIdId, logLevelId);

			}

		} else
			if (LOG.isWarnEnabled() && eventQueue.size() > 1000 ) {

				LOG.warn(" ApELEvent  publish Current Queue size : {}", eventQueue.size());
		}
	}
}

	/**
	 * The cache named "types" is cleared on each save. Callers in this class go through self, so
	 * that the annotation applies.
	 */
	@CacheEvict(value = "types", allEntries = true)
	public void saveEventType(ApELEventTypeEntity eventType) {
		eventTypeRepository.save(eventType);
	}

	/**
	 * Clears every entry of the "subtypes" cache on each save. Callers in this class go through
	 * self so that the eviction runs.
	 */
	@CacheEvict(value = "subtypes", allEntries = true)
	public void saveEventSubType(ApELEventSubtypeEntity eventSubtype) {
		eventSubtypeRepository.save(eventSubtype);
	}

	/**
	 * Replaces every map with a new one and refills it from the repositories, so entries for rows
	 * deleted from the tables disappear. The maps that publish changes are wrapped with
	 * Collections.synchronizedMap; the old, current and type-to-reference maps are filled only
	 * here.
	 */
	@Override
	public void updateReferences() {

		eventTypeMap = Collections.synchronizedMap(new HashMap<>());
		eventSubtypeMap = Collections.synchronizedMap(new HashMap<>());
		attributeNameIdMap = Collections.synchronizedMap(new HashMap<>());
		oldValueMap = new HashMap<>();
		currentValueMap = new HashMap<>();
		referenceIdMap = Collections.synchronizedMap(new HashMap<>());
		referenceIdTypeMap = new HashMap<>();

		referenceTypeMap = Collections.synchronizedMap(new HashMap<>());
		logLevelMap = Collections.synchronizedMap(new HashMap<>());

		eventTypes = new ArrayList<>();
		eventSubtypes = new ArrayList<>();
		attributeNames = new ArrayList<>();
		oldValues = new ArrayList<>();
		currentValues = new ArrayList<>();
		referenceIds = new ArrayList<>();
		referenceTypes = new ArrayList<>();
		logLevels = new ArrayList<>();

		// Each list is loaded in full, so startup time grows with the size of each lookup table.
		eventTypes = eventTypeRepository.findAll();
		eventSubtypes = eventSubtypeRepository.findAll();
		attributeNames = attributeNameRepository.findAll();
		oldValues = oldValueRepository.findAll();
		currentValues = currentValueRepository.findAll();
		referenceIds = referenceIdRepository.findAll();
		referenceTypes = referenceTypeRepository.findAll();
		logLevels = logLevelRepository.findAll();

		for (ApELEventTypeEntity entity : eventTypes)
			eventTypeMap.put(entity.getName(), entity.getId());

		for (ApELEventSubtypeEntity entity : eventSubtypes)
			eventSubtypeMap.put(entity.getName(), entity.getId());

		for (ApELAttributeNameEntity entity : attributeNames)
			attributeNameIdMap.put(entity.getName(), entity.getId());

		for (ApELOldValueEntity entity : oldValues) {
			ApELValue value = new ApELValue();
			value.setValue(entity.getOldValue());
			value.setDataType(entity.getDataType());
			value.setValueTime(entity.getValueTime());

			oldValueMap.put(value, entity.getId());
		}
		for (ApELCurrentValueEntity entity : currentValues) {
			ApELValue value = new ApELValue();
			value.setValue(entity.getCurrentValue());
			value.setDataType(entity.getDataType());
			value.setValueTime(entity.getValueTime());

			currentValueMap.put(value, entity.getId());
		}

		// Each reference entity feeds two maps: its name goes to referenceIdMap, and its type to
		// referenceIdTypeMap.
		for (ApELReferenceIdEntity entity : referenceIds) {
			referenceIdMap.put(entity.getName(), entity.getId());
			referenceIdTypeMap.put(entity.getReferenceType(), entity.getId());
		}

		for (ApELReferenceTypeEntity entity : referenceTypes)
			referenceTypeMap.put(entity.getName(), entity.getId());

		for (ApELLogLevelEntity entity : logLevels)
			logLevelMap.put(entity.getName(), entity.getId());
	}

	/**
	 * With no exception, logs the message at debug level and prints it to standard output.
	 * Otherwise it logs the message with the exception at error level and prints the exception.
	 */
	private static void messageLogger(String message, Exception e) {
		Logger logger = LoggerFactory.getLogger(ApELDatabasePublisherService.class);

		if (e == null) {
			logger.debug(message);
			System.out.println(message);
		} else {
			logger.error(message, e);
			System.out.println(e);
		}
	}

	/**
	 * Returns the largest element, e.g. [3, 7, 2] gives 7. The array must hold at least one
	 * element, because numbers[0] is read first; every caller checks that its map is non-empty and
	 * uses 1 otherwise.
	 */
	public static long getMaxValue(Long[] numbers) {
		long maxValue = numbers[0];
		for (int i = 1; i < numbers.length; i++)
			if (numbers[i] > maxValue)
				maxValue = numbers[i];

		return maxValue;
	}

	/**
	 * True once configure has loaded the maps; it stays true for the life of the bean.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Runs on the scheduler. It moves everything queued so far into a local list and inserts it as
	 * one batch.
	 */
	private void callBatch() {

		List<ApELEvent> list = new ArrayList<>();
		LOG.debug("Batch SIZE {}:", list.size());

		try {
			if(database.equalsIgnoreCase("mysql")) {
				
			// drainTo removes only the rows present at this moment; rows queued during the insert
			// wait for the next run.
			eventQueue.drainTo(list);

			saveBatch(list);
			
			}
		} catch (Exception e) {
			// Catching here keeps the fixed-rate schedule alive, because a task that throws gets
			// no further runs. Rows drained before a failure are not returned to the queue.
			LOG.error("Batch Insertion {} {}", e.getMessage(), e);
		}
	}

	/**
	 * Binds each event to QUERY_SAVE and sends them all as one JDBC batch. An empty list returns
	 * before any statement is built.
	 */
	public void saveBatch(final List<ApELEvent> events) {
		if (events.isEmpty())
			return;

		template.batchUpdate(QUERY_SAVE, new BatchPreparedStatementSetter() {
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				ApELEvent event = events.get(i);
				// The type is always bound as an integer, so the event's type must hold a numeric
				// id string.
				ps.setInt(1, Integer.valueOf(event.getType()));
				ps.setString(2, event.getTypeInfo());
				// The text "null" comes from String.valueOf on a null id in publish(ApELEvent). It
				// is bound as SQL NULL, as is an empty subtype.
				if (StringUtils.isEmpty(event.getSubtype()) || event.getSubtype().equalsIgnoreCase("null"))
					ps.setNull(3, java.sql.Types.INTEGER);
				else
					ps.setInt(3, Integer.valueOf(event.getSubtype()));
				ps.setString(4, event.getSubtypeInfo());
				if (event.getAttributeName() == null || (event.getAttributeName().equalsIgnoreCase("null"))
						|| (event.getAttributeName().isBlank()))
					ps.setNull(5, java.sql.Types.INTEGER);
				else
					ps.setInt(5, Integer.valueOf(event.getAttributeName()));
				ps.setString(6, event.getAttributeValue());
				// event_time is bound as LocalDateTime.toString(), the ISO-8601 form with a 'T'
				// between date and time.
				ps.setString(7, event.getTime().toString());
				if (event.getReferenceId() == null || (event.getReferenceId().equalsIgnoreCase("null"))
						|| (event.getReferenceId().isBlank()))
					ps.setNull(8, java.sql.Types.INTEGER);
				else
					ps.setInt(8, Integer.valueOf(event.getReferenceId()));
				// The log level column receives the id stored in logLevelMap for the level's name.
				if (event.getLogLevel() == null)
					ps.setNull(9, java.sql.Types.INTEGER);
				else
					ps.setLong(9, logLevelMap.get(event.getLogLevel().name()));

			}

			// Reports how many rows the batch holds: every drained event.
			public int getBatchSize() {
				return events.size();
			}

		});
	}

}
