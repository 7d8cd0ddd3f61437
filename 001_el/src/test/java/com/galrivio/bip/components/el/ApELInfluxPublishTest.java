/*
 * Publishes two events of a fresh type with the publisher in influx mode, one through the
 * positional publish method and one through the builder, and then reads the measurement back with
 * InfluxQL. The check covers both points with their fields and whole-second times. It then reads
 * the publisher's private influx queue through reflection to see that it is empty, and it
 * publishes one event without a time, which passes as long as the call does not throw.
 */
package com.galrivio.bip.components.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.bip.components.BipComponentsApplication;
import com.galrivio.bip.components.el.constants.ApELLogLevel;
import com.galrivio.bip.components.el.objects.ApELEvent;
import com.galrivio.bip.components.el.services.IApELDatabasePublisherService;
import com.galrivio.bip.components.influx.client.InfluxDBClientService;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.domain.InfluxQLQuery;
import com.influxdb.query.InfluxQLQueryResult;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Publishing in influx mode writes the events to the historian.
 */
@SpringBootTest(classes = BipComponentsApplication.class, properties = "use.database=influx")
class ApELInfluxPublishTest {

	@Autowired
	private IApELDatabasePublisherService publisher;

	@Autowired
	private InfluxDBClientService influx;

	/**
	 * Falls back to the bucket events when no influxdb.bucket property is set, so the query reads
	 * the bucket the publisher was configured with.
	 */
	@Value("${influxdb.bucket:events}")
	private String bucket;

	@Test
	void publishWritesBothFormsToTheHistorian() {
		// The millisecond prefix gives each run its own measurement, so the query below sees only
		// this run's two points.
		String type = "B" + System.currentTimeMillis() + "-influxType";
		// Truncated to whole seconds because the query asks for second precision and the expected
		// times are this value's epoch seconds minus whole minutes.
		LocalDateTime time = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
		publisher.publish(type, "typeInfo", "sub", "subInfo", "temperature", "21.5", ApELLogLevel.INFO, "ref", "refType", time.minusMinutes(1));
		publisher.publish(new ApELEvent.EventBuilder(type).ofSubtype("sub").ofAttributeName("humidity").ofAttributeValue("40")
				.atTime(time.minusMinutes(2)).build());

		List<String> points = new ArrayList<>();
		try (InfluxDBClient client = influx.getInfluxClient(bucket)) {
			// The measurement name is the type, and the bucket is passed as the InfluxQL database.
			InfluxQLQueryResult result = client.getInfluxQLQueryApi()
					.query(new InfluxQLQuery("SELECT \"temperature\", \"humidity\" FROM \"" + type + "\"", bucket).setPrecision(InfluxQLQuery.InfluxQLPrecision.SECONDS));
			// The two get(0) calls take the first statement's first series, which is the one
			// measurement queried. Each point's line has a field that point lacks left empty on
			// its side of the slash, as the expected values show.
			result.getResults().get(0).getSeries().get(0).getValues().forEach(record -> points.add(record.getValueByKey("time") + " "
					+ record.getValueByKey("temperature") + "/" + record.getValueByKey("humidity")));
		}
		// Worked example: if time is 12:00:00, the humidity point is at 11:58:00 (seconds - 120)
		// and the temperature point at 11:59:00. The results come earliest first, so humidity
		// leads.
		long seconds = time.toEpochSecond(ZoneOffset.UTC);
		assertEquals(List.of((seconds - 120) + " /40", (seconds - 60) + " 21.5/"), points);
		// nothing is left queued, and an event without a time is published too
		assertTrue(((Queue<?>) ReflectionTestUtils.getField(AopTestUtils.<Object>getTargetObject(publisher), "eventQueueInflux")).isEmpty());
		// Nothing is asserted here; the event has no subtype and no time, and the test fails only
		// if publishing it throws.
		publisher.publish(new ApELEvent.EventBuilder(type).ofAttributeName("pressure").ofAttributeValue("3").build());
	}
}
