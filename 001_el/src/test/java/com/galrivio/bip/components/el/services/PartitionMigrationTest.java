package com.galrivio.bip.components.el.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.bip.components.BipComponentsApplication;
import com.galrivio.bip.components.el.dao.IPartitionManagementDao;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.ETLStatsDTO;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.InfluxQLQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Daily partitions of ap_el_events and the migration of partitioned events into the historian.
 * These tests change ap_el_events itself: they partition it, drop partitions with their rows (the
 * migration test first deletes every row) and leave the table unpartitioned.
 */
@SpringBootTest(classes = BipComponentsApplication.class, properties = "use.database=mysql")
class PartitionMigrationTest {

	private static final String SCHEMA = "dd_sick_ap_el";

	private static final String TABLE = "ap_el_events";

	/**
	 * Tags the rows and historian points this run writes, so counts ignore what other runs left
	 * behind.
	 */
	private static final String RUN = "D" + System.currentTimeMillis();

	@Autowired
	private IPartitionManagementDao partitions;

	@Autowired
	private IETLProcess etl;

	@Autowired
	private ApElMigrationProgressService progress;

	@Autowired
	private IApELDatabasePublisherService publisher;

	@Autowired
	private IApELEventLoggerService logger;

	@Autowired
	private InfluxDBClientService influx;

	@Value("${influxdb.bucket:events}")
	private String bucket;

	@Autowired
	@Qualifier("elDataSource")
	private DataSource dataSource;

	private JdbcTemplate jdbc;

	/**
	 * Runs before and after every test, so each starts and ends with ap_el_events unpartitioned.
	 * MySQL refuses REMOVE PARTITIONING on a table without partitions, hence the check.
	 */
	@BeforeEach
	@AfterEach
	void removePartitioning() {
		// Built here because this method runs before each test.
		jdbc = new JdbcTemplate(dataSource);
		if (!partitions.getAllPartitionsForTable(SCHEMA, TABLE).isEmpty()) {
			jdbc.execute("ALTER TABLE ap_el_events REMOVE PARTITIONING");
		}
	}

	@Test
	void createsChecksListsAndDropsDailyPartitions() {
		LocalDate day = LocalDate.of(2000, 1, 1);
		for (int i = 0; i < 3; i++) {
			partitions.createPartitionIfNotExists(day.plusDays(i));
		}
		// A day that has its partition already is left alone.
		partitions.createPartitionIfNotExists(day.plusDays(1));
		for (int i = 0; i < 3; i++) {
			assertTrue(partitions.checkPartitionExists(SCHEMA, TABLE, day.plusDays(i).toString()));
		}
		assertFalse(partitions.checkPartitionExists(SCHEMA, TABLE, day.plusDays(3).toString()));
		// Besides one partition per day, named P and the ISO date, the table keeps the catch-all
		// partitions "old" and "future".
		assertEquals(Set.of("old", "P2000-01-01", "P2000-01-02", "P2000-01-03", "future"), Set.copyOf(partitions.getAllPartitionsForTable(SCHEMA, TABLE)));
		// The last moment of a day falls in that day's partition.
		jdbc.update("INSERT INTO ap_el_events (type, attribute_value, event_time) VALUES (1, ?, '2000-01-02 23:59:59.999')", RUN);
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ap_el_events PARTITION (`P2000-01-02`) WHERE attribute_value = ?", Integer.class, RUN));

		// Dropping the day's partition drops its rows too, including the row inserted above.
		partitions.deletePartitionIfExists(day.plusDays(1));
		assertEquals(Set.of("old", "P2000-01-03", "future"), Set.copyOf(partitions.getAllPartitionsForTable(SCHEMA, TABLE)));
		partitions.deleteSinglePartitionIfExists("P2000-01-03");
		assertEquals(Set.of("old", "future"), Set.copyOf(partitions.getAllPartitionsForTable(SCHEMA, TABLE)));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ap_el_events WHERE attribute_value = ?", Integer.class, RUN));
	}

	/**
	 * Runs the program in a folder of its own whose settings are a copy with migrate.db=true, since
	 * ETLService rewrites config/application.properties of the working folder.
	 */
	@Test
	void migrationMovesPartitionedEventsToTheHistorianAndTurnsItselfOff() throws Exception {
		// Emptied so the counts and progress rows below reflect only this test.
		jdbc.update("DELETE FROM ap_el_events");
		jdbc.update("DELETE FROM ap_el_migration_progress");
		jdbc.update("DELETE FROM ap_el_aggregation_window");
		// Both days lie in the past, five days and one day before today in UTC.
		LocalDate first = LocalDate.now(ZoneOffset.UTC).minusDays(5);
		LocalDate last = first.plusDays(4);
		partitions.createPartitionIfNotExists(first);
		partitions.createPartitionIfNotExists(last);
		// Two days four days apart, which are more than 1000 five-minute aggregation windows.
		for (LocalDate day : List.of(first, last)) {
			for (int i = 0; i < 3; i++) {
				publisher.publish(new ApELEvent.EventBuilder("Boiler").ofSubtype(RUN).ofAttributeName("temperature")
						.ofAttributeValue(String.valueOf(20 + i)).atTime(day.atTime(12, i)).build());
			}
		}
		// Waits up to 100 × 100 ms = 10 s for all six rows, since publishing finishes after
		// publish returns.
		for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM ap_el_events") < 6; i++) {
			Thread.sleep(100);
		}

