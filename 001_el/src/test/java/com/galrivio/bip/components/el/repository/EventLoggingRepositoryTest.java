/*
 * Runs EventLoggingRepository against InfluxDB for writing, reading pages, aggregates, pivots,
 * tags, buckets, retention, tasks and time-frame deletes. One instance serves every test, so the
 * non-static setup writes six boiler temperatures and one pump pressure once into the shared
 * bucket, and the teardown drops that bucket and the retention bucket. Several tests add
 * measurements of their own to the same bucket, each named with the run id. Every read uses the
 * window the filter helper sets, 10:00 to 11:59:59.999 on the base day, unless a test changes it.
 * No test may change the boiler points, because most assertions count or average all six of them.
 */
package com.galrivio.bip.components.el.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.bip.components.BipComponentsApplication;
import com.galrivio.bip.components.el.objects.AggregateFunction;
import com.galrivio.bip.components.el.objects.EventDTO;
import com.galrivio.bip.components.el.objects.EventHistoryDeleteDTO;
import com.galrivio.bip.components.el.objects.EventHistoryFilterDTO;
import com.galrivio.bip.components.el.objects.FilterDTO;
import com.galrivio.bip.components.el.objects.GroupBy;
import com.galrivio.bip.components.el.objects.HistoryDTO;
import com.galrivio.bip.components.el.objects.InfluxApELEvent;
import com.galrivio.bip.components.el.objects.PivotHistoryDTO;
import com.galrivio.bip.components.el.objects.PivotHistoryTableDTO;
import com.galrivio.bip.components.el.objects.QueryType;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.galrivio.bip.components.influx.client.InfluxDbTaskMaintenance;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.client.domain.Task;
import com.influxdb.client.domain.WritePrecision;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The InfluxDB historian jobs of EventLoggingRepository, against influxd and the InfluxDB 2
 * stand-in. The events go to buckets of their own, dropped afterwards; names carry a run id.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SpringBootTest(classes = BipComponentsApplication.class, properties = { "use.database=influx", "influxdb.bucket=elaTestEvents" })
class EventLoggingRepositoryTest {

	// Has to equal the influxdb.bucket property in the annotation above, since the repository
	// writes to the configured bucket and the test reads from this name.
	private static final String BUCKET = "elaTestEvents";
	// Base 36 keeps the run id short. It is added to every measurement name so that earlier runs'
	// data is not counted.
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	private static final String BOILER = "ElaBoiler" + RUN;
	private static final String PUMP = "ElaPump" + RUN;
	private static final String RETENTION_BUCKET = "elaTestRetention";
	// The base instant, 10:00 UTC, on which every point of the fixture and of most tests is
	// placed.
	private static final Instant TEN = Instant.parse("2024-03-01T10:00:00Z");

	@Autowired
	private EventLoggingRepository repository;

	@Autowired
	private InfluxDBClientService influx;

	@Autowired
	private InfluxDbTaskMaintenance taskMaintenance;

	@Autowired
	private Validator validator;

