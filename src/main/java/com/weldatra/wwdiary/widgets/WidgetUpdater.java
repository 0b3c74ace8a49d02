/*
 * Base for widget refresh tasks: each keeps the Context it was built with, and schedule runs the
 * tasks one at a time, in submission order, on a single shared background thread.
 */
package com.weldatra.wwdiary.widgets;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class WidgetUpdater implements Runnable
{
	private static final ExecutorService EXECUTOR;
	static
	{
		EXECUTOR = Executors.newSingleThreadExecutor();
	}
	
	private final Context context;
	
	public WidgetUpdater(Context context)
	{
		this.context = context;
	}
	
	protected Context getContext()
	{
		return context;
	}
	
	public static void schedule(WidgetUpdater widgetTask)
	{
		EXECUTOR.execute(widgetTask);
	}
}
