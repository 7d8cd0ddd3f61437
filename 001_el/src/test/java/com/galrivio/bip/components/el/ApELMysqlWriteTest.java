/*
 * Writes events to MariaDB with the application in mysql mode and reads them back with plain SQL
 * through the name tables. One test publishes through the publisher and polls until the rows
 * appear, then checks that saveBatch writes 1001 events at once. Another logs two events through
 * the logger and checks that the second reuses the first's name rows and that both old values are
 * stored. A third runs the schema, procedure and data scripts twice. Every name carries the
 * class-load timestamp, so repeated runs against the same database do not see each other's rows.
 */
package com.galrivio.bip.components.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.bip.components.BipComponentsApplication;
import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.objects.ApELValue;
import com.galrivio.bip.components.el.services.ApELDatabasePublisherService;
import com.galrivio.bip.components.el.services.IApELEventLoggerService;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Writing events to MariaDB in mysql mode: the publisher's batch, the JPA logger and the schema
 * scripts.
 */
@SpringBootTest(classes = BipComponentsApplication.class, properties = "use.database=mysql")
class ApELMysqlWriteTest {

	/** Each event of ap_el_events with its names read back through the name tables. */
	private static final String EVENTS_WITH_NAMES = "SELECT CONCAT_WS('|', t.name, s.name, a.name, e.attribute_value, r.name, rt.name, l.name)"
			+ " FROM ap_el_events e JOIN ap_el_event_type t ON t.id = e.type JOIN ap_el_event_subtype s ON s.id = e.subtype"
			+ " JOIN ap_el_attribute_name a ON a.id = e.attribute_name JOIN ap_el_reference_id r ON r.id = e.reference_id"
			+ " JOIN ap_el_reference_type rt ON rt.id = r.reference_type JOIN ap_el_log_level l ON l.id = e.log_level"
			+ " WHERE t.name = ? ORDER BY e.attribute_value";

	/**
	 * Computed once when the class loads, so both tests share one prefix, while their different
	 * suffixes keep their rows apart.
	 */
	private static final String RUN = "B" + System.currentTimeMillis();

	@Autowired
	private ApELDatabasePublisherService publisher;

	@Autowired
	private IApELEventLoggerService logger;

	@Autowired
	@Qualifier("elDataSource")
	private DataSource dataSource;

	@Autowired
	private ResourceLoader resourceLoader;

	@Test
	void publishWritesBothFormsThroughTheBatch() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String type = RUN + "-publishType";
		// The database's counter runs ahead of the publisher's highest id + 1, as after deleted rows.
		long next = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM ap_el_event_type", Long.class) + 100;
		// Worked example: with a highest id of 7, the next type row gets id 107, not 8.
		jdbc.execute("ALTER TABLE ap_el_event_type AUTO_INCREMENT = " + next);
		// Runs after the counter has moved. The name joins below then only match if the event rows
		// hold the ids the database actually gave the new names.
		publisher.updateReferences();

		// Gives every field explicitly, with level WARN and a UTC time of now.
		publisher.publish(type, "typeInfo", RUN + "-sub", "subInfo", RUN + "-attrA", "1.5", ApELLogLevel.WARN, RUN + "-ref",
				RUN + "-refType", LocalDateTime.now(ZoneOffset.UTC));
		// The builder form, with no time set, level ERROR and a second attribute name under the
		// same subtype and reference.
		publisher.publish(new ApELEvent.EventBuilder(type).ofSubtype(RUN + "-sub").ofAttributeName(RUN + "-attrB")
				.ofAttributeValue("2.5").ofReferenceId(RUN + "-ref").ofReferenceType(RUN + "-refType")
				.ofLogLevel(ApELLogLevel.ERROR).build());

		// The published rows may not be there at once, so the test polls for them. The query
		// orders by attribute_value, so "1.5" (attrA) comes before "2.5" (attrB).
		List<String> rows = waitForRows(jdbc, EVENTS_WITH_NAMES, 2, type);
		assertEquals(List.of(
				String.join("|", type, RUN + "-sub", RUN + "-attrA", "1.5", RUN + "-ref", RUN + "-refType", "WARN"),
				String.join("|", type, RUN + "-sub", RUN + "-attrB", "2.5", RUN + "-ref", RUN + "-refType", "ERROR")), rows);

