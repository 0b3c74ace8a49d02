/*
 * Handles favorites. By default a read joins point log, favorites and descriptions, grouped per
 * description and ordered by how many point log rows each one has. The "nojoin" fragment reads the
 * bare favorites table instead. An insert requires a desc column and finds the new row by desc to
 * return its id. An update works by id only. Both inserts and updates notify the item entries URI
 * as well as their own.
 */
package com.weldatra.wwdiary.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteMisuseException;
import android.net.Uri;

import com.weldatra.wwdiary.util.sql.DatabaseTransaction;

/**
 * Query handler for querying/updating the favorites table.
 */
public class FavoritesHandler extends QueryHandler {
	public static final Uri CONTENT_URI = Uri.withAppendedPath(BaseProvider.CONTENT_URI, "favorites");
    /**
     * These are inner joins, so a favorite appears only if its desc has at least one point log row
     * and a matching description row.
     */
    private static final String TABLE = "pointlog" + " INNER JOIN " + "favorites" + " ON (" + "pointlog" + "." + "desc" + " = " + "favorites" + "." + "desc" + ") INNER JOIN " + "descriptions" + " ON (" + "pointlog" + "." + "desc" + " = " + "descriptions" + "." + "_id" + ")";
    private static final String GROUP_BY = "descriptions" + "." + "_id";
    /**
     * A description logged 5 times sorts ahead of one logged 2 times.
     */
    private static final String SORT_ORDER = "COUNT(" + GROUP_BY + ") desc";
    
	public FavoritesHandler(ContentProvider context) {
		super(context);
	}

	/**
     * Deletes favorites.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {        
    	// With the "noupdate" fragment no callback is passed. Otherwise the callback notifies the
    	// item entries URI.
    	return super.delete(null, uri, selection, selectionArgs, "noupdate".equals(uri.getFragment()) ? null : new Runnable() {
			public void run() {
				notifyChange(ItemEntriesHandler.CONTENT_URI);
			}
		});
    }

    /**
     * Adds a favorite and returns its uri.
     */
	public Uri insert(Uri uri, final ContentValues values) {
		// Without a desc column the insert throws before anything is written.
		if (!values.containsKey("desc")) {
			throw new SQLiteMisuseException("Requires 1 column: " + "desc");
		}

		this.setModifiedIfNotSet(values);
		Long id = new DatabaseTransaction<Long>() {
			@Override
			public Long call(SQLiteDatabase db) throws Exception {
				long id = -1L;
				
				db.insert("favorites", null, values);
				// The id is found again by desc. If several favorites share a desc, the first row
				// returned is the one used.
				Cursor c = db.query("favorites", new String[] {"_id"}, "desc" + " == ?", new String[] {Long.toString(values.getAsLong("desc"))}, null, null, null);
				c.moveToFirst();
				id = c.getLong(0);
				c.close();
				
				return id;
			}
		}.call();
		
		notifyChange();
		// The point log and item entries views both join on favorites, so their cursors are
		// notified as well.
		notifyChange(PointLogHandler.CONTENT_URI);
		notifyChange(ItemEntriesHandler.CONTENT_URI);
		return ContentUris.withAppendedId(CONTENT_URI, id == null ? -1L : id);
	}

	/**
     * Executes a query for the items.  The "nojoin" fragment queries the plain favorites table.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        SQLiteDatabase db;
        Cursor c = null;
        // Only the exact fragment "nojoin" switches to the plain table.
        boolean nojoin = uri.getFragment() != null && uri.getFragment().equals("nojoin");
        selection = appendIdToSelection(selection, "favorites", parseId(uri));

        db = dbutil.getDatabase();
		c = db.query(nojoin ? getSQLTable() : TABLE, projection, selection, selectionArgs,
				nojoin ? null : GROUP_BY, null, nojoin ? null : sortOrder == null ? SORT_ORDER : sortOrder);
        c.setNotificationUri(getContentResolver(), CONTENT_URI);

        return c;
    }
    
    public int update(Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
    	// Updates require an id from the URI and ignore the caller's selection.
    	final long id = parseId(uri);
    	
    	if (id == -1) {
    		throw new SQLiteMisuseException("Call for update to pointlog must include an id.");
    	}
    	
    	this.setModifiedIfNotSet(values);
    	Integer rows = new DatabaseTransaction<Integer>() {
			@Override
			public Integer call(SQLiteDatabase db) throws Exception {				
		    	return db.update("favorites", values, "_id" + " == ?", new String[] {Long.toString(id)});
			}
    	}.call();
    	
    	notifyChange(ItemEntriesHandler.CONTENT_URI);
    	this.notifyChange();
    	// A null result from the transaction is reported as 0 rows.
    	return rows == null ? 0 : rows;
		
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}
	
	@Override
	protected String getSQLTable() {
		return "favorites";
	}

}
