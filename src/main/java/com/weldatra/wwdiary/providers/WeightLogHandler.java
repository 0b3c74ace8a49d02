/*
 * Keeps the weightlog table to one row per exact date value when writes come through insert and
 * update. Insert looks for a row with the same date and rewrites it, or else adds a new row.
 * Update needs an id in the URI and first deletes another row holding the new date through the
 * shared doDeletion, so its remote id is recorded. Queries honour an id in the URI and default to
 * newest date first. Insert and update always notify both item entries and this table without
 * checking the NO_UPDATE fragment, while delete does check it.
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

public class WeightLogHandler extends QueryHandler {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BaseProvider.CONTENT_URI, "weightlog");
    public WeightLogHandler(ContentProvider provider) { 
        super(provider); 
    }

    private static final String TABLE = "weightlog";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete(null, uri, selection, selectionArgs,
            (NO_UPDATE).equals(uri.getFragment()) ? null :   new Runnable() {
                public void run() {
                    notifyChange(ItemEntriesHandler.CONTENT_URI);
                }
            });
    }

    @Override
    public Uri insert(Uri uri, final ContentValues values) {
        setModifiedIfNotSet(values);
        Long rowid = new DatabaseTransaction<Long>() {
            
            @Override
            public Long call(SQLiteDatabase database) throws Exception {
                Long rowid = -1L;
                // Dates must match to the millisecond; without a date the values are always
                // inserted.
                if (values.containsKey("date")) {
                    Cursor cursor = query(CONTENT_URI, 
                            new String[] { "_id" }, 
                            "date = ?", new String[] { Long.toString(values.getAsLong("date")) }, null);
                    if (cursor.moveToFirst()) 
                        rowid = cursor.getLong(0);
                    cursor.close();
                }
                if (rowid != -1) 
                    database.update(TABLE, values, "_id = ?", 
                        new String[] { Long.toString(rowid) });
                else
                    rowid = database.insert(TABLE, null, values);
                return rowid;
            }
        }.call();
        // These notifications fire even when the URI fragment is noupdate.
        notifyChange(ItemEntriesHandler.CONTENT_URI);
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, rowid == null ? -1L : rowid);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        selection = appendIdToSelection(selection, getSQLTable(), parseId(uri));
        
        SQLiteDatabase db = dbutil.getDatabase();
        Cursor cursor = db.query(getSQLTable(), projection,
                selection,
                selectionArgs, null, null, sortOrder != null ? sortOrder : "date DESC");
        cursor.setNotificationUri(getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public int update(Uri uri, final ContentValues values, String selection,
            String[] selectionArgs) {
        final long id = parseId(uri);

        // The caller's selection and arguments are ignored; only the _id from the URI is matched.
        if (id == -1L)
            throw new SQLiteMisuseException("Call for update to weight log must include an id.");

        setModifiedIfNotSet(values);

        Integer rows = new DatabaseTransaction<Integer>() {

            @Override
            public Integer call(SQLiteDatabase database) throws Exception {
                // Suppose row 5 moves to a date already held by row 9: row 9 is deleted first, so
                // row 5 becomes that date's row. If row 5 already held the date, nothing is
                // deleted.
                Long date = values.getAsLong("date");
                if (date != null) {
                    Cursor cursor = query(CONTENT_URI, 
                            new String[] { "_id" }, "date = ?", 
                            new String[] { Long.toString(date) }, null);
                    if (cursor.moveToFirst()) {
                        // Only the first row with that date is compared with this id.
                        if (id != cursor.getLong(0)) {
                            // The other row goes through doDeletion, so its remote id is recorded
                            // in deletions before it is removed.
                            doDeletion(database, getSQLTable(), "date = ?", new String[] { Long.toString(date) });
                        }
                    }
                    cursor.close();
                }
                return database.update(TABLE, values, "_id = ?",
                        new String[] { Long.toString(id) });
            }
            
        }.call();
        notifyChange(ItemEntriesHandler.CONTENT_URI);
        notifyChange();
        // A null transaction result is reported as 0 rows.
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
