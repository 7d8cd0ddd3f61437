/*
 * Publishes a fixed set of events into MariaDB once, then reads them back through the event log
 * service, the retrieval service, the events repository, the lookup services, the conversion
 * service and the event log cache. Setup first deletes earlier rows of the three types over a span
 * from five years before to fifty years after the fixture day, so reruns do not add up. It then
 * publishes through the publisher, logs one event through the logger, and polls until the last
 * pump event is stored. The database may also hold other events, so list checks run through the
 * helper that keeps only types starting with "Itc". The tests only read, apart from the cache
 * refresh test.
 */
package com.galrivio.bip.components.el.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.bip.components.BipComponentsApplication;
import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.dao.entity.ApELEventsEntity;
import com.galrivio.bip.components.el.dao.services.ApELLogLevelLookupService;
import com.galrivio.bip.components.el.dao.services.ApELReferenceLookupService;
import com.galrivio.bip.components.el.dao.services.ApELTypeNameLookupService;
import com.galrivio.bip.components.el.dao.services.ApELValueLookupService;
import com.galrivio.bip.components.el.dao.entity.ApEventLogCacheEntity;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.ApELValue;
import com.galrivio.bip.components.el.objects.EvenLogFilterDTO;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.EventLogHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.repository.EventLogCacheImplementation;
import com.galrivio.bip.components.el.repository.IApELEventsRepository;
import com.galrivio.bip.components.el.repository.IEventLogCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;

/**
 * The read jobs of the event log on events published through the real publisher into MariaDB.
 * Events of 2021-03-01 (outside the cache's start-up window): ItcBoiler/ItcLine1/ItcTemp 10 at
 * 10:10, 20 at 10:20, 40 at 11:05; ItcPump/ItcLine2/ItcFlow 5 at 10:15; and ItcPump 7 now. One
 * event of ItcLogged, without subtype, is logged through the logger with a user and values.
 */
