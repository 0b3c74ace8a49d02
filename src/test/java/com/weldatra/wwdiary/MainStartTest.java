/*
 * Tests what Main shows and starts. On a first start it shows today's header, empty checklist
 * totals and the weekly points, and opens the what's-new screen, which a later start does not.
 * Further tests cover the landscape checklist by screen size, the refresh of both home-screen
 * widgets, the main and point-log menus, and the what's-new screen itself. A nested
 * AppWidgetManager shadow lets widget updates made by provider reach the ids bound in the test.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.format.DateFormat;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.weldatra.wwdiary.prefs.Preferences;
import com.weldatra.wwdiary.widgets.PointsWidgetProvider;
import com.weldatra.wwdiary.widgets.WeightlossWidgetProvider;

import java.util.Calendar;

import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class MainStartTest extends DiaryTestCase {

	@Test
	public void launcherOpensTodayWithChecklistAndWhatsNewOnFirstRunOnly() {
		Main main = startMain();
		// The header is compared with today's date in the same format, so the check holds on
		// whatever day it runs.
		assertEquals(DateFormat.format("EEEE - MMM dd, yyyy", Calendar.getInstance()).toString(),
				text(currentPage(main), R.id.date_header));
		assertEquals("0/6", text(main, R.id.water_total));
		assertEquals("0/5", text(main, R.id.veggie_total));
		assertEquals("0/2", text(main, R.id.dairy_total));
		assertEquals("0/2", text(main, R.id.oil_total));
		assertEquals("49", text(main, R.id.total_weekly_points));
		Intent whatsNew = shadowOf(main).getNextStartedActivity();
		assertEquals(WhatsNewActivity.class.getName(), whatsNew.getComponent().getClassName());

		// the next start shows the menu hint instead
		Main again = Robolectric.buildActivity(Main.class, main.getIntent()).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(ShadowToast.showedToast(again.getString(R.string.hint_press_menu_button)));
	}

	@Test
	public void landscapeShowsChecklistOnlyFromSixInches() {
		// The first qualifiers give a small landscape screen, where the checklist is hidden; the
		// second give a large one, where it is shown.
		RuntimeEnvironment.setQualifiers("w480dp-h320dp-land-mdpi");
		assertEquals(View.GONE, startMain().findViewById(R.id.checklist).getVisibility());
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
		assertEquals(View.VISIBLE, startMain().findViewById(R.id.checklist).getVisibility());
	}

	/** Android hands a provider's views to each of its placed widgets; Robolectric does so only by id. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdatingWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every id bound to the provider and passes the views to the id-based
			// overload, which records them per id so getViewFor can read them.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = ProviderUpdatingWidgetManager.class)
	public void launcherStartRefreshesBothWidgets() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		ShadowAppWidgetManager widgets = shadowOf(manager);
		// Ids 1 and 2 are bound to the two providers before Main starts, so the refresh Main
		// triggers has placed widgets to update.
		widgets.bindAppWidgetId(1, new ComponentName(RuntimeEnvironment.getApplication(), PointsWidgetProvider.class));
		widgets.bindAppWidgetId(2, new ComponentName(RuntimeEnvironment.getApplication(), WeightlossWidgetProvider.class));
		startMain();
		assertEquals("49", text(widgets.getViewFor(1), R.id.total_weekly_points));
		assertEquals("0 lb", text(widgets.getViewFor(2), R.id.weightloss_total));
	}

	@Test
	public void menusOpenWhatsNewAndPreferences() {
		Main main = startMain();
		// Drains the what's-new intent from the first start, so the next intents read are those of
		// the menu clicks.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(R.id.menu_main_whats_new);
		assertEquals(WhatsNewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_main_preferences);
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pointLogMenuComesInEitherOrder() {
		Main main = startMain();
		Fragment log = main.getSupportFragmentManager().findFragmentById(R.id.point_log_fragment);
		// A fresh menu is used for each call. The second call, made after "menu_order" is set to
		// true, puts the weight entry first and still gives four items.
		Menu menu = new RoboMenu(main);
		log.onCreateOptionsMenu(menu, main.getMenuInflater());
		assertEquals(R.id.menu_main_enter_food, menu.getItem(0).getItemId());
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("menu_order", true).commit();
		menu = new RoboMenu(main);
		log.onCreateOptionsMenu(menu, main.getMenuInflater());
		assertEquals(R.id.menu_main_weight, menu.getItem(0).getItemId());
		assertEquals(4, menu.size());
	}

	@Test
	public void whatsNewShowsVersionAndNotesOpensPreferencesAndClosesOnOk() {
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		settle();
		assertEquals("Version 1.0", text(whatsNew, R.id.version));
		// The notes are read from the data the web view was last handed through
		// loadDataWithBaseURL.
		String notes = shadowOf((WebView) whatsNew.findViewById(R.id.webkit)).getLastLoadDataWithBaseURL().data;
		assertTrue(notes, notes.contains("WW Diary"));
		shadowOf(whatsNew).clickMenuItem(R.id.menu_main_preferences);
		assertEquals(Preferences.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());
		whatsNew.findViewById(R.id.ok_button).performClick();
		assertTrue(whatsNew.isFinishing());
	}
}
