// A stand-in for the entity extraction server, not that server: it serves only what IdylE3Client calls.
// Each capitalised word of the text is an entity, with confidence 90, or 50 at the very start of the text.
// Run: java stubs/ExtractionServerStub.java PORT USER PASSWORD (port 0 takes a free port).

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractionServerStub {

	private static final Pattern CAPITALISED_WORD = Pattern.compile("(?<!\\p{L})\\p{Lu}\\p{L}*");

	private static int batchSize = 0;

	public static void main(String[] args) throws IOException {

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

		server.createContext("/", ExtractionServerStub::handle).setAuthenticator(new BasicAuthenticator("extraction") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals(args[1]) && password.equals(args[2]);
			}
		});

		server.start();
		System.out.println("Stand-in listening on 127.0.0.1:" + server.getAddress().getPort());

	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {

		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();

		if(route.equals("POST /extract")) {
			respond(exchange, 200, extract(exchange.getRequestURI().getRawQuery()));
		} else if(route.equals("GET /batchsize")) {
			respond(exchange, 200, "{\"entities\":" + batchSize + "}");
		} else if(route.equals("POST /flush")) {
			batchSize = 0;
			respond(exchange, 200, "");
		} else {
			respond(exchange, 404, "");
		}

	}

	private static String extract(String query) {

		Map<String, String> parameters = new HashMap<>();

		for(String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			parameters.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}

		int threshold = Integer.parseInt(parameters.getOrDefault("confidence", "0"));
		StringJoiner entities = new StringJoiner(",", "[", "]");
		int found = 0;

		Matcher matcher = CAPITALISED_WORD.matcher(parameters.getOrDefault("text", ""));

		while(matcher.find()) {
			int confidence = matcher.start() == 0 ? 50 : 90;
			if(confidence >= threshold) {
				entities.add("{\"text\":\"" + escape(matcher.group()) + "\",\"confidence\":" + confidence + "}");
				found++;
			}
		}

		if(!Boolean.parseBoolean(parameters.get("skipIntegrations"))) {
			batchSize += found;
		}

		return entities.toString();

	}

	// Letters only reach here; those beyond ASCII are escaped so that any charset reads the JSON alike.
	private static String escape(String text) {

		StringBuilder escaped = new StringBuilder();

		for(char c : text.toCharArray()) {
			escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}

		return escaped.toString();

	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();

	}

}
