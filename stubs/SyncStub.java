package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Replacement of the diary's sync server: POST /api/sync/{setup,delete,update,confirm}/&lt;clientId&gt;
 * with the gzip JSON the app's SyncAdapter sends, answered with the JSON it reads. The user is the
 * one SignInStub gave the Vanilla cookie's token to (401 without one). A user without a
 * subscription gets 403, as from the real server; nobody is subscribed unless test code calls
 * subscribe.
 * <p>
 * Each user's rows are kept per table under remote ids this server hands out. A ClientID names
 * the data set a device holds: an unknown one (a new device, or one whose data set was replaced)
 * gets a new id that names the current data set, so the device has to resolve the mismatch;
 * REPLACE_REMOTE starts a new data set under the caller's id, leaving other devices' ids stale.
 * updatetime is a counter: an update returns the rows other devices changed after the request's
 * lastsync (all rows without one). Pointlog and favorites "desc" is sent as the device's local
 * description id and translated to this server's description id both ways.
 */
public class SyncStub implements HttpHandler {
	/** Reads JSON into Map, List, String, Number, Boolean and null, and writes them back. */
	static final ObjectMapper JSON = new ObjectMapper();
	private static final List<String> TABLES = Arrays.asList("prefs", "weightlog", "descriptions", "pointlog", "favorites");

	private final SignInStub signIn;
	private final Set<String> subscribed = new HashSet<>();
	private final Map<String, Data> data = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** One user's data set. */
	private static class Data {
		long seq, nextId;
		final Map<String, Map<Long, Row>> rows = new HashMap<>();
		/** ClientIDs that name the current data set. */
		final Set<String> clients = new HashSet<>();
		/** Per ClientID: the device's local description id to this server's. */
		final Map<String, Map<Long, Long>> descIds = new HashMap<>();
		/** Per ClientID: deletions by other devices, table to remote ids, until confirmed. */
		final Map<String, Map<String, Set<Long>>> deletions = new HashMap<>();

		Map<Long, Row> table(String name) {
			return rows.computeIfAbsent(name, k -> new LinkedHashMap<>());
		}
	}

	private static class Row {
		final long seq;
		final Map<String, Object> columns;

		Row(long seq, Map<String, Object> columns) {
			this.seq = seq;
			this.columns = columns;
		}
	}

	public SyncStub(SignInStub signIn) {
		this.signIn = signIn;
	}

	/** Gives a user a subscription. Only test code calls this. */
	public synchronized void subscribe(String user) {
		subscribed.add(user);
	}

