/*
 * Base activity that injects its dependencies on creation and, when launched as the main entry
 * point, restarts two cursor loaders whose results redraw the points and weight-loss home-screen
 * widgets. onCreateLoader records today's date for the points query, and onLoadFinished reuses it
 * when building that widget. Runnables handed to queueForResume wait until the next onResume.
 */
package com.weldatra.wwdiary;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.RemoteViews;

import com.weldatra.wwdiary.actionbar.ActionBarFragmentActivity;
import com.weldatra.wwdiary.util.IDateUtil;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;
import com.weldatra.wwdiary.widgets.PointsWidgetProvider;
import com.weldatra.wwdiary.widgets.WeightlossWidgetProvider;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;

public class BaseWWDiaryActivity extends ActionBarFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  private List<Runnable> queue;
  @Inject protected IDateUtil dateUtil;
  @Inject protected IDatabaseUtil dbutil;

  /**
   * Date the points query was built for; set in onCreateLoader and read again in onLoadFinished so
   * the widget shows the same day the query used.
   */
  private Calendar today;
  protected static final int LOADER_ID_POINTWIDGET = 1000;
  protected static final int LOADER_ID_WEIGHTWIDGET = 1001;

  protected void startLoader(int id) {
    switch (id) {
    case LOADER_ID_POINTWIDGET:
    case LOADER_ID_WEIGHTWIDGET:
      // restartLoader drops any earlier loader with this id, so the widget data is queried afresh;
      // any other id is ignored.
      getSupportLoaderManager().restartLoader(id, null, this);
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Injection must come before the loader starts below, since creating the points loader reads
    // dateUtil.
    WWDiary.getInjector().injectMembers(this);

    //initialize loaders to update widgets
    String action = this.getIntent().getAction();
    if (Intent.ACTION_MAIN.equals(action)) {
      //only update widgets when started as the main entry point
      this.startLoader(LOADER_ID_POINTWIDGET);
      this.startLoader(LOADER_ID_WEIGHTWIDGET);
    }

    // The queue exists only after onCreate, so queueForResume must not be called earlier.
    queue = Lists.newLinkedList();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
    case LOADER_ID_POINTWIDGET:
      today = dateUtil.today();
      return PointsWidgetProvider.getLoader(this, today);
    case LOADER_ID_WEIGHTWIDGET:
      return WeightlossWidgetProvider.getLoader(this);
    default:
      return null;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    switch(loader.getId()) {
    case LOADER_ID_POINTWIDGET:
      //refresh the AppWidget on Points info
      RemoteViews pointsView = PointsWidgetProvider.getRemoteViews(getApplicationContext(), today, c);
      PointsWidgetProvider.updateWidgets(getApplicationContext(), pointsView);
      break;
    case LOADER_ID_WEIGHTWIDGET:
      //refresh the weigh-in graph widget
      RemoteViews weightView = WeightlossWidgetProvider.getRemoteViews(getApplicationContext(), c);
      WeightlossWidgetProvider.updateWidgets(getApplicationContext(), weightView);
      break;
  }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  protected void queueForResume(Runnable run) {
    queue.add(run);
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (Runnable r : queue) {
      r.run();
    }
    // Clearing after the loop makes each queued runnable run once, on the first resume after it
    // was added.
    queue.clear();
  }

}
