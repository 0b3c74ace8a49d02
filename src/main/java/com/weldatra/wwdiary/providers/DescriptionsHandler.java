/*
 * Handles the descriptions table. Deletes are refused while a row is still in use, updates work by
 * id only, and an insert merges into a matching row when one exists. Before a delete is handed to
 * the base delete, references through the point log and favorites URIs are counted. The insert
 * does its lookup and its write inside the same DatabaseTransaction call.
 */
package com.weldatra.wwdiary.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteMisuseException;
import android.net.Uri;

import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.sql.DatabaseTransaction;

public class DescriptionsHandler extends QueryHandler {    
    private static final String TABLE = "descriptions";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(BaseProvider.CONTENT_URI, TABLE);
    
	public DescriptionsHandler(ContentProvider context) {
		super(context);
	}

	/**
     * Deletes a description unless it is still referenced by the point log or favorites.
     */
	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	// A parsed id of -1 means the URI carries no id, so only single-row deletes by id are
    	// accepted.
    	long id = parseId(uri);
    	if (id == -1) {
    		throw new SQLiteMisuseException("Call for delete to descriptions must include an id.");
    	}
    	
    	// The delete is by id alone, so any selection arguments are rejected.
    	if (selectionArgs != null) {
    		throw new SQLiteMisuseException("Call for delete to descriptions must not specify selection args.");
    	}
    	
    	int count = 0;
    	
    	// Both reference counts take the first column of every returned row and add it up. For
    	// example, 2 point log uses and 1 favorite give 3, so the method returns 0 and leaves the
    	// table untouched.
    	String[] args = new String[] {Long.toString(id)};
    	Cursor c = this.getContentResolver().query(PointLogHandler.CONTENT_URI, Constants.Projections.COUNT_ID, "desc = ?", args, null);
    	if (c.moveToFirst()) {
    		do {
    			count += c.getInt(0);
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	c = getContentResolver().query(FavoritesHandler.CONTENT_URI, Constants.Projections.COUNT_ID, "desc = ?", args, null);
    	if (c.moveToFirst()) {
    		do {
    			count += c.getInt(0);
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	
    	// Cannot delete. In use.
    	if (count > 0) {
    		return 0;
    	}
    	
    	// With the "noupdate" fragment no callback is passed. Otherwise the callback notifies the
    	// favorites URI.
    	return super.delete(null, uri, selection, selectionArgs, "noupdate".equals(uri.getFragment()) ? null : new Runnable() {
			public void run() {
				notifyChange(FavoritesHandler.CONTENT_URI);
			}
		});
    }
	
	/**
     * Adds a description, or updates the matching one if it already exists.
     */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		Long id;
		
		final String[] projection = new String[] {"_id"};
		// When the code is null or empty, a row is matched by type and desc only.
		String code = values.getAsString("code");
		
		final StringBuffer selection = new StringBuffer("type");
		selection.append(" = ? AND ");
		String[] selectionArgs;
		
		// If we have a code, bulls eye!
		if (code != null && !code.equals("")) {
			// The arguments follow the order of the placeholders: type, code, then desc.
			selectionArgs = new String[] {values.getAsString("type"), code, values.getAsString("desc")};
			
			//TYPE = X AND (CODE = 'Code' OR (DESCRIPTION = 'Something' AND CODE IS null))
			selection.append("(");
			selection.append("code");
			selection.append(" = ? OR ");
			selection.append("(");
			selection.append("desc");
			selection.append(" = ? AND ");
			selection.append("code");
			selection.append(" IS NULL");
			selection.append("))");
		} else {
		// No code specified for this desc. Probably a user saved favorite
			selectionArgs = new String[] {values.getAsString("type"), values.getAsString("desc")};
			selection.append("desc");
			selection.append(" = ?");
		}
		
		this.setModifiedIfNotSet(values);
		final String[] whereArgs = selectionArgs;
		id = new DatabaseTransaction<Long>() {
			@Override
			public Long call(SQLiteDatabase db) throws Exception {
				Long rowId = -1L;
				Cursor c = DescriptionsHandler.this.query(CONTENT_URI, projection, selection.toString(), whereArgs, null);
				try {
					// Only the first matching row is updated. When nothing matches, a new row is
					// inserted, and db.insert returns -1 if that insert fails.
					if (c.moveToFirst()) {
						rowId = c.getLong(0);
						db.update(TABLE, values, "_id == ?", new String[] {Long.toString(rowId)});
					} else {
						rowId = db.insert(TABLE, null, values);
					}
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}
				return rowId;
			}
		}.call();
		
		this.notifyChange();
		// A null result from the transaction becomes id -1 in the returned URI.
		return ContentUris.withAppendedId(CONTENT_URI, id == null ? -1L : id);
	}

	/**
     * Executes a query for the items.
     */
	@Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        Cursor c = null;
        // An id in the URI narrows the caller's selection. The remaining arguments pass straight
        // to the table query.
        selection = appendIdToSelection(selection, getSQLTable(), parseId(uri));

        db = dbutil.getDatabase();
		c = db.query(getSQLTable(), projection, selection, selectionArgs, null,
				null, sortOrder);
        // The notification URI covers the whole table, so a change notification for descriptions
        // reaches every cursor returned here.
        c.setNotificationUri(getContentResolver(), CONTENT_URI);

        return c;
    }
	
	@Override
	public int update(Uri uri, final ContentValues values, String selection,
			String[] selectionArgs) {
    	final long id = parseId(uri);
		
    	// Updates go by id alone, and the caller's selection and selectionArgs are not used.
    	if (id == -1) {
    		throw new SQLiteMisuseException("Call for update to descriptions must include an id.");
    	}
    	
    	this.setModifiedIfNotSet(values);
    	Integer rows = new DatabaseTransaction<Integer>() {
			@Override
			public Integer call(SQLiteDatabase db) throws Exception {				
		    	return db.update(TABLE, values, "_id == ?", new String[] {Long.toString(id)});
			}
    	}.call();
		
    	this.notifyChange();
    	return rows == null ? 0 : rows;
	}
	
	@Override
	protected String getSQLTable() {
		return TABLE;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}
}
