/*
 * Loads a date range of item entries through cursor loaders and feeds a single view. A loader id
 * of 0 or more puts its cursor into the point log list's adapter; a negative id sums its cursor
 * into point and serving totals held in fields. A content observer recomputes those totals from
 * the whole cursor each time that cursor reports a change, then calls notifyChange so observers
 * registered on this bundle can read the fields. The date field must be set before a totals load
 * completes, because the day bounds come from it.
 */
package com.weldatra.wwdiary.pointlog;

import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;

import java.util.Calendar;

import javax.inject.Inject;

/**
 * Observers registered here are told when the totals change. As LoaderCallbacks it only creates
 * loaders: results reach listeners attached in onCreateLoader.
 */
public class PointLogViewBundle extends ContentObservable implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Inclusive date range with two placeholders. The "where" array in the loader args must hold
     * exactly two values, lower bound first.
     */
    public static final String WHERE = new StringBuffer("date").append(" >= ? AND ").append("date").append(" <= ?").toString();

    @Inject
    private IRowTypeUtil rtypeutil;

    @Inject
    private IDateUtil dateUtil;

    /**
     * Neither loader is assigned here; reset only touches them when they are non-null.
     */
    protected Loader<Cursor> pointLoader;
    protected Loader<Cursor> logLoader;

    protected View view;
    private final Context context;

    /**
     * Null until the first totals pass and again after reset, so readers must allow for null.
     */
    protected Double usedPoints;
    protected Double usedPointsNoBonus;

    /**
     * Today-only totals for the activity and weekly rows, kept positive by flipping the sign of
     * those rows' non-positive points.
     */
    protected Double usedApToday;
    protected Double usedWpToday;

    /**
     * Unlike the today fields, these sum over every row in the cursor, whatever its date.
     */
    protected Double earnedAp;
    protected Double usedAp;
    protected Double usedWp;

    /**
     * Serving sums for the day, formatted with Util.DECIMAL_FORMAT; null until computed or after
     * reset.
     */
    protected String waterSum;
    protected String veggieSum;
    protected String dairySum;
    protected String oilSum;

    protected int position;
    /**
     * Start of the day that entries are filtered to; its end of day is taken through dateUtil.
     */
    protected Calendar date;

    protected boolean attached = false;

    /**
     * Bound to the constructing thread's looper; change callbacks for the totals observer are
     * delivered through it.
     */
    protected final Handler handler = new Handler();

    /**
     * Injection runs last, so rtypeutil and dateUtil are filled before any loader can be created.
     */
    protected PointLogViewBundle(Context context, View view, int position) {
        this.context = context;
        this.view = view;
        this.position = position;
        WWDiary.getInjector().injectMembers(this);
    }

    @Override
    public void registerObserver(ContentObserver observer) {
        super.registerObserver(observer);
        // A newly registered observer is notified at once with selfChange true, so it can read the
        // current totals without waiting for the next change.
        observer.dispatchChange(true);
    }

    /**
     * Each loader present is reset and stopped, then the serving sums and overall point totals go
     * back to null.
     */
    protected void reset() {
        if (logLoader != null) {
            logLoader.reset();
            logLoader.stopLoading();
        }
        if (pointLoader != null) {
            pointLoader.reset();
            pointLoader.stopLoading();
        }

        oilSum = null;
        dairySum = null;
        veggieSum = null;
        waterSum = null;
        usedPoints = null;
        earnedAp = null;
        usedAp = null;
        usedWp = null;
    }

    /**
     * Keeps the list from being registered more than once in this bundle's lifetime.
     */
    private boolean registeredForContextMenu = false;

    /**
     * Later calls do nothing, even with a different fragment.
     */
    protected void registerPointListForContextMenu(Fragment fragment) {
        if (!registeredForContextMenu) {
            registeredForContextMenu = true;
            View list = view.findViewById(R.id.point_log_list);
            fragment.registerForContextMenu(list);
        }
    }

    /**
     * Builds a CursorLoader over the item entries. Args must carry string arrays under
     * "projection" and "where".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // probably should be looking at the projection to make this decision in case someone passes in an empty array
        boolean logEntries = id >= 0 ? true : false;

        CursorLoader loader = new CursorLoader(context);
        loader.setUri(ItemEntriesHandler.CONTENT_URI);
        loader.setProjection(args.getStringArray("projection"));
        loader.setSelection(WHERE);
        loader.setSelectionArgs(args.getStringArray("where"));
        // Ascending dates keep list rows in time order.
        loader.setSortOrder("date ASC");

        if (logEntries) {
            loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {

                @Override
                public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
                    ListView list = (ListView) view.findViewById(R.id.point_log_list);
                    PointLogCursorAdapter adapter = (PointLogCursorAdapter) list.getAdapter();
                    // The first result creates the adapter. Later results go through changeCursor,
                    // which closes the previous cursor.
                    if (adapter == null) {
                        adapter = new PointLogCursorAdapter(context, data);
                        list.setAdapter(adapter);
                    } else {
                        adapter.changeCursor(data);
                    }
                }
            });
        } else {
            // Columns are read by position: 0 row id, 1 row type, 2 points, 3 entry date in
            // millis, 4 to 7 water, veggie, dairy and oil servings. The projection in args must
            // list them in that order.
            loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {

                @Override
                public void onLoadComplete(Loader<Cursor> loader, final Cursor data) {
                    // Calculate the point and serving totals
                    final long actid = rtypeutil.getActivityPointsRowID();
                    final long wklyid = rtypeutil.getWeeklyPointsRowID();
                    // Inclusive upper bound of the day that starts at date.
                    final long endofday = dateUtil.endOfDay(date).getTimeInMillis();
                    // Each change rebuilds every total from the whole cursor rather than adjusting
                    // the previous values.
                    ContentObserver logObserver = new ContentObserver(handler) {

                        @Override
                        public void onChange(boolean selfChange) {
                            // These are zeroed before the closed check, so a closed cursor leaves
                            // the point totals at zero and the serving sums unchanged.
                            usedPointsNoBonus = 0.0;
                            usedApToday = 0.0;
                            usedWpToday = 0.0;

                            usedPoints = 0.0;
                            earnedAp = 0.0;
                            usedAp = 0.0;
                            usedWp = 0.0;

                            // A closed cursor drops this observer and sends no notification.
                            if (data.isClosed()) {
                                data.unregisterContentObserver(this);
                                return;
                            }

                            double water = 0.0;
                            double veggie = 0.0;
                            double dairy = 0.0;
                            double oil = 0.0;

                            if (data.moveToFirst()) {

                                do {

                                    long rowid = data.getLong(0);
                                    String rType = data.getString(1);
                                    // Rounds to two decimals: 3.456 becomes 345.6, Math.round
                                    // gives 346, and dividing by 100 gives 3.46.
                                    double points = Math.round(data.getDouble(2)*100);
                                    points /= 100;
                                    long entrydate = data.getLong(3);

                                    // Only entries from the start of date through the end of that
                                    // day count toward the day totals and servings.
                                    if (entrydate >= PointLogViewBundle.this.date.getTimeInMillis() && entrydate <= endofday) {
                                        // Type "2" rows are usage. Positive points raise both
                                        // usedPoints and usedPointsNoBonus. A zero or negative
                                        // amount on the activity or weekly row feeds the matching
                                        // today field with its sign flipped: -3 on the activity
                                        // row lowers usedPoints by 3 and raises usedApToday by 3.
                                        if ("2".equals(rType)) {
                                            usedPoints += points;
                                            if (points > 0) {
                                                usedPointsNoBonus += points;
                                            } else if (rowid == actid) {
                                                usedApToday -= points;
                                            } else if (rowid == wklyid) {
                                                usedWpToday -= points;
                                            }
                                            // Tally serving sizes
                                            if (!data.isNull(4))
                                                water += data.getDouble(4);
                                            // As with water, each serving column is added only
                                            // when it is not null.
                                            if (!data.isNull(5))
                                                veggie += data.getDouble(5);
                                            if (!data.isNull(6))
                                                dairy += data.getDouble(6);
                                            if (!data.isNull(7))
                                                oil += data.getDouble(7);
                                        }
                                    }

                                    // Type "1" rows add to earnedAp across the whole cursor, not
                                    // just the selected day.
                                    if ("1".equals(rType)) {
                                        earnedAp += points;
                                    }

                                    // Activity and weekly rows count with their sign flipped
                                    // across the whole cursor, whatever their type.
                                    if (rowid == actid) {
                                        usedAp -= points;
                                    } else if (rowid == wklyid) {
                                        usedWp -= points;
                                    }

                                } while (data.moveToNext());
                            }

                            PointLogViewBundle.this.waterSum = Util.DECIMAL_FORMAT.format(water);
                            PointLogViewBundle.this.veggieSum = Util.DECIMAL_FORMAT.format(veggie);
                            PointLogViewBundle.this.dairySum = Util.DECIMAL_FORMAT.format(dairy);
                            PointLogViewBundle.this.oilSum = Util.DECIMAL_FORMAT.format(oil);

                            // Later changes arrive on the handler's thread, so observers are
                            // notified there.
                            PointLogViewBundle.this.notifyChange(false);
                        }
                    };
                    // One pass runs now so the totals exist before any cursor change; the observer
                    // is then registered for later changes.
                    logObserver.onChange(false);
                    data.registerContentObserver(logObserver);
                }
            });
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
