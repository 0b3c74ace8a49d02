package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the forum's sign-in service (POST /entry/signin), which the app's accounts use.
 * For an email and password listed in stubs/users.txt it answers 302 with
 * "Set-Cookie: Vanilla=&lt;token&gt;; path=/"; for anything else a 200 page with no such cookie.
 * Tokens it hands out name their user to the sync server replacement.
 */
public class SignInStub implements HttpHandler {
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public SignInStub(Path users) throws IOException {
		for (String line : Files.readAllLines(users)) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && !line.startsWith("#")) {
				passwords.put(fields[0], fields[1]);
			}
		}
	}

	/** The user a token was handed out to, or null. */
	public String user(String token) {
		return token == null ? null : tokens.get(token);
	}

	/** The user whose token a request's Vanilla cookie carries, or null. */
	public String user(HttpExchange exchange) {
		String user = null;
		for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : cookie.split(";\\s*")) {
				if (pair.startsWith("Vanilla=")) {
					user = user(pair.substring(8));
				}
			}
		}
		return user;
	}

	/** A form the app sends (ISO-8859-1): each name with its values in order. */
	static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
		Map<String, List<String>> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), k -> new ArrayList<>())
						.add(URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return form;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, List<String>> form = form(exchange);
		String user = form.getOrDefault("Form/Email", List.of("")).get(0);
		String password = passwords.get(user);
		if ("POST".equals(exchange.getRequestMethod()) && password != null
				&& List.of(password).equals(form.get("Form/Password"))) {
			// "t" first: the app takes no token that starts with d.
			String token = "t" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			tokens.put(token, user);
			exchange.getResponseHeaders().add("Set-Cookie", "Vanilla=" + token + "; path=/");
			exchange.getResponseHeaders().add("Location", "/");
			exchange.sendResponseHeaders(302, -1);
		} else {
			byte[] page = "<html><body>Wrong email or password.</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
		}
		exchange.close();
	}
}
