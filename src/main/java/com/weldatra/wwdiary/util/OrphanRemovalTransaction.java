package com.weldatra.wwdiary.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldatra.wwdiary.providers.QueryHandler;
import com.weldatra.wwdiary.util.sql.DatabaseTransaction;

/**
 * Deletes rows from the database that are no longer linked to the rows they belong to.
 */
public class OrphanRemovalTransaction extends DatabaseTransaction<Void> {
	/**
	 * Runs inside the transaction opened by DatabaseTransaction.call(). If any pass throws, the
	 * whole cleanup rolls back together.
	 */
	@Override
	public Void call(SQLiteDatabase database) throws Exception {
		Cursor c = null;
		// EXCEPT drops every description id still used by pointlog's `desc`. The weekly and
		// activity points rows are always kept, even when unused. The age test compares text, so
		// it holds only if modified is stored in the same form that datetime() returns.
		try {
				/*
				 * Remove any descriptions that don't have a point entry pair and have been last modified at
				 * least 3 days ago.
				 */
				c = database
						.rawQuery(
								String.format(
										"SELECT DISTINCT(%1$s) FROM %2$s WHERE (%3$s < datetime('now', '-3 days') AND %1$s != ? AND %1$s != ?) EXCEPT SELECT DISTINCT(`%4$s`) FROM %5$s",
										"_id", "descriptions",
										"modified", "desc",
										"pointlog").toString(), new String[] {
										Long.toString(rtypeutil.getWeeklyPointsRowID()),
										Long.toString(rtypeutil.getActivityPointsRowID()) });
	
				if (c.moveToFirst()) {
					// Delete these descriptions and the favorites referring to them
					do {
						String id = Long.toString(c.getLong(0));
						// Favorites pointing at the description go first, so none is left
						// referring to a deleted row.
						QueryHandler.doDeletion(database, "favorites", "desc = ?", new String[] { id });
						QueryHandler.doDeletion(database, "descriptions", "_id = ?",
								new String[] { id });
					} while (c.moveToNext());
				}
	
				// Each pass reassigns c, so the previous cursor must be closed here. The finally
				// block only sees the last one.
				c.close();
	
				// remove any point entries that have no descriptions in the descriptions table
				c = database
						.rawQuery(
								String.format(
										"SELECT %2$s.%1$s FROM %2$s LEFT JOIN %3$s ON %2$s.%4$s = %3$s.%1$s WHERE %3$s.%1$s IS NULL",
										"_id", "pointlog",
										"descriptions", "desc").toString(),
								null);
	
				if (c.moveToFirst()) {
					do {
						QueryHandler.doDeletion(database, "pointlog", "_id = ?",
								new String[] { Long.toString(c.getLong(0)) });
					} while (c.moveToNext());
				}
	
				c.close();
	
				// remove any favorites that have no descriptions in the descriptions table
				c = database
						.rawQuery(
								String.format(
										"SELECT %2$s.%1$s FROM %2$s LEFT JOIN %3$s ON %2$s.%4$s = %3$s.%1$s WHERE %3$s.%1$s IS NULL",
										"_id", "favorites",
										"descriptions", "desc").toString(),
								null);
	
				if (c.moveToFirst()) {
					do {
                        QueryHandler.doDeletion(database, "favorites", "_id = ?",
                                new String[] { Long.toString(c.getLong(0)) });
					} while (c.moveToNext());
				}
	
				c.close();
	
				// remove any point entries that have no date in the pointlog table
				c = database.rawQuery(
						String.format("SELECT %1$s FROM %2$s WHERE %3$s IS NULL", "_id",
								"pointlog", "date").toString(), null);
	
				if (c.moveToFirst()) {
					do {
						QueryHandler.doDeletion(database, "pointlog", "_id = ?",
								new String[] { Long.toString(c.getLong(0)) });
					} while (c.moveToNext());
				}
	
				c.close();
			}
		finally {
			// Reached with an open cursor only when a pass threw before its own close.
			if(c != null && !c.isClosed())
				c.close();
		}

		return null;
	}
}
