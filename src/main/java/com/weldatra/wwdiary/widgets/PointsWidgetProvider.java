/*
 * Builds the home-screen points widget from the current week's item entries. A week-bounded query
 * feeds getRemoteViews, which totals the rows and subtracts the day's food points from the
 * balancer's allowance. It renders the remaining points as a bitmap beside three text totals.
 * onUpdate schedules a PointsWidgetUpdater on the shared worker, which runs the query, builds the
 * views and pushes them to every instance through updateWidgets. getLoader offers the same query
 * to callers that pass their own cursor to getRemoteViews, and the drawn bitmap and its value are
 * kept in static fields for reuse.
 */
package com.weldatra.wwdiary.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.CursorLoader;
import android.widget.RemoteViews;

import com.weldatra.wwdiary.Main;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.pointlog.IPointLogBalancer;
import com.weldatra.wwdiary.pointlog.PointLogViewBundle;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PointsWidgetProvider extends AppWidgetProvider
{
	private static String CLAZZ = "com.weldatra.wwdiary.widgets.PointsWidgetProvider";
	private static Logger LOG;
	static
	{
		LOG = Logger.getLogger(CLAZZ);
	}
	
	/**
	 * Value last drawn into oldimg; both are static and shared by every call of getRemoteViews, so
	 * the bitmap can be sent again instead of redrawn.
	 */
	private static Double oldpoints;
	private static Bitmap oldimg;
	
	public static class PointsWidgetUpdater extends WidgetUpdater
	{
		/**
		 * Day whose points are shown: its week bounds the query, and its own day bounds the food
		 * total.
		 */
		private final Calendar day;
		
		public PointsWidgetUpdater(Context context, Calendar day)
		{
			super(context);
			this.day = day;
		}
		
		@Override
		public void run()
		{
			Cursor cursor = null;
			try
			{
				// The cursor is closed in the finally block whether building or pushing the views
				// succeeds or throws.
				cursor = getCursor(getContext(), day);
				updateWidgets(getContext(), getRemoteViews(getContext(), day, cursor));
			}
			catch(Throwable ex)
			{
				// Any Throwable, errors included, is only logged, so nothing propagates out of the
				// scheduled task.
				LOG.log(Level.SEVERE, ex.getMessage(), ex);
			}
			finally
			{
				if(cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
	}
	
	/**
	 * Builds a loader for the same query as getCursor: item entries dated from the start to the
	 * end of day's week, oldest first, with the columns that getRemoteViews reads by index.
	 */
	public static CursorLoader getLoader(Context context, Calendar day)
	{
		IDateUtil dateUtil = WWDiary.getInjector().getInstance(IDateUtil.class);
		CursorLoader cursorLoader = new CursorLoader(context);
		cursorLoader.setUri(ItemEntriesHandler.CONTENT_URI);
		cursorLoader.setProjection(Constants.Projections.WEEKLY_TOTAL_WIDGET_SCAN);
		cursorLoader.setSelection(PointLogViewBundle.WHERE);
		cursorLoader.setSelectionArgs(new String[]{Long.toString(dateUtil.beginningOfWeek(day).getTimeInMillis()), Long.toString(dateUtil.endOfWeek(day).getTimeInMillis())});
		cursorLoader.setSortOrder("date ASC");
		return cursorLoader;
	}
	
	private static Cursor getCursor(Context context, Calendar day)
	{
		IDateUtil dateUtil = WWDiary.getInjector().getInstance(IDateUtil.class);
		// Runs the query synchronously on the calling thread, with the week's start and end in
		// milliseconds as the two selection arguments.
		return context.getContentResolver().query(ItemEntriesHandler.CONTENT_URI, Constants.Projections.WEEKLY_TOTAL_WIDGET_SCAN, PointLogViewBundle.WHERE, new String[]{Long.toString(dateUtil.beginningOfWeek(day).getTimeInMillis()), Long.toString(dateUtil.endOfWeek(day).getTimeInMillis())}, "date ASC");
	}
	
	/**
	 * Expects the columns in the order id, row type, points, date, and walks every row once to
	 * build four totals before drawing.
	 */
	public static RemoteViews getRemoteViews(Context context, Calendar day, Cursor cursor)
	{
		IRowTypeUtil rowTypeUtil = WWDiary.getInjector().getInstance(IRowTypeUtil.class);
		IDateUtil dateUtil = WWDiary.getInjector().getInstance(IDateUtil.class);
		long activityPointsRowID = rowTypeUtil.getActivityPointsRowID();
		long weeklyPointsRowID = rowTypeUtil.getWeeklyPointsRowID();
		double dayFoodPoints = 0;
		double weeklyUsedPoints = 0;
		double activityEarnedPoints = 0;
		double activityUsedPoints = 0;
		
		// A closed or empty cursor leaves every total at zero.
		if (!cursor.isClosed() && cursor.moveToFirst())
		{
			long endOfDay = dateUtil.endOfDay(day).getTimeInMillis();
			do
			{
				long id = cursor.getLong(0);
				String rowType = cursor.getString(1);
				double points = cursor.getDouble(2);
				long date = cursor.getLong(3);
				
				// Only rows dated from day's own timestamp through the end of that day count
				// toward food points, while the other totals cover the whole queried week.
				if(date >= day.getTimeInMillis() && date <= endOfDay)
				{
					if("2".equals(rowType))
					{
						dayFoodPoints = dayFoodPoints + points;
					}
				}
				
				if("1".equals(rowType))
				{
					activityEarnedPoints = activityEarnedPoints + points;
				}

				// Rows with the two special row ids hold used points with the opposite sign, so
				// they are subtracted; a row of -3 adds 3 to the used total.
				if(id == activityPointsRowID)
				{
					activityUsedPoints = activityUsedPoints - points;
				}
				else if(id == weeklyPointsRowID)
				{
					weeklyUsedPoints = weeklyUsedPoints - points;
				}
			}
			while (cursor.moveToNext());
		}
		
		IPointLogBalancer pointLogBalancer = WWDiary.getInjector().getInstance(IPointLogBalancer.class);
		Double points = pointLogBalancer.getPointAllowance(day);
		// The day's food points come off the allowance. A null allowance stays null and is
		// passed on unchanged.
		if(points != null)
		{
			points = points - dayFoodPoints;
		}
		
		// Redraws when no bitmap or value is cached or when the check finds a different value;
		// otherwise the previous bitmap is reused.
		if(oldpoints == null || oldimg == null || oldpoints != points)
		{
			oldpoints = points;
			Resources res = context.getResources();
			int pointsWidth = (int)res.getDimension(R.dimen.points_widget_width);
			int pointsHeight = (int)res.getDimension(R.dimen.points_widget_counter_height);
			int xPos = pointsWidth/2;
			// Baseline sits at 85% of the counter height and the text is 95% of it, so a 100 px
			// counter gets 95 px text on a baseline at 85 px, horizontally at half the width.
			int yPos = (int) ((pointsHeight) * 0.85);
			oldimg = Bitmap.createBitmap(pointsWidth, pointsHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(oldimg);
			
			// The paint object is shared through WWDiary, so setting its colour and size and
			// drawing happen together under its lock.
			synchronized (WWDiary.PAINT)
			{
				WWDiary.PAINT.setColor(Util.getPointsLeftColor(context, points));
				WWDiary.PAINT.setTextSize(pointsHeight*0.95f);
				canvas.drawText(Util.getPointsDisplay(points), xPos, yPos, WWDiary.PAINT);
			}
		}
		
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.points_widget);
		view.setTextViewText(R.id.used_activity_points, Util.DECIMAL_FORMAT.format(activityUsedPoints));
		view.setTextViewText(R.id.earned_activity_points, Util.DECIMAL_FORMAT.format(activityEarnedPoints));
		view.setTextViewText(R.id.used_weekly_points, Util.DECIMAL_FORMAT.format(weeklyUsedPoints));
		// Total weekly allowance comes from Util, not from the cursor.
		view.setTextViewText(R.id.total_weekly_points, Util.getWeeklyPointAllowance(context));
		view.setImageViewBitmap(R.id.PointImage, oldimg);
		
		Intent click = new Intent(context, Main.class);
		click.setAction("android.intent.action.MAIN");
		// Tapping anywhere on the widget layout opens Main.
		view.setOnClickPendingIntent(R.id.PointsWidgetLayout, PendingIntent.getActivity(context, 0, click, 0));
		return view;
	}
	
	public static void updateWidgets(Context context, RemoteViews views)
	{
		// Updates every instance of this provider at once, not only the ids passed to onUpdate.
		ComponentName appWidget = new ComponentName(context, PointsWidgetProvider.class);
		AppWidgetManager.getInstance(context).updateAppWidget(appWidget, views);
		LOG.info("Updated points widget.");
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// The work runs off the calling thread on WidgetUpdater's executor, for today's date.
		WidgetUpdater.schedule(new PointsWidgetUpdater(context, WWDiary.getInjector().getInstance(IDateUtil.class).today()));
	}
}
