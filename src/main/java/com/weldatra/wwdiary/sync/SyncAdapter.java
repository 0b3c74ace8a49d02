/*
 * Runs a two-way sync between the local SQLite tables and a remote server, exchanging gzipped JSON
 * over HTTP POST. onPerformSync holds a wake lock and an auth token, calls doSetup, and then,
 * under a class-wide lock, runs sendDeletions once and sendNewData repeatedly until it returns 0.
 * Every request goes through makeJSONRequest, and every response's ClientID passes through
 * updateClientId, which ends the sync with a notification on mismatch. Rows that the server sends
 * are applied inside transactions, and the ones applied are posted back to the confirm endpoint.
 * The fields _client, _token and lastUpdateFromServer carry state between these calls.
 */
package com.weldatra.wwdiary.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.ResolveSyncActivity;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.FavoritesHandler;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.providers.PrefsHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.DatabaseOpenHelper;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;
import com.weldatra.wwdiary.widgets.PointsWidgetProvider;
import com.weldatra.wwdiary.widgets.WeightlossWidgetProvider;
import com.weldatra.wwdiary.widgets.WidgetUpdater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.inject.Inject;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static String CLAZZ = "com.weldatra.wwdiary.sync.SyncAdapter";
	private static Logger LOG = Logger.getLogger(CLAZZ);

	// --- Sync configuration ---
	private static final String BASE_URL = Constants.server("https://sync.example/api/sync");
	private static final String SETUP_URL = BASE_URL + "/setup";
	private static final String UPDATE_URL = BASE_URL + "/update";
	private static final String CONFIRM_URL = BASE_URL + "/confirm";
	private static final String DELETE_URL = BASE_URL + "/delete";
	/**
	 * Selects rows never sent (no remoteid) or changed after the local last-sync stamp; rows
	 * written by this class get modified equal to that stamp, so the strict greater-than leaves
	 * them out.
	 */
	private static final String NEW_WHERE = "remoteid IS NULL OR modified > ?";
	/**
	 * Passed as the orderBy argument of query, so the SQL ends in "ORDER BY modified LIMIT n";
	 * findNewData appends n.
	 */
	private static final String NEW_LIMIT = "modified LIMIT ";
	/**
	 * Budget shared by all tables in one update request: if prefs yields 120 rows, weightlog may
	 * add at most 380, and so on down the map.
	 */
	private static final int MAX_PER_TRANSACTION = 500;

	/**
	 * The insertion order is kept, so findNewData scans prefs, weightlog, descriptions, pointlog,
	 * favorites in turn, and earlier tables use up the shared budget first. Each array is both the
	 * query projection and the copyValues list. Every name must have an entry in the column type
	 * map; otherwise the lookup yields null and the type comparison fails.
	 */
	private static final Map<String, String[]> TABLES;
	static {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		map.put("prefs", new String[] {
				"_id", "key",
				"value",
				"remoteid" });

		map.put("weightlog", new String[] {
				"_id", "date",
				"weight",
				"remoteid" });

		map.put("descriptions", new String[] {
				"_id", "remoteid", "type",
				"desc",
				"code",
				"codetype",
				"cal",
				"carbs",
				"fat",
				"satfat",
				"fiber",
				"protein",
				"waterps",
				"veggieps",
				"dairyps",
				"oilps",
				"pps",
				"sugar" });

		map.put("pointlog", new String[] {
				"_id", "remoteid",
				"date",
				"desc",
				"points",
				"water",
				"veggie",
				"dairy",
				"oil",
				"serv" });
		
		map.put("favorites", new String[] {
				"_id", "remoteid",
				"desc" });

		TABLES = Collections.unmodifiableMap(map);
	}

	private final Context _context;
	private final AccountManager _accountManager;
	/**
	 * Refreshed at the start of every sync; makeJSONRequest passes it to Util.sendRequest.
	 */
	private HttpClient _client;

	/**
	 * Fetched per sync and invalidated in onPerformSync's outer finally, so a cached token is not
	 * reused by the next sync.
	 */
	private String _token;
	/**
	 * Last update response with "updatetime" removed. sendNewData compares against it to stop the
	 * loop. It lives on the instance, so it carries over between syncs run by the same adapter.
	 */
	private String lastUpdateFromServer = "";
	private SharedPreferences prefs;

	@Inject
	private IDatabaseUtil dbutil;
	@Inject
	private IRowTypeUtil rtypeutil;
	@Inject
	private IDateUtil dateUtil;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this._context = context;
		this._accountManager = AccountManager.get(context);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// Must run before any sync, because dbutil, rtypeutil and dateUtil are only filled in by
		// injection.
		WWDiary.getInjector().injectMembers(this);
	}

	/**
	 * Order of work: wake lock, HTTP client and token, setup request, then deletions and updates
	 * under the lock. Observers and widgets are refreshed whether or not that part fails, and the
	 * token and wake lock are released last.
	 */
	@SuppressLint("Wakelock") @Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider, SyncResult syncResult) {
		LOG.info("start sync");

		PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wwdiary:sync");
		// A partial wake lock keeps the CPU running while the screen is off; the outer finally
		// releases it on every path.
		wakeLock.acquire();

		try {
			_client = WWDiary.getHttpClient();
			// Passing true asks the account manager to notify the user if authentication fails.
			// The thrown exceptions land in the catch blocks below.
			_token = _accountManager.blockingGetAuthToken(account, "com.weldatra.wwdiary.forum", true);
			try {
				doSetup(account);
				// Locks on the class object, so two adapter instances cannot modify the tables at
				// the same time.
				synchronized (SyncAdapter.class) {
					dbutil.setSyncing(true);
					// Set before any change and cleared only after the whole exchange completes,
					// so an exception leaves it set to true.
					dbutil.setLastSyncUnfinished(true);
					// As shown, sendDeletions returns true whenever it does not throw, so the
					// update loop always runs after a successful deletion pass.
					boolean finished = sendDeletions(account, syncResult);
					if (finished) {
						// Loops while a pass still sent or received rows; for example, passes
						// returning 500, then 37, then 0 make three more requests after the first.
						while (sendNewData(account, syncResult) > 0) {
							syncResult.moreRecordsToGet = true;
						}
						syncResult.moreRecordsToGet = false;
					}
					// Counts server-side deletions and applied updates only; rows uploaded from
					// this device are not counted. The widget check below depends on this total.
					syncResult.stats.numEntries = syncResult.stats.numDeletes + syncResult.stats.numUpdates;
					dbutil.setLastSyncUnfinished(false);
				}
			} finally {
				dbutil.setSyncing(false);
				// The false argument keeps these change notifications from requesting another
				// upload sync.
				_context.getContentResolver().notifyChange(PrefsHandler.CONTENT_URI, null, false);
				_context.getContentResolver().notifyChange(DescriptionsHandler.CONTENT_URI, null, false);
				_context.getContentResolver().notifyChange(FavoritesHandler.CONTENT_URI, null, false);
				_context.getContentResolver().notifyChange(ItemEntriesHandler.CONTENT_URI, null, false);
				_context.getContentResolver().notifyChange(PointLogHandler.CONTENT_URI, null, false);
				_context.getContentResolver().notifyChange(WeightLogHandler.CONTENT_URI, null, false);
				// Widgets are rescheduled only when the server actually changed local rows.
				if (syncResult.stats.numEntries > 0) {
					WidgetUpdater.schedule(new PointsWidgetProvider.PointsWidgetUpdater(_context, dateUtil.today()));
					WidgetUpdater.schedule(new WeightlossWidgetProvider.WeightWidgetUpdater(_context));
				}
			}
		} catch (OperationCanceledException e) {
			// A cancelled token request is logged but adds nothing to the sync stats.
			LOG.log(Level.SEVERE, e.getMessage(), e);
		} catch (AuthenticatorException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			// The sync framework treats an auth exception count as a hard error.
			syncResult.stats.numAuthExceptions++;
		} catch (NoSubscriptionException e) {
			// Turns off automatic sync for this account and authority; a manual sync can still
			// run.
			ContentResolver.setSyncAutomatically(account, authority, false);
		} catch (ClientIDMismatchException e) {
			Context appContext = _context.getApplicationContext();
			Intent i = new Intent(appContext, ResolveSyncActivity.class);
			i.putExtra("account", account);
			i.putExtra("authority", authority);
			i.putExtra("remoteId", e.getRemoteId());
			PendingIntent pi = PendingIntent.getActivity(_context, ResolveSyncActivity.CLIENT_ID_MISMATCH, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, "sync");
			builder.setContentTitle(appContext.getString(R.string.sync_error))
				.setContentText(
					appContext.getString(R.string.sync_error_message))
				.setWhen(System.currentTimeMillis())
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(pi).setAutoCancel(true).setOngoing(true);
			NotificationManagerCompat manager = NotificationManagerCompat.from(_context);
			manager.notify(ResolveSyncActivity.CLIENT_ID_MISMATCH, builder.build());
			ContentResolver.setSyncAutomatically(account, authority, false);
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, t.getMessage(), t);
			syncResult.stats.numIoExceptions++;
		} finally {
			_accountManager.invalidateAuthToken("com.weldatra.wwdiary.forum", _token);
			wakeLock.release();
		}
	}

	/**
	 * Applies a pending conflict choice made by the user, then registers with the server and
	 * checks the client id it returns. The choice preference is -1 on ordinary syncs, so the block
	 * below runs only once after a mismatch has been resolved.
	 */
	private void doSetup(Account acct) throws IOException, JSONException {
		JSONObject requestJson = new JSONObject();
		String clientId = dbutil.getClientId();
		int choice = prefs.getInt(
				_context.getString(R.string.preference_key_sync_resolve_choice),
				-1);
		LOG.info("Resolve choice: " + choice);
		LOG.info("clientid: " + clientId);
		if (choice != -1) {
			// Replace local: discard local data and take the remote copy; replace remote: replace the
			// remote copy with local data
			if (choice == ResolveSyncActivity.CHOICE_REPLACE_LOCAL) {
				dbutil.getDbHelper().truncate(getContext(),
						dbutil.getDatabase());
				rtypeutil.clearState();
				rtypeutil.getWeeklyPointsRowID();
				rtypeutil.getActivityPointsRowID();
			} else if (choice == ResolveSyncActivity.CHOICE_REPLACE_REMOTE) {
				dbutil.getDbHelper().clearSyncData(getContext(),
						dbutil.getDatabase());
				requestJson.put("action", "REPLACE_REMOTE");
			}
			// Both choices reset the local and remote sync stamps. The next update pass therefore
			// starts from scratch, and removing the choice key keeps the reset from repeating.
			dbutil.setLastSync(null);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(_context
					.getString(R.string.preference_key_last_sync_time_remote));
			editor.remove(_context
					.getString(R.string.preference_key_sync_resolve_choice));
			editor.commit();
		}
		JSONObject responseJson = makeJSONRequest(acct, SETUP_URL + '/'
				+ clientId, requestJson);
		String remoteClientId = responseJson.getString("ClientID");
		updateClientId(remoteClientId);
	}

	/**
	 * Groups the local deletions rows by table into one request. For example, (pointlog,5),
	 * (pointlog,9), (prefs,2) become {"pointlog":[5,9],"prefs":[2]}. The request is sent even when
	 * it is empty, because the reply also carries the server's own deletions. Local deletions rows
	 * are not removed here; processDeletions removes them when the server lists their ids back.
	 */
	private boolean sendDeletions(Account account, SyncResult syncResult)
			throws JSONException, IOException {
		JSONObject delObj = new JSONObject();
		SQLiteDatabase db = dbutil.getDatabase();
		Cursor deletions = null;
		try {
			deletions = db.query("deletions",
					new String[] {
							"tablename",
							"remoteid" }, null, null, null,
					null, null);
			if (deletions.moveToFirst()) {
				do {
					String tableName = deletions.getString(0);
					JSONArray list = null;
					if (delObj.has(tableName)) {
						list = delObj.getJSONArray(tableName);
					} else {
						list = new JSONArray();
						delObj.put(tableName, list);
					}
					long remoteId = deletions.getLong(1);
					list.put(remoteId);
				} while (deletions.moveToNext());
			}
			// Closed before the network call so the cursor is not held open during the request;
			// the finally block only covers early exits.
			deletions.close();

			String clientId = dbutil.getClientId();
			JSONObject responseJson = makeJSONRequest(account, DELETE_URL + '/'
					+ clientId, delObj);
			String remoteClientId = responseJson.getString("ClientID");
			updateClientId(remoteClientId);

			// Only these five keys are read, so a table added to TABLES needs its own branch here
			// and in sendNewData.
			JSONObject confirmation = new JSONObject();
			if (responseJson.has("prefs-delete")) {
				processDeletions(syncResult, "prefs",
						responseJson.getJSONArray("prefs-delete"), confirmation,
						"prefs-delete");
			}
			if (responseJson.has("weightlog-delete")) {
				processDeletions(syncResult, "weightlog",
						responseJson.getJSONArray("weightlog-delete"),
						confirmation, "weightlog-delete");
			}
			if (responseJson.has("descriptions-delete")) {
				processDeletions(syncResult, "descriptions",
						responseJson.getJSONArray("descriptions-delete"),
						confirmation, "descriptions-delete");
			}
			if (responseJson.has("pointlog-delete")) {
				processDeletions(syncResult, "pointlog",
						responseJson.getJSONArray("pointlog-delete"),
						confirmation, "pointlog-delete");
			}
			if (responseJson.has("favorites-delete")) {
				processDeletions(syncResult, "favorites",
						responseJson.getJSONArray("favorites-delete"),
						confirmation, "favorites-delete");
			}
			// The confirm request is skipped when no deletion arrays were applied.
			if (confirmation.length() != 0) {
				makeJSONRequest(account, CONFIRM_URL + '/' + dbutil.getClientId(),
						confirmation);
			}
		} finally {
			if ((deletions != null) && (!deletions.isClosed())) {
				deletions.close();
			}
		}
		return true;
	}

	/**
	 * One update round. It uploads new local rows, stores the server's updatetime, stamps the
	 * local lastSync, applies the server's rows and confirms them. It returns the larger of rows
	 * sent and rows received, or 0 when the server's reply repeats the previous one.
	 */
	private int sendNewData(Account account, SyncResult syncResults)
			throws JSONException, IOException {
		JSONObject requestJson = new JSONObject();
		String lastSync = dbutil.getLastSync();
		int entriesSent = 0;
		int updates = 0;

		SQLiteDatabase db = dbutil.getDatabase();

		for (String table : TABLES.keySet()) {
			// Each call adds to the running total, so later tables get only the budget left over.
			entriesSent = findNewData(requestJson, db, table,
					TABLES.get(table), lastSync, entriesSent);
		}
		String lastSyncTimeRemote = prefs
				.getString(
						_context.getString(R.string.preference_key_last_sync_time_remote),
						null);
		// Null on the first sync or after a reset; the server's updatetime from the previous round
		// is sent back here.
		requestJson.put("lastsync", lastSyncTimeRemote);

		JSONObject responseJson = makeJSONRequest(account, UPDATE_URL + '/'
				+ dbutil.getClientId(), requestJson);
		String remoteClientId = responseJson.getString("ClientID");
		updateClientId(remoteClientId);

		SharedPreferences.Editor editor = prefs.edit();
		String updatetime = responseJson.getString("updatetime");
		editor.putString(
				_context.getString(R.string.preference_key_last_sync_time_remote),
				updatetime).commit();

		// The current UTC time formatted as yyyy-MM-dd HH:mm:ss. It becomes both the new lastSync
		// and the modified value of every row applied below.
		Calendar calendar = Calendar.getInstance(TimeZone
				.getTimeZone("UTC"));
		Formatter formatter = new Formatter();
		formatter.format("%tF %tT", calendar, calendar);
		lastSync = formatter.toString();
		formatter.close();

		dbutil.setLastSync(lastSync);
		LOG.info("lastsync = " + lastSync);

		JSONObject confirmation = new JSONObject();
		// The descriptions branch runs before pointlog and favorites, so rows that refer to a
		// description received in this same reply can already resolve its local id.
		if (responseJson.has("prefs-update")) {
			updates += processPrefsUpdates(
					responseJson.getJSONArray("prefs-update"),
					confirmation, "prefs-update", lastSync);
		}
		if (responseJson.has("weightlog-update")) {
			updates += processWeightLogUpdates(
					responseJson.getJSONArray("weightlog-update"),
					confirmation, "weightlog-update", lastSync);
		}
		if (responseJson.has("descriptions-update")) {
			updates += processDescriptionsUpdates(
					responseJson.getJSONArray("descriptions-update"),
					confirmation, "descriptions-update", lastSync);
		}
		if (responseJson.has("pointlog-update")) {
			updates += processPointLogUpdates(
					responseJson.getJSONArray("pointlog-update"),
					confirmation, "pointlog-update", lastSync);
		}
		if (responseJson.has("favorites-update")) {
			updates += processFavoritesUpdates(
					responseJson.getJSONArray("favorites-update"),
					confirmation, "favorites-update", lastSync);
		}
		// The counts include server rows that were skipped, because each process method returns
		// the full array length.
		syncResults.stats.numUpdates += updates;

		if (confirmation.length() != 0) {
			makeJSONRequest(account, CONFIRM_URL + '/' + dbutil.getClientId(),
					confirmation);
		}

		// Stop looping once the server keeps answering with the same data
		responseJson.remove("updatetime");
		String json = responseJson.toString();
		if (lastUpdateFromServer.equals(json)) {
			return 0;
		} else {
			lastUpdateFromServer = json;
		}

		return Math.max(entriesSent, updates);
	}

	/**
	 * Adds at most MAX_PER_TRANSACTION minus entriesSent rows of one table under the table's name,
	 * then returns the new running total. For example, with entriesSent at 480 the query uses
	 * LIMIT 20. Once the budget is used up, the table is skipped and no key is added.
	 */
	private int findNewData(JSONObject requestJson, SQLiteDatabase db,
			String table, String[] columns, String lastSync, int entriesSent) throws JSONException {
		Cursor cursor = null;
		
		if (entriesSent < MAX_PER_TRANSACTION) {
			LOG.info("Searching " + table + " for updates.");
			try {
				cursor = db.query(table, columns, NEW_WHERE,
						new String[] { lastSync }, null, null,
						NEW_LIMIT + (MAX_PER_TRANSACTION - entriesSent));
				// The table's key is added only when at least one row matched, so empty tables do
				// not appear in the request.
				if (cursor.moveToFirst() == true) {
					JSONArray list = new JSONArray();
					requestJson.put(table, list);
					do {
						JSONObject jsonObj = new JSONObject();
						list.put(jsonObj);
						for (int i = 0; i < columns.length; i++) {
							// SQL NULL columns are left out of the row's JSON object rather than
							// sent as null.
							if (!cursor.isNull(i)) {
								String column = columns[i];
								Class<?> type = Constants.DatabaseConstants.Columns.types.get(column);
								if (type.equals(String.class)) {
									jsonObj.put(column, cursor.getString(i));
								} else if (type.equals(Long.class)) {
									jsonObj.put(column, cursor.getLong(i));
								} else if (type.equals(Integer.class)) {
									jsonObj.put(column, cursor.getInt(i));
								} else if (type.equals(Double.class)) {
									jsonObj.put(column, cursor.getDouble(i));
								} else if (type.equals(Float.class)) {
									jsonObj.put(column, cursor.getFloat(i));
								} else {
									throw new UnsupportedOperationException("Unrecognized column type. Column: " + column);
								}
							}
						}
						entriesSent++;
					} while (cursor.moveToNext());
				}
			} finally {
				if ((cursor != null) && (cursor.isClosed() == false)) {
					cursor.close();
				}
			}
		}
		return entriesSent;
	}

	/**
	 * Deletes each server-listed remoteid from the table and its matching deletions row, all in
	 * one transaction with two reused compiled statements. Every id is confirmed and counted,
	 * whether or not a local row existed. The table name is pasted into the SQL, so callers pass
	 * only the fixed names from sendDeletions.
	 */
	private void processDeletions(SyncResult syncResult, String table,
			JSONArray deletions, JSONObject confirmation, String confirmOn)
			throws JSONException {
		LOG.info("processing " + deletions.length() + " " + table
				+ " deletions.");
		JSONArray confirmArray = new JSONArray();
		SQLiteDatabase db = dbutil.getDatabase();
		SQLiteStatement dstmt = db.compileStatement("DELETE FROM " + table
				+ " WHERE " + "remoteid" + " = ?");
		SQLiteStatement ddstmt = db.compileStatement("DELETE FROM "
				+ "deletions" + " WHERE "
				+ "tablename" + " = ? AND "
				+ "remoteid" + " = ?");
		// An empty array opens no transaction and adds no confirmation entry.
		if (deletions.length() > 0) {
			WWDiary.detailLog("wwdiary-db-del");
			try {
				db.beginTransaction();
				for (int i = 0; i < deletions.length(); i++) {
					long remoteId = deletions.getLong(i);
					dstmt.clearBindings();
					dstmt.bindLong(1, remoteId);
					dstmt.execute();
					ddstmt.clearBindings();
					ddstmt.bindString(1, table);
					ddstmt.bindLong(2, remoteId);
					ddstmt.execute();
					confirmArray.put(remoteId);
					syncResult.stats.numDeletes++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		dstmt.close();
		ddstmt.close();
		if (confirmArray.length() > 0) {
			confirmation.put(confirmOn, confirmArray);
		}
	}

	/**
	 * Point log rows refer to their description by its remote id. The row is stored with the local
	 * description _id, and rows whose description is not known locally are skipped without
	 * confirmation. Unlike the other tables, no natural-key lookup is made, so a row without
	 * localid is always inserted.
	 */
	private int processPointLogUpdates(JSONArray updates,
			JSONObject confirmation, String confirmOn, String modified)
			throws JSONException {
		LOG.info("processing " + updates.length() + " pointlog updates.");
		JSONArray confirmArray = new JSONArray();
		String[] cols = TABLES.get("pointlog");
		ContentValues values;
		int updated = updates.length();
		SQLiteDatabase db = dbutil.getDatabase();
		try {
			db.beginTransaction();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject update = updates.getJSONObject(i);
				values = new ContentValues();
				copyValues(update, values, cols);
				values.put("modified", modified);
				// copyValues stored the remote description id here, so it is removed and replaced
				// with the local _id below.
				values.remove("desc");
				long descId = getLocalDescription(db, update);
				if (descId != -1) {
					values.put("desc", descId);
					if (update.isNull("localid")) {
						// The new row's _id is recorded as localid, and the object is then cut
						// down to localid and remoteid so the server can link its id to the local
						// row.
						update.put("localid", db.insert(
								"pointlog", null, values));
						Iterator<String> keys = update.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("localid")
									&& !key.equals("remoteid")) {
								keys.remove();
							}
						}
						confirmArray.put(update);
					} else {
						// Rows the server already knows by local id are updated in place and not
						// confirmed again.
						db.update("pointlog", values, "_id = ?",
								new String[] { update
										.getString("localid") });
					}
				} else {
					LOG.info("skipping pointlog update: " + update.toString());
					continue;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (confirmArray.length() > 0) {
			confirmation.put(confirmOn, confirmArray);
		}
		return updated;
	}

	/**
	 * Favorites are matched by their local description id. When localid is missing, an existing
	 * favorite for the same description is adopted instead of adding a duplicate.
	 */
	private int processFavoritesUpdates(JSONArray updates,
			JSONObject confirmation, String confirmOn, String modified)
			throws JSONException {
		LOG.info("processing " + updates.length() + " favorites updates.");
		JSONArray confirmArray = new JSONArray();
		String[] cols = TABLES.get("favorites");
		ContentValues values;
		int updated = updates.length();
		SQLiteDatabase db = dbutil.getDatabase();
		try {
			db.beginTransaction();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject update = updates.getJSONObject(i);
				values = new ContentValues();
				copyValues(update, values, cols);
				values.put("modified", modified);
				values.remove("desc");
				long descId = getLocalDescription(db, update);
				if (descId != -1) {
					values.put("desc", descId);
					if (update.isNull("localid")) {
						Cursor c = null;
						String[] args = new String[] { Long.toString(descId) };
						try {
							c = db.query("favorites",
									new String[] { "_id" },
									"desc" + " = ?", args, null,
									null, null);
							if (c.moveToFirst()) {
								update.put("localid",
										c.getLong(0));
							}
						} finally {
							if (c != null)
								c.close();
						}
						Iterator<String> keys = update.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("localid")
									&& !key.equals("remoteid")) {
								keys.remove();
							}
						}
						// The same JSON object is queued before the insert below fills in localid;
						// because the confirmation is serialized later, the new _id still reaches
						// the server.
						confirmArray.put(update);
					}
					if (update.isNull("localid")) {
						update.put("localid", db.insert(
								"favorites", null, values));
					} else {
						db.update("favorites", values, "_id = ?",
								new String[] { update
										.getString("localid") });
					}
				} else {
					LOG.info("skipping favorites update: " + update.toString());
					continue;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (confirmArray.length() > 0) {
			confirmation.put(confirmOn, confirmArray);
		}
		return updated;
	}

	/**
	 * Matches descriptions by the natural key (type, desc) when no localid is given. Rows missing
	 * either field are skipped with a warning, but they still count in the returned total.
	 */
	private int processDescriptionsUpdates(JSONArray updates,
			JSONObject confirmation, String confirmOn, String modified)
			throws JSONException {
		LOG.info("processing " + updates.length() + " description updates.");
		JSONArray confirmArray = new JSONArray();
		String[] cols = TABLES.get("descriptions");
		ContentValues values;
		int updated = updates.length();
		SQLiteDatabase db = dbutil.getDatabase();
		try {
			db.beginTransaction();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject update = updates.getJSONObject(i);
				values = new ContentValues();
				copyValues(update, values, cols);
				values.put("modified", modified);
				if (update.isNull("localid")) {
					if (!update.isNull("desc") && !update.isNull("type")) {
						Cursor c = null;
						String[] args = new String[] {
								values.getAsString("type"),
								values.getAsString("desc") };
						try {
							c = db.query("descriptions",
									new String[] { "_id" },
									"type" + " = ? AND "
											+ "desc" + " = ?",
									args, null, null, null);
							if (c.moveToFirst()) {
								update.put("localid",
										c.getLong(0));
							}
						} finally {
							if (c != null)
								c.close();
						}
						Iterator<String> keys = update.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("localid")
									&& !key.equals("remoteid")) {
								keys.remove();
							}
						}
						confirmArray.put(update);
					} else {
						LOG
								.warning("Unexpected description update format... missing required feilds: "
										+ update.toString());
						continue;
					}
				}
				// Reached both for rows sent with a localid and for rows matched or newly queued
				// above; the object in confirmArray gets the inserted _id through this shared
				// reference.
				if (update.isNull("localid")) {
					update.put("localid", db.insert(
							"descriptions", null, values));
				} else {
					db.update("descriptions", values, "_id = ?",
							new String[] { update
									.getString("localid") });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (confirmArray.length() > 0) {
			confirmation.put(confirmOn, confirmArray);
		}
		return updated;
	}

	/**
	 * The same pattern as descriptions, with date as the natural key: a server row for a date
	 * already on the device updates that row instead of adding a second entry.
	 */
	private int processWeightLogUpdates(JSONArray updates,
			JSONObject confirmation, String confirmOn, String modified)
			throws JSONException {
		LOG.info("processing " + updates.length() + " weightlog updates.");
		JSONArray confirmArray = new JSONArray();
		String[] cols = TABLES.get("weightlog");
		ContentValues values;
		int updated = updates.length();
		SQLiteDatabase db = dbutil.getDatabase();
		try {
			db.beginTransaction();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject update = updates.getJSONObject(i);
				values = new ContentValues();
				copyValues(update, values, cols);
				values.put("modified", modified);
				if (update.isNull("localid")) {
					if (!update.isNull("date")) {
						Cursor c = null;
						String[] args = new String[] { values
								.getAsString("date") };
						try {
							c = db.query("weightlog",
									new String[] { "_id" },
									"date" + " = ?", args, null,
									null, null);
							if (c.moveToFirst()) {
								update.put("localid",
										c.getLong(0));
							}
						} finally {
							if (c != null)
								c.close();
						}
						Iterator<String> keys = update.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("localid")
									&& !key.equals("remoteid")) {
								keys.remove();
							}
						}
						confirmArray.put(update);
					} else {
						LOG
								.warning("Unexpected weightlog update format... missing required feilds: "
										+ update.toString());
						continue;
					}
				}
				if (update.isNull("localid")) {
					update.put("localid", db.insert(
							"weightlog", null, values));
				} else {
					db.update("weightlog", values, "_id = ?",
							new String[] { update
									.getString("localid") });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (confirmArray.length() > 0) {
			confirmation.put(confirmOn, confirmArray);
		}
		return updated;
	}

	/**
	 * The same pattern, keyed on the preference key, so each key keeps one local row.
	 */
	private int processPrefsUpdates(JSONArray updates,
			JSONObject confirmation, String confirmOn, String modified)
			throws JSONException {
		LOG.info("processing " + updates.length() + " prefs updates.");
		JSONArray confirmArray = new JSONArray();
		String[] cols = TABLES.get("prefs");
		ContentValues values;
		int updated = updates.length();
		SQLiteDatabase db = dbutil.getDatabase();
		try {
			db.beginTransaction();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject update = updates.getJSONObject(i);
				values = new ContentValues();
				copyValues(update, values, cols);
				values.put("modified", modified);
				if (update.isNull("localid")) {
					if (!update.isNull("key")) {
						Cursor c = null;
						String[] args = new String[] { values
								.getAsString("key") };
						try {
							c = db.query("prefs",
									new String[] { "_id" },
									"key" + " = ?", args, null, null,
									null);
							if (c.moveToFirst()) {
								update.put("localid",
										c.getLong(0));
							}
						} finally {
							if (c != null)
								c.close();
						}
						Iterator<String> keys = update.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("localid")
									&& !key.equals("remoteid")) {
								keys.remove();
							}
						}
						confirmArray.put(update);
					} else {
						LOG
								.warning("Unexpected prefs update format... missing required feilds: "
										+ update.toString());
						continue;
					}
				}
				if (update.isNull("localid")) {
					update.put("localid", db.insert(
							"prefs", null, values));
				} else {
					db.update("prefs", values, "_id = ?",
							new String[] { update
									.getString("localid") });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (confirmArray.length() > 0) {
			confirmation.put(confirmOn, confirmArray);
		}
		return updated;
	}

	/**
	 * An empty local id with no local data takes the server's id. It throws when the local id is
	 * empty while local data exists, or when the server's id differs from the local one.
	 */
	private void updateClientId(String remoteClientId)
			throws ClientIDMismatchException {
		String localClientId = dbutil.getClientId();
		// For example, a fresh install with no rows adopts the server's id, while a cleared id on
		// a device that still has data is treated as a mismatch.
		if (localClientId.equals("") && dbutil.hasLocalData()) {
			throw new ClientIDMismatchException(
					"Client IDs do not match.", remoteClientId);
		} else if (localClientId.equals("")) {
			dbutil.setClientId(remoteClientId);
		} else if (!remoteClientId.equals(localClientId)) {
			throw new ClientIDMismatchException(
					"Client IDs do not match.", remoteClientId);
		}
	}

	/**
	 * Compresses the request JSON as UTF-8 gzip in memory, posts it with content-type,
	 * content-encoding and a decimal database-version header, and parses the reply. Auth and
	 * cancel failures are rethrown as IOException with the cause attached, so callers handle only
	 * IOException and JSONException.
	 */
	private JSONObject makeJSONRequest(Account account,
			String urlString, JSONObject requestJson)
			throws JSONException, IOException {
		HttpPost httpPost = new HttpPost(urlString);
		httpPost.setHeader(
				new BasicHeader("X-CLIENT-DB-VERSION", Integer.toString(DatabaseOpenHelper.CURENT_DB_VERSION, 10)));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
		OutputStreamWriter outWriter = new OutputStreamWriter(gzipOut, "UTF-8");
		outWriter.append(requestJson.toString());
		outWriter.flush();
		// Closing the writer writes the gzip trailer; the byte array taken before the close would
		// be incomplete.
		outWriter.close();
		byte[] bytes = baos.toByteArray();
		ByteArrayEntity content = new ByteArrayEntity(bytes);
		content.setContentType("application/json;charset=utf-8");
		content.setContentEncoding("gzip");
		httpPost.setHeader(content.getContentEncoding());
		httpPost.setHeader(content.getContentType());
		httpPost.setEntity(content);

		try {
			return Util.getJSONResponse(Util.sendRequest(_context, _client, httpPost, account, true));
		} catch (AuthenticatorException e) {
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		} catch (OperationCanceledException e) {
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Looks up the local _id of the description whose remoteid equals the row's "desc". It returns
	 * -1 when desc is null or no such description exists, and callers skip those rows.
	 */
	private long getLocalDescription(SQLiteDatabase db, JSONObject jsonObj)
			throws JSONException {
		long localId = -1;
		if (!jsonObj.isNull("desc")) {
			Cursor dCursor = db.query("descriptions",
					new String[] { "_id" },
					"remoteid = ?",
					new String[] { jsonObj.getString("desc") },
					null, null, null);
			if (dCursor.moveToFirst() == true) {
				localId = dCursor.getLong(0);
			}
			dCursor.close();
		}
		return localId;
	}

	/**
	 * Copies typed values from a server row into ContentValues. _id is always skipped, so the
	 * server never overwrites a local primary key. A column that is absent or JSON null becomes
	 * SQL NULL, so an update overwrites the columns it omits with NULL.
	 */
	private void copyValues(JSONObject jsonObj, ContentValues values,
			String... cols) throws JSONException {
		for (String column : cols) {
			if (column.equals("_id")) {
				continue;
			}

			Class<?> type = Constants.DatabaseConstants.Columns.types.get(column);

			if (!jsonObj.has(column) || jsonObj.isNull(column)) {
				values.putNull(column);
			} else {
				if (type.equals(String.class)) {
					values.put(column, jsonObj.getString(column));
				} else if (type.equals(Long.class)) {
					values.put(column, jsonObj.getLong(column));
				} else if (type.equals(Integer.class)) {
					values.put(column, jsonObj.getInt(column));
				} else if (type.equals(Double.class)) {
					values.put(column, jsonObj.getDouble(column));
				} else if (type.equals(Float.class)) {
					// Float columns are read as double and narrowed, because JSONObject has no
					// float getter.
					values.put(column, (float)jsonObj.getDouble(column));
				} else {
					throw new UnsupportedOperationException("Unrecognized column type. Column: " + column);
				}
			}
		}
	}
}
