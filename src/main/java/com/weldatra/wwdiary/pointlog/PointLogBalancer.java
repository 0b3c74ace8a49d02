/*
 * Keeps the day's point-balancing entries in the pointlog table in step with the amounts the
 * inherited balancing logic decides on, and supplies that logic with settings, calculator inputs
 * and messages. getRecordBalanceCallable fingerprints each request and, when it differs from the
 * last finished run, queues the inherited callable on one background thread inside a
 * DatabaseTransaction; when that run reports a change, the point log and item entries URIs are
 * notified. recordBalance writes, replaces or removes the negated entry for a row and day. The
 * other overrides read preferences, resource arrays and the weight log, turning -1 or missing
 * values into null, and report calculator problems by toast, log and error report.
 */
package com.weldatra.wwdiary.pointlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.providers.QueryHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.DatabaseTransaction;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;
import com.google.common.base.Joiner;

import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PointLogBalancer extends AbstractPointLogBalancer {
    private static String CLAZZ = PointLogBalancer.class.getCanonicalName();
    private static Logger LOG = Logger.getLogger(CLAZZ);
    /**
     * One worker thread shared by every instance, so queued balance tasks run one after another in
     * submission order and never overlap each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Future of the most recently queued balance task; its result is the fingerprint the task was
     * started with, and only a finished future counts when checking for repeats.
     */
    private Future<String> lastBalance;
    private final Context context;
    private final IDatabaseUtil dbutil;
    private final IRowTypeUtil rtypeutil;
    private final IPreferenceService prefs;
    private final IDateUtil dateUtil;
    private final String useActFirstPrefKey;

    @Inject
    public PointLogBalancer(Context context, IDatabaseUtil dbutil, IRowTypeUtil rtypeutil, IPreferenceService prefs,
            IDateUtil dateUtil) {
        super();
        this.context = context;
        this.dbutil = dbutil;
        this.rtypeutil = rtypeutil;
        this.prefs = prefs;
        this.dateUtil = dateUtil;
        this.useActFirstPrefKey = context.getString(R.string.preference_key_use_points_first);
    }

    @Override
    protected boolean isAllowedToBalance() {
        // Balancing is refused while a sync is running or when the last sync did not finish.
        return !dbutil.isSyncing() && !dbutil.isLastSyncUnfinished();
    }

    @Override
    protected Callable<Boolean> getRecordBalanceCallable(IPointLogSnapshot snapshot, double useAp,
            double useWp) {
        // Fingerprint of the request: the four values joined with ':', so for useAp 2.0 and useWp
        // 3.5 it begins '2.0:3.5:'. Identical requests give identical strings.
        String balanceHash = Joiner.on(':')
                .join(useAp, useWp, snapshot.getUsedActivityPointsToday(),
                        snapshot.getUsedWeeklyPointsToday()).toString();
        LOG.info("Call to balance points. " + balanceHash);
        // Only a finished task's fingerprint is compared; while the previous task still runs
        // getLastBalanceHash gives null, so the request is queued even if it matches.
        if (!balanceHash.equals(getLastBalanceHash())) {
            // The inherited callable is built here on the caller's thread but invoked later on the
            // executor thread.
            final Callable<Boolean> orig = super.getRecordBalanceCallable(snapshot, useAp, useWp);
            LOG.info("Running task to balance points...");
            lastBalance = EXECUTOR.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Boolean changed = false;
                    // The inherited work runs inside a DatabaseTransaction on dbutil's database,
                    // and its boolean says whether any entry changed.
                    changed = new DatabaseTransaction<Boolean>(dbutil.getDatabase()) {
                        @Override
                        public Boolean call(SQLiteDatabase db) throws Exception {
                            // pass through to orig
                            boolean change = orig.call();
                            if (!change) {
                                LOG.info("Skipping update, no need.");
                            }
                            return change;
                        }
                    }.call();
                    // Observers of both content URIs are told to reload only when something was
                    // written; an unchanged balance sends no notification.
                    if (Boolean.TRUE.equals(changed)) {
                        context.getContentResolver().notifyChange(PointLogHandler.CONTENT_URI, null);
                        context.getContentResolver().notifyChange(ItemEntriesHandler.CONTENT_URI, null);
                    }
                    LOG.info("Done running task to balance points. Change: " + Boolean.toString(changed));
                    // Returning the fingerprint makes it the future's result, which
                    // getLastBalanceHash reads to skip the next identical request.
                    return balanceHash;
                }

            });
        } else if (lastBalance != null) {
            LOG.info("Last balance: " + getLastBalanceHash());
        }
        // Always null: the work is done asynchronously on the executor, so there is no callable
        // for the caller to run.
        return null;
    }

    private String getLastBalanceHash() {
        String lastBalanceStr = null;
        try {
            // isDone keeps this from blocking on a running task. If the task threw, get fails; the
            // failure is logged and null returned, so the same request will be queued again.
            if (lastBalance != null && lastBalance.isDone()) {
                lastBalanceStr = lastBalance.get();
            }
        } catch (Exception ignored) {
            LOG.log(Level.SEVERE, ignored.getMessage(), ignored);
        }
        return lastBalanceStr;
    }

    @Override
    public boolean isActivityPointsFirst() {
        // The stored value "0", which is also the default when unset, means activity points are
        // used first; any other value means they are not.
        String pref = prefs.getAsString(useActFirstPrefKey, "0");
        return pref.equals("0");
    }

    @Override
    protected boolean recordBalance(Calendar cal, long rowId, double points) {
        SQLiteDatabase db = dbutil.getDatabase();
        ContentValues values = new ContentValues();
        QueryHandler.setInsertDateIfNotSet(values);
        QueryHandler.setModifiedIfNotSet(values);
        // desc holds rowId, which is how the query below finds this row's balance entries for the
        // day.
        values.put("desc", rowId);
        // balancing entries are stored with negated points
        double storedPoints = 0 - points;
        values.put("points", storedPoints);
        Cursor cursor = null;
        // The lower bound is cal's own time, so cal must already be at the start of the day or
        // earlier entries that day are missed; the upper bound is endOfDay(cal).
        try {
            // get all entries for the day which have type key type
            cursor = db.query("pointlog", new String[] {
                    "_id", "points", "remoteid" },
                    "desc=? AND date>=? AND date<=?",
                    new String[] { Long.toString(rowId),
                            Long.toString(cal.getTimeInMillis()),
                            Long.toString(dateUtil.endOfDay(cal).getTimeInMillis()), },
                    null, null,
                    "date ASC");

            // With entries present and points 3.5 the value to store is -3.5: if the oldest entry
            // already holds -3.5 nothing is written, otherwise that entry is updated and every
            // later one deleted. With points 0 or less, all of the day's entries are deleted.
            if (cursor.moveToFirst()) {
                if (points > 0) {
                    if (cursor.getDouble(1) == storedPoints) {
                        // no changes!
                        return false;
                    }
                    db.update("pointlog", values,
                            "_id=?",
                            new String[] { Long.toString(cursor.getLong(0)) });
                } else {
                    // step before the first entry so all entries get deleted
                    cursor.moveToPrevious();
                }
                // delete the remaining entries
                while (cursor.moveToNext()) {
                    WWDiary.detailLog("wwdiary-db-del");
                    db.delete("pointlog",
                            "_id=?",
                            new String[] { Long.toString(cursor.getLong(0)) });
                    // Entries that came from the server (non-null remoteid) are also recorded in
                    // the deletions table; CONFLICT_IGNORE turns an insert that violates a
                    // constraint into a no-op instead of an error.
                    if (!cursor.isNull(2)) {
                        ContentValues deletion = new ContentValues();
                        deletion.put("tablename", "pointlog");
                        deletion.put("remoteid", cursor.getLong(2));
                        db.insertWithOnConflict("deletions", null, deletion,
                                SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
                // Reached after an update or after deletions, so the result is true even when the
                // loop deleted nothing.
                return true;
            }

            // nothing recorded yet
            if (points > 0) {
                // No entry yet: a positive amount is inserted as a new negated row, while zero or
                // a negative amount leaves the table untouched and falls through to false.
                db.insert("pointlog", null, values);
                return true;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public long getWeeklyPointsRowID() {
        return rtypeutil.getWeeklyPointsRowID();
    }

    @Override
    public long getActivityPointsRowID() {
        return rtypeutil.getActivityPointsRowID();
    }

    @Override
    protected Double getManualPointAllowance() {
        // Null when the allowance preference is unset or Util.DECIMAL_FORMAT cannot parse it;
        // DecimalFormat.parse reads a leading number, so text after it is ignored.
        String pointallowance = prefs.getAsString(R.string.preference_key_pointallowance, null);
        try {
            if (pointallowance != null) {
                return Util.DECIMAL_FORMAT.parse(pointallowance).doubleValue();
            }
        } catch (ParseException ignored) {
            // ignored
        }
        return null;
    }

    @Override
    protected void notifyMissingCalculatorValues() {
        // Showing a toast throws on a thread without a Looper; any exception is swallowed and the
        // message simply not shown.
        try {
            Toast.makeText(
                    context,
                    R.string.dialog_point_allowance_calc_missing_values,
                    Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            // ok don't notify.
        }
    }

    @Override
    public Double getPointAllowance(Calendar cal) {
        try {
            // A NullPointerException from the inherited calculation is taken as missing calculator
            // input: the user is told and null is returned instead of an allowance.
            return super.getPointAllowance(cal);
        } catch (NullPointerException e) {
            notifyMissingCalculatorValues();
            return null;
        }
    }

    @Override
    protected boolean isAllowanceAutoCalc() {
        return prefs.getAsBoolean(R.string.preference_key_autocalc_allowance, true);
    }

    @Override
    protected boolean isAllowanceAutoCalcOld() {
        return prefs.getAsBoolean(R.string.preference_key_autocalc_old, false);
    }

    @Override
    protected Integer getHeight() {
        // -1 is the stored marker for an unset value; this getter and the three below map it to
        // null so callers can tell missing input from a real number.
        int ph = prefs.getAsInteger("dialog.pointallowance.calc.height", -1);

        return ph == -1 ? null : ph;
    }

    @Override
    protected Integer getActivityLevel() {
        int pa = prefs.getAsInteger("dialog.pointallowance.calc.activity", -1);
        return pa == -1 ? null : pa;
    }

    @Override
    protected Integer getAge() {
        int ap = prefs.getAsInteger("dialog.pointallowance.calc.age", -1);
        return ap == -1 ? null : ap;
    }

    @Override
    protected Integer isNursing() {
        int np = prefs.getAsInteger("dialog.pointallowance.calc.nursing", -1);
        return np == -1 ? null : np;
    }

    @Override
    protected Integer getSex() {
        // Index 0 of the sex values array is used for male, index 1 otherwise.
        return getSexArray()[!isMale() ? 1 : 0];
    }

    @Override
    public Float getWeight(Calendar cal) {
        String[] cols = new String[] { "weight" };
        // Takes weight-log rows dated up to the end of cal's day; with no sort order given, the
        // first row the provider returns is used, and null when there is none.
        String[] selectionArgs = new String[] { Long.toString(WWDiary.getInjector().getInstance(IDateUtil.class).endOfDay(cal)
                .getTimeInMillis()) };
        Cursor cursor = context.getContentResolver().query(WeightLogHandler.CONTENT_URI,
                cols, "date <= ?", selectionArgs, null);

        Float weight = null;
        if (cursor.moveToFirst()) {
            weight = cursor.getFloat(0);
        }
        cursor.close();
        return weight;
    }

    @Override
    protected int[] getSexArray() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_sex_values);
    }

    @Override
    protected int[] getWeightArray() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_weight_values);
    }

    @Override
    protected int[] getHeightArray() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_height_values);
    }

    @Override
    protected int[] getActivityArray() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_activity_values);
    }

    @Override
    protected int[] getAgeArray() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_age_values);
    }

    @Override
    protected int[] getNursingArray() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_nursing_values);
    }

    @Override
    protected int[] getMinMaxPoints() {
        return context.getResources().getIntArray(R.array.dialog_pointallowance_calc_min_max_points);
    }

    @Override
    public Float getLastSavedUserWeight() {
        Float weight = prefs.getAsFloat("dialog.pointallowance.calc.weight", -1f);
        // -1 marks a weight never saved; it becomes null.
        return weight == -1 ? null : weight;
    }

    @Override
    protected String getHeightString() {
        return prefs.getAsString(R.string.preference_key_autocalc_new_height, null);
    }

    @Override
    protected String getAgeString() {
        return prefs.getAsString(R.string.preference_key_autocalc_new_age, null);
    }

    @Override
    protected String getSexString() {
        return prefs.getAsString("dialog.pointallowance.calc.sex", null);
    }

    @Override
    protected String getAdjustmentString() {
        // Unlike the height and age strings, a missing adjustment defaults to an empty string
        // rather than null.
        return prefs.getAsString(R.string.preference_key_autocalc_new_adjust, "");
    }

    @Override
    protected void notifyHeightError(String formula, Exception e) {
        // Catching Throwable keeps a failed toast from stopping the logging; the exception and the
        // formula are logged either way. The age and adjust handlers below work the same way.
        try {
            CharSequence text = context.getText(R.string.dpa_height_error);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
            // ok ignore it...
        }
        LOG.log(Level.SEVERE, e.getMessage(), e);
        LOG.info(formula);
    }

    @Override
    protected void notifyAgeError(String formula, Exception e) {

        try {
            CharSequence text = context.getText(R.string.dpa_age_error);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
            // ok ignore it...
        }
        LOG.log(Level.SEVERE, e.getMessage(), e);
        LOG.info(formula);
    }

    @Override
    protected void notifyAdjustError(String formula, Exception e) {
        try {
            CharSequence text = context.getText(R.string.dpa_adjust_error);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
            // ok ignore it...
        }
        LOG.log(Level.SEVERE, e.getMessage(), e);
        LOG.info(formula);
    }

    @Override
    protected void notifyDPAError(Exception e, double weight, double height, int age, boolean male, double adjust) {
        // attempt to send an error report
        Util.sendErrorReport(context, e, weight, height, age, male, adjust);
        // The calculator inputs go into the error report together with the exception, which is
        // also logged.
        LOG.log(Level.SEVERE, e.getMessage(), e);
    }

    @Override
    protected String getDPACalcExpression(boolean male) {
        // The allowance formula comes from a string resource chosen by sex.
        return context.getString(
                male ? R.string.dpa_formula_male
                                : R.string.dpa_formula_female);
    }
}