	/**
	 * Boiler temperatures 20 to 25, every 20 minutes from 10:00, alternately on lineA and lineB;
	 * one pump pressure.
	 */
	@BeforeAll
	void writeEvents() {
		List<InfluxApELEvent> events = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			// Worked numbers: i = 0..5 gives values 20..25 at 10:00, 10:20, 10:40, 11:00, 11:20
			// and 11:40, on lineA, lineB, lineA, lineB, lineA and lineB. The hour means are then
			// (20+21+22)/3 = 21 and (23+24+25)/3 = 24.
			events.add(event(BOILER, i % 2 == 0 ? "lineA" : "lineB", "temp", String.valueOf(20 + i), "number", TEN.plusSeconds(1200L * i)));
		}
		events.add(event(PUMP, "lineA", "pressure", "1.5", "number", TEN));
		// Writes with a null second argument and true as the third; the call has to report
		// success.
		assertTrue(repository.publishDataToInflux(events, null, true));
	}

	@AfterAll
	void dropBuckets() {
		// The bucket of the cross-bucket test is dropped in that test's own finally block, not
		// here.
		influx.dropBucket(BUCKET);
		influx.dropBucket(RETENTION_BUCKET);
	}

	@Test
	void readsRowsPageByPage() {
		// Page 1 of size 2 skips the first two rows in time order (20 and 21) and returns 22 on
		// lineA and 23 on lineB, while the total still counts all six.
		HistoryDTO history = repository.getEvents(filter(BOILER, List.of(), List.of(), 1, 2)).get(0);

		assertEquals(6L, history.getTotalRows());
		assertEquals(List.of("22", "23"), history.getEvents().stream().map(EventDTO::getValue).toList());
		assertEquals(List.of("lineA", "lineB"), history.getEvents().stream().map(EventDTO::getSubtype).toList());
	}

	@Test
	void countsAndMeansPerHour() {
		List<EventDTO> hours = repository.getEvents(filter(BOILER, List.of(AggregateFunction.count, AggregateFunction.mean),
				List.of(GroupBy.BY_HOUR), 0, 10)).get(0).getEvents();

		// Each hour of the window holds three boiler points.
		assertEquals(List.of(3L, 3L), hours.stream().map(EventDTO::getCount).toList());
		assertEquals(List.of(21.0, 24.0), hours.stream().map(EventDTO::getAvg).toList());
	}

	@Test
	void pivotsEvents() {
		EventHistoryFilterDTO filter = filter(BOILER, List.of(), List.of(), 0, 10);
		filter.setPivoting(true);
		// Pivoting turns each field into a column, so each of the six rows carries its temperature
		// under the key temp.
		PivotHistoryTableDTO table = repository.getPivotEvents(filter);

		assertEquals(6L, table.getTotalRows());
		assertThat(table.getColumns()).contains("temp");
		assertEquals(List.of("20", "21", "22", "23", "24", "25"),
				table.getRows().stream().map(row -> String.valueOf(row.getKeyValues().get("temp"))).toList());
		assertEquals(List.of("lineA", "lineB"), table.getRows().stream().map(PivotHistoryDTO::getTag).distinct().toList());
	}

	@Test
	void listsBucketsTagsAndFields() {
		assertThat(repository.getBucketList()).contains(BUCKET);
		assertEquals(List.of("lineA", "lineB"), repository.getTags(BOILER, BUCKET, "subtype"));
		// Asked for the MONTH key, the repository returns the month number of the boiler points,
		// which all fall in one month.
		assertEquals(List.of("3"), repository.getTags(BOILER, BUCKET, "MONTH"));

		Map<String, FilterDTO> filters = new HashMap<>();
		// Filters are keyed by their name; an entry with a repeated name would replace the earlier
		// one.
		repository.getAllDataFilterDTO(List.of(BUCKET)).forEach(filter -> filters.put(filter.getFilterName(), filter));
		assertEquals("number", filters.get(BOILER).getFieldwithDataType().get("temp"));
		assertEquals("number", filters.get(PUMP).getFieldwithDataType().get("pressure"));
		// The pump has a single point, on lineA, so its only tag is lineA.
		assertEquals(List.of("lineA"), filters.get(PUMP).getFieldTags());
	}

	@Test
	void createsBucketAndChangesItsRetention() {
		assertTrue(repository.createBucket(RETENTION_BUCKET));
		assertThat(repository.getBucketList()).contains(RETENTION_BUCKET);
		// A newly created bucket reports a retention of 60 days.
		assertEquals(60L, repository.getDataRetentionDays(RETENTION_BUCKET));

		// The update returns the new retention in days, and reading the retention back gives the
		// same value.
		assertEquals(3L, repository.updateDataRetentionSize(3, RETENTION_BUCKET));
		assertEquals(3L, repository.getDataRetentionDays(RETENTION_BUCKET));
	}

	@Test
	void createsUpdatesAndDeletesTask() {
		// The map goes bucket, then measurement, then fields. The task made for it is found by the
		// name BOILER + "_task", and its Flux must name only the listed fields.
		repository.createTask(Map.of(BUCKET, Map.of(BOILER, List.of("temp"))));
		assertThat(task().getFlux()).contains("\"temp\"").doesNotContain("\"pressure\"");

		repository.updateTask(Map.of(BUCKET, Map.of(BOILER, List.of("temp", "pressure"))));
		assertThat(task().getFlux()).contains("\"temp\"", "\"pressure\"");

		// Deleted by the measurement name, and the task list of the bucket is then checked for the
		// derived task name.
		repository.deleteTask(BOILER);
		assertThat(taskMaintenance.getTasks(BUCKET)).noneMatch(task -> task.getName().equals(BOILER + "_task"));
	}

	@Test
	void deletesTimeFrame() {
		String valve = "ElaValve" + RUN;
		// The valve has values 1, 2 and 3 at 10:00, 10:20 and 10:40.
		assertTrue(repository.publishDataToInflux(List.of(event(valve, "lineA", "open", "1", "number", TEN),
				event(valve, "lineA", "open", "2", "number", TEN.plusSeconds(1200)),
				event(valve, "lineA", "open", "3", "number", TEN.plusSeconds(2400))), null, true));
		// The frame runs from 10:10 to 10:30, so only the 10:20 point (value 2) falls inside it.
		String frame = "{\"startTime\":\"2024-03-01T10:10:00Z\",\"endTime\":\"2024-03-01T10:30:00Z\"}";

		// The second entry names a measurement that was never written. It is reported as
		// "datasource not found" in the result map instead of making the call fail.
		Map<String, String> result = repository.deleteHistoricalEvents(List.of(new EventHistoryDeleteDTO(valve, BUCKET, frame, null, null),
				new EventHistoryDeleteDTO("ElaMissing" + RUN, BUCKET, frame, null, null)));

		assertEquals(Map.of(valve, "Data deleted successfully", "ElaMissing" + RUN, "datasource not found"), result);
		EventHistoryFilterDTO filter = filter(valve, List.of(), List.of(), 0, 10);
		// The helper's field name temp is swapped for the valve's field open.
		filter.setName(new ArrayList<>(List.of("open")));
		assertEquals(List.of("1", "3"), repository.getEvents(filter).get(0).getEvents().stream().map(EventDTO::getValue).toList());
	}

	/**
	 * A value whose type differs from the field's is written to name$type; a numeric string
	 * without a declared type is stored as a number, and gets its maximum at once; a filter ending
	 * before it starts is refused.
	 */
	@Test
	void fieldTypesAndDateRangeRules() {
		String fan = "ElaFan" + RUN;
		assertTrue(repository.publishDataToInflux(List.of(event(fan, "lineA", "speed", "5", "number", TEN),
				event(fan, "lineA", "plain", "12", null, TEN), event(fan, "lineA", "plain", "30", null, TEN.plusSeconds(60))), null, true));
		// Published on its own so that speed is already a float field when the text value "fast"
		// arrives, which sends that value to speed$string.
		assertTrue(repository.publishDataToInflux(List.of(event(fan, "lineA", "speed", "fast", "string", TEN.plusSeconds(1))), null, true));

		Map<String, String> fieldTypes = new HashMap<>();
		try (InfluxDBClient client = influx.getInfluxClient(BUCKET)) {
			client.getInfluxQLQueryApi().query(new InfluxQLQuery("SHOW FIELD KEYS FROM \"" + fan + "\"", BUCKET)).getResults()
					.forEach(result -> result.getSeries().forEach(series -> series.getValues().forEach(record -> fieldTypes
							.put(String.valueOf(record.getValueByKey("fieldKey")), String.valueOf(record.getValueByKey("fieldType"))))));
		}
		assertEquals("float", fieldTypes.get("speed"));
		assertEquals("string", fieldTypes.get("speed$string"));
		assertEquals("float", fieldTypes.get("plain"));
		// Both plain values fall in the 10:00 hour, so one row is expected, and its maximum is 30.
		EventHistoryFilterDTO plainMax = filter(fan, List.of(AggregateFunction.max), List.of(GroupBy.BY_HOUR), 0, 10);
		plainMax.setName(new ArrayList<>(List.of("plain")));
		assertEquals("30", String.valueOf(repository.getEvents(plainMax).get(0).getEvents().get(0).getMax()));

		EventHistoryFilterDTO reversed = filter(fan, List.of(), List.of(), 0, 10);
		// The start is moved to the day after the helper's end time, so validation has to reject
		// the filter with exactly one message.
		reversed.setStartDate("2024-03-02T00:00:00.000Z");
		assertThat(validator.validate(reversed)).extracting(ConstraintViolation::getMessage)
				.containsExactly("End date should be after start date.");
		assertThat(validator.validate(filter(fan, List.of(), List.of(), 0, 10))).isEmpty();
	}

	/**
	 * Two types with the same attribute keep their own count and mean, without grouping and by
	 * month; the last value of a field written both as a number and as text is pivoted per hour.
	 */
	@Test
	void aggregatesKeepToTheirSeries() {
		String kiln = "ElaKiln" + RUN;
		String mixer = "ElaMixer" + RUN;
		// Kiln temperatures 100 and 200 average 150, and the six boiler temperatures average 22.5.
		// The mixer writes speed, which the helper's temp filter leaves out.
		assertTrue(repository.publishDataToInflux(List.of(event(kiln, "lineA", "temp", "100", "number", TEN),
				event(kiln, "lineA", "temp", "200", "number", TEN.plusSeconds(60)), event(mixer, "lineA", "speed", "5.5", "number", TEN)), null, true));
		// The text value is published one second after the number, in a separate call, so it is
		// stored as speed$string.
		assertTrue(repository.publishDataToInflux(List.of(event(mixer, "lineA", "speed", "fast", "string", TEN.plusSeconds(1))), null, true));
		// Runs once without grouping and once by month. Both give one row per type, because all
		// points fall in one month.
		for (List<GroupBy> groupBy : List.of(List.<GroupBy>of(), List.of(GroupBy.BY_MONTH))) {
			EventHistoryFilterDTO both = filter(BOILER, List.of(AggregateFunction.count, AggregateFunction.mean), groupBy, 0, 10);
			both.setType(new ArrayList<>(List.of(BOILER, kiln)));
			Map<String, Double> means = new HashMap<>();
			// Keyed by type, so if a type produced more than one row, its last row's mean would be
			// the one compared.
			repository.getEvents(both).get(0).getEvents().forEach(event -> means.put(event.getType(), event.getAvg()));
			assertEquals(Map.of(BOILER, 22.5, kiln, 150.0), means);
		}

		EventHistoryFilterDTO last = filter(mixer, List.of(AggregateFunction.last), List.of(GroupBy.BY_HOUR), 0, 10);
		last.setName(new ArrayList<>(List.of("speed", "speed$string")));
		last.setPivoting(true);
		// The text value is the later of the two, so it is the last value for the hour. It appears
		// in the column labelled with the plain field name followed by " (last)".
		assertEquals("fast", repository.getPivotEvents(last).getRows().get(0).getKeyValues().get("speed (last)"));
	}

	/**
	 * Filters and deletes over two buckets each look at the measurements of their own bucket.
	 */
	@Test
	void listsAndDeletesAcrossBuckets() {
		String other = "elaTestOther";
		String drum = "ElaDrum" + RUN;
		// A second bucket, filled directly with line protocol at millisecond precision, so that
		// each lookup has to go to the right bucket.
		influx.createBucketIfNotExists(other);
		try (InfluxDBClient client = influx.getInfluxClient(other)) {
			client.getWriteApiBlocking().writeRecords(other, influx.getOrg(), WritePrecision.MS, List.of(
					drum + ",created_by=FieldAnalytics,subtype=lineA level=4 " + TEN.toEpochMilli(),
					drum + ",created_by=FieldAnalytics,subtype=lineA level=5 " + TEN.plusSeconds(3600).toEpochMilli()));
			// Only the two names this test cares about are kept, and the boiler of the shared
			// bucket is expected before the drum of the second bucket, following the order of the
			// bucket list.
			assertEquals(List.of(BOILER, drum), repository.getAllDataFilterDTO(List.of(BUCKET, other)).stream().map(FilterDTO::getFilterName)
					.filter(name -> name.equals(BOILER) || name.equals(drum)).toList());

			String frame = "{\"startTime\":\"2024-03-01T09:00:00Z\",\"endTime\":\"2024-03-01T09:30:00Z\"}";
			// The boiler frame is 09:00 to 09:30, before the first boiler point at 10:00, so the
			// shared boiler data stays whole while still being reported as deleted. Replacing
			// "09:" with "10:" turns the drum frame into 10:00 to 10:30, which removes level 4 at
			// 10:00.
			assertEquals(Map.of(BOILER, "Data deleted successfully", drum, "Data deleted successfully"), repository.deleteHistoricalEvents(
					List.of(new EventHistoryDeleteDTO(BOILER, BUCKET, frame, null, null), new EventHistoryDeleteDTO(drum, other, frame.replace("09:", "10:"), null, null))));
			EventHistoryFilterDTO filter = filter(drum, List.of(), List.of(), 0, 10);
			filter.setName(new ArrayList<>(List.of("level")));
			// Without the bucket name set, the read would go to the configured bucket, which has
			// no drum.
			filter.setBucketName(other);
			assertEquals(List.of("5"), repository.getEvents(filter).get(0).getEvents().stream().map(EventDTO::getValue).toList());
		} finally {
			influx.dropBucket(other);
		}
	}

	private Task task() {
		// orElseThrow makes a missing task fail the test at this point.
		return taskMaintenance.getTasks(BUCKET).stream().filter(task -> task.getName().equals(BOILER + "_task")).findFirst().orElseThrow();
	}

	// The data type may be null; the repository then decides the field type from the value itself.
	private static InfluxApELEvent event(String type, String subtype, String name, String value, String dataType, Instant time) {
		InfluxApELEvent event = new InfluxApELEvent();
		event.setType(type);
		event.setSubtype(subtype);
		event.setAttributeName(name);
		event.setAttributeValue(value);
		event.setAttributeDataType(dataType);
		event.setTime(time);
		return event;
	}

	// Fresh mutable lists, because the tests change type, name and other lists on the filter
	// afterwards.
	private static EventHistoryFilterDTO filter(String type, List<AggregateFunction> functions, List<GroupBy> groupBy, int pageNo, int pageSize) {
		EventHistoryFilterDTO filter = new EventHistoryFilterDTO();
		filter.setType(new ArrayList<>(List.of(type)));
		filter.setName(new ArrayList<>(List.of("temp")));
		filter.setStartDate("2024-03-01T10:00:00.000Z");
		filter.setEndDate("2024-03-01T11:59:59.999Z");
		filter.setFunctions(new ArrayList<>(functions));
		filter.setGroupBy(new ArrayList<>(groupBy));
		filter.setQueryType(QueryType.TABLE);
		filter.setPageNo(pageNo);
		filter.setPageSize(pageSize);
		return filter;
	}

	/**
	 * A filter, the subtypes and the month and year tags all narrow one another: AND binds tighter
	 * than OR, so each OR list goes in parentheses. Month grouping covers every year of the range
	 * and the months of every measurement.
	 */
	@Test
	void conditionsNarrowOneAnother() {
		// Uses the same measurement name as the mixer of the aggregate test, which writes the
		// field speed. Each assertion here names level (and temp) so that those points are not
		// counted, whichever test runs first.
		String mixer = "ElaMixer" + RUN;
		List<InfluxApELEvent> events = new ArrayList<>();
		String[] times = { "2024-03-01T10:00:00Z", "2024-03-01T10:20:00Z", "2024-02-29T10:00:00Z", "2023-03-01T10:00:00Z",
				"2022-07-01T10:00:00Z", "2023-07-01T10:00:00Z" };
		for (int i = 0; i < times.length; i++) {
			// Only value 2 is on lineB. Values 1 and 2 are the only ones inside the helper's
			// window at 10:00 and 10:20, and the other four lie on earlier days, months and years.
			events.add(event(mixer, i == 1 ? "lineB" : "lineA", "level", String.valueOf(i + 1), "number", Instant.parse(times[i])));
		}
		assertTrue(repository.publishDataToInflux(events, null, true));

		EventHistoryFilterDTO levelOne = filter(mixer, List.of(), List.of(), 0, 10);
		levelOne.setName(new ArrayList<>(List.of("level")));
		levelOne.setFilter("{\"logic\":{\"and\":[{\"==\":[{\"var\":\"level\"},1]}]}}");
		levelOne.setSubType(new ArrayList<>(List.of("lineA", "lineB")));
		// level == 1 on either subtype matches only value 1.
		assertEquals(List.of("1"), values(levelOne));
		EventHistoryFilterDTO lineB = filter(mixer, List.of(), List.of(), 0, 10);
		lineB.setName(new ArrayList<>(List.of("level")));
		lineB.setFilter("{\"logic\":{\"or\":[{\"==\":[{\"var\":\"level\"},1]},{\"==\":[{\"var\":\"level\"},2]}]}}");
		lineB.setSubType(new ArrayList<>(List.of("lineB")));
		// The field allows 1 or 2 and the subtype allows only lineB, so value 2 is the one left.
		assertEquals(List.of("2"), values(lineB));

		for (GroupBy groupBy : List.of(GroupBy.BY_MONTH, GroupBy.BY_YEAR)) {
			EventHistoryFilterDTO grouped = filter(mixer, List.of(AggregateFunction.count), List.of(groupBy), 0, 10);
			grouped.setName(new ArrayList<>(List.of("level")));
			grouped.setSubType(new ArrayList<>(List.of("lineB")));
			assertEquals(List.of("lineB"), repository.getEvents(grouped).get(0).getEvents().stream().map(EventDTO::getSubtype).toList());
		}
		EventHistoryFilterDTO years = filter(mixer, List.of(AggregateFunction.count), List.of(GroupBy.BY_MONTH), 0, 10);
		years.setType(new ArrayList<>(List.of(mixer, BOILER)));
		years.setName(new ArrayList<>(List.of("level", "temp")));
		// The start is moved back so the window covers every mixer point. Each month then counts
		// its own points, and the base month's 2 are values 1 and 2.
		years.setStartDate("2022-06-01T00:00:00.000Z");
		assertThat(repository.getEvents(years).get(0).getEvents()).extracting(e -> e.getType().replace(RUN, "") + " " + e.getDate() + " " + e.getCount())
				.containsExactlyInAnyOrder("ElaMixer 2022-07 1", "ElaMixer 2023-03 1", "ElaMixer 2023-07 1", "ElaMixer 2024-02 1",
						"ElaMixer 2024-03 2", "ElaBoiler 2024-03 6");
	}

	/**
	 * With no type given, the measurements are picked from the filter's field data types by the
	 * named fields, for the table and for the pivot.
	 */
	@Test
	void searchWithoutTypeFindsMeasurements() {
		EventHistoryFilterDTO filter = filter(BOILER, List.of(), List.of(), 0, 10);
		filter.setType(new ArrayList<>());
		// Only temp is named, so of the two measurements only the boiler has a matching field,
		// which gives its six values.
		filter.setFieldDataTypes(new HashMap<>(Map.of(BOILER, new HashMap<>(Map.of("temp", "number")), PUMP, new HashMap<>(Map.of("pressure", "number")))));
		assertEquals(List.of("20", "21", "22", "23", "24", "25"), values(filter));

		// Emptied again so that the pivot also starts from no type and has to pick the measurement
		// itself.
		filter.setType(new ArrayList<>());
		filter.setPivoting(true);
		assertEquals(6L, repository.getPivotEvents(filter).getTotalRows());
	}

	private List<String> values(EventHistoryFilterDTO filter) {
		return repository.getEvents(filter).get(0).getEvents().stream().map(event -> String.valueOf(event.getValue())).toList();
	}
}
