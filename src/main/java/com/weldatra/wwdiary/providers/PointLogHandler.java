/*
 * Serves the pointlog table for the content provider. Inserts must carry desc and points and get
 * date and modified stamps filled in. Queries are narrowed by an id in the URI, and updates and
 * deletes target either that id or the caller's selection. Writes run in a DatabaseTransaction.
 * Unless the URI fragment is the NO_UPDATE marker, each write notifies observers of the item
 * entries URI as well as this table's own URI.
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

public class PointLogHandler extends QueryHandler {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BaseProvider.CONTENT_URI, "pointlog");
        public static final String TABLE = "pointlog";

        public PointLogHandler(ContentProvider provider) {
            super(provider);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The Runnable runs after the rows are gone, so observers of item entries hear of it,
            // and the base delete then notifies this table's URI. With the noupdate fragment no
            // Runnable is passed and neither notification fires.
            return delete(null, uri, selection, selectionArgs,
                NO_UPDATE.equals(uri.getFragment()) ? null :   new Runnable() {
                    public void run() {
                        notifyChange(ItemEntriesHandler.CONTENT_URI);
                    }
                });
        }

        @Override
        public Uri insert(Uri uri, final ContentValues values) {
            // Both columns must be present as keys, though a present key may still hold null.
            // Missing either one throws before anything is stamped or written.
            if (!values.containsKey("desc") ||
                !values.containsKey("points")) 
                throw new SQLiteMisuseException("Required columns: desc, points");
            setInsertDateIfNotSet(values);
            setModifiedIfNotSet(values);
            final Long id = new DatabaseTransaction<Long>() {

                @Override
                public Long call(SQLiteDatabase database) throws Exception {
                    return database.insert(TABLE, null, values);
                }
                
            }.call();
            if (!NO_UPDATE.equals(uri.getFragment())) {
                notifyChange(ItemEntriesHandler.CONTENT_URI);
                notifyChange();
            }
            // A null transaction result yields an id of -1 in the returned URI, so the caller gets
            // .../pointlog/-1.
            return ContentUris.withAppendedId(CONTENT_URI, id == null ? -1L : id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // parseId gives -1 when the URI has no numeric last segment, and that leaves the
            // selection as the caller gave it.
            selection = appendIdToSelection(selection, getSQLTable(), parseId(uri));

            SQLiteDatabase db  = dbutil.getDatabase();

            Cursor cursor = db.query(getSQLTable(), projection,
                    selection,
                    selectionArgs, null, null,
                    sortOrder);
            // Ties the cursor to this table's URI, so a notifyChange after a write tells it to
            // requery.
            cursor.setNotificationUri(getContentResolver(), CONTENT_URI);
            return cursor;
        }

        @Override
        public int update(Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
            long id = parseId(uri);
            
            // An id in the URI replaces the caller's selection and arguments outright; for example
            // .../pointlog/7 updates only the row whose _id is 7.
            selection = id != -1L ? "_id == ?" : selection;
            selectionArgs = id != -1L ? new String[] { Long.toString(id) } : selectionArgs;
            
            setModifiedIfNotSet(values);

            // Copies into final locals because the anonymous transaction can only capture final
            // variables.
            final String selection2 = selection;
            final String[] selectionArgs2 = selectionArgs;
            Integer result = new DatabaseTransaction<Integer>() {
                @Override
                public Integer call(SQLiteDatabase database) throws Exception {
                    return database.update(TABLE,
                        values, 
                        selection2, 
                        selectionArgs2);
                }
                
            }.call();
            if (!NO_UPDATE.equals(uri.getFragment())) {
                notifyChange(ItemEntriesHandler.CONTENT_URI);                
                notifyChange();
            }
            // Unlike delete, which reports 0, a null transaction result is returned here as -1.
            return result == null ? -1 : result;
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