@SpringBootTest(classes = BipComponentsApplication.class, properties = "use.database=mysql")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApELEventReadTest {

	/**
	 * Midnight of the fixture day. DAY.plusMinutes(610) is 10:10, 615 is 10:15, 620 is 10:20 and
	 * 665 is 11:05.
	 */
	static final LocalDateTime DAY = LocalDateTime.of(2021, 3, 1, 0, 0);

	@Autowired
	IApELDatabasePublisherService publisher;
	@Autowired
	IApELEventLoggerService logger;
	@Autowired
	IApELEventLogService eventLog;
	@Autowired
	IApELEventRetrievalService retrieval;
	@Autowired
	ApELEventRetrievalService retrievalImpl;
	@Autowired
	ApELDataConversionService conversion;
	@Autowired
	IApELEventsRepository events;
	@Autowired
	ApELTypeNameLookupService typeNames;
	@Autowired
	ApELValueLookupService values;
	@Autowired
	ApELReferenceLookupService references;
	@Autowired
	ApELLogLevelLookupService logLevels;
	@Autowired
	IEventLogCache cache;

	@BeforeAll
	void publishEvents() throws Exception {
		for (String type : List.of("ItcBoiler", "ItcPump", "ItcLogged")) {
			events.deleteEventsByTypeAndBetween(typeNames.getEventTypeId(type), DAY.minusYears(5), DAY.plusYears(50));
		}
		// The type info contains a quote, which the partial text search below has to match.
		publisher.publish("ItcBoiler", "O'Brien boiler", "ItcLine1", "north", "ItcTemp", "10", ApELLogLevel.INFO, "itc-ref-1", "ItcDevice", DAY.plusMinutes(610));
		publisher.publish("ItcBoiler", "boiler", "ItcLine1", "north", "ItcTemp", "20", ApELLogLevel.INFO, "itc-ref-1", "ItcDevice", DAY.plusMinutes(620));
		publisher.publish("ItcBoiler", "boiler", "ItcLine1", "north", "ItcTemp", "40", ApELLogLevel.WARN, "itc-ref-2", "ItcDevice", DAY.plusMinutes(665));
		publisher.publish("ItcPump", "pump", "ItcLine2", "south", "ItcFlow", "5", ApELLogLevel.ERROR, "itc-ref-3", "ItcValve", DAY.plusMinutes(615));
		// Published at the local time of the run, not on the fixture day, so the "from today"
		// lookups find it and the fixture-day windows leave it out.
		publisher.publish("ItcPump", "pump", "ItcLine2", "south", "ItcFlow", "7", ApELLogLevel.ERROR, "itc-ref-3", "ItcValve", LocalDateTime.now());
		// logged without subtype, with a user and old and current values
		ApELEvent event = new ApELEvent();
		event.setType("ItcLogged");
		event.setAttributeName("ItcState");
		event.setAttributeValue("on");
		event.setUser("itc-user");
		event.setTime(DAY);
		event.setOldValue(value("itc-old"));
		event.setCurrentValue(value("itc-current"));
		// The logger returns true once the event is logged, while the publisher's events are
		// polled for below.
		assertTrue(logger.logEvent(event));
		// Waits up to 100 times 200 ms only for the second pump event, which is published last.
		// Nothing is asserted here, so a timeout shows up as failures in the tests.
		for (int i = 0; i < 100 && events.findByType(typeNames.getEventTypeId("ItcPump")).size() < 2; i++) {
			Thread.sleep(200);
		}
	}

	@Test
	void eventLogPageIsFilteredSortedAndCounted() throws Exception {
		List<String> types = List.of("ItcBoiler", "ItcPump");
		// Page 0 of size 2, ascending by time over the fixture day: 10 at 10:10, then 5 at 10:15.
		// getRows then gives all four fixture-day matches.
		List<ApELEvent> page = eventLog.getEventLog(types, null, null, null, null, null, null, "2021-03-01 00:00:00",
				"2021-03-01 23:59:59", null, null, "event_time", Sort.Direction.ASC, 0L, 2L);
		assertEquals(List.of("10", "5"), page.stream().map(ApELEvent::getAttributeValue).toList());
		assertEquals(4, eventLog.getRows());
		ApELEvent first = page.get(0);
		assertEquals(List.of("ItcBoiler", "ItcLine1", "ItcTemp", "itc-ref-1", ApELLogLevel.INFO, DAY.plusMinutes(610)),
				List.of(first.getType(), first.getSubtype(), first.getAttributeName(), first.getReferenceId(),
						first.getLogLevel(), first.getTime()));

		// Worked example: descending order is 40, 20, 5, 10, and page 1 of size 3 skips the first
		// three, which leaves only 10.
		page = eventLog.getEventLog(types, null, null, null, null, null, null, "2021-03-01 00:00:00",
				"2021-03-01 23:59:59", null, null, "event_time", Sort.Direction.DESC, 1L, 3L);
		assertEquals(List.of("10"), page.stream().map(ApELEvent::getAttributeValue).toList());
		assertEquals(4, eventLog.getRows());
		// the count has no limit: a page past the end still counts every match
		assertTrue(eventLog.getEventLog(types, null, null, null, null, null, null, "2021-03-01 00:00:00",
				"2021-03-01 23:59:59", null, null, null, null, 5L, 2L).isEmpty());
		assertEquals(4, eventLog.getRows());

		// a quote in a partial text, a log level, reference ids and subtypes with an info text
		assertEquals(List.of("10"), eventLog.getEventLog(types, "O'Brien", null, null, null, null, null, null, null,
				null, null, null, null, null, null).stream().map(ApELEvent::getAttributeValue).toList());
		assertEquals(List.of("40"), eventLog.getEventLog(types, null, null, null, null, null, null, null, null, null,
				"WARN", null, null, null, null).stream().map(ApELEvent::getAttributeValue).toList());
		// itc-ref-1 is on the boiler values 10 and 20.
		assertEquals(2, eventLog.getEventLog(null, null, null, null, null, null, null, null, null, List.of("itc-ref-1"),
				null, null, null, null, null).size());
		// With no window, the pump event published at run time is included, and the newer value 7
		// comes before 5.
		assertEquals(List.of("7", "5"), eventLog.getEventLog(null, null, List.of("ItcLine2"), "sou", List.of("ItcFlow"),
				null, null, null, null, null, null, null, null, null, null).stream().map(ApELEvent::getAttributeValue).toList());
		assertTrue(eventLog.getEventLog(List.of("NoSuchItcType"), null, null, null, null, null, null, null, null, null,
				null, null, null, null, null).isEmpty());
	}

	@Test
	void retrievalFindsEventsByFieldsAndRanges() {
		// At least the five published events and the logged one exist, and other data may add
		// more.
		assertTrue(retrieval.getEventCount() >= 5);
		EvenLogFilterDTO filter = new EvenLogFilterDTO();
		filter.setType("ItcBoiler");
		filter.setName("ItcTemp");
		filter.setStartDate("2021-03-01");
		filter.setEndDate("2021-03-01");
		filter.setPageSize(2);
		// Three boiler temperatures fall on the day. A page of 2 holds the two newest, 40 and then
		// 20.
		Page<ApELEventsEntity> page = retrieval.getEvents(filter);
		assertEquals(3, page.getTotalElements());
		assertEquals(List.of("40", "20"), page.getContent().stream().map(ApELEventsEntity::getAttributeValue).toList());

		assertEquals(2, retrieval.getEventsByEventType("ItcPump").size());
		assertEquals(3, retrieval.getEventsByEventSubtype("ItcLine1").size());
		assertEquals(2, retrieval.getEventsByActionType("ItcFlow").size());
		assertEquals(2, retrieval.getEventsByReferenceId("itc-ref-1").size());
		assertEquals(2, retrieval.getEventsByReferenceType("ItcValve").size());
		// The partial name matches ItcTemp, which the three boiler events use.
		assertEquals(3, retrieval.getEventsByPartialActionType("tcTem").size());
		// The logged event has no reference, so five of the six fixture events match.
		assertEquals(5, mine(retrieval.getEventsByPartialReferenceId("itc-ref-")).size());
		assertEquals(2, mine(retrieval.getEventsByLogLevel("ERROR")).size());
		// 10:00 to 10:30 covers 10:10, 10:15 and 10:20.
		assertEquals(3, mine(retrieval.getEventsByTime(DAY.plusHours(10), DAY.plusMinutes(630))).size());

		// Of the two itc-ref-1 events, the one at 10:20 is the most recent.
		assertEquals(List.of("20"), values(retrieval.getMostRecentEventsByReferenceIdandLimit("itc-ref-1", 1)));
		assertEquals(List.of("40", "20"), values(retrieval.getMostRecentEventsByTypeAndLimit("ItcBoiler", 2)));
		// 10:00 to 11:00 takes 10 and 20 but not 40 at 11:05.
		assertEquals(2, retrieval.getEventsByTypeAndBetween("ItcBoiler", DAY.plusHours(10), DAY.plusHours(11)).size());
		assertEquals(2, retrieval.getEventsByTypeAndSubtypeAndBetween("ItcBoiler", "ItcLine1", DAY.plusHours(10), DAY.plusHours(11)).size());
		// Only the 10:15 pump event falls on the fixture day, because the other one is at run
		// time.
		assertEquals(1, retrieval.getEventsByTypeAndSubtypeAndAttributeNameAndBetween("ItcPump", "ItcLine2", "ItcFlow", DAY, DAY.plusDays(1)).size());
	}

	@Test
	void loggedEventIsFoundByUserAndValues() {
		assertEquals(List.of("on"), values(mine(retrieval.getEventsByUser("itc-user"))));
		// Values are found by their stored blob, so each has to be converted with the same lookup
		// service that stored it.
		assertEquals(List.of("on"), values(mine(retrieval.getEventsByCurrentValue(values.convertStringToBlob("itc-current")))));
		assertEquals(List.of("on"), values(mine(retrieval.getEventsByOldValue(values.convertStringToBlob("itc-old")))));
		// Looking for the old value's text among current values finds nothing, so the two lookups
		// read different columns.
		assertTrue(mine(retrieval.getEventsByCurrentValue(values.convertStringToBlob("itc-old"))).isEmpty());
	}

	@Test
	void aggregatesPerDayOrHourAndLastValues() {
		LocalDateTime end = DAY.plusDays(1).minusSeconds(1);
		List<ApELEvent> hourly = retrieval.getEventsWithOptionalAggregation("ItcBoiler", "ItcLine1", "ItcTemp", DAY, end, "hour", "avg");
		// Worked numbers: the 10:00 hour averages (10 + 20) / 2 = 15, and the 11:00 hour holds
		// only 40. Each row is stamped with the start of its hour.
		assertEquals(List.of(15.0, 40.0), hourly.stream().map(e -> Double.valueOf(e.getAttributeValue())).toList());
		assertEquals(List.of(DAY.plusHours(10), DAY.plusHours(11)), hourly.stream().map(ApELEvent::getTime).toList());
		assertEquals(List.of("20", "40"), values(retrieval.getEventsWithOptionalAggregation("ItcBoiler", "ItcLine1", "ItcTemp", DAY, end, "hour", "last")));
		assertEquals(List.of("40"), values(retrieval.getEventsWithOptionalAggregation("ItcBoiler", "ItcLine1", "ItcTemp", DAY, end, "day", "last")));
		// An empty aggregation returns the raw values in time order.
		assertEquals(List.of("10", "20", "40"), values(retrieval.getEventsWithOptionalAggregation("ItcBoiler", "ItcLine1", "ItcTemp", DAY, end, "day", "")));
		assertEquals(3, retrievalImpl.getValuesWithOptionalAggregation("ItcBoiler", "ItcLine1", "ItcTemp", DAY, end, "day", "").size());
		// An aggregation name the service does not handle gives null instead of an empty list.
		assertNull(retrieval.getEventsWithOptionalAggregation("ItcBoiler", "ItcLine1", "ItcTemp", DAY, end, "hour", "median"));

		assertEquals("40", retrieval.getLastEventValue("ItcBoiler", "ItcLine1", "ItcTemp").getAttributeValue());
		// Only the pump event published at run time falls on today. It is looked up both with and
		// without the subtype.
		assertEquals("7", retrieval.getLastEventValueFromToday("ItcPump", "ItcLine2", "ItcFlow").getAttributeValue());
		assertEquals("7", retrieval.getLastEventValueFromToday("ItcPump", "ItcFlow").getAttributeValue());
	}

	@Test
	void distinctNamesAndMetadata() {
		assertTrue(retrieval.findDistinctTypes().containsAll(List.of("ItcBoiler", "ItcPump")));
		assertTrue(retrieval.findDistinctSubtypes().containsAll(List.of("ItcLine1", "ItcLine2")));
		assertEquals(List.of("ItcLine1"), retrieval.findDistinctSubtypesForType("ItcBoiler"));
		assertEquals(List.of("ItcFlow"), retrieval.findDistinctAttributesForType("ItcPump"));
		assertTrue(retrieval.findAllDistinctTypes().contains("ItcPump"));
		assertTrue(retrieval.findAllDistinctSubTypes().contains("ItcLine2"));
		assertEquals(List.of("ItcPump"), retrieval.findTypesBySubTypes(List.of("ItcLine2")));
		assertEquals(List.of("ItcBoiler"), retrieval.findTypesByNames(List.of("ItcTemp")));
		assertTrue(retrieval.getAttributeNames().containsAll(List.of("ItcTemp", "ItcFlow")));
		// The aggregate list offers no entry whose value is mean.
		assertTrue(retrieval.getAggregateList().stream().noneMatch(a -> a.getValue().equals("mean")));
		assertTrue(retrieval.getColumns().getTimeGrouping().contains("BY_HOUR"));
		// getFiledGrouping is the accessor's own name.
		assertTrue(retrieval.getColumns().getFiledGrouping().contains("TYPE"));
	}

	@Test
	void historyPagesAndAggregatesPerHour() {
		EventHistoryFilterDTO filter = historyFilter(List.of("ItcBoiler", "ItcPump"));
		filter.setPageSize(3);
		// Page size 3 over four fixture-day events, which come in ascending time order: 10, 5, 20,
		// then 40 on page 1. Plain rows carry a date with milliseconds.
		HistoryDTO history = retrieval.getHistoryEvents(filter, false).get(0);
		assertEquals(4L, history.getTotalRows());
		EventDTO first = history.getEvents().get(0);
		assertEquals(List.of("ItcBoiler", "ItcLine1", "ItcTemp", "10", "2021-03-01 10:10:00.000"),
				List.of(first.getType(), first.getSubtype(), first.getAttributeName(), first.getValue(), first.getDate()));
		filter.setPageNo(1);
		assertEquals(List.of("40"), retrieval.getHistoryEvents(filter, false).get(0).getEvents().stream().map(EventDTO::getValue).toList());

		filter = historyFilter(List.of("ItcBoiler"));
		filter.setFunctions(List.of(AggregateFunction.avg, AggregateFunction.count, AggregateFunction.max));
		filter.setGroupBy(List.of(GroupBy.BY_HOUR));
		history = retrieval.getHistoryEvents(filter, false).get(0);
		// Grouped by hour, the dates drop seconds. The count is 2 for 10:00 and 1 for 11:00, and
		// the 10:00 maximum is 20.
		assertEquals(2L, history.getTotalRows());
		assertEquals(List.of("2021-03-01 10:00", "2021-03-01 11:00"), history.getEvents().stream().map(EventDTO::getDate).toList());
		assertEquals(List.of(15.0, 40.0), history.getEvents().stream().map(EventDTO::getAvg).toList());
		assertEquals(List.of(2L, 1L), history.getEvents().stream().map(EventDTO::getCount).toList());
		assertEquals(20.0, ((Number) history.getEvents().get(0).getMax()).doubleValue());

		// A different filter class passed to the same method, with no functions or grouping set,
		// gives the single fixture-day pump value.
		EventLogHistoryFilterDTO older = new EventLogHistoryFilterDTO();
		older.setType(List.of("ItcPump"));
		older.setStartDate("2021-03-01T00:00:00.000Z");
		older.setEndDate("2021-03-02T00:00:00.000Z");
		assertEquals(List.of("5"), retrieval.getHistoryEvents(older, false).get(0).getEvents().stream().map(EventDTO::getValue).toList());
	}

	@Test
	void downloadWritesZippedCsvWithHeaderAndOneLinePerEvent() throws Exception {
		EventHistoryFilterDTO filter = historyFilter(List.of("ItcBoiler", "ItcPump"));
		filter.setPageSize(1);
		// The page size is 1, yet the file has a header and all four events, so the export does
		// not page.
		List<String> lines = download(out -> retrieval.downloadHistorian(out, filter));
		assertEquals("Data Source Name,Field Name,Tag,Value,Date/Timestamp", lines.get(0));
		assertEquals("ItcBoiler,ItcTemp,ItcLine1,10,2021-03-01 10:10:00.000", lines.get(1));
		assertEquals(5, lines.size());

		EventLogHistoryFilterDTO older = new EventLogHistoryFilterDTO();
		older.setType(List.of("ItcPump"));
		older.setStartDate("2021-03-01T00:00:00.000Z");
		older.setEndDate("2021-03-02T00:00:00.000Z");
		older.setFunctions(List.of(AggregateFunction.max));
		// With max asked for, the value column is headed max and holds 5.0. The tag and date
		// columns are empty because nothing is grouped.
		assertEquals(List.of("Data Source Name,Field Name,Tag,max,Date/Timestamp", "ItcPump,ItcFlow,,5.0,"),
				download(out -> retrieval.downloadHistorian(out, older)));
	}

	@Test
	void callsAtTheSameTimeKeepTheirOwnResults() throws Exception {
		// the event log's calls don't each leave a thread behind
		int threads = Thread.activeCount();
		for (int i = 0; i < 20; i++) {
			eventLog.getEventLog(List.of("ItcPump"), null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		}
		// Up to nine extra threads are allowed, since other parts of the application may start
		// threads while the calls run.
		assertTrue(Thread.activeCount() - threads < 10, "new threads: " + (Thread.activeCount() - threads));
		// two callers at the same time each get their own page, total and export
		ExecutorService callers = Executors.newFixedThreadPool(2);
		List<Future<String>> runs = new ArrayList<>();
		for (String type : List.of("ItcBoiler", "ItcPump")) {
			runs.add(callers.submit(() -> {
				StringBuilder seen = new StringBuilder();
				for (int i = 0; i < 20; i++) {
					// getRows is read on the same thread right after its own getEventLog call, so
					// a count shared between the two callers would show up as a wrong total.
					seen.append(eventLog.getEventLog(List.of(type), null, null, null, null, null, null, "2021-03-01 00:00:00",
							"2021-03-01 23:59:59", null, null, null, null, null, null).size()).append('/').append(eventLog.getRows())
							.append('/').append(download(out -> retrieval.downloadHistorian(out, historyFilter(List.of(type)))).size()).append(' ');
				}
				return seen.toString();
			}));
		}
		callers.shutdown();
		// Boiler: 3 events, 3 rows, and a file of header plus 3 lines. Pump: 1 fixture-day event,
		// 1 row and 2 lines, since its run-time event is outside the window.
		assertEquals("3/3/4 ".repeat(20), runs.get(0).get());
		assertEquals("1/1/2 ".repeat(20), runs.get(1).get());
	}

	@Test
	void latestEventAndSerializedEvents() throws Exception {
		// The newest pump event is the one published at run time. The latest event overall may be
		// newer still, but it may not be older.
		LocalDateTime pumpNow = events.findByType(typeNames.getEventTypeId("ItcPump")).stream().map(ApELEventsEntity::getEventTime)
				.max(LocalDateTime::compareTo).get();
		assertFalse(events.findLatestEvent().get().getEventTime().isBefore(pumpNow));
		// an event with old and current values goes through Java serialization
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(mine(retrieval.getEventsByUser("itc-user")).get(0));
		}
		// The copy has to keep the value and the current value's data type, which this test set as
		// string.
		ApELEvent copy = (ApELEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(List.of("on", "string"), List.of(copy.getAttributeValue(), copy.getCurrentValue().getDataType()));
	}

	@Test
	void lookupsConversionAndDailyCounts() {
		long pump = typeNames.getEventTypeId("ItcPump");
		assertEquals("ItcPump", typeNames.getEventTypeName(pump));
		assertEquals("ItcFlow", typeNames.getAttributeName(typeNames.getAttributeNameId("ItcFlow")));
		assertEquals(List.of("itc-ref-3"), references.getAllReferenceIdOfType("ItcValve").stream().map(r -> r.getName()).toList());
		// An unknown reference name gives 0, not null or an exception.
		assertEquals(0L, references.getReferenceIdByName("no-such-itc-ref"));
		assertTrue(logLevels.getLogLevelId("WARN") > 0);

		// The fixture day holds one pump event, value 5, which converts with data type number.
		ApELEventsEntity entity = events.findByTypeAndBetween(pump, DAY, DAY.plusDays(1)).get(0);
		ApELEvent event = conversion.getApELEventInstance(entity);
		assertEquals(List.of("ItcPump", "itc-ref-3", "ItcValve", "number"),
				List.of(event.getType(), event.getReferenceId(), event.getReferenceType(), event.getAttributeDatatype()));

		// Keyed by day and then by the type id as text. Worked numbers: the boiler counts 3
		// events, all of them ItcTemp, and the pump counts 1 on the fixture day.
		Map<String, ApEventLogCacheEntity> day = cache.getRecordsFromDb(DAY.plusDays(1), DAY, true).get(DAY);
		ApEventLogCacheEntity boiler = day.get(String.valueOf(typeNames.getEventTypeId("ItcBoiler")));
		assertEquals(3, boiler.getDatasourceCount().intValue());
		assertEquals(3, boiler.getAttributeCount().get("ItcTemp").intValue());
		assertEquals(1, day.get(String.valueOf(pump)).getDatasourceCount().intValue());
	}

	@Test
	void aRefreshOfTheCacheCountsEachEventOnce(@Autowired EventLogCacheImplementation loader) {
		String pump = String.valueOf(typeNames.getEventTypeId("ItcPump"));
		Supplier<Long> pumps = () -> cache.getRecordsFromDb(null, null, false).values().stream().filter(day -> day.containsKey(pump))
				.mapToLong(day -> day.get(pump).getDatasourceCount().longValue()).sum();
		// Loads the cache twice. The sum of pump counts over all days must not grow with the
		// second load.
		loader.findAllLatestRecords();
		long once = pumps.get();
		loader.findAllLatestRecords();
		assertEquals(once, pumps.get());
	}

	@Test
	void conversionKeepsReferenceAndReadsWholeValueText() {
		ApELEvent event = new ApELEvent.EventBuilder("ItcPump").ofReferenceId("itc-ref-3").withOldValue(value("itc-never-stored")).build();
		Long reference = references.getReferenceIdByName("itc-ref-3");
		assertEquals(reference, conversion.getApELEventInstance(event).getReferenceId());
		// With the flag set, the reference stays the stored id, and an old value that was never
		// stored comes back as null.
		ApELEventsEntity converted = conversion.getApELEventInstance(event, true);
		assertEquals(reference, converted.getReferenceId());
		assertNull(converted.getOldValue());

		ApELEventsEntity entity = new ApELEventsEntity();
		entity.setId(1L);
		List<String> datatypes = new ArrayList<>();
		// Only text that is numeric as a whole is typed number: "12abc" and "abc12" stay string,
		// "-1234.5" is number, and a null value gives a null type.
		for (String text : new String[] { "12abc", "abc12", "-1234.5", null }) {
			entity.setAttributeValue(text);
			datatypes.add(conversion.getApELEventInstance(entity).getAttributeDatatype());
		}
		assertEquals(Arrays.asList("string", "string", "number", null), datatypes);
	}

	/**
	 * Covers the fixture day from midnight to the next midnight with mutable empty function and
	 * grouping lists. It sets no page, so the service's defaults apply.
	 */
	private EventHistoryFilterDTO historyFilter(List<String> types) {
		EventHistoryFilterDTO filter = new EventHistoryFilterDTO();
		filter.setType(types);
		filter.setStartDate("2021-03-01T00:00:00.000Z");
		filter.setEndDate("2021-03-02T00:00:00.000Z");
		filter.setFunctions(new ArrayList<>());
		filter.setGroupBy(new ArrayList<>());
		return filter;
	}

	private ApELValue value(String text) {
		ApELValue value = new ApELValue();
		value.setValue(values.convertStringToBlob(text));
		value.setDataType("string");
		value.setValueTime(java.sql.Timestamp.valueOf(DAY));
		return value;
	}

	/**
	 * Lets the export calls, which may throw checked exceptions, be passed as lambdas.
	 */
	interface Export {
		void write(ByteArrayOutputStream out) throws Exception;
	}

	/**
	 * Expects a zip whose first entry is historian.csv and returns only that entry's text, split
	 * into lines.
	 */
	private static List<String> download(Export export) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		export.write(out);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			assertEquals("historian.csv", zip.getNextEntry().getName());
			return new String(zip.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		}
	}

	private static List<ApELEvent> mine(List<ApELEvent> found) {
		// Drops events without a type and keeps only the fixture types, so counts are not thrown
		// off by other data in the database.
		return found.stream().filter(e -> e.getType() != null && e.getType().startsWith("Itc")).toList();
	}

	private static List<String> values(List<ApELEvent> found) {
		return found.stream().map(ApELEvent::getAttributeValue).toList();
	}
}
