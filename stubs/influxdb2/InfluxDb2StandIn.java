// Stand-in for an InfluxDB 2 server: no InfluxDB 2 can be had here, so this small HTTP server takes the
// InfluxDB 2 API calls that 001_el makes through influxdb-client-java and does their work on Debian's
// influxd 1.6.7 (stubs/services.sh starts both).
//  - /ping, /query (InfluxQL) and /write are passed through unchanged, with influxd's headers (X-Influxdb-Error).
//  - /api/v2/write -> /write?db=<bucket>; a bucket is a database with its default retention policy
//    (/api/v2/buckets); /api/v2/delete -> InfluxQL DELETE; one organisation (--org); /health and /ready.
//  - /api/v2/tasks are kept here (in memory and in the --tasks JSON file). An active task of the aggregation
//    shape (range(start: -task.every), filter on _measurement [and _field], aggregateWindow(fn: count),
//    [filter _value > 0], [group], to(bucket)) runs as a continuous query, whose points are stamped at the
//    window start (Flux stamps the stop). Tasks of other shapes are kept but not run.
//  - /api/v2/query runs only that aggregation shape with a fixed range(start, stop), as a one-off
//    SELECT ... INTO, and answers with no tables. Any other Flux is refused with 400; no results are made up.
// JDK 17 only, run in source mode:
//   java stubs/influxdb2/InfluxDb2StandIn.java --listen 127.0.0.1:8086 --upstream http://127.0.0.1:8087 --org <org> --tasks <file>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

@SuppressWarnings("unchecked")
public class InfluxDb2StandIn {

	static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	static final Map<String, Map<String, Object>> TASKS = new LinkedHashMap<>();
	static final Instant STARTED = Instant.now();
	static String upstream;
	static String org;
	static Path tasksFile;

	/** An error answered as InfluxDB 2 does: {"code": ..., "message": ...}. */
	static class ApiError extends RuntimeException {
		final int status;
		final String code;

		ApiError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new LinkedHashMap<>(Map.of("--listen", "127.0.0.1:8086", "--upstream", "http://127.0.0.1:8087",
				"--org", "bip", "--tasks", "influxdb2-tasks.json"));
		for (int i = 0; i + 1 < args.length; i += 2)
			opt.put(args[i], args[i + 1]);
		upstream = opt.get("--upstream");
		org = opt.get("--org");
		tasksFile = Path.of(opt.get("--tasks"));
		if (Files.exists(tasksFile))
			for (Object t : (List<?>) Json.parse(Files.readString(tasksFile)))
				TASKS.put((String) map(t).get("id"), map(t));
		String[] listen = opt.get("--listen").split(":");
		HttpServer server = HttpServer.create(new InetSocketAddress(listen[0], Integer.parseInt(listen[1])), 0);
		server.createContext("/", InfluxDb2StandIn::handle);
		server.setExecutor(Executors.newFixedThreadPool(16));
		server.start();
		System.out.println("InfluxDB 2 stand-in on " + opt.get("--listen") + " -> " + upstream + ", org " + org + ", " + TASKS.size() + " tasks");
	}

