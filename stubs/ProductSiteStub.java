package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the product site the app's scrape searches: its search form (POST / with
 * searchType=UPC Codes and search=&lt;code&gt;) answers a results page that links each product
 * with that code, and GET /products/&lt;n&gt; answers product n's page with its nutrition table.
 * The products come from stubs/products.txt.
 */
public class ProductSiteStub implements HttpHandler {
	/** The nutrition columns the food service knows, in the order of the product files. */
	static final String[] COLUMNS = { "cal", "fat", "satfat", "sugar", "carbs", "fiber", "protein" };
	/** How the product pages label each column. */
	static final String[] LABELS = { "Calories", "Total Fat", "Saturated Fat", "Sugars", "Total Carbohydrate", "Dietary Fiber", "Protein" };

	/** code|name|the COLUMNS' values. */
	private final List<String[]> products = new ArrayList<>();

	public ProductSiteStub(Path file) throws IOException {
		for (String line : Files.readAllLines(file)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				products.add(line.split("\\|"));
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		StringBuilder page = new StringBuilder("<html><body><p><a href=\"/\">Home</a></p>\n");
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/")) {
			Map<String, List<String>> form = SignInStub.form(exchange);
			String code = form.getOrDefault("search", List.of("")).get(0);
			page.append("<h1>Search results</h1>\n<ul>\n");
			for (int i = 0; i < products.size(); i++) {
				if (form.getOrDefault("searchType", List.of()).contains("UPC Codes") && products.get(i)[0].equals(code)) {
					page.append("<li><a href=\"/products/").append(i + 1).append("\">").append(products.get(i)[1]).append("</a></li>\n");
				}
			}
			page.append("</ul>\n");
		} else if (path.matches("/products/\\d+") && Integer.parseInt(path.substring(10)) - 1 < products.size()) {
			String[] product = products.get(Integer.parseInt(path.substring(10)) - 1);
			page.append("<h1>").append(product[1]).append("</h1>\n<table>\n");
			for (int i = 0; i < COLUMNS.length; i++) {
				page.append("<tr><td>").append(LABELS[i]).append("</td><td>").append(product[i + 2])
						.append(i == 0 ? "" : " g").append("</td></tr>\n");
			}
			page.append("</table>\n");
		} else {
			status = 404;
			page.append("<h1>Not found</h1>\n");
		}
		byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
