/*
 * Sends the home screen's widget update broadcast to the points and weight-loss widget providers
 * under Robolectric, then inflates the RemoteViews each one sent to check its text, counter colour
 * and tap target. ShadowWidgets replaces AppWidgetManager.updateAppWidget and keeps the last views
 * per provider class in a static map, which update() clears before each broadcast and reads after
 * the looper and the widget thread have run. The data comes from rows inserted through the content
 * provider and from preferences.
 */
package com.weldatra.wwdiary.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.Main;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.DescriptionsHandler;
import com.weldatra.wwdiary.providers.PointLogHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;
import com.weldatra.wwdiary.weightlog.WeightLogActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Installs ShadowWidgets for every test in the class, so provider updates land in SHOWN instead of
 * the framework.
 */
@Config(shadows = WidgetsTest.ShadowWidgets.class)
public class WidgetsTest extends AppTestCase {

	/** Keeps what each provider last sent to the home screen. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgets extends ShadowAppWidgetManager {
		/**
		 * Static so the shadow instance the framework creates and the test see the same map;
		 * concurrent because updates may arrive on a thread other than the test's.
		 */
		static final Map<String, RemoteViews> SHOWN = new ConcurrentHashMap<>();

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Keyed by provider class name; a later update from the same provider overwrites the
			// earlier one.
			SHOWN.put(provider.getClassName(), views);
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Sends the home screen's update broadcast to a provider and returns the views it shows. */
	private View update(Class<?> provider) throws InterruptedException {
		// Cleared first so views left from an earlier update cannot satisfy this one.
		ShadowWidgets.SHOWN.clear();
		ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(ctx, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
		// Idling delivers the broadcast to the provider; awaitWidgetThread then waits for work it
		// handed off before SHOWN is read.
		shadowOf(Looper.getMainLooper()).idle();
		awaitWidgetThread(ctx);
		// Applying the RemoteViews into a throwaway FrameLayout gives real views to query; if the
		// provider sent nothing, get returns null and the call throws, failing the test.
		return ShadowWidgets.SHOWN.get(provider.getName()).apply(ctx, new FrameLayout(ctx));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String clickTarget(View v, int id) {
		v.findViewById(id).performClick();
		// performClick fires the view's pending intent; the started activity is read from the
		// application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Takes alternating column names and values and stores every value as its toString text; an
	 * odd count throws on the missing value.
	 */
	private long insert(android.net.Uri uri, Object... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			v.put((String) pairs[i], pairs[i + 1].toString());
		}
		return ContentUris.parseId(ctx.getContentResolver().insert(uri, v));
	}

	private static boolean hasColor(Bitmap b, int color) {
		// Scans every pixel for an exact ARGB match and stops at the first one.
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (b.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Native graphics mode makes the counter bitmap hold drawn pixels that hasColor can scan.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pointsWidgetShowsPointsLeftAndWeeklyTotals() throws Exception {
		IPreferenceService prefs = WWDiary.getInjector().getInstance(IPreferenceService.class);
		// Automatic allowance is switched off so the daily allowance is the fixed 29.
		prefs.set(R.string.preference_key_autocalc_allowance, "false");
		prefs.set(R.string.preference_key_pointallowance, "29");
		IRowTypeUtil rows = WWDiary.getInjector().getInstance(IRowTypeUtil.class);
		long now = System.currentTimeMillis();
		long food = insert(DescriptionsHandler.CONTENT_URI, "type", 2, "desc", "Apple");
		long run = insert(DescriptionsHandler.CONTENT_URI, "type", 1, "desc", "Run");
		// Four rows dated now: 5 points for Apple, 3 for Run, and -2 and -4 against the app's
		// activity and weekly points rows.
		insert(PointLogHandler.CONTENT_URI, "desc", food, "points", 5, "date", now);
		insert(PointLogHandler.CONTENT_URI, "desc", run, "points", 3, "date", now);
		insert(PointLogHandler.CONTENT_URI, "desc", rows.getActivityPointsRowID(), "points", -2, "date", now);
		insert(PointLogHandler.CONTENT_URI, "desc", rows.getWeeklyPointsRowID(), "points", -4, "date", now);

		View widget = update(PointsWidgetProvider.class);
		// The -2 and -4 rows show as used counts of 2 and 4, and the 3 earned comes from the Run
		// row.
		assertEquals("2", text(widget, R.id.used_activity_points));
		assertEquals("3", text(widget, R.id.earned_activity_points));
		assertEquals("4", text(widget, R.id.used_weekly_points));
		assertEquals("49", text(widget, R.id.total_weekly_points));
		// 29 less today's food rows (5 - 2 - 4: the used-points rows are food rows too) leaves 30
		Bitmap counter = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.PointImage)).getDrawable()).getBitmap();
		assertTrue(hasColor(counter, Util.getPointsLeftColor(ctx, 30.0)));
		// 24 would be 29 less the Apple row alone; its colour must not show, which proves the
		// used-points rows are counted as well.
		assertFalse(hasColor(counter, Util.getPointsLeftColor(ctx, 24.0)));
		// Tapping the widget opens the main screen.
		assertEquals(Main.class.getName(), clickTarget(widget, R.id.PointsWidgetLayout));
	}

	@Test
	public void weightlossWidgetShowsTotalLostOrGained() throws Exception {
		// An empty log shows a 0 lb loss.
		View widget = update(WeightlossWidgetProvider.class);
		assertEquals("0 lb", text(widget, R.id.weightloss_total));
		assertEquals("Total lost", text(widget, R.id.weightloss_string));
		insert(WeightLogHandler.CONTENT_URI, "date", 1000, "weight", 200);
		insert(WeightLogHandler.CONTENT_URI, "date", 2000, "weight", 190.5);
		widget = update(WeightlossWidgetProvider.class);
		// 200 down to 190.5 shows 9.5 lb lost.
		assertEquals("9.5 lb", text(widget, R.id.weightloss_total));
		assertEquals("Total lost", text(widget, R.id.weightloss_string));
		insert(WeightLogHandler.CONTENT_URI, "date", 3000, "weight", 204);
		widget = update(WeightlossWidgetProvider.class);
		// A later 204 lb is measured against the first row, 200, not the previous 190.5, so it
		// shows 4 lb gained.
		assertEquals("4 lb", text(widget, R.id.weightloss_total));
		assertEquals("Total gained", text(widget, R.id.weightloss_string));
		// Tapping this widget opens the weight log.
		assertEquals(WeightLogActivity.class.getName(), clickTarget(widget, R.id.WeightWidgetLayout));
	}
}
