/*
 * Filters item entries for suggestions, keeping rows whose type column equals 2 and whose
 * description contains the typed text. The base adapter draws the rows. This subclass builds and
 * runs the query and posts the new cursor to the handler's thread.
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

public class FoodItemEntryAdapter extends ItemEntryAdapter {

    /**
     * Supplies the ids of the two rows excluded from matches. It is null until injectMembers runs
     * in the constructor.
     */
    @Inject
    private IRowTypeUtil rtypeutil;

    public FoodItemEntryAdapter(final Context context, final Handler handler) {
        super(context, handler);
        WWDiary.getInjector().injectMembers(this);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // This query is executed on a background thread on request
        if (constraint != null) {
            final StringBuilder whereClause = new StringBuilder("descriptions");
            whereClause.append(".").append("desc").append(" LIKE ");
            // The escape helper doubles single quotes and wraps the pattern in quotes, so typing
            // 50% gives '%50%%'. The typed % then matches anything.
            DatabaseUtils.appendEscapedSQLString(whereClause, "%" + constraint.toString() + "%");

            whereClause.append(" AND ").append("type").append(" = ").append("2").append(" AND ")
                    .append("descriptions").append(".").append("_id").append(" != ?").append(" AND ")
                    .append("descriptions").append(".").append("_id").append(" != ?");

            // These fill the two ? placeholders in order: the first id, then the second.
            final String[] variables = new String[2];
            variables[0] = Long.toString(rtypeutil.getWeeklyPointsRowID());
            variables[1] = Long.toString(rtypeutil.getActivityPointsRowID());
            final Cursor c = _context.getContentResolver().query(ItemEntriesHandler.CONTENT_URI,
                    Constants.Projections.ITEM_ENTRY_DETAIL, whereClause.toString(), variables, null);

            // The cursor swap runs on the handler's thread through Util.changeAdapterCursor.
            // _context must be an Activity for the cast to succeed.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                   Util.changeAdapterCursor((Activity) FoodItemEntryAdapter.this._context, FoodItemEntryAdapter.this, c);
                }
            });
            return c;

        }
        // With no constraint, no query runs and no cursor is returned.
        return null;
    }
}
