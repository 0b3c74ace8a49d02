package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Starts the local stand-ins of the servers the app talks to, on one port of 127.0.0.1: the
 * sign-in stand-in (SignInStub, /entry/signin, users from stubs/users.txt), the sync server
 * replacement (SyncStub, /api/sync), the food service replacement (FoodStub, /app/food and
 * /app/scrape[/link], reports from stubs/food.txt) and the product site stand-in (ProductSiteStub,
 * everything else, products from stubs/products.txt). Point the app at it with the system property
 * wwdiary.server=http://127.0.0.1:PORT. Run from the project folder:
 * mvn -B -ntp test-compile exec:java [-Dstubs.port=PORT] (default 8080).
 */
public class StubServer {
	public final SignInStub signIn;
	public final SyncStub sync;
	private final HttpServer server;

	private StubServer(int port) throws IOException {
		signIn = new SignInStub(Paths.get("stubs", "users.txt"));
		sync = new SyncStub(signIn);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/entry/signin", signIn);
		server.createContext("/api/sync/", sync);
		server.createContext("/app/", new FoodStub(Paths.get("stubs", "food.txt"), signIn, sync));
		server.createContext("/", new ProductSiteStub(Paths.get("stubs", "products.txt")));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** Starts the stubs; port 0 takes a free one. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	/** The base URL for the wwdiary.server property. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StubServer stubs = start(Integer.parseInt(System.getProperty("stubs.port", "8080")));
		System.out.println("Stubs at " + stubs.url() + "; start the app with -Dwwdiary.server=" + stubs.url());
		Thread.currentThread().join();
	}
}
