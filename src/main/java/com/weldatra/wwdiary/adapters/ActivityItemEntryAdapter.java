/*
 * Filters item entries for suggestions, keeping rows whose type column equals 1 and whose
 * description contains the typed text. The base adapter draws the rows. This subclass builds the
 * filter query, runs it through the content resolver, and posts the resulting cursor to the
 * handler's thread.
 */
package com.weldatra.wwdiary.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;

import javax.inject.Inject;

public class ActivityItemEntryAdapter extends ItemEntryAdapter {

    @Inject
    private IRowTypeUtil rtypeutil;

    public ActivityItemEntryAdapter(final Context context, final Handler handler) {
        super(context, handler);
        WWDiary.getInjector().injectMembers(this);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // This query is executed on a background thread on request
        if (constraint != null) {
            // The typed text is wrapped in % wildcards and quoted by sqlEscapeString, so "o'k"
            // becomes '%o''k%'. A % or _ that the user types still acts as a LIKE wildcard.
            final StringBuffer whereClause = new StringBuffer("descriptions").append(".").append("desc")
                    .append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%"));
            whereClause.append(" AND ").append("type").append(" = ").append("1").append(" AND ")
                    .append("descriptions").append(".").append("_id").append(" != ?").append(" AND ")
                    .append("descriptions").append(".").append("_id").append(" != ?");
            // These are bound in order to the two ? placeholders, so the rows whose ids rtypeutil
            // reports never appear as matches.
            final String[] variables = new String[2];
            variables[0] = Long.toString(rtypeutil.getWeeklyPointsRowID());
            variables[1] = Long.toString(rtypeutil.getActivityPointsRowID());
            final Cursor c = _context.getContentResolver().query(ItemEntriesHandler.CONTENT_URI,
                    Constants.Projections.ITEM_ENTRY_DETAIL, whereClause.toString(), variables, null);

            // The cursor is handed to Util.changeAdapterCursor on the handler's thread rather than
            // here on the worker thread. _context must be an Activity, or the cast fails.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                   Util.changeAdapterCursor((Activity) ActivityItemEntryAdapter.this._context, ActivityItemEntryAdapter.this, c);
                }
            });
            return c;
        }
        // A null constraint yields no cursor, so no rows are offered.
        return null;
    }

}
