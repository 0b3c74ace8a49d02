/*
 * Holds the database helper and the sync bookkeeping kept in the default SharedPreferences: last
 * sync time, client id and an unfinished-sync flag. Each value is read from the preferences on
 * first use and cached in a field, and the setters update both the field and the preferences.
 * deleteOrphans runs the orphan cleanup transaction unless the last sync is marked unfinished.
 */
package com.weldatra.wwdiary.util.sql;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.providers.FavoritesHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.DatabaseOpenHelper;
import com.weldatra.wwdiary.util.OrphanRemovalTransaction;
import com.weldatra.wwdiary.util.Util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DatabaseUtil implements IDatabaseUtil {
	private DatabaseOpenHelper helper;
	private final Context context;
	private String lastSync;
	private String clientId;
	private final SharedPreferences prefs;
	/**
	 * The keys are resolved from string resources once, in the constructor.
	 */
	private final String lastSyncUnfinishedKey, lastSyncKey, clientIdKey;
	private boolean syncing = false;
	/**
	 * The value is boxed so that null can mean it has not yet been read from the preferences.
	 */
	private Boolean lastSyncUnfinished;
	private static String CLAZZ = DatabaseUtil.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	
	@Inject
	public DatabaseUtil(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.lastSyncUnfinishedKey = context.getString(R.string.preference_key_last_sync_unfinished);
		this.lastSyncKey = context.getString(R.string.preference_key_last_sync_time_local);
		this.clientIdKey = context.getString(R.string.preference_key_remote_sync_id);
	}
	
	/**
	 * Only Cursor arguments are closed; nulls and other types are skipped, and close errors are
	 * ignored so later items still get closed.
	 */
	public void close(Object ... obj) {
		for(Object o : obj) {
			try {
				if(o != null) {				
					if(o instanceof Cursor) {
						((Cursor) o).close();
						continue;
					}
				}
			} catch(Exception e) {}
		}
	}
	
	public boolean isLastSyncUnfinished() {
		if(lastSyncUnfinished == null) {
			lastSyncUnfinished = prefs.getBoolean(lastSyncUnfinishedKey, false);	
		}
		return lastSyncUnfinished;
	}
	
	public boolean setLastSyncUnfinished(boolean unfinished) {
		SharedPreferences.Editor e = prefs.edit();
		// The cache is updated before the commit, so it holds the new value even when commit
		// returns false.
		e.putBoolean(lastSyncUnfinishedKey, lastSyncUnfinished = unfinished);
		return e.commit();
	}
	
	public void deleteOrphans() {
		// The cleanup is skipped entirely while the unfinished-sync flag is set.
		if(isLastSyncUnfinished()) return;
		new OrphanRemovalTransaction().call();
	}
	
	public boolean isSyncing() {
		return syncing;
	}
	
	public void setSyncing(boolean isSyncing) {
		this.syncing = isSyncing;
	}
	
	@Override
	public SQLiteDatabase getDatabase() {
		SQLiteDatabase db = null;
		
		try {
			// On failure this logs the error, sends an error report and returns null.
			db = getDbHelper().getWritableDatabase();
		}
		catch(Throwable t) {
			LOG.log(Level.SEVERE, t.getMessage(), t);
			Util.sendErrorReport(context, t);
		}
		
		return db;
	}
	
	public DatabaseOpenHelper getDbHelper() {
		// The helper is created on first use and reused afterwards.
		if(helper == null) {
			helper = new DatabaseOpenHelper(context, WWDiary.getInjector());
		}
		return helper;
	}
	
	public boolean hasLocalData() {
		Cursor c = null;
		String[] cols = new String[] { "_id" };
		// A where clause of "1" matches every row; the weight log, favorites and point log are
		// checked in turn, returning true at the first non-empty table.
		c = context.getContentResolver().query(WeightLogHandler.CONTENT_URI, cols, "1", null, null);
		try {
			if(c.getCount() > 0) {
				return true;
			}
		} finally {
			c.close();
		}
		
		c = context.getContentResolver().query(FavoritesHandler.CONTENT_URI, 
				new String[] { "favorites._id" }, "1", null, null);
		try {
			if(c.getCount() > 0) {
				return true;
			}
		} finally {
			c.close();
		}
		
		c = context.getContentResolver().query(PointLogHandler.CONTENT_URI, cols, "1", null, null);
		try {
			if(c.getCount() > 0) {
				return true;
			}
		} finally {
			c.close();
		}
	
		// When all three are empty, the database is also truncated before returning false.
		SQLiteDatabase db = getDatabase();
		getDbHelper().truncate(context, db);
		
		return false;
	}
	
	public String getLastSync() {
		if(lastSync == null) {
			// When no sync has been recorded, a fixed early timestamp in yyyy-MM-dd HH:mm:ss form
			// is returned.
			lastSync = prefs.getString(lastSyncKey, "1980-01-01 01:01:01");
		}
		return lastSync;
	}
	
	public boolean setLastSync(String lastSync) {
		SharedPreferences.Editor e = prefs.edit();
		// A null removes the key, so the next getLastSync falls back to the default.
		if(lastSync == null) {
			this.lastSync = null;
			e.remove(lastSyncKey);
		}
		else {
			this.lastSync = lastSync;
			e.putString(lastSyncKey, lastSync);
		}
		return e.commit();
	}
	
	public String getClientId() {
		// An empty id is also treated as not cached, so the preferences are read again on each
		// call until a non-empty id is stored.
		if(clientId == null || clientId.equals("")) {
			clientId = prefs.getString(clientIdKey, "");
		}
		return clientId;
	}
	
	public boolean setClientId(String clientId) {
		SharedPreferences.Editor e = prefs.edit();
		if(clientId == null) {
			this.clientId = null;
			e.remove(clientIdKey);
		}
		else {
			this.clientId = clientId;
			e.putString(clientIdKey, clientId);
		}
		return e.commit();
	}
}
