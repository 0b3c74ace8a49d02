/*
 * Finds the rows in the descriptions table that stand for weekly points and activity points,
 * matching them by description text taken from string resources. Each id is looked up or created
 * on first request and then cached until clearState. The orphan cleanup uses these ids to keep
 * both rows.
 */
package com.weldatra.wwdiary.util.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.QueryHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RowTypeUtil implements IRowTypeUtil {
	private final Context context;
	private final String weeklyDescription, activityDescription;
	private final String[] weeklyArgs, activityArgs;
	private final String where = "desc=?";
	private final String[] columns = new String[] { "_id" };

	/**
	 * Null means the id has not been looked up yet.
	 */
	private Long weeklyRowId = null;
	private Long activityRowId = null;

	@Inject
	public RowTypeUtil(Context context) {
		//caches the ids in memory
		this.context = context;
		this.weeklyDescription = context.getString(R.string.WEEKLY_POINTS_ENTRY_DESC);
		this.weeklyArgs = new String[] { weeklyDescription };
		this.activityDescription = context.getString(R.string.ACTIVITY_POINTS_ENTRY_DESC);
		this.activityArgs = new String[] { activityDescription };
	}

	@Override
	public long getWeeklyPointsRowID() {
		// If the lookup transaction fails it returns null, and unboxing that null into long throws
		// NullPointerException.
		if (weeklyRowId == null) weeklyRowId = dbLookup(weeklyArgs);
		return weeklyRowId;
	}

	@Override
	public String getWeeklyPointsRowDescription() {
		return weeklyDescription;
	}

	@Override
	public long getActivityPointsRowID() {
		if (activityRowId == null) activityRowId = dbLookup(activityArgs);
		return activityRowId;
	}
	
	private Long dbLookup(final String[] args) {	
		return new DatabaseTransaction<Long>() {
			@Override
			public Long call(SQLiteDatabase db) throws Exception {
				// The query goes through the content resolver rather than the transaction's db
				// argument.
				Cursor c = context.getContentResolver().query(DescriptionsHandler.CONTENT_URI, columns, where, args, null);
				try {
					// If several rows share the description, the first returned row is used.
					if (c.moveToFirst()) return c.getLong(0);
	
					//create row
					ContentValues values = new ContentValues();
					// A missing row is created with type "2" and the description, and its new id
					// is parsed from the inserted URI.
					values.put("type", "2");
					values.put("desc", args[0]);
					return QueryHandler.parseId(context.getContentResolver().insert(DescriptionsHandler.CONTENT_URI, values));
				}
				finally {
					dbutil.close(c);
				}
			}
		}.call();
	}

	@Override
	public String getActivityPointsRowDescription() {
		return activityDescription;
	}
	
	@Override
	public void clearState() {
		// Clearing both ids makes the next getter call query the database again.
		this.weeklyRowId = null;
		this.activityRowId = null;
	}
}
