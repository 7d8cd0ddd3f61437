// Stand-in for Amazon SNS: a small HTTPS server on 127.0.0.1 that the AWS SDK reaches through the
// endpoint override resource com/amazonaws/partitions/override/endpoints.json (its port must match
// sms.standin.sns.port). It answers the Query API actions Publish, logging the phone number and the
// text and answering a new message id (or InvalidParameter for a number in OPTED_OUT, as SNS answers for
// numbers that opted out of SMS), and ListTopics, which lists no topics.
package stubs.sms;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SNS stand-in server; its key and self-signed certificate are kept in sns-standin.p12 beside
 * this class.
 */
public class SnsStandIn {

	private static final Logger log = LoggerFactory.getLogger(SnsStandIn.class);

	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

	private static final String XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/";

	/** Phone numbers that opted out of SMS; a test puts numbers here. */
	public static final Set<String> OPTED_OUT = ConcurrentHashMap.newKeySet();

	private final HttpsServer server;

	public SnsStandIn(int port) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = SnsStandIn.class.getResourceAsStream("sns-standin.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		log.info("Amazon SNS stand-in listening on https://127.0.0.1:{}", port);
	}

	/**
	 * Unlike Amazon SNS, no request signature is checked, and parameters are read only from the
	 * body, so a GET query gives InvalidAction.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		String action = params.get("Action");
		String requestId = UUID.randomUUID().toString();
		String metadata = "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>";
		int status = 200;
		String body = null;
		String error = null;
		if ("Publish".equals(action) && OPTED_OUT.contains(params.get("PhoneNumber"))) {
			error = "<Code>InvalidParameter</Code><Message>Invalid parameter: Phone number is opted out</Message>";
		} else if ("Publish".equals(action)) {
			String messageId = UUID.randomUUID().toString();
			log.info("Amazon SNS stand-in: message {} to {}: {}", messageId, params.get("PhoneNumber"), params.get("Message"));
			body = "<PublishResponse xmlns=\"" + XMLNS + "\"><PublishResult><MessageId>" + messageId
					+ "</MessageId></PublishResult>" + metadata + "</PublishResponse>";
		} else if ("ListTopics".equals(action)) {
			body = "<ListTopicsResponse xmlns=\"" + XMLNS + "\"><ListTopicsResult><Topics/></ListTopicsResult>"
					+ metadata + "</ListTopicsResponse>";
		} else {
			error = "<Code>InvalidAction</Code><Message>Action " + action + " is not served here</Message>";
		}
		if (error != null) {
			status = 400;
			body = "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type>" + error + "</Error><RequestId>"
					+ requestId + "</RequestId></ErrorResponse>";
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.getResponseHeaders().set("x-amzn-RequestId", requestId);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