		Path dir = Files.createTempDirectory("etl");
		Path settings = dir.resolve("config/application.properties");
		Files.createDirectories(settings.getParent());
		// The child program needs the same settings, read from config relative to its working
		// folder.
		try (var files = Files.list(Path.of("config"))) {
			for (Path file : files.toList()) {
				Files.copy(file, settings.resolveSibling(file.getFileName().toString()));
			}
		}
		// Appended after the copied settings, so it is the last value given for the key.
		Files.writeString(settings, "\nmigrate.db=true\n", java.nio.file.StandardOpenOption.APPEND);
		// A separate JVM on this test's class path. Port 0 lets the OS pick free ports so they
		// don't clash with this test's own context. Batch size 2 splits each day's three events
		// into two batches.
		Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), BipComponentsApplication.class.getName(),
				"--migration.batch.size=2", "--server.port=0", "--sms.standin.sns.port=0").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("app.log").toFile()).start();
		try {
			// The aggregation over every window is the migration's last step. A failed start leaves the
			// program's pool threads running.
			for (int i = 0; i < 480 && !Files.readString(dir.resolve("app.log")).contains("Application run failed")
					&& (count("SELECT COUNT(*) FROM ap_el_aggregation_window") == 0
							|| count("SELECT COUNT(*) FROM ap_el_aggregation_window WHERE NOT is_processed") > 0); i++) {
				Thread.sleep(500);
			}
		} finally {
			app.destroy();
			// The process must have exited before the database and settings are read below.
			app.waitFor();
		}
		String log = "program log: " + dir.resolve("app.log");

		// The program turns its own flag off after migrating.
		assertTrue(Files.readAllLines(settings).contains("migrate.db=false") && !Files.readString(settings).contains("migrate.db=true"), log);
		List<String> left = partitions.getAllPartitionsForTable(SCHEMA, TABLE);
		assertFalse(left.contains("P" + first) || left.contains("P" + last), log);
		assertEquals(0, count("SELECT COUNT(*) FROM ap_el_events"), log);
		// Every aggregation window ran, back to the first day.
		assertEquals(0, count("SELECT COUNT(*) FROM ap_el_aggregation_window WHERE NOT is_processed"), log);
		assertEquals(first.toString(), jdbc.queryForObject("SELECT CAST(DATE(MIN(start_time)) AS CHAR) FROM ap_el_aggregation_window", String.class), log);
		// The first and the last event each lie in a window [start_time, end_time).
		for (LocalDateTime time : List.of(first.atTime(12, 0), last.atTime(12, 2))) {
			assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM ap_el_aggregation_window WHERE start_time <= ? AND end_time > ?", Long.class, time, time), log);
		}
		// Three events a day in batches of two: four batches, none failed.
		List<ETLStatsDTO.ApElMigrationProgressDTO> rows = progress.findAll();
		assertEquals(4, rows.size(), log);
		assertTrue(rows.stream().allMatch(row -> row.errorMessage() == null), log);
		try (InfluxDBClient client = influx.getInfluxClient(bucket)) {
			assertEquals("6", client.getInfluxQLQueryApi().query(new InfluxQLQuery("SELECT count(\"temperature\") FROM \"Boiler\" WHERE \"subtype\" = '" + RUN + "'", bucket))
					.getResults().get(0).getSeries().get(0).getValues().get(0).getValueByKey("count"), log);
		}
	}

	@Test
	void aFailedBatchKeepsItsErrorInTheProgressRow() throws Exception {
		jdbc.update("DELETE FROM ap_el_migration_progress");
		partitions.createPartitionIfNotExists(LocalDate.of(2000, 1, 1));
		// "abc" declared a number can't become a point.
		jdbc.update("INSERT INTO ap_el_events (type, attribute_name, attribute_value, attribute_datatype, event_time) VALUES (?, ?, 'abc', 'number', '2000-01-01 10:00:00')",
				logger.getTypeId("Boiler"), logger.getActionTypeId("temperature"));
		long id = count("SELECT MAX(id) FROM ap_el_events PARTITION (`P2000-01-01`)");
		// The count of events to migrate, which the migration takes at its start.
		ReflectionTestUtils.setField(ETLService.class, "totalRecordsCount", 1L);

		etl.startMigration("P2000-01-01");

		List<ETLStatsDTO.ApElMigrationProgressDTO> rows = progress.findAll();
		assertEquals(1, rows.size());
		// The failed batch spans the single event, with nothing migrated.
		assertEquals(List.of(id, id, 0L), List.of(rows.get(0).batchStartId(), rows.get(0).batchEndId(), rows.get(0).recordsMigrated()));
		assertTrue(rows.get(0).errorMessage().startsWith("For input string: \"abc\""), rows.get(0).errorMessage());
		ETLStatsDTO stats = etl.getETLStats();
		assertEquals("In progress", stats.getStatus());
		assertEquals(List.of(0, 1L, 0L), List.of(stats.getProgress().percentage(), stats.getProgress().totalRecordsCount(),
				stats.getProgress().migratedRecordsCount()));
		assertTrue(stats.getDiskUsage().free() > 0);
		// The partition keeps the event that did not reach the historian.
		assertEquals(1, count("SELECT COUNT(*) FROM ap_el_events PARTITION (`P2000-01-01`) WHERE id = " + id));
		// Removing partitioning keeps rows, so the event is deleted here.
		jdbc.update("DELETE FROM ap_el_events WHERE id = ?", id);
	}

	private long count(String sql) {
		return jdbc.queryForObject(sql, Long.class);
	}
}
