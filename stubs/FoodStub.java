package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Replacement of the app's food service:
 * <ul>
 * <li>POST /app/food with the form type, code and repeated columns: answers
 * {"data":[{"desc","num",&lt;each column asked for&gt;...}]}, one entry per report of that code,
 * a value nobody reported as null. The reports come from stubs/food.txt and from the scrapes.
 * 401 without a token from SignInStub; 403 for a user without a subscription, whom SyncStub
 * holds: nobody has one unless test code calls SyncStub.subscribe.</li>
 * <li>POST /app/scrape/link with a product-site search page (gzip): answers the address of the
 * first product page it links.</li>
 * <li>POST /app/scrape with a product page (gzip) and the headers X-Barcode, X-Barcode-Type:
 * reads the name and nutrition table and adds them as a report of that code.</li>
 * </ul>
 */
public class FoodStub implements HttpHandler {
	private static final Pattern PRODUCT_LINK = Pattern.compile("href=\"(/products/[^\"]+)\"");
	private static final Pattern NAME = Pattern.compile("<h1>([^<]+)</h1>");

	private final SignInStub signIn;
	private final SyncStub sync;
	/** Reports: code, type, desc, num, then the ProductSiteStub.COLUMNS' values (null unknown). */
	private final List<Object[]> reports = new ArrayList<>();

	public FoodStub(Path file, SignInStub signIn, SyncStub sync) throws IOException {
		this.signIn = signIn;
		this.sync = sync;
		for (String line : Files.readAllLines(file)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] f = line.split("\\|");
				Object[] report = new Object[f.length];
				for (int i = 0; i < f.length; i++) {
					report[i] = i < 3 ? f[i] : i == 3 ? (Object) Long.valueOf(f[i]) : f[i].equals("-") ? null : Double.valueOf(f[i]);
				}
				reports.add(report);
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		if (path.equals("/app/food")) {
			String user = signIn.user(exchange);
			status = user == null ? 401 : sync.subscribed(user) ? 200 : 403;
			answer = status == 200 ? SyncStub.JSON.writeValueAsString(Map.of("data", food(SignInStub.form(exchange)))) : "{}";
		} else if (path.equals("/app/scrape/link")) {
			Matcher link = PRODUCT_LINK.matcher(page(exchange));
			status = link.find() ? 200 : 404;
			answer = status == 200 ? link.group(1) : "no product link";
		} else if (path.equals("/app/scrape")) {
			answer = scrape(exchange);
			status = answer == null ? 422 : 200;
		} else {
			status = 404;
			answer = "";
		}
		byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", (path.equals("/app/scrape/link") ? "text/plain" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized List<Object> food(Map<String, List<String>> form) {
		List<String> columns = Arrays.asList(ProductSiteStub.COLUMNS);
		List<Object> data = new ArrayList<>();
		for (Object[] report : reports) {
			if (form.getOrDefault("code", List.of()).contains(report[0]) && form.getOrDefault("type", List.of()).contains(report[1])) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("desc", report[2]);
				entry.put("num", report[3]);
				for (String column : form.getOrDefault("columns", List.of())) {
					entry.put(column, columns.contains(column) ? report[4 + columns.indexOf(column)] : null);
				}
				data.add(entry);
			}
		}
		return data;
	}

	/** Adds the report a product page gives; null if the page has no name. */
	private String scrape(HttpExchange exchange) throws IOException {
		String page = page(exchange);
		Matcher name = NAME.matcher(page);
		if (!name.find()) {
			return null;
		}
		Object[] report = new Object[4 + ProductSiteStub.COLUMNS.length];
		report[0] = exchange.getRequestHeaders().getFirst("X-Barcode");
		report[1] = exchange.getRequestHeaders().getFirst("X-Barcode-Type");
		report[2] = name.group(1);
		report[3] = 1L;
		for (int i = 0; i < ProductSiteStub.LABELS.length; i++) {
			Matcher value = Pattern.compile("<td>" + ProductSiteStub.LABELS[i] + "</td><td>([\\d.]+)").matcher(page);
			report[4 + i] = value.find() ? Double.valueOf(value.group(1)) : null;
		}
		synchronized (this) {
			reports.add(report);
		}
		return "{}";
	}

	/** A page the app sends: gzip, though no header says so, of UTF-8 text. */
	private static String page(HttpExchange exchange) throws IOException {
		return new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
	}
}