	/**
	 * No token is asked for: every request is served without an Authorization header, where
	 * InfluxDB 2 answers 401.
	 */
	static void handle(HttpExchange x) {
		String path = x.getRequestURI().getPath();
		int status;
		try {
			status = List.of("/ping", "/query", "/write").contains(path) ? proxy(x) : route(x, x.getRequestMethod(), path, x.getRequestBody().readAllBytes());
		} catch (ApiError e) {
			status = send(x, e.status, Map.of("code", e.code, "message", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			status = send(x, 500, Map.of("code", "internal error", "message", String.valueOf(e)));
		}
		System.out.println(Instant.now() + " " + x.getRequestMethod() + " " + x.getRequestURI() + " " + status);
		x.close();
	}

	static int route(HttpExchange x, String method, String path, byte[] body) throws Exception {
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		String[] p = path.split("/");
		String id = p.length == 5 ? p[4] : null;
		// Deeper paths such as /api/v2/tasks/{id}/runs or /api/v2/buckets/{id}/labels fall to the
		// 404 default, though InfluxDB 2 serves them.
		switch (method + " " + (path.startsWith("/api/v2/") && p.length <= 5 ? "/api/v2/" + p[3] : path)) {
		case "GET /health":
			return health(x);
		case "GET /ready":
			return send(x, 200, Map.of("status", "ready", "started", STARTED.toString(), "up", (Instant.now().getEpochSecond() - STARTED.getEpochSecond()) + "s"));
		case "POST /api/v2/write":
			return write(x, q, body);
		case "GET /api/v2/orgs":
			// Only the --org organisation exists, with its ID hashed from the name; InfluxDB 2 can
			// hold several.
			Map<String, Object> o = Map.of("id", id("org", org), "name", org);
			boolean match = q.getOrDefault("org", org).equals(org) && q.getOrDefault("orgID", id("org", org)).equals(o.get("id")) && (id == null || id.equals(o.get("id")));
			if (id != null && !match)
				throw new ApiError(404, "not found", "organization not found");
			return send(x, 200, id != null ? o : Map.of("orgs", match ? List.of(o) : List.of()));
		case "GET /api/v2/buckets":
			List<Object> found = new ArrayList<>();
			// Every database except _internal is a bucket of the one organisation; InfluxDB 2 also
			// lists its system buckets _monitoring and _tasks.
			for (String db : databases())
				if (q.getOrDefault("name", db).equals(db) && q.getOrDefault("id", id("bucket", db)).equals(id("bucket", db)) && (id == null || id.equals(id("bucket", db))))
					found.add(bucket(db));
			if (id != null && found.isEmpty())
				throw new ApiError(404, "not found", "bucket not found");
			return send(x, 200, id != null ? found.get(0) : Map.of("buckets", found, "links", Map.of("self", "/api/v2/buckets")));
		case "POST /api/v2/buckets":
			return createBucket(x, json(body));
		case "PATCH /api/v2/buckets":
			return updateBucket(x, dbById(id), json(body));
		case "DELETE /api/v2/buckets":
			influxql(null, "DROP DATABASE " + ident(dbById(id)), 422);
			return send(x, 204, null);
		case "POST /api/v2/delete":
			return delete(x, q.containsKey("bucket") ? q.get("bucket") : dbById(q.get("bucketID")), json(body));
		case "GET /api/v2/tasks", "POST /api/v2/tasks", "PATCH /api/v2/tasks", "DELETE /api/v2/tasks":
			synchronized (TASKS) {
				return tasks(x, method, id, q, body.length == 0 ? Map.of() : json(body));
			}
		case "POST /api/v2/query":
			String text = new String(body, StandardCharsets.UTF_8);
			return flux(x, text.trim().startsWith("{") ? String.valueOf(json(body).get("query")) : text);
		default:
			throw new ApiError(404, "not found", "path not found");
		}
	}

	// ---- pass-through to influxd 1.6.7

	static int proxy(HttpExchange x) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(upstream + x.getRequestURI()))
				.method(x.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(x.getRequestBody().readAllBytes()));
		for (String h : List.of("Content-Type", "Content-Encoding", "Accept", "Accept-Encoding"))
			if (x.getRequestHeaders().getFirst(h) != null)
				req.header(h, x.getRequestHeaders().getFirst(h));
		HttpResponse<byte[]> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
		for (String h : List.of("Content-Type", "Content-Encoding", "X-Influxdb-Version", "X-Influxdb-Build", "X-Influxdb-Error", "Request-Id"))
			res.headers().firstValue(h).ifPresent(v -> x.getResponseHeaders().set(h, v));
		x.sendResponseHeaders(res.statusCode(), res.body().length == 0 ? -1 : res.body().length);
		x.getResponseBody().write(res.body());
		return res.statusCode();
	}

