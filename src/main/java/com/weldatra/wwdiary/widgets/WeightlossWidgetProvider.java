/*
 * Shows in a home-screen widget how much weight was lost or gained across the whole weight log.
 * onUpdate queues a WeightWidgetUpdater, which reads every weight row newest first. getRemoteViews
 * compares the newest and earliest entries, and the result is pushed to every widget instance.
 * getLoader offers the same unfiltered query for callers that supply the cursor themselves.
 */
package com.weldatra.wwdiary.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.widget.RemoteViews;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.weightlog.WeightLogActivity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WeightlossWidgetProvider extends AppWidgetProvider
{
	private static String CLAZZ = "com.weldatra.wwdiary.widgets.WeightlossWidgetProvider";
	private static Logger LOG;
	static
	{
		LOG = Logger.getLogger(CLAZZ);
	}
	
	public static class WeightWidgetUpdater extends WidgetUpdater
	{
		public WeightWidgetUpdater(Context context)
		{
			super(context);
		}
		
		@Override
		public void run()
		{
			Cursor cursor = null;
			try
			{
				// The cursor is closed in finally even if building or pushing the views throws,
				// and failures are only logged.
				cursor = getCursor(getContext());
				updateWidgets(getContext(), getRemoteViews(getContext(), cursor));
			}
			catch(Throwable ex)
			{
				LOG.log(Level.SEVERE, ex.getMessage(), ex);
			}
			finally
			{
				if(cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
	}
	
	/**
	 * Selects every weight row with no filter, newest first; getRemoteViews reads the weight from
	 * column 1.
	 */
	public static CursorLoader getLoader(Context context)
	{
		CursorLoader cursorLoader = new CursorLoader(context);
		cursorLoader.setUri(WeightLogHandler.CONTENT_URI);
		cursorLoader.setProjection(Constants.Projections.WEIGHT_LOSS_TOTAL);
		cursorLoader.setSelection(null);
		cursorLoader.setSelectionArgs(null);
		cursorLoader.setSortOrder("date DESC");
		return cursorLoader;
	}
	
	private static Cursor getCursor(Context context)
	{
		return context.getContentResolver().query(WeightLogHandler.CONTENT_URI, Constants.Projections.WEIGHT_LOSS_TOTAL, null, null, "date DESC");
	}
	
	public static RemoteViews getRemoteViews(Context context, Cursor cursor)
	{
		// Rows are sorted newest first, so the last row holds the earliest weight
		float firstWeight = -1.0f;
        // With no rows, both weights stay at -1 and the balance is 0, which is shown as lost; a
        // single row also gives 0.
        if(cursor.moveToFirst())
        {
        	firstWeight = cursor.getFloat(1);
        }
        
        float lastWeight = firstWeight;
        if(cursor.moveToLast())
        {
        	lastWeight = cursor.getFloat(1);
        }
        
        // Earliest minus newest: going from 80 to 78 gives 2, shown as 2 lost, while going from 78
        // to 80 gives -2, flagged as gained and shown as 2 through Math.abs.
        float weightBalance = lastWeight - firstWeight;
        boolean gaining = weightBalance < 0;

		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.weightloss_widget);
		view.setTextViewText(R.id.weightloss_total, Util.getFormattedWeight(context, Math.abs(weightBalance)));
		view.setTextViewText(R.id.weightloss_string, context.getString(R.string.weightloss_widget_string, context.getString(gaining ? R.string.weightloss_widget_gained : R.string.weightloss_widget_lost)));
		
		Intent click = new Intent(context, WeightLogActivity.class);
		click.setAction("android.intent.action.MAIN");
		// Tapping the widget layout opens WeightLogActivity.
		view.setOnClickPendingIntent(R.id.WeightWidgetLayout, PendingIntent.getActivity(context, 0, click, 0));
		return view;
	}
	
	public static void updateWidgets(Context context, RemoteViews views)
	{
		// Replaces the views of all instances of this provider.
		ComponentName appWidget = new ComponentName(context, WeightlossWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(appWidget, views);
		LOG.info("Updated weight widget display.");
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		WidgetUpdater.schedule(new WeightWidgetUpdater(context));
	}
}
