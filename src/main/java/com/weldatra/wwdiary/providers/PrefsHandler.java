/*
 * Stores preference rows in the prefs table, treating the key column as the identity of a
 * preference. Insert acts as an upsert inside one DatabaseTransaction: it looks for a row with the
 * same key and rewrites it, or else adds a new row. Update works only on the row named by the id
 * in the URI, query passes the caller's selection straight through, and delete uses the shared
 * base delete. Writes notify this table's URI unless the URI fragment is the NO_UPDATE marker, and
 * delete also notifies item entries.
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

public class PrefsHandler extends QueryHandler {

    private static final String TABLE = "prefs";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BaseProvider.CONTENT_URI, TABLE);

    public PrefsHandler(ContentProvider provider) {
        super(provider);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete(null, uri, selection, selectionArgs, 
                NO_UPDATE.equals(uri.getFragment()) ? null :   new Runnable() {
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
                // -1 means no row with this key was found. Without a key the values are always
                // inserted as a new row.
                Long rowid = -1L;
                if (values.containsKey("key")) {
                    // Only the first row with the key is used, so values for an existing key
                    // update that row rather than adding a duplicate.
                    Cursor cursor = query(CONTENT_URI, 
                            new String[] { "_id" }, 
                            "key = ?", new String[] { values.getAsString("key") }, null);
                    if (cursor.moveToFirst()) 
                        rowid = cursor.getLong(0);
                    cursor.close();
                }
                if (rowid != -1) 
                    database.update(TABLE, values, "_id = ?", 
                        new String[] { Long.toString(rowid) });
                else
                    rowid = database.insert(TABLE, null, values);
                // When an existing row was updated, its looked-up _id is returned, not an update
                // count.
                return rowid;
            }
        }.call();
        if (!NO_UPDATE.equals(uri.getFragment())) 
            notifyChange();

        return ContentUris.withAppendedId(CONTENT_URI, rowid == null ? -1L : rowid);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbutil.getDatabase();

        // The id in the URI is not applied here, so .../prefs/3 returns whatever the selection
        // matches.
        Cursor cursor = db.query(getSQLTable(), projection,
                selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public int update(Uri uri, final ContentValues values, String selection,
            String[] selectionArgs) {
        final long id = parseId(uri);

        // The caller's selection and arguments are ignored; only the _id from the URI is matched.
        if (id == -1L)
            throw new SQLiteMisuseException("Call for update to prefs must include an id.");

        setModifiedIfNotSet(values);

        Integer rows = new DatabaseTransaction<Integer>() {
            @Override
            public Integer call(SQLiteDatabase database) throws Exception {
                return database.update(TABLE, values, "_id = ?",
                        new String[] { Long.toString(id) });
            }
            
        }.call();
        if (!NO_UPDATE.equals(uri.getFragment()))
            notifyChange();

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
