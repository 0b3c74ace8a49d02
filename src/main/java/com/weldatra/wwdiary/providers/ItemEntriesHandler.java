/*
 * Serves a read-only view of point log entries, left-joined to their descriptions and favorites so
 * that entries lacking either still appear. Insert, update and delete change nothing and return
 * null or 0.
 */
package com.weldatra.wwdiary.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Read-only query handler for the point log joined with descriptions and favorites.
 */
public class ItemEntriesHandler extends QueryHandler {
	public static final Uri CONTENT_URI = Uri.withAppendedPath(BaseProvider.CONTENT_URI, "itementries");
    /**
     * Left joins keep every point log row, with null description or favorite columns where there
     * is no match.
     */
    private static final String TABLE = "pointlog" + " LEFT JOIN " + "descriptions" + " ON (" + "pointlog" + "." + "desc" + " = " + "descriptions" + "." + "_id" + ") LEFT JOIN " + "favorites" + " ON (" + "pointlog" + "." + "desc" + " = " + "favorites" + "." + "desc" + ")";
    private static final String GROUP_BY = "pointlog" + "." + "desc";
    
	public ItemEntriesHandler(ContentProvider context) {
		super(context);
	}

	/**
     * Executes a query for the items.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        SQLiteDatabase db;
        Cursor c = null;
        // An id in the URI filters on point log rows.
        selection = appendIdToSelection(selection, "pointlog", parseId(uri));

        db = dbutil.getDatabase();
		// Without a sortOrder, rows are grouped per desc, newest date first. Passing a sortOrder
		// also turns the grouping off.
		c = db.query(TABLE, projection, selection, selectionArgs,
				sortOrder == null ? GROUP_BY : null, null, sortOrder == null ? "date desc" : sortOrder);
        c.setNotificationUri(getContentResolver(), CONTENT_URI);

        return c;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	return 0;
    }

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	protected String getSQLTable() {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