	static int health(HttpExchange x) {
		try {
			// Health reflects influxd's ping and carries influxd's own version header, not an
			// InfluxDB 2 version.
			HttpResponse<Void> ping = HTTP.send(HttpRequest.newBuilder(URI.create(upstream + "/ping")).build(), HttpResponse.BodyHandlers.discarding());
			String version = ping.headers().firstValue("X-Influxdb-Version").orElse("");
			return send(x, 200, Map.of("name", "influxdb", "message", "ready for queries and writes", "status", "pass", "checks", List.of(), "version", version));
		} catch (Exception e) {
			return send(x, 503, Map.of("name", "influxdb", "message", "influxd at " + upstream + ": " + e, "status", "fail", "checks", List.of()));
		}
	}

	/** /api/v2/write -> /write?db=; a bucket ID is mapped back to its name. */
	static int write(HttpExchange x, Map<String, String> q, byte[] body) throws Exception {
		// The org and orgID parameters are ignored, where InfluxDB 2 requires one of them.
		String bucket = q.containsKey("bucket") ? q.get("bucket") : q.get("bucketID");
		if (bucket == null)
			throw new ApiError(400, "invalid", "bucket is required");
		// A 16-hex value that names no database is read as a bucket ID, even when it is passed as
		// bucket=.
		if (bucket.matches("[0-9a-f]{16}") && !databases().contains(bucket))
			bucket = dbById(bucket);
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(upstream + "/write?db=" + enc(bucket) + "&precision=" + enc(q.getOrDefault("precision", "ns"))))
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).header("Content-Type", "text/plain; charset=utf-8");
		if (x.getRequestHeaders().getFirst("Content-Encoding") != null)
			req.header("Content-Encoding", x.getRequestHeaders().getFirst("Content-Encoding"));
		HttpResponse<String> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
		if (res.statusCode() / 100 == 2)
			return send(x, 204, null);
		String error = res.body().startsWith("{") ? String.valueOf(map(Json.parse(res.body())).get("error")) : res.body();
		if (res.statusCode() == 404)
			throw new ApiError(404, "not found", "bucket \"" + bucket + "\" not found");
		if (error.startsWith("partial write"))
			throw new ApiError(422, "unprocessable entity", "failure writing points to database: " + error);
		throw res.statusCode() == 400 ? new ApiError(400, "invalid", error) : new ApiError(500, "internal error", error);
	}

	// ---- buckets: a database with its default retention policy

	static List<String> databases() throws Exception {
		List<String> names = new ArrayList<>();
		for (List<Object> row : influxql(null, "SHOW DATABASES", 500))
			if (!row.get(0).equals("_internal"))
				names.add((String) row.get(0));
		return names;
	}

	/**
	 * IDs are derived from the name on each call, so a bucket dropped and made again keeps its ID;
	 * InfluxDB 2 gives a new bucket a new ID.
	 */
	static String dbById(String id) throws Exception {
		for (String db : databases())
			if (id("bucket", db).equals(id))
				return db;
		throw new ApiError(404, "not found", "bucket not found");
	}

	/** The default retention policy row of a database: name, duration, shardGroupDuration, replicaN, default. */
	static List<Object> defaultRp(String db) throws Exception {
		for (List<Object> rp : influxql(null, "SHOW RETENTION POLICIES ON " + ident(db), 404))
			if (Boolean.TRUE.equals(rp.get(4)))
				return rp;
		throw new ApiError(404, "not found", "bucket \"" + db + "\" has no default retention policy");
	}

	static Map<String, Object> bucket(String db) throws Exception {
		List<Object> rp = defaultRp(db);
		Map<String, Object> rule = Map.of("type", "expire", "everySeconds", nanos((String) rp.get(1)) / 1_000_000_000L,
				"shardGroupDurationSeconds", nanos((String) rp.get(2)) / 1_000_000_000L);
		return Map.of("id", id("bucket", db), "orgID", id("org", org), "type", "user", "name", db, "rp", rp.get(0), "retentionRules", List.of(rule));
	}

	/** " DURATION <n>s|INF [SHARD DURATION <n>s]" from the first retention rule; no rule or 0 means forever. */
	static String durations(Object rules) {
		Map<String, Object> rule = rules instanceof List<?> l && !l.isEmpty() ? map(l.get(0)) : Map.of();
		long every = rule.get("everySeconds") instanceof Number n ? n.longValue() : 0;
		long shard = rule.get("shardGroupDurationSeconds") instanceof Number n ? n.longValue() : 0;
		return " DURATION " + (every == 0 ? "INF" : every + "s") + (shard == 0 ? "" : " SHARD DURATION " + shard + "s");
	}

	static int createBucket(HttpExchange x, Map<String, Object> b) throws Exception {
		String name = (String) b.get("name");
		if (databases().contains(name))
			throw new ApiError(422, "conflict", "bucket with name " + name + " already exists");
		influxql(null, "CREATE DATABASE " + ident(name) + " WITH" + durations(b.get("retentionRules")) + " NAME \"autogen\"", 422);
		synchronized (TASKS) { // DROP DATABASE dropped the continuous queries of a bucket that is made again
			for (Map<String, Object> task : TASKS.values())
				if (name.equals(aggregation(task).get("src")))
					runAsContinuousQuery(task);
		}
		return send(x, 201, bucket(name));
	}

	static int updateBucket(HttpExchange x, String db, Map<String, Object> b) throws Exception {
		if (b.get("name") != null && !b.get("name").equals(db))
			throw new ApiError(400, "invalid", "this stand-in cannot rename buckets");
		if (b.containsKey("retentionRules"))
			influxql(null, "ALTER RETENTION POLICY " + ident((String) defaultRp(db).get(0)) + " ON " + ident(db) + durations(b.get("retentionRules")) + " DEFAULT", 422);
		return send(x, 200, bucket(db));
	}

	// ---- delete: {start, stop, predicate} -> DELETE [FROM m] WHERE time >= start AND time <= stop AND tag = 'v' ...

	static final Pattern TERM = Pattern.compile("\\s*\"?(\\w+)\"?\\s*(!?=)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(?:(?i:AND)\\s+|$)");

	static int delete(HttpExchange x, String bucket, Map<String, Object> d) throws Exception {
		StringBuilder where = new StringBuilder(" WHERE time >= " + literal(time(d.get("start"))) + " AND time <= " + literal(time(d.get("stop"))));
		String from = "";
		String predicate = String.valueOf(d.getOrDefault("predicate", "")).trim();
		Matcher m = TERM.matcher(predicate);
		for (int at = 0; at < predicate.length(); at = m.end()) {
			if (!m.region(at, predicate.length()).lookingAt())
				throw new ApiError(400, "invalid", "this stand-in deletes only by key=\"value\" and key!=\"value\" joined by AND: " + predicate);
			if (m.group(1).equals("_field"))
				throw new ApiError(400, "invalid", "delete by _field is not supported");
			if (m.group(1).equals("_measurement") && m.group(2).equals("="))
				from = " FROM " + ident(unescape(m.group(3)));
			else
				where.append(" AND ").append(ident(m.group(1))).append(' ').append(m.group(2)).append(' ').append(literal(unescape(m.group(3))));
		}
		influxql(bucket, "DELETE" + from + where, 400);
		return send(x, 204, null);
	}

	static String time(Object t) {
		try {
			OffsetDateTime.parse(String.valueOf(t));
			return String.valueOf(t);
		} catch (Exception e) {
			throw new ApiError(400, "invalid", "not an RFC3339 time: " + t);
		}
	}

	// ---- tasks: kept here; the aggregation shape runs as a continuous query

	static final Pattern OPTION = Pattern.compile("option\\s+task\\s*=\\s*\\{([^}]*)\\}");
	static final Pattern OPTION_ENTRY = Pattern.compile("(\\w+)\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,]+)");

	static int tasks(HttpExchange x, String method, String id, Map<String, String> q, Map<String, Object> body) throws Exception {
		Map<String, Object> task = id == null ? null : TASKS.get(id);
		if (id != null && task == null)
			throw new ApiError(404, "not found", "task not found");
		// Only name and status filter the list; other query parameters and paging are ignored,
		// unlike in InfluxDB 2.
		if (method.equals("GET") && id == null) {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> t : TASKS.values())
				if (q.getOrDefault("name", (String) t.get("name")).equals(t.get("name")) && q.getOrDefault("status", (String) t.get("status")).equals(t.get("status")))
					list.add(t);
			return send(x, 200, Map.of("tasks", list, "links", Map.of("self", "/api/v2/tasks")));
		} else if (method.equals("GET")) {
			return send(x, 200, task);
		}
		if (task != null)
			stopContinuousQuery(task);
		if (method.equals("DELETE")) {
			TASKS.remove(id);
			saveTasks();
			return send(x, 204, null);
		}
		if (task == null)
			task = new LinkedHashMap<>(Map.of("id", String.format("%016x", ThreadLocalRandom.current().nextLong()), "orgID", id("org", org), "org", org,
					"status", "active", "createdAt", Instant.now().toString()));
		if (body.get("flux") != null) { // name, every, offset and cron come from the last option task = {...}
			task.put("flux", body.get("flux"));
			Matcher opt = OPTION.matcher((String) body.get("flux"));
			String options = "";
			while (opt.find())
				options = opt.group(1);
			for (Matcher e = OPTION_ENTRY.matcher(options); e.find(); )
				if (List.of("name", "every", "offset", "cron").contains(e.group(1)))
					task.put(e.group(1), e.group(3) != null ? unescape(e.group(3)) : e.group(2).trim());
		}
		for (String k : List.of("name", "every", "offset", "cron", "status", "description"))
			if (body.get(k) != null)
				task.put(k, body.get(k));
		// A task with cron but no every is stored, but aggregation needs every, so it never runs;
		// InfluxDB 2 runs cron tasks.
		if (task.get("flux") == null || task.get("name") == null || task.get("every") == null && task.get("cron") == null)
			throw new ApiError(400, "invalid", "a task needs Flux with option task = {name: ..., every: ...} (or cron)");
		// Only updatedAt is kept. No run history or last run status is recorded, unlike InfluxDB
		// 2, which records each run.
		task.put("updatedAt", Instant.now().toString());
		TASKS.put((String) task.get("id"), task);
		saveTasks();
		runAsContinuousQuery(task);
		return send(x, id == null ? 201 : 200, task);
	}

	static void saveTasks() throws IOException {
		Path tmp = Path.of(tasksFile + ".tmp");
		Files.writeString(tmp, Json.write(new ArrayList<>(TASKS.values())));
		Files.move(tmp, tasksFile, StandardCopyOption.REPLACE_EXISTING);
	}

	/** The task's aggregation read from its Flux, or an empty map when the task has another shape. */
	static Map<String, Object> aggregation(Map<String, Object> task) {
		try {
			Map<String, Object> a = parseAggregation(OPTION.matcher((String) task.get("flux")).replaceAll(""));
			return "-task.every".equals(a.get("start")) && a.get("stop") == null && task.get("every") != null ? a : Map.of();
		} catch (ApiError e) {
			return Map.of();
		}
	}

	static String cqName(Map<String, Object> task) {
		return ident(task.get("name") + "_" + task.get("id"));
	}

	static void runAsContinuousQuery(Map<String, Object> task) {
		Map<String, Object> a = aggregation(task);
		if (a.isEmpty() || !"active".equals(task.get("status"))) {
			System.out.println("task " + task.get("name") + " is kept but not run: " + (a.isEmpty() ? "not the aggregation shape" : "inactive"));
			return;
		}
		try {
			stopContinuousQuery(task);
			// The task's offset is never used here; InfluxDB 2 delays each run by it.
			String every = influxDuration(nanos((String) task.get("every")));
			influxql(null, "CREATE CONTINUOUS QUERY " + cqName(task) + " ON " + ident((String) a.get("src")) + " RESAMPLE EVERY " + every + " FOR " + every
					+ " BEGIN " + select(a, "") + " END", 400);
		} catch (Exception e) {
			System.out.println("task " + task.get("name") + " does not run: " + e.getMessage());
		}
	}

	static void stopContinuousQuery(Map<String, Object> task) {
		Map<String, Object> a = aggregation(task);
		try {
			if (!a.isEmpty())
				influxql(null, "DROP CONTINUOUS QUERY " + cqName(task) + " ON " + ident((String) a.get("src")), 400);
		} catch (Exception e) {
			// not running: its database was dropped, or it never started
		}
	}

	// ---- Flux: only the aggregation shape

	static final String STR = "\"((?:[^\"\\\\]|\\\\.)*)\"";
	static final Pattern FROM = Pattern.compile("from\\(bucket:\\s*" + STR + "\\)");
	static final Pattern RANGE = Pattern.compile("range\\(start:\\s*([^,\\s)]+)\\s*(?:,\\s*stop:\\s*([^,\\s)]+)\\s*)?\\)");
	static final Pattern FILTER = Pattern.compile("filter\\(fn:\\s*\\(r\\)\\s*=>\\s*(.*)\\)");
	static final Pattern EQ = Pattern.compile("r\\[\"(_measurement|_field)\"\\]\\s*==\\s*" + STR);
	static final Pattern WINDOW = Pattern.compile("aggregateWindow\\(every:\\s*(\\w+),\\s*fn:\\s*count\\)");
	static final Pattern TO = Pattern.compile("to\\(bucket:\\s*" + STR + "\\)");

	/**
	 * Answers 200 with an empty body, where InfluxDB 2 returns the tables written by to() as
	 * annotated CSV.
	 */
	static int flux(HttpExchange x, String flux) throws Exception {
		Map<String, Object> a = parseAggregation(flux);
		if (a.get("stop") == null || ((String) a.get("start")).startsWith("-"))
			throw new ApiError(400, "invalid", "this stand-in runs the aggregation Flux only with range(start: <RFC3339>, stop: <RFC3339>)");
		influxql((String) a.get("src"), select(a, " WHERE time >= " + literal(time(a.get("start"))) + " AND time < " + literal(time(a.get("stop")))), 400);
		x.getResponseHeaders().set("Content-Type", "text/csv; charset=utf-8");
		x.sendResponseHeaders(200, -1); // the rows went to the target bucket; no tables are answered
		return 200;
	}

	/** Reads from |> range |> filter(_measurement) [|> filter(_field)] |> aggregateWindow(fn: count) [|> filter(_value > 0)] [|> group] |> to. */
	static Map<String, Object> parseAggregation(String flux) {
		String[] stages = flux.trim().split("\\|>");
		Map<String, Object> a = new LinkedHashMap<>(Map.of("measurements", new ArrayList<String>(), "fields", new ArrayList<String>(), "fill", ""));
		// Only from(bucket: "...") is matched; InfluxDB 2 also accepts from(bucketID: ...), which
		// is refused here.
		Matcher m = FROM.matcher(stages[0].trim());
		if (!m.matches())
			throw refused(stages[0]);
		a.put("src", unescape(m.group(1)));
		for (int i = 1; i < stages.length; i++) {
			String s = stages[i].trim();
			if ((m = RANGE.matcher(s)).matches() && !a.containsKey("start")) {
				a.put("start", m.group(1));
				a.put("stop", m.group(2));
			} else if ((m = WINDOW.matcher(s)).matches() && a.containsKey("start") && !a.containsKey("window")) {
				a.put("window", influxDuration(nanos(m.group(1))));
			} else if (s.matches("filter\\(fn:\\s*\\(r\\)\\s*=>\\s*r\\[\"_value\"\\]\\s*>\\s*0\\s*\\)") && a.containsKey("window")) {
				a.put("fill", " fill(none)");
			} else if ((m = FILTER.matcher(s)).matches() && a.containsKey("start") && !a.containsKey("window")) {
				List<String> keys = new ArrayList<>();
				for (Matcher t = EQ.matcher(m.group(1)); t.find(); keys.add(t.group(1)))
					((List<String>) a.get(t.group(1).equals("_field") ? "fields" : "measurements")).add(unescape(t.group(2)));
				if (!EQ.matcher(m.group(1)).replaceAll("X").trim().matches("X(\\s+or\\s+X)*") || keys.stream().distinct().count() != 1)
					throw refused(s);
			} else if (s.matches("group\\(columns:\\s*\\[[^\\]]*\\]\\)") && a.containsKey("window")) {
				continue; // GROUP BY * keeps every tag, as to() does
			} else if ((m = TO.matcher(s)).matches() && a.containsKey("window") && i == stages.length - 1) {
				a.put("target", unescape(m.group(1)));
			} else {
				throw refused(s);
			}
		}
		if (a.get("target") == null || ((List<?>) a.get("measurements")).isEmpty())
			throw refused("the end: no filter(_measurement), aggregateWindow(fn: count) and to(bucket)");
		return a;
	}

	static ApiError refused(String what) {
		return new ApiError(400, "invalid", "this InfluxDB 2 stand-in runs no Flux but the aggregation from |> range |> filter(_measurement) "
				+ "[|> filter(_field)] |> aggregateWindow(fn: count) [|> filter(_value > 0)] [|> group] |> to(bucket); refused at: " + what.trim());
	}

	/** SELECT count(f) AS f, ... INTO target..:MEASUREMENT FROM src..m <where> GROUP BY time(w), * [fill(none)]. */
	static String select(Map<String, Object> a, String where) throws Exception {
		String src = (String) a.get("src");
		List<String> fields = new ArrayList<>((List<String>) a.get("fields"));
		List<String> from = new ArrayList<>();
		for (String m : (List<String>) a.get("measurements")) {
			from.add(ident(src) + ".." + ident(m));
			if (((List<?>) a.get("fields")).isEmpty()) // no field filter: count every field, under its own name
				for (List<Object> row : influxql(src, "SHOW FIELD KEYS FROM " + ident(m), 400))
					if (!fields.contains(row.get(0)))
						fields.add((String) row.get(0));
		}
		List<String> counts = new ArrayList<>();
		for (String f : fields)
			counts.add("count(" + ident(f) + ") AS " + ident(f));
		return "SELECT " + (counts.isEmpty() ? "count(*)" : String.join(", ", counts)) + " INTO " + ident((String) a.get("target")) + "..:MEASUREMENT FROM "
				+ String.join(", ", from) + where + " GROUP BY time(" + a.get("window") + "), *" + a.get("fill");
	}

	// ---- InfluxQL on influxd, durations, IDs, quoting, JSON

	/** Runs InfluxQL and gives the rows of all series; an error is answered with errStatus (404 for a missing database). */
	static List<List<Object>> influxql(String db, String q, int errStatus) throws Exception {
		HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(upstream + "/query")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("q=" + enc(q) + (db == null ? "" : "&db=" + enc(db)))).build(), HttpResponse.BodyHandlers.ofString());
		Map<String, Object> r = map(Json.parse(res.body()));
		String error = (String) r.get("error");
		List<List<Object>> rows = new ArrayList<>();
		for (Object result : (List<?>) r.getOrDefault("results", List.of())) {
			error = error != null ? error : (String) map(result).get("error");
			for (Object series : (List<?>) map(result).getOrDefault("series", List.of()))
				rows.addAll((List<List<Object>>) map(series).getOrDefault("values", List.of()));
		}
		if (error != null)
			throw error.startsWith("database not found") ? new ApiError(404, "not found", error) : new ApiError(errStatus, errStatus == 422 ? "unprocessable entity" : "invalid", error);
		return rows;
	}

	static final Pattern DURATION_PART = Pattern.compile("(\\d+)(ns|us|µs|ms|mo|s|m|h|d|w|y)");

	/** Nanoseconds of a Flux or Go duration such as 1m, 1h30m or 168h0m0s; calendar units are refused. */
	static long nanos(String d) {
		Matcher m = DURATION_PART.matcher(d);
		long n = 0;
		int at = 0;
		for (; at < d.length() && m.region(at, d.length()).lookingAt(); at = m.end())
			n += Long.parseLong(m.group(1)) * switch (m.group(2)) {
				case "ns" -> 1L;
				case "us", "µs" -> 1_000L;
				case "ms" -> 1_000_000L;
				case "s" -> 1_000_000_000L;
				case "m" -> 60_000_000_000L;
				case "h" -> 3_600_000_000_000L;
				case "d" -> 86_400_000_000_000L;
				case "w" -> 604_800_000_000_000L;
				default -> throw new ApiError(400, "invalid", "calendar durations (mo, y) are not supported: " + d);
			};
		if (at != d.length() || d.isEmpty())
			throw new ApiError(400, "invalid", "not a duration: " + d);
		return n;
	}

	static String influxDuration(long nanos) {
		return nanos % 1_000_000_000L == 0 ? nanos / 1_000_000_000L + "s" : nanos / 1_000_000L + "ms";
	}

	/** A stable 16-hex ID: FNV-1a of kind and name. */
	static String id(String kind, String name) {
		long h = 0xcbf29ce484222325L;
		for (byte b : (kind + ":" + name).getBytes(StandardCharsets.UTF_8))
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		return String.format("%016x", h);
	}

	static String ident(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String literal(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	static String unescape(String s) {
		return s.replace("\\\"", "\"").replace("\\\\", "\\");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&"))
			if (kv.indexOf('=') > 0)
				q.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return q;
	}

	static Map<String, Object> json(byte[] body) {
		return map(Json.parse(new String(body, StandardCharsets.UTF_8)));
	}

	static Map<String, Object> map(Object o) {
		if (o instanceof Map)
			return (Map<String, Object>) o;
		throw new ApiError(400, "invalid", "a JSON object was expected");
	}

	static int send(HttpExchange x, int status, Object json) {
		try {
			byte[] b = json == null ? new byte[0] : Json.write(json).getBytes(StandardCharsets.UTF_8);
			if (json != null)
				x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
		} catch (IOException e) {
			System.out.println("answer not sent: " + e);
		}
		return status;
	}

	/** A small JSON reader (objects, arrays, strings, numbers, true, false, null) and writer. */
	static final class Json {
		static final Pattern LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?|true|false|null");
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object v = j.value();
			if (j.skip() < s.length())
				throw new ApiError(400, "invalid", "trailing characters in JSON at " + j.i);
			return v;
		}

		private int skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			return i;
		}

		private Object value() {
			if (skip() >= s.length())
				throw new ApiError(400, "invalid", "unexpected end of JSON");
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				for (i++; skip() < s.length() && s.charAt(i) != (c == '{' ? '}' : ']'); ) {
					if (c == '[') {
						l.add(value());
					} else {
						String k = (String) value();
						skip();
						i++; // ':'
						m.put(k, value());
					}
					if (skip() < s.length() && s.charAt(i) == ',')
						i++;
				}
				i++;
				return c == '{' ? m : l;
			} else if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					if (s.charAt(i) != '\\') {
						b.append(s.charAt(i));
					} else if (s.charAt(++i) == 'u') {
						b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
					} else {
						b.append(switch (s.charAt(i)) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> s.charAt(i); });
					}
				}
				i++;
				return b.toString();
			}
			Matcher m = LITERAL.matcher(s).region(i, s.length());
			if (!m.lookingAt())
				throw new ApiError(400, "invalid", "bad JSON at " + i);
			i = m.end();
			String t = m.group();
			return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
					: m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}

		static String write(Object o) {
			if (o == null)
				return "null";
			if (o instanceof Number || o instanceof Boolean)
				return String.valueOf(o);
			List<String> parts = new ArrayList<>();
			if (o instanceof Map<?, ?> m) {
				m.forEach((k, v) -> parts.add(write(k) + ":" + write(v)));
				return "{" + String.join(",", parts) + "}";
			} else if (o instanceof List<?> l) {
				l.forEach(v -> parts.add(write(v)));
				return "[" + String.join(",", parts) + "]";
			}
			StringBuilder b = new StringBuilder("\"");
			for (char c : o.toString().toCharArray())
				b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			return b.append('"').toString();
		}
	}
}
