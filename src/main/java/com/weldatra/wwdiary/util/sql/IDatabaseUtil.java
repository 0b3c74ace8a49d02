/*
 * Sets out the database access and sync bookkeeping contract; @ImplementedBy lets Guice bind it to
 * DatabaseUtil without an explicit binding.
 */
package com.weldatra.wwdiary.util.sql;

import android.database.sqlite.SQLiteDatabase;

import com.weldatra.wwdiary.util.DatabaseOpenHelper;
import com.google.inject.ImplementedBy;

@ImplementedBy(DatabaseUtil.class)
public interface IDatabaseUtil {
	boolean isLastSyncUnfinished();
	boolean setLastSyncUnfinished(boolean unfinished);
	void deleteOrphans();
	boolean isSyncing();
	void setSyncing(boolean isSyncing);
	SQLiteDatabase getDatabase();
	DatabaseOpenHelper getDbHelper();
	boolean hasLocalData();
	String getLastSync();
	boolean setLastSync(String lastSync);
	String getClientId();
	boolean setClientId(String clientId);
	void close(Object ... obj);
}