		// One batch of more than 1000 events is written whole.
		String typeId = jdbc.queryForObject("SELECT id FROM ap_el_event_type WHERE name = ?", String.class, type);
		// These events get the numeric id read above as their type, and the count below matches
		// the type column against that id directly.
		List<ApELEvent> batch = new ArrayList<>();
		for (int i = 0; i < 1001; i++) {
			ApELEvent event = new ApELEvent.EventBuilder(typeId).ofAttributeValue("batch").atTime(LocalDateTime.now(ZoneOffset.UTC)).build();
			batch.add(event);
		}
		// The count is read straight afterwards without polling, so saveBatch has to have written
		// all 1001 rows before it returns.
		publisher.saveBatch(batch);
		assertEquals(1001, jdbc.queryForObject("SELECT COUNT(*) FROM ap_el_events WHERE type = ? AND attribute_value = 'batch'",
				Integer.class, typeId));
	}

	@Test
	void logEventCreatesRowsAndReusesNames() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String type = RUN + "-logType";
		// Both events share every name and differ only in value, so the second one has to find the
		// name rows the first one created.
		for (String value : new String[] { "41", "42" }) {
			ApELValue oldValue = new ApELValue();
			// Each old value is the value's own text as a blob, so the old values read back below
			// are "41" and "42".
			oldValue.setValue(new SerialBlob(value.getBytes()));
			oldValue.setDataType("number");
			oldValue.setValueTime(Timestamp.valueOf(LocalDateTime.now()));
			// logEvent has to return true. The rows are then read without waiting, because the
			// logger has written them by the time it returns.
			assertTrue(logger.logEvent(new ApELEvent.EventBuilder(type).ofSubtype(RUN + "-logSub").ofAttributeName(RUN + "-logAttr")
					.ofAttributeValue(value).withOldValue(oldValue).ofReferenceId(RUN + "-logRef").ofReferenceType(RUN + "-logRefType")
					.ofLogLevel(ApELLogLevel.INFO).withUser("tester").atTime(LocalDateTime.now(ZoneOffset.UTC)).build()));
		}

		assertEquals(List.of(
				String.join("|", type, RUN + "-logSub", RUN + "-logAttr", "41", RUN + "-logRef", RUN + "-logRefType", "INFO"),
				String.join("|", type, RUN + "-logSub", RUN + "-logAttr", "42", RUN + "-logRef", RUN + "-logRefType", "INFO")),
				jdbc.queryForList(EVENTS_WITH_NAMES, String.class, type));
		// The second event found the name rows of the first.
		assertEquals(List.of(1, 1, 1, 1, 1), List.of(count(jdbc, "ap_el_event_type", type), count(jdbc, "ap_el_event_subtype", RUN + "-logSub"),
				count(jdbc, "ap_el_attribute_name", RUN + "-logAttr"), count(jdbc, "ap_el_reference_id", RUN + "-logRef"),
				count(jdbc, "ap_el_reference_type", RUN + "-logRefType")));
		// Casts each old value blob back to text and sorts by it, which gives "41" before "42".
		assertEquals(List.of("41", "42"), jdbc.queryForList("SELECT CAST(o.old_value AS CHAR) FROM ap_el_events e"
				+ " JOIN ap_el_old_value o ON o.id = e.old_value JOIN ap_el_event_type t ON t.id = e.type WHERE t.name = ? ORDER BY 1",
				String.class, type));
	}

	@Test
	void schemaScriptsRunAgain() {
		// The scripts run in this order: schema, stored procedures, then seed data.
		ResourceDatabasePopulator populator = new ResourceDatabasePopulator(
				resourceLoader.getResource("classpath:/mysql/schema-ap_event_logging.sql"),
				resourceLoader.getResource("classpath:/mysql/stored-procedures.sql"),
				resourceLoader.getResource("classpath:/data/mysql/data-ap_event_logging.sql"));
		// Splits the scripts into statements at "/" instead of the default ";".
		populator.setSeparator("/");
		populator.execute(dataSource);
		// The second run must get through the scripts again without failing, and the count below
		// checks that the seed rows are not doubled.
		populator.execute(dataSource);
		assertEquals(1, new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM ap_el_log_level WHERE name = 'INFO'", Integer.class));
	}

	/**
	 * The table name is put straight into the SQL, and the helper is called only with the fixed
	 * table names above.
	 */
	private static int count(JdbcTemplate jdbc, String table, String name) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE name = ?", Integer.class, name);
	}

	/**
	 * Sleeps before each read, up to 100 times 100 ms, which is about ten seconds. If the rows
	 * never reach the count, it returns the last partial list, and the caller's equality check
	 * then fails and shows it.
	 */
	private static List<String> waitForRows(JdbcTemplate jdbc, String sql, int count, Object... args) throws InterruptedException {
		List<String> rows = List.of();
		for (int i = 0; i < 100 && rows.size() < count; i++) {
			Thread.sleep(100);
			rows = jdbc.queryForList(sql, String.class, args);
		}
		return rows;
	}
}