	/** Whether a user has a subscription (one for the sync and food services). */
	public synchronized boolean subscribed(String user) {
		return subscribed.contains(user);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			serve(exchange);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String user = signIn.user(exchange);
		int status = 401;
		Object answer = Map.of("error", "not signed in");
		if (user != null) {
			synchronized (this) {
				if (!subscribed.contains(user)) {
					status = 403;
					answer = Map.of("error", "no subscription");
				} else {
					status = 200;
					InputStream in = exchange.getRequestBody();
					String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
					if (encoding != null && encoding.contains("gzip")) {
						in = new GZIPInputStream(in);
					}
					// /api/sync/<action>/<clientId>: the id is empty on a device that has none.
					String[] path = exchange.getRequestURI().getPath().split("/", -1);
					@SuppressWarnings("unchecked")
					Map<String, Object> request = (Map<String, Object>) JSON.readValue(in, Object.class);
					answer = answer(data.computeIfAbsent(user, k -> new Data()), path[3], path.length > 4 ? path[4] : "", request);
				}
			}
		}
		byte[] body = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Object answer(Data d, String action, String clientId, Map<String, Object> request) {
		Map<String, Object> response = new LinkedHashMap<>();
		if (action.equals("confirm")) {
			confirm(d, clientId, request);
			return response;
		}
		if (action.equals("setup") && "REPLACE_REMOTE".equals(request.get("action")) && !clientId.isEmpty()) {
			d.rows.clear();
			d.clients.clear();
			d.descIds.clear();
			d.deletions.clear();
			d.clients.add(clientId);
		}
		if (!d.clients.contains(clientId)) {
			// A device outside the current data set gets an id for it and nothing else.
			String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			d.clients.add(id);
			response.put("ClientID", id);
			return response;
		}
		response.put("ClientID", clientId);
		if (action.equals("delete")) {
			delete(d, clientId, request, response);
		} else if (action.equals("update")) {
			update(d, clientId, request, response);
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	private void delete(Data d, String clientId, Map<String, Object> request, Map<String, Object> response) {
		for (String table : TABLES) {
			for (Object id : (List<Object>) request.getOrDefault(table, List.of())) {
				d.table(table).remove(((Number) id).longValue());
				// Passed on to every device of the data set, the sender too, so that it drops its
				// record when it sees the id echoed.
				for (String client : d.clients) {
					d.deletions.computeIfAbsent(client, k -> new HashMap<>())
							.computeIfAbsent(table, k -> new HashSet<>()).add(((Number) id).longValue());
				}
			}
		}
		for (Map.Entry<String, Set<Long>> e : d.deletions.getOrDefault(clientId, Map.of()).entrySet()) {
			if (!e.getValue().isEmpty()) {
				response.put(e.getKey() + "-delete", new ArrayList<>(e.getValue()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void confirm(Data d, String clientId, Map<String, Object> request) {
		Map<String, Set<Long>> pending = d.deletions.getOrDefault(clientId, new HashMap<>());
		for (String table : TABLES) {
			for (Object id : (List<Object>) request.getOrDefault(table + "-delete", List.of())) {
				pending.getOrDefault(table, new HashSet<>()).remove(((Number) id).longValue());
			}
		}
		for (Object o : (List<Object>) request.getOrDefault("descriptions-update", List.of())) {
			Map<String, Object> pair = (Map<String, Object>) o;
			descIds(d, clientId).put(((Number) pair.get("localid")).longValue(), ((Number) pair.get("remoteid")).longValue());
		}
	}

	private Map<Long, Long> descIds(Data d, String clientId) {
		return d.descIds.computeIfAbsent(clientId, k -> new HashMap<>());
	}

	@SuppressWarnings("unchecked")
	private void update(Data d, String clientId, Map<String, Object> request, Map<String, Object> response) {
		Object lastSync = request.get("lastsync");
		long since = lastSync == null ? -1 : Long.parseLong(lastSync.toString());
		long now = ++d.seq;
		Map<Long, Long> descIds = descIds(d, clientId);
		Map<String, List<Object>> out = new LinkedHashMap<>();
		Set<String> sent = new HashSet<>();
		for (String table : TABLES) {
			List<Object> rows = out.computeIfAbsent(table, k -> new ArrayList<>());
			for (Object o : (List<Object>) request.getOrDefault(table, List.of())) {
				Map<String, Object> columns = new LinkedHashMap<>((Map<String, Object>) o);
				long localId = ((Number) columns.remove("_id")).longValue();
				Number remoteId = (Number) columns.remove("remoteid");
				if (columns.containsKey("desc") && !table.equals("descriptions")) {
					Long desc = descIds.get(Long.valueOf(columns.get("desc").toString()));
					if (desc == null) {
						// A description this server never got from the device: the row waits.
						continue;
					}
					columns.put("desc", desc);
				}
				Long id = remoteId != null && d.table(table).containsKey(remoteId.longValue()) ? Long.valueOf(remoteId.longValue()) : match(d, table, columns);
				if (id == null) {
					id = ++d.nextId;
				}
				d.table(table).put(id, new Row(now, columns));
				sent.add(table + id);
				if (table.equals("descriptions")) {
					descIds.put(localId, id);
				}
				rows.add(row(columns, id, localId));
			}
			for (Map.Entry<Long, Row> e : d.table(table).entrySet()) {
				if (e.getValue().seq > since && !sent.contains(table + e.getKey())) {
					rows.add(row(e.getValue().columns, e.getKey(), null));
				}
			}
		}
		response.put("updatetime", Long.toString(now));
		for (String table : TABLES) {
			if (!out.get(table).isEmpty()) {
				response.put(table + "-update", out.get(table));
			}
		}
	}

	/** The row a new upload stands for: same key, date, type and text, or description. */
	private Long match(Data d, String table, Map<String, Object> columns) {
		String[] keys = table.equals("prefs") ? new String[] { "key" }
				: table.equals("weightlog") ? new String[] { "date" }
				: table.equals("descriptions") ? new String[] { "type", "desc" }
				: table.equals("favorites") ? new String[] { "desc" } : null;
		if (keys == null) {
			return null;
		}
		for (Map.Entry<Long, Row> e : d.table(table).entrySet()) {
			boolean same = true;
			for (String key : keys) {
				same &= String.valueOf(columns.get(key)).equals(String.valueOf(e.getValue().columns.get(key)));
			}
			if (same) {
				return e.getKey();
			}
		}
		return null;
	}

	private static Map<String, Object> row(Map<String, Object> columns, long id, Long localId) {
		Map<String, Object> row = new LinkedHashMap<>(columns);
		row.put("remoteid", id);
		if (localId != null) {
			row.put("localid", localId);
		}
		return row;
	}
}
