/*
 * Writes item descriptions and point log entries to content providers, turning each object into
 * ContentValues with fixed column names. getDescriptionId inserts a description row on the calling
 * thread and returns its parsed id. Updates and inserts of log entries run on a shared cached
 * thread pool and return Futures. An entry's values include its description id, so writing an
 * entry can first trigger a description insert through PointLogEntry.getDescriptionId.
 */
package com.weldatra.wwdiary.pointlog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.providers.QueryHandler;
import com.weldatra.wwdiary.util.Util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class PointLogManager implements IPointLogManager {

    /**
     * Shared by all instances. The cached pool creates threads as needed, so submitted writes may
     * run concurrently and finish in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Uri uri = PointLogHandler.CONTENT_URI;

    private final Context context;

    @Inject
    public PointLogManager(Context context) {
        this.context = context;
    }

    @Override
    public Long getDescriptionId(ItemDescription idesc) {
        // A null description throws immediately instead of reaching the provider.
        if (null == idesc) {
            throw new NullPointerException();
        }
        final ContentResolver cr = context.getContentResolver();
        // The new id is read from the URI the descriptions provider returns for the insert.
        final Uri result = cr.insert(DescriptionsHandler.CONTENT_URI, getContentValues(idesc));
        return QueryHandler.parseId(result);
    }

    @Override
    public Future<Integer> updatePointLogEntry(final long logId, final PointLogEntry content) {
        // The update runs off the calling thread. The Future yields the provider's count of
        // updated rows, and any exception surfaces from Future.get.
        return EXECUTOR.submit(
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        final ContentResolver cr = context.getContentResolver();
                        return cr.update(ContentUris.withAppendedId(uri, logId), getContentValues(content), null, null);
                    }
                });
    }

    @Override
    public Future<Long> insertPointLogEntry(final PointLogEntry content) {
        return EXECUTOR.submit(
                new Callable<Long>() {
                    @Override
                    public Long call() throws Exception {
                        final ContentResolver cr = context.getContentResolver();
                        // getContentValues runs on the worker thread, so a description id not yet
                        // cached on the entry is fetched and inserted there too.
                        final Uri result = cr.insert(uri, getContentValues(content));
                        // ContentUris.parseId reads the last path segment of the returned URI as
                        // the new row's id.
                        return ContentUris.parseId(result);
                    }
                });
    }

    private ContentValues getContentValues(final ItemDescription idesc) {

        ContentValues cv = new ContentValues();
        Util.putSafeNullableValue(cv, "desc", idesc.getDescription());
        Util.putSafeNullableValue(cv, "type", idesc.getType());
        // Numeric fields are passed with Float.class. The description text, type, barcode and code
        // type use the overload without a class.
        Util.putSafeNullableValue(cv, "pps", Float.class, idesc.getPoints());
        Util.putSafeNullableValue(cv, "cal", Float.class, idesc.getCalories());
        Util.putSafeNullableValue(cv, "carbs", Float.class, idesc.getCarbs());
        Util.putSafeNullableValue(cv, "fat", Float.class, idesc.getFat());
        Util.putSafeNullableValue(cv, "satfat", Float.class, idesc.getSatfat());
        Util.putSafeNullableValue(cv, "sugar", Float.class, idesc.getSugar());
        Util.putSafeNullableValue(cv, "fiber", Float.class, idesc.getFiber());
        Util.putSafeNullableValue(cv, "protein", Float.class, idesc.getProtein());
        Util.putSafeNullableValue(cv, "waterps", Float.class, idesc.getWaterps());
        Util.putSafeNullableValue(cv, "veggieps", Float.class, idesc.getVeggieps());
        Util.putSafeNullableValue(cv, "dairyps", Float.class, idesc.getDairyps());
        Util.putSafeNullableValue(cv, "oilps", Float.class, idesc.getOilps());
        Util.putSafeNullableValue(cv, "code", idesc.getBarcode());
        Util.putSafeNullableValue(cv, "codetype", idesc.getCodetype());

        return cv;
    }

    private ContentValues getContentValues(final PointLogEntry logEntry) {
        ContentValues values = new ContentValues();
        // May insert the description on first use. A null Long is stored as a null desc value.
        values.put("desc", logEntry.getDescriptionId());
        // add values
        Util.putSafeNullableValue(values, "points", Float.class, logEntry.getPoints());
        Util.putSafeNullableValue(values, "water", Float.class, logEntry.getWater());
        Util.putSafeNullableValue(values, "veggie", Float.class, logEntry.getVeggie());
        Util.putSafeNullableValue(values, "dairy", Float.class, logEntry.getDairy());
        Util.putSafeNullableValue(values, "oil", Float.class, logEntry.getOil());
        Util.putSafeNullableValue(values, "serv", Float.class, logEntry.getServings());

        // Stored as a long via longValue, which drops any fraction. An entry without a date omits
        // the column.
        if (logEntry.getDate() != null) {
            values.put("date", logEntry.getDate().longValue());
        }

        return values;
    }

}
