/*
 * Runs one unit of work inside a single SQLite transaction. Subclasses implement
 * call(SQLiteDatabase), and callers use the no-argument call(). Each constructor injects dbutil
 * and rtypeutil first; the default constructor then takes its database from dbutil.
 */
package com.weldatra.wwdiary.util.sql;

import android.database.sqlite.SQLiteDatabase;

import com.weldatra.wwdiary.WWDiary;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

public abstract class DatabaseTransaction<V> {
	@Inject
	protected IDatabaseUtil dbutil;
	@Inject
	protected IRowTypeUtil rtypeutil;
	
	private final SQLiteDatabase database;
	private static String CLAZZ = DatabaseTransaction.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	
	public DatabaseTransaction() {
		WWDiary.getInjector().injectMembers(this);
		// This must come after injection, because dbutil is injected.
		database = dbutil.getDatabase();
	}
	
	public DatabaseTransaction(SQLiteDatabase database) {
		WWDiary.getInjector().injectMembers(this);
		this.database = database;
	}
	
	public V call() {
		database.beginTransaction();
		V ret = null;

		try {
			ret = call(database);
			// The commit is marked only if the work returns normally. Any throwable is logged,
			// endTransaction rolls back, and the method returns null.
			database.setTransactionSuccessful();
		}
		catch(Throwable t) {
			LOG.log(Level.SEVERE, t.getMessage(), t);
		}
		finally {
			database.endTransaction();
		}
		
		return ret;
	}

	protected abstract V call(SQLiteDatabase db) throws Exception;
}
