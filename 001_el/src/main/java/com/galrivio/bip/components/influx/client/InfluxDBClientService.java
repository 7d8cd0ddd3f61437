package com.galrivio.bip.components.influx.client;

import com.influxdb.client.BucketsApi;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.InfluxDBClientOptions;
import com.influxdb.client.domain.Bucket;
import com.influxdb.client.domain.BucketRetentionRules;
import com.influxdb.client.domain.Organization;
import com.influxdb.client.write.Point;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Access to the InfluxDB 2 historian: clients for queries, writes, buckets with their retention,
 * and deletes by time. Address, token and organisation come from the settings influxdb.url,
 * influxdb.token and influxdb.org.
 */
@Service
public class InfluxDBClientService {

	private static final Logger LOG = LoggerFactory.getLogger(InfluxDBClientService.class);

	private static final long SECONDS_PER_DAY = 86400L;

	@Value("${influxdb.url}")
	private String url;

	/**
	 * The empty default means clients are built without a token.
	 */
	@Value("${influxdb.token:}")
	private String token;

	@Value("${influxdb.org}")
	private String org;

	/**
	 * Points are written to this bucket.
	 */
	@Value("${influxdb.bucket:events}")
	private String bucket;

	/**
	 * One client for all writes, opened on first use and closed with the application.
	 */
	private InfluxDBClient writeClient;

	/**
	 * Opens a new client whose default bucket is the given one (none when null). The caller closes
	 * it.
	 */
	public InfluxDBClient getInfluxClient(String bucketName) {
		InfluxDBClientOptions.Builder options = InfluxDBClientOptions.builder().url(url).org(org).bucket(bucketName);
		if (StringUtils.isNotBlank(token)) {
			options.authenticateToken(token.toCharArray());
		}
		return InfluxDBClientFactory.create(options.build());
	}

	public String getOrg() {
		return org;
	}

	/**
	 * Creates the bucket, without expiry, in the configured organisation unless a bucket of that
	 * name exists.
	 */
	public void createBucketIfNotExists(String bucketName) {
		// No default bucket is needed, because the bucket is looked up by name.
		try (InfluxDBClient client = getInfluxClient(null)) {
			BucketsApi bucketsApi = client.getBucketsApi();
			if (bucketsApi.findBucketByName(bucketName) == null) {
				bucketsApi.createBucket(bucketName, getOrganization(client));
				LOG.info("Bucket {} created", bucketName);
			}
		}
	}

	/**
	 * Sets the bucket's retention to the given number of days when it differs; zero or less keeps
	 * the data forever. A missing bucket is left alone.
	 */
	public void checkAndUpdateRetentionPeriod(String bucketName, int retentionDays) {
		// For example, 30 days gives 2,592,000 seconds. Negative days become 0, InfluxDB's value
		// for no expiry.
		int everySeconds = (int) (Math.max(retentionDays, 0) * SECONDS_PER_DAY);
		try (InfluxDBClient client = getInfluxClient(bucketName)) {
			BucketsApi bucketsApi = client.getBucketsApi();
			Bucket found = bucketsApi.findBucketByName(bucketName);
			if (found == null) {
				LOG.warn("Bucket {} not found, its retention is not set", bucketName);
				return;
			}
			List<BucketRetentionRules> rules = found.getRetentionRules();
			// A bucket without rules already keeps data forever, so it counts as 0, and a request
			// for 0 days changes nothing.
			Integer current = rules.isEmpty() ? Integer.valueOf(0) : rules.get(0).getEverySeconds();
			// The null check comes first because != unboxes current to compare the values.
			if (current == null || current != everySeconds) {
				BucketRetentionRules rule = new BucketRetentionRules();
				rule.setEverySeconds(everySeconds);
				// This one rule replaces all of the bucket's rules.
				found.setRetentionRules(List.of(rule));
				bucketsApi.updateBucket(found);
				LOG.info("Retention of bucket {} set to {} days", bucketName, retentionDays);
			}
		}
	}

	/**
	 * Deletes the bucket with all its data. Returns false when no bucket has that name.
	 */
	public boolean dropBucket(String bucketName) {
		try (InfluxDBClient client = getInfluxClient(bucketName)) {
			BucketsApi bucketsApi = client.getBucketsApi();
			Bucket found = bucketsApi.findBucketByName(bucketName);
			if (found == null) {
				return false;
			}
			bucketsApi.deleteBucket(found);
			return true;
		}
	}

	/**
	 * Deletes the measurement's points between the two RFC 3339 times, both included. A missing
	 * start means from the beginning, a missing end means now, and a missing measurement means
	 * every measurement.
	 */
	public void deleteDataByTime(String bucketName, String measurement, String startTime, String endTime) {
		// An unparseable time throws DateTimeParseException before any client is opened.
		OffsetDateTime start = StringUtils.isBlank(startTime) ? OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
				: OffsetDateTime.parse(startTime);
		OffsetDateTime stop = StringUtils.isBlank(endTime) ? OffsetDateTime.now(ZoneOffset.UTC) : OffsetDateTime.parse(endTime);
		// Quotes and backslashes in the name are escaped inside the predicate's double quotes. An
		// empty predicate deletes every measurement in the range.
		String predicate = StringUtils.isBlank(measurement) ? ""
				: "_measurement=\"" + measurement.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		try (InfluxDBClient client = getInfluxClient(bucketName)) {
			client.getDeleteApi().delete(start, stop, predicate, bucketName, org);
		}
	}

	/**
	 * Writes the point to the events bucket and waits for the answer, so a rejected point throws.
	 */
	public void publishInfluxData(Point point) {
		// The write client is shared, so it is not closed here.
		getWriteClient().getWriteApiBlocking().writePoint(bucket, org, point);
	}

	/**
	 * Synchronized so that concurrent first writes open only one client. After close(), the next
	 * write opens a new one.
	 */
	private synchronized InfluxDBClient getWriteClient() {
		if (writeClient == null) {
			writeClient = getInfluxClient(bucket);
		}
		return writeClient;
	}

	/**
	 * The configured organisation, as the server knows it.
	 */
	Organization getOrganization(InfluxDBClient client) {
		// Organisations are matched by exact name. With no match, createBucketIfNotExists throws
		// before creating anything.
		return client.getOrganizationsApi().findOrganizations().stream()
				.filter(organization -> org.equals(organization.getName())).findFirst()
				.orElseThrow(() -> new IllegalStateException("Organization " + org + " not found"));
	}

	@PreDestroy
	public synchronized void close() {
		if (writeClient != null) {
			writeClient.close();
			writeClient = null;
		}
	}
}
