// Stand-in for Twilio's REST API: a com.twilio.http.HttpClient that SmsStandInAutoConfiguration puts
// under the Twilio SDK with Twilio.setRestClient. It answers message creation, logging the receiver,
// the sender and the text and answering a new message sid, and the account fetch.
package stubs.sms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.twilio.http.HttpClient;
import com.twilio.http.HttpMethod;
import com.twilio.http.Request;
import com.twilio.http.Response;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the Twilio API requests that the SMS component makes, in Twilio's JSON shapes.
 */
public class TwilioStandInHttpClient extends HttpClient {

	private static final Logger log = LoggerFactory.getLogger(TwilioStandInHttpClient.class);

	private static final Pattern MESSAGES = Pattern.compile(".*/2010-04-01/Accounts/([^/]+)/Messages\\.json");

	private static final Pattern ACCOUNT = Pattern.compile(".*/2010-04-01/Accounts/([^/]+)\\.json");

	private static final DateTimeFormatter RFC2822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public Response makeRequest(Request request) {
		String now = RFC2822.format(ZonedDateTime.now(ZoneOffset.UTC));
		Map<String, Object> json = new LinkedHashMap<>();
		Matcher messages = MESSAGES.matcher(request.getUrl());
		Matcher account = ACCOUNT.matcher(request.getUrl());
		// Credentials are never checked here, so any account sid or token gets an answer, where
		// Twilio answers 401 to bad ones.
		if (request.getMethod() == HttpMethod.POST && messages.matches()) {
			String sid = "SM" + UUID.randomUUID().toString().replace("-", "");
			String to = param(request, "To");
			String body = param(request, "Body");
			log.info("Twilio stand-in: message {} to {} from {}: {}", sid, to, param(request, "From"), body);
			json.put("sid", sid);
			json.put("account_sid", messages.group(1));
			json.put("to", to);
			json.put("from", param(request, "From"));
			json.put("body", body);
			// Status stays queued and num_segments is fixed at 1 whatever the body length, while
			// Twilio advances the status and counts real segments.
			json.put("status", "queued");
			json.put("direction", "outbound-api");
			json.put("num_segments", "1");
			json.put("api_version", "2010-04-01");
			json.put("date_created", now);
			json.put("date_updated", now);
			// date_sent is set at creation here, whereas Twilio leaves it null until sending.
			json.put("date_sent", now);
			json.put("uri", "/2010-04-01/Accounts/" + messages.group(1) + "/Messages/" + sid + ".json");
			return answer(json, 201);
		}
		if (request.getMethod() == HttpMethod.GET && account.matches()) {
			json.put("sid", account.group(1));
			json.put("owner_account_sid", account.group(1));
			json.put("friendly_name", "Stand-in account");
			json.put("status", "active");
			json.put("type", "Full");
			json.put("date_created", now);
			json.put("date_updated", now);
			json.put("uri", "/2010-04-01/Accounts/" + account.group(1) + ".json");
			return answer(json, 200);
		}
		json.put("code", 20404);
		json.put("message", "The requested resource " + request.getUrl() + " was not found");
		json.put("status", 404);
		return answer(json, 404);
	}

	private static String param(Request request, String name) {
		List<String> values = request.getPostParams().get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private Response answer(Map<String, Object> json, int status) {
		try {
			return new Response(mapper.writeValueAsString(json), status);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
