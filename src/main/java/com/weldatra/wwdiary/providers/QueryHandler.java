/*
 * Base class for the provider's per-table handlers, holding what they share: the owning
 * ContentProvider, an injected IDatabaseUtil, id parsing from URIs, change notification and a
 * delete routine. Subclasses supply the table name, the content URI, and their own insert, query
 * and update. The shared delete runs an optional pre-step and matches either the URI's id or the
 * caller's selection. It records the remote ids of the doomed rows and deletes them in a
 * DatabaseTransaction, then runs an optional post-step and notifies observers. Static helpers
 * stamp the modified and date columns before writes.
 */
package com.weldatra.wwdiary.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.sql.DatabaseTransaction;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;

import java.util.Calendar;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.inject.Inject;

public abstract class QueryHandler {
    private static String CLAZZ = QueryHandler.class.getName();
    private static Logger LOG = Logger.getLogger(CLAZZ);
    /**
     * URI fragment that, in the handlers that check it, suppresses change notifications for that
     * call.
     */
    public static final String NO_UPDATE = "noupdate";
    
    protected @Inject IDatabaseUtil dbutil;

    private final ContentProvider _provider;
    
    public QueryHandler(ContentProvider provider) {
        // The provider must be stored first, because injection reaches the context through
        // getContext().
        _provider = provider;
        WWDiary.getInjector(getContext()).injectMembers(this);
    }
    
    public ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    public Context getContext() {
        return _provider.getContext();
    }
    
    /**
     * Any failure, such as a non-numeric last path segment, is swallowed, so -1 is the marker for
     * no id throughout the handlers.
     */
    public static long parseId(Uri uri) {
        try {
            return ContentUris.parseId(uri);          
        } catch (Throwable t) {}
        return -1L;
    }
    
    protected abstract String getSQLTable();

    public abstract int delete(Uri uri, String selection, String[] selectionArgs);

    public abstract Uri insert(Uri uri, ContentValues values);

    public abstract Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    public abstract int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    public abstract Uri getContentUri();

    public void notifyChange() {
        notifyChange(getContentUri());
    }

    public void notifyChange(Uri uri) {
        // While dbutil reports a sync in progress no observer is told; the log line is written
        // either way.
        if (!dbutil.isSyncing()) 
            getContentResolver().notifyChange(uri, null);
        LOG.info("notify change...");
    }

    protected int delete(Runnable preRun, Uri uri,
            String selection, String[] selectionArgs, Runnable postRun) {
        
        // preRun fires before the rows are matched or removed. postRun fires after the
        // transaction, whatever row count it gave.
        if (preRun != null)
            preRun.run();
        
        long id = parseId(uri);
        
        // With .../table/7 the selection becomes "_id == ?" with argument "7", discarding the
        // caller's selection.
        selection = id != -1L ? "_id == ?" : selection;
        selectionArgs = id != -1L ? new String[] { Long.toString(id) } : selectionArgs;
                
        final String selection2 = selection;
        final String[] selectionArgs2 = selectionArgs;
        Integer rows = new DatabaseTransaction<Integer>() {

            @Override
            protected Integer call(SQLiteDatabase database) throws Exception {
                return (int) doDeletion(database, getSQLTable(), selection2, selectionArgs2);
            }
            
        }.call();
        if (postRun != null)
            postRun.run();

        // Notifies this handler's own URI only; notifications to other URIs are left to postRun.
        if (!NO_UPDATE.equals(uri.getFragment())) 
            notifyChange();

        // The number of rows deleted; a null transaction result is reported as 0.
        return rows == null ? 0 : rows;
    }

    public static void setModifiedIfNotSet(ContentValues values) {
        if (!values.containsKey("modified")) {
            // Stamps the current UTC time as text in the form year-month-day
            // hours:minutes:seconds, leaving any caller-supplied value untouched.
            Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            values.put("modified", 
                    new Formatter().format("%tF %tT", gmtCal, gmtCal).toString());
        }
    }
 
    // Without a date, uses the diary's current day: end of day for a past day,
    // one second past midnight for a future day, now for today.
    public static void setInsertDateIfNotSet(ContentValues values) {
        IDateUtil dateUtil = WWDiary.getInjector().getInstance(IDateUtil.class);
        Calendar date;
        // A date key present with a null value is treated the same as a missing one.
        if (!values.containsKey("date") || values.get("date") == null) {
            Calendar diaryDate = WWDiary.CALENDAR;
            if (diaryDate.before(dateUtil.today())) {
                date = dateUtil.endOfDay(diaryDate);
            } else if (diaryDate.after(dateUtil.today())) {
                Calendar d = dateUtil.zeroOutTime(diaryDate);
                d.add(Calendar.SECOND, 1);
                date = d;
            } else {
                date = dateUtil.now();
            }
            // Stored as milliseconds since the epoch.
            values.put("date", date.getTimeInMillis());
        }
    }
    
    // Records the remote ids of the matching rows in the deletions table, then deletes the rows.
    public static long doDeletion(SQLiteDatabase database, String table, String selection, String[] selectionArgs) {
        Cursor cursor = database.query(table, new String[] { "remoteid" }, 
                selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // Rows without a remote id leave no record in deletions.
                if (!cursor.isNull(0)) {
                    ContentValues values = new ContentValues();
                    values.put("tablename", table);
                    values.put("remoteid", cursor.getLong(0));
                    // CONFLICT_IGNORE skips an insert that breaks a constraint on deletions
                    // instead of failing the whole deletion.
                    database.insertWithOnConflict("deletions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        WWDiary.detailLog("wwdiary-db-del");
        // Returns the delete count. The remote ids had to be read first because the rows are gone
        // after this call.
        return database.delete(table, selection, selectionArgs);
    }

    /**
     * Example: selection "points > 0", table pointlog and id 7 give "(points > 0) AND pointlog._id
     * = 7". A null selection gives "pointlog._id = 7". A null or -1 id leaves the selection
     * unchanged, except that null becomes "".
     */
    protected String appendIdToSelection(String selection, String tablename, Long id) {
        StringBuilder builder = new StringBuilder(selection != null ? selection : "");
        if (id != null && id != -1L) {

            if (builder.length() > 0) {
                // Wrapping the selection in parentheses keeps an OR inside it from binding across
                // the added id condition.
                builder.insert(0, '(').append(") AND ");
            }
            // The column is qualified with the table name, and the id is written into the SQL as a
            // number rather than as a bound argument.
            builder.append(tablename);
            builder.append('.');
            builder.append("_id");
            builder.append(" = ");
            builder.append(id);
        }
        return builder.toString();
    }

}
