/*
 * Creates, migrates, copies and wipes the app's SQLite schema of six tables: point log,
 * descriptions, weight log, favorites, deletions and prefs. The static map of CREATE statements is
 * the single source of that schema. onCreate runs every entry, truncate drops the tables and
 * reruns them, and the upgrade helpers reuse single entries when they rebuild a table. onUpgrade
 * first backs the database up through copyTables, then creates absent tables, adds absent columns,
 * rebuilds tables that lack a modified column, and finally creates indexes. copyTables holds the
 * SyncAdapter class lock, so it is serialized with any other code that locks that class.
 */
package com.weldatra.wwdiary.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.sync.SyncAdapter;
import com.weldatra.wwdiary.util.sql.DatabaseTransaction;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;
import com.google.inject.Injector;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	public static final String DBNAME = "com.weldatra.wwdiary.database";
	/**
	 * Passed to SQLiteOpenHelper, so opening a database stored at a lower version runs onUpgrade;
	 * copyTables also stamps its copies with this number.
	 */
	public static final int CURENT_DB_VERSION = 49;

	/**
	 * Keyed by table name. HashMap iteration order is unspecified, which onCreate tolerates
	 * because no statement refers to another table. IF NOT EXISTS lets onUpgrade run an entry
	 * against a database that already has that table.
	 */
	private static final HashMap<String, String> CREATE_TABLE_STATEMENTS = new HashMap<String, String>();
	static{
		// water, veggie, dairy and oil default to 0 and serv to 1, so inserts that omit them still
		// get numbers. remoteid stays null until set, and modified is filled with the current time
		// as text on insert.
		CREATE_TABLE_STATEMENTS.put(
				"pointlog",
				new StringBuffer()
					.append("CREATE TABLE IF NOT EXISTS ")
					.append("pointlog")
					.append(" (")
					.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
					.append("date").append(" INTEGER, ")
					.append("desc").append(" INTEGER, ")
					.append("points").append(" INTEGER, ")
					.append("water").append(" INTEGER DEFAULT 0, ")
					.append("veggie").append(" INTEGER DEFAULT 0, ")
					.append("dairy").append(" INTEGER DEFAULT 0, ")
					.append("oil").append(" INTEGER DEFAULT 0, ")
					.append("serv").append(" INTEGER DEFAULT 1,")
					.append("remoteid").append(" INTEGER,")
					.append("modified").append(" DATETIME DEFAULT (datetime('now', 'utc'))")
				.append(")")
				.toString()
		);

		// UNIQUE(type, desc) ON CONFLICT IGNORE silently drops a second insert with the same type
		// and desc and keeps the first row. type defaults to 2 when not given.
		CREATE_TABLE_STATEMENTS.put(
				"descriptions",
				new StringBuffer()
				.append("CREATE TABLE IF NOT EXISTS ")
				.append("descriptions")
				.append(" (")
				.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append("type").append(" INTEGER DEFAULT ").append("2").append(", ")
				.append("desc").append(" TEXT, ")
				.append("code").append(" TEXT, ")
				.append("codetype").append(" TEXT, ")
				.append("cal").append(" INTEGER, ")
				.append("carbs").append(" INTEGER, ")
				.append("fat").append(" INTEGER, ")
				.append("satfat").append(" INTEGER, ")
				.append("fiber").append(" INTEGER, ")
				.append("protein").append(" INTEGER, ")
				.append("waterps").append(" INTEGER, ")
				.append("veggieps").append(" INTEGER, ")		
				.append("dairyps").append(" INTEGER, ")
				.append("oilps").append(" INTEGER, ")
				.append("pps").append(" INTEGER, ")
				.append("sugar").append(" INTEGER, ")

				.append("remoteid").append(" INTEGER,")
				.append("modified").append(" DATETIME DEFAULT (datetime('now', 'utc')),")
				.append("UNIQUE(")
				
				.append("type").append(',')
				.append("desc")
				
				.append(") ON CONFLICT IGNORE ")
				
				.append(")")
				.toString()
		);

		// UNIQUE(date) ON CONFLICT REPLACE means a second weight for a date deletes the existing
		// row and inserts the new one. Each date therefore holds at most one weight, and the
		// replacing row gets a new _id.
		CREATE_TABLE_STATEMENTS.put(
				"weightlog",
				new StringBuffer()
					.append("CREATE TABLE IF NOT EXISTS ")
					.append("weightlog")
					.append(" (")
					.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
					.append("date").append(" INTEGER, ")
					.append("weight").append(" INTEGER, ")
					.append("remoteid").append(" INTEGER,")
					.append("modified").append(" DATETIME DEFAULT (datetime('now', 'utc')),")
					.append("UNIQUE(")
					
					.append("date")
					
					.append(") ON CONFLICT REPLACE ")
					.append(")")
				.toString()
		);

		// UNIQUE(desc) ON CONFLICT IGNORE keeps a single favorites row per desc value; repeated
		// inserts are dropped.
		CREATE_TABLE_STATEMENTS.put(
				"favorites",
				new StringBuffer()
					.append("CREATE TABLE IF NOT EXISTS ")
					.append("favorites")
					.append(" (")
					.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
					.append("desc").append(" INTEGER, ")
					.append("remoteid").append(" INTEGER,")
					.append("modified").append(" DATETIME DEFAULT (datetime('now', 'utc')),")
					.append("UNIQUE(")
					
					.append("desc")
					
					.append(") ON CONFLICT IGNORE ")
					.append(")")
				.toString()
			);

		// Unlike the other tables it has no modified column, and insertMissingColumns never
		// rebuilds it. Recording the same tablename and remoteid pair twice keeps one row.
		CREATE_TABLE_STATEMENTS.put(
				"deletions",
				new StringBuffer()
					.append("CREATE TABLE IF NOT EXISTS ")
					.append("deletions")
					.append(" (")
					.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
					.append("tablename").append(" TEXT, ")
					.append("remoteid").append(" INTEGER,")
					.append("UNIQUE(tablename,remoteid) ON CONFLICT IGNORE ")
					.append(")")
				.toString()
		);
		
		// _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the ids of deleted
		// rows. UNIQUE(key) ON CONFLICT IGNORE keeps the stored value when an existing key is
		// inserted again, so changing a value needs an UPDATE.
		CREATE_TABLE_STATEMENTS.put(
				"prefs",
				new StringBuffer()
					.append("CREATE TABLE IF NOT EXISTS ")
					.append("prefs")
					.append(" (")
					.append("_id").append(" INTEGER PRIMARY KEY, ")
					.append("key").append(" TEXT, ")
					.append("value").append(" TEXT, ")
					.append("modified").append(" DATETIME DEFAULT (datetime('now', 'utc')),")
					.append("remoteid").append(" INTEGER,")
					.append("UNIQUE(key) ON CONFLICT IGNORE ")
					.append(")")
				.toString()
		);
	}

	@Inject private IPreferenceService prefs;
	@Inject private IRowTypeUtil rtypeutil;
	@Inject private IDateUtil dateUtil;
	@Inject private Context _context;
	public DatabaseOpenHelper(Context context, Injector injector) {
		super(context, DBNAME, null, CURENT_DB_VERSION);
		injector.injectMembers(this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String stmt : CREATE_TABLE_STATEMENTS.values()) {
			db.execSQL(stmt);
		}
		// Runs after the tables exist because each index names a table.
		createIndexes(db);
	}
	
	/**
	 * Deletes any file at dbBk so the copy starts from an empty database, and closes that database
	 * even if the copy throws.
	 */
	static public void copyTables(final Context context, final SQLiteDatabase db, File dbBk, Runnable callback) throws SQLException {		
		dbBk.delete();
		SQLiteDatabase newdb = SQLiteDatabase.openOrCreateDatabase(dbBk, null);

		try {
			copyTables(context, db, newdb, callback);
		} finally {
			newdb.close();
		}
	}

	/**
	 * Copies weightlog, descriptions, favorites, pointlog and prefs row by row into newdb after
	 * wiping it; deletions is never copied. Any table that db lacks is skipped, and prefs is
	 * skipped when db's version is below 46. An SQLException from an unmapped column rolls back
	 * both transactions.
	 */
	static public void copyTables(final Context context, final SQLiteDatabase db, final SQLiteDatabase newdb, Runnable callback) throws SQLException {
		String[] tablesToCopy = new String[]{"weightlog","descriptions","favorites","pointlog", "prefs"};
		Cursor c = null;

		synchronized (SyncAdapter.class) {
			IDatabaseUtil dbUtil = WWDiary.getInjector().getInstance(IDatabaseUtil.class);

			// Drops and recreates every table in newdb, so copied rows land in empty tables with
			// the current schema and columns that db lacks take their defaults.
			dbUtil.getDbHelper().truncate(context, newdb);

			// Stamps the copy with the current version, because its schema was just rebuilt at
			// that version.
			newdb.setVersion(CURENT_DB_VERSION);

			// Both databases take a transaction. If anything throws, endTransaction runs without
			// setTransactionSuccessful and rolls back, leaving newdb with no copied rows.
			db.beginTransaction();
			newdb.beginTransaction();
			try {
				for (String table : tablesToCopy) {
					// Databases older than version 46 have no prefs table
					if(db.getVersion() < 46 && table.equals("prefs")) continue;
					// and older ones may lack others, such as weightlog or favorites
					if(DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] {table}) == 0) continue;
					c = db.query(table, null, null, null, null, null, null);
					if (c.moveToFirst()) {
						do {
							ContentValues v = new ContentValues();
							String[] colNames = c.getColumnNames();
							for (int i = 0; i < c.getColumnCount(); i++) {
								if(c.isNull(i)) {
									v.putNull(colNames[i]);
								} else {
									// A non-null value's Java type comes from the column-name map
									// in Constants, and the matching cursor getter is chosen from
									// it. Null values skip the lookup, so a column missing from
									// the map only aborts the copy when it holds data.
									Class<?> clazz = Constants.DatabaseConstants.Columns.types.get(colNames[i]);
									if (clazz == Long.class) {
										v.put(colNames[i], c.getLong(i));
									} else if (clazz == Integer.class) {
										v.put(colNames[i], c.getInt(i));
									} else if (clazz == Float.class) {
										v.put(colNames[i], c.getFloat(i));
									} else if (clazz == String.class) {
										v.put(colNames[i], c.getString(i));
									} else {
										throw new SQLException("Unknown column and type in cursor! [" + table + "," + colNames[i] + "]");
									}
								}
							}
							// _id is among the copied columns, so every row keeps its id in the
							// copy.
							newdb.insert(table, null, v);
						} while (c.moveToNext());
					}
					c.close();
					// Runs once per table actually copied and not for skipped ones; callers may
					// pass null.
					if(null != callback) callback.run();
				}
				db.setTransactionSuccessful();
				newdb.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				newdb.endTransaction();
				// Closes the cursor left open when an exception broke out of the copy loop.
				if(null != c && !c.isClosed()) c.close();
			}
		}
	}

	/**
	 * Drops every known table and rebuilds an empty schema with its indexes. The row ids
	 * rtypeutil holds go with the tables.
	 */
	public void truncate(final Context context, final SQLiteDatabase db) {
		// The drop-and-recreate runs as one DatabaseTransaction on db. onCreate rebuilds both the
		// tables and the indexes.
		new DatabaseTransaction<Void>(db) {
			@Override
			public Void call(SQLiteDatabase db) throws Exception {
				// Delete all the tables and recreate them
				for (String table : CREATE_TABLE_STATEMENTS.keySet()) {
					db.execSQL("DROP TABLE IF EXISTS "+table);
				}

				onCreate(db);

				return null;
			}
		}.call();
		// Runs after the tables are rebuilt.
		rtypeutil.clearState();
	}

	/**
	 * Sets remoteid to NULL on every table except deletions, inside one DatabaseTransaction. Local
	 * rows keep their data, and the recorded deletions stay.
	 */
	public void clearSyncData(final Context context, final SQLiteDatabase db) {
		new DatabaseTransaction<Void>(db) {
			@Override
			public Void call(SQLiteDatabase db) throws Exception {
				// Clear the remote ids of every table except the deletions table
				for (String table : CREATE_TABLE_STATEMENTS.keySet()) {
					if(table.equals("deletions")) continue;
					// WHERE 1 matches every row.
					db.execSQL("UPDATE "+table+" SET remoteid=NULL WHERE 1");
				}

				return null;
			}
		}.call();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A newVersion of -1 returns before the backup and leaves the schema untouched.
		if(newVersion == -1) return;

		// Backup the database
		boolean sdCardWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// The SD card counts as writable only if external storage is mounted and its directory
		// reports it can be written.
		sdCardWriteable = sdCardWriteable && Environment.getExternalStorageDirectory().canWrite();
		try {
			if(sdCardWriteable) {
				// For example, an upgrade from 45 to 49 writes before-upgrade.45.to.49 under the
				// SD card path.
				copyTables(_context, db, new File(Util.getSDCardPath(_context), "before-upgrade." + oldVersion + ".to." + newVersion), null);
			} else {
				// Without a writable SD card, the backup goes to a file in the app's own database
				// directory.
				copyTables(_context, db, _context.getDatabasePath("sdcard-not-mounted-backup.db"), null);
			}
		} catch (SQLException e) {
			Util.sendErrorReport(_context, e);
			// Rethrowing aborts the upgrade, so the schema changes below never run without a
			// completed backup.
			throw new RuntimeException(e);
		}

		// Cleared after the backup and before any table is altered or rebuilt.
		rtypeutil.clearState();

		// Creates the tables that may be absent from older databases. pointlog and descriptions
		// are not created here; later steps query them directly.
		db.execSQL(CREATE_TABLE_STATEMENTS.get("weightlog"));
		db.execSQL(CREATE_TABLE_STATEMENTS.get("favorites"));
		db.execSQL(CREATE_TABLE_STATEMENTS.get("deletions"));
		db.execSQL(CREATE_TABLE_STATEMENTS.get("prefs"));

		// If the descriptions table does not have a type column then add it.
		boolean foundIt = false;
		Cursor tableInfo = db.rawQuery(new StringBuffer().append("PRAGMA table_info(").append("descriptions").append(")").toString(), null);
		if(tableInfo.moveToFirst()) {
			do {
				if(tableInfo.getString(tableInfo.getColumnIndex("name")).equals("type")) foundIt = true;
			} while(!foundIt && tableInfo.moveToNext());
		}
		tableInfo.close();
		if(!foundIt){
			// Runs before insertOtherDescriptionColumns, so a rebuilt descriptions table already
			// has every current column and that later step has nothing left to add.
			addTypeColumnToDescriptionsTable(db);
		}

		// If there are no weight logs yet, read the stored weight preference
		Cursor weightLogCursor = db.query("weightlog", new String[]{"date"} , null, null, null, null, null, "1");
		if(!weightLogCursor.moveToFirst()){
			try {
				prefs.getAsFloat("dialog.pointallowance.calc.weight", -1f);
			} catch(Throwable t) {}
		}
		weightLogCursor.close();

		// Each call builds its own map of ALTER statements, which insertMissingColumns consumes. A
		// failure in one table is reported and does not stop the others.
		insertPointlogColumns(db, oldVersion, newVersion);
		insertOtherDescriptionColumns(db, oldVersion, newVersion);
		insertMissingWeightLogColumns(db, oldVersion, newVersion);
		insertMissingFavoritesColumns(db, oldVersion, newVersion);


		// Last, so indexes can be built on tables and columns added above; IF NOT EXISTS makes
		// repeat runs no-ops.
		createIndexes(db);
	}

	/**
	 * Adds the columns from the map that the table lacks, and rebuilds the table when it has no
	 * modified column or oldVersion is below 26. deletions is never rebuilt.
	 */
	private void insertMissingColumns(
			final SQLiteDatabase db,
			int oldVersion,
			int newVersion,
			final String table,
			final HashMap<String, String> columns
	) {
		Cursor tableInfo = db.rawQuery(new StringBuffer().append("PRAGMA table_info(").append(table).append(")").toString(), null);
		boolean needsModifiedColumn = true;
		if(tableInfo.moveToFirst()) {
			do {
				String col = tableInfo.getString(tableInfo.getColumnIndex("name"));
				// Removing each existing column from the caller's map leaves only ALTER statements
				// for missing columns. For example, a pointlog with everything but serv and
				// remoteid leaves two statements to run.
				columns.remove(col);
				if(col.equals("modified")) needsModifiedColumn = false;
			} while (tableInfo.moveToNext());
		}
		tableInfo.close();

		db.beginTransaction();
		try {
			// Add the missing columns
			for (String column : columns.keySet()) {
				db.execSQL(columns.get(column));
			}

			// Rebuild the table with a "modified" column if necessary
			if(table.equals("deletions")) { /* Do nothing */ }
			else if(!needsModifiedColumn && oldVersion >= 26) { /* Do nothing */ }
			else {
				// Drops any leftover TEMP table so the rename below cannot collide with it.
				db.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ").append(table).append("TEMP").toString());
				// The rename frees the name so the current CREATE statement can build a fresh
				// table with the full column list and defaults.
				db.execSQL(new StringBuffer().append("ALTER TABLE ").append(table).append(" RENAME TO ").append(table).append("TEMP").toString());
				db.execSQL(CREATE_TABLE_STATEMENTS.get(table));
				
				// Get the column names of the original table
				tableInfo = db.rawQuery(new StringBuffer().append("PRAGMA table_info(").append(table).append("TEMP").append(")").toString(), null);
				// The column names are read after the ALTERs above ran, so the INSERT below
				// includes any columns just added.
				List<String> oldColNames = new ArrayList<String>();
				if(tableInfo.moveToFirst()) {
					do {
						final String colName = tableInfo.getString(tableInfo.getColumnIndex("name"));
						oldColNames.add(colName);
					} while (tableInfo.moveToNext());
				}
				tableInfo.close();

				// Transfer the values stored in the original to the new table so that the values can be
				// stored into the new "modified" column
				final StringBuffer insertStatement = new StringBuffer();
				// For weightlog with _id, date, weight and remoteid, this builds: INSERT INTO
				// weightlog(_id,date,weight,remoteid,modified) SELECT
				// _id,date,weight,remoteid,datetime('now', 'utc') as modified FROM weightlogTEMP.
				insertStatement.append("INSERT INTO ").append(table);
				insertStatement.append("(");
				for (int i = 0; i < oldColNames.size(); i++) {
					insertStatement.append(oldColNames.get(i)).append(',');
				}
				insertStatement.append("modified");
				insertStatement.append(")");
				insertStatement.append(" SELECT ");
				for (int i = 0; i < oldColNames.size(); i++) {
					insertStatement.append(oldColNames.get(i));
					insertStatement.append(',');
				}
				insertStatement.append("datetime('now', 'utc') as ").append("modified");
				insertStatement.append(" FROM ");
				insertStatement.append(table);
				insertStatement.append("TEMP");
				db.execSQL(insertStatement.toString());

				db.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ").append(table).append("TEMP").toString());
			}

			db.setTransactionSuccessful();
		} catch (Throwable t) {
			// The error is reported with the table name and not rethrown. Because
			// setTransactionSuccessful was never reached, endTransaction rolls back this table's
			// changes, and the upgrade continues.
			Util.sendErrorReport(_context, t, table);
		} finally {
			db.endTransaction();
		}
	}

	private void insertMissingWeightLogColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
		HashMap<String, String> columns = new HashMap<String, String>();
		// weightlog only ever gains remoteid here; other missing columns come from the rebuild.
		columns.put("remoteid", new StringBuffer().append("ALTER TABLE ").append("weightlog").append(" ADD COLUMN ").append("remoteid").append(" INTEGER").toString());
		insertMissingColumns(db, oldVersion, newVersion, "weightlog", columns);
	}

	private void insertMissingFavoritesColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
		HashMap<String, String> columns = new HashMap<String, String>();
		// favorites only ever gains remoteid here; other missing columns come from the rebuild.
		columns.put("remoteid", new StringBuffer().append("ALTER TABLE ").append("favorites").append(" ADD COLUMN ").append("remoteid").append(" INTEGER").toString());
		insertMissingColumns(db, oldVersion, newVersion, "favorites", columns);
	}

	/**
	 * Lists an ALTER statement for every descriptions column except _id, type, desc and modified;
	 * only those absent from the table are executed.
	 */
	private void insertOtherDescriptionColumns(final SQLiteDatabase db, int oldVersion, int newVersion) {
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("code", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("code").append(" TEXT").toString());
		columns.put("codetype", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("codetype").append(" TEXT").toString());
		columns.put("cal", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("cal").append(" INTEGER").toString());
		columns.put("carbs", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("carbs").append(" INTEGER").toString());
		columns.put("fat", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("fat").append(" INTEGER").toString());
		columns.put("satfat", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("satfat").append(" INTEGER").toString());
		columns.put("fiber", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("fiber").append(" INTEGER").toString());
		columns.put("protein", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("protein").append(" INTEGER").toString());
		columns.put("waterps", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("waterps").append(" INTEGER").toString());
		columns.put("veggieps", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("veggieps").append(" INTEGER").toString());
		columns.put("dairyps", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("dairyps").append(" INTEGER").toString());
		columns.put("oilps", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("oilps").append(" INTEGER").toString());
		columns.put("pps", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("pps").append(" INTEGER").toString());
		columns.put("sugar", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("sugar").append(" INTEGER").toString());
		columns.put("remoteid", new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" ADD COLUMN ").append("remoteid").append(" INTEGER").toString());
		insertMissingColumns(db, oldVersion, newVersion, "descriptions", columns);
	}

	/**
	 * The DEFAULT clauses match the CREATE statement, so existing rows get 0 for water, veggie,
	 * dairy and oil and 1 for serv.
	 */
	private void insertPointlogColumns(final SQLiteDatabase db, int oldVersion, int newVersion) {
		HashMap<String, String> columns = new HashMap<String, String>();
		columns.put("water", new StringBuffer().append("ALTER TABLE ").append("pointlog").append(" ADD COLUMN ").append("water").append(" INTEGER DEFAULT 0").toString());
		columns.put("veggie", new StringBuffer().append("ALTER TABLE ").append("pointlog").append(" ADD COLUMN ").append("veggie").append(" INTEGER DEFAULT 0").toString());
		columns.put("dairy", new StringBuffer().append("ALTER TABLE ").append("pointlog").append(" ADD COLUMN ").append("dairy").append(" INTEGER DEFAULT 0").toString());
		columns.put("oil", new StringBuffer().append("ALTER TABLE ").append("pointlog").append(" ADD COLUMN ").append("oil").append(" INTEGER DEFAULT 0").toString());
		columns.put("serv", new StringBuffer().append("ALTER TABLE ").append("pointlog").append(" ADD COLUMN ").append("serv").append(" INTEGER DEFAULT 1").toString());
		columns.put("remoteid", new StringBuffer().append("ALTER TABLE ").append("pointlog").append(" ADD COLUMN ").append("remoteid").append(" INTEGER").toString());
		insertMissingColumns(db, oldVersion, newVersion, "pointlog", columns);
	}

	/**
	 * Rebuilds descriptions with the current schema and copies only _id and desc. Every copied row
	 * gets type 2 from the column default, and other old columns are not carried over. The rebuild
	 * commits only if every statement succeeds.
	 */
	private void addTypeColumnToDescriptionsTable(final SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ").append("descriptionstemp").toString());
			db.execSQL(new StringBuffer().append("ALTER TABLE ").append("descriptions").append(" RENAME TO ").append("descriptionstemp").toString());
			db.execSQL(CREATE_TABLE_STATEMENTS.get("descriptions"));
			db.execSQL(
					new StringBuffer()
						.append("INSERT INTO ")
						.append("descriptions")
						.append(" (")
							.append("_id").append(", ")
							.append("desc")
						.append(") SELECT ")
							.append("_id").append(", ")
							.append("desc")
						.append(" FROM ").append("descriptionstemp")
				.toString());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Called from onCreate and at the end of onUpgrade. IF NOT EXISTS lets it run on a database
	 * that already has these indexes.
	 */
	private void createIndexes(final SQLiteDatabase db) {
		// Create indexes
		db.execSQL("CREATE INDEX IF NOT EXISTS `id` on pointlog (`_id` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `remoteid` on pointlog (`remoteid` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `id` on weightlog (`_id` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `date` on weightlog (`date` DESC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `remoteid` on weightlog (`remoteid` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `id` on favorites (`_id` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `desc` on favorites (`desc`  ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `remoteid` on favorites (`remoteid` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `id` on descriptions (`_id` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `desc` on descriptions (`desc` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `barcode` on descriptions (`code` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `remoteid` on descriptions (`remoteid` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `prefsid` on prefs (`_id` ASC)");
		db.execSQL("CREATE INDEX IF NOT EXISTS `prefskey` on prefs (`key` ASC)");
	}
}
