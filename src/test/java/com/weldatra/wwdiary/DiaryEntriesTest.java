/*
 * Robolectric tests of the diary's main screen. Each starts Main through DiaryTestCase, acts
 * through menus, list rows and dialogs, and lets background work settle. The results are checked
 * in two places: the point-log rows in the provider, read with rows(), and the text of the page
 * the pager shows. The tests cover day navigation, food and activity entries, the row context
 * menu, suggestions, the activity calculator, entries for past and future days, and how points
 * over the allowance are balanced.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.weldatra.wwdiary.providers.FavoritesHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DiaryEntriesTest extends DiaryTestCase {

	/**
	 * Formats a day counted from now in the date header's pattern. The expected text therefore
	 * assumes the test runs within a single day.
	 */
	private static String header(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysFromToday);
		return DateFormat.format("EEEE - MMM dd, yyyy", day).toString();
	}

	@Test
	public void daysChangeBySwipeDatePickerAndLongPress() {
		Main main = startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.point_log_pager);
		// Going one item back in the pager moves to yesterday. endScroll finishes the smooth
		// scroll so that the current page is the new day.
		pager.setCurrentItem(pager.getCurrentItem() - 1);
		endScroll(main);
		assertEquals(header(-1), text(currentPage(main), R.id.date_header));

		currentPage(main).findViewById(R.id.date_header).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -10);
		// The picker is set to ten days ago; its positive button moves the pager to that day.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		endScroll(main);
		assertEquals(header(-10), text(currentPage(main), R.id.date_header));

		// A long press on the header jumps back to today.
		currentPage(main).findViewById(R.id.date_header).performLongClick();
		endScroll(main);
		assertEquals(header(0), text(currentPage(main), R.id.date_header));
	}

	@Test
	public void foodEntryIsStoredAndShownWithTheDaysTotals() {
		Main main = startMain();
		ItemEntryActivity entry = openEntry(main, R.id.menu_main_enter_food);
		assertEquals("Food entry", entry.getTitle());
		// the slider counts half servings: 3 is one and a half
		SeekBar slider = (SeekBar) entry.findViewById(R.id.item_servings_silder);
		// The listener is called directly, as a drag would call it.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 3, true);
		((RatingBar) entry.findViewById(R.id.water_value)).setRating(1);
		// Clearing the ratings resets the water rating set just before, so the water total shows
		// 0.
		entry.findViewById(R.id.clearRatings).performClick();
		((RatingBar) entry.findViewById(R.id.veggie_value)).setRating(2);
		enter(entry, "Apple", "2");
		assertEquals("1.5", text(entry, R.id.item_servings));
		// 2 points times 1.5 servings gives the total of 3, and that is the value stored in the
		// row.
		assertEquals("Total: 3 points", text(entry, R.id.totalValue));
		assertTrue(entry.isFinishing());
		assertEquals(Arrays.asList("Apple 3 1.5"), rows());

		View row = pointList(main).getChildAt(0);
		assertEquals("Apple x 1.5", text(row, R.id.point_log_entry_description));
		assertEquals("3", text(row, R.id.point_log_entry_value));
		assertEquals("0/6", text(main, R.id.water_total));
		assertEquals("3/5", text(main, R.id.veggie_total));
	}

	@Test
	public void activityEntryShowsAsEarnedActivityPoints() {
		Main main = startMain();
		ItemEntryActivity entry = openEntry(main, R.id.menu_main_activity_points);
		assertEquals("Activity entry", entry.getTitle());
		// Activity entries hide the servings field, so the stored servings stay at 1.
		assertEquals(View.GONE, entry.findViewById(R.id.item_servings).getVisibility());
		enter(entry, "Walk", "3");
		View row = pointList(main).getChildAt(0);
		assertEquals("Walk", text(row, R.id.activity_log_entry_value));
		assertEquals("3", text(row, R.id.activity_log_entry_left_points));
		// Earned activity points add the entry's 3 points; used activity and weekly points stay at
		// 0 until food goes over the allowance.
		assertEquals("3", text(main, R.id.earned_activity_points));
		assertEquals("0", text(main, R.id.used_activity_points));
		assertEquals("0", text(main, R.id.used_weekly_points));
	}

	@Test
	public void rowContextMenuEditsAddsToFavoritesAndDeletes() {
		Main main = startMain();
		enter(openEntry(main, R.id.menu_main_enter_food), "Apple", "2");

		contextItem(main, R.id.menu_options_pointslog_edit, pointList(main), 0);
		ItemEntryActivity edit = entryFrom(main);
		assertEquals("Apple", text(edit, R.id.item));
		// Editing replaces the row instead of adding one, and the servings stay at 1 because the
		// slider was not touched.
		enter(edit, "Apple", "4");
		assertEquals(Arrays.asList("Apple 4 1"), rows());

		contextItem(main, R.id.menu_options_pointslog_addfavorite, pointList(main), 0);
		assertEquals(1, count(FavoritesHandler.CONTENT_URI));
		// After the row is added to the favorites, its star icon is visible.
		assertEquals(View.VISIBLE, pointList(main).getChildAt(0).findViewById(R.id.favorite_img).getVisibility());

		contextItem(main, R.id.menu_options_pointslog_delete, pointList(main), 0);
		// After the delete, the provider has no rows left and the list has no child views.
		assertEquals(Arrays.asList(), rows());
		assertEquals(0, pointList(main).getChildCount());
	}

	@Test
	public void earlierEntriesAreSuggestedAndFillTheFields() {
		Main main = startMain();
		enter(openEntry(main, R.id.menu_main_enter_food), "Apple pie", "7");
		ItemEntryActivity entry = openEntry(main, R.id.menu_main_enter_food);
		// the list the field drops down: the adapter's query, its rows, and the pick
		CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) entry.findViewById(R.id.item)).getAdapter();
		// The query runs directly on the test thread, and settle() lets the adapter's results
		// arrive. The filter "pie" finds the one earlier entry.
		suggestions.runQueryOnBackgroundThread("pie");
		settle();
		assertEquals(1, suggestions.getCount());
		View row = suggestions.getView(0, null, null);
		assertEquals("Apple pie", text(row, R.id.point_log_entry_description));
		((AutoCompleteTextView) entry.findViewById(R.id.item)).getOnItemClickListener().onItemClick(null, row, 0, suggestions.getItemId(0));
		assertEquals("Apple pie", text(entry, R.id.item));
		// Picking a suggestion fills both the description and the points that were stored with it.
		assertEquals("7", text(entry, R.id.item_value));
	}

	@Test
	public void activityCalculatorFillsThePointsAndLogsTheWeight() {
		Main main = startMain();
		ItemEntryActivity entry = openEntry(main, R.id.menu_main_activity_points);
		entry.findViewById(R.id.item_calc).performClick();
		AlertDialog calc = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) calc.findViewById(R.id.dialog_activity_point_calc_intensity_val)).setSelection(1);
		((EditText) calc.findViewById(R.id.dialog_activity_point_calc_duration_val)).setText("30");
		((EditText) calc.findViewById(R.id.weight_field)).setText("80 kg");
		calc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// 80 kg for 30 minutes at factor 1.0: round(2.4)
		assertEquals("2", text(entry, R.id.item_value));
		// Using the calculator also writes the weight it was given to the weight log, as one row.
		assertEquals(1, count(WeightLogHandler.CONTENT_URI));

		// the old formula; the weight field starts with the weight logged
		prefs().set(R.string.preference_key_act_calc_old, "true");
		entry.findViewById(R.id.item_calc).performClick();
		calc = ShadowAlertDialog.getLatestAlertDialog();
		// The field is filled from that logged weight, 80 kg shown as 176.4 lb.
		assertEquals("176.4 lb", text(calc.findViewById(R.id.weight_field), R.id.weight_field));
		((Spinner) calc.findViewById(R.id.dialog_activity_point_calc_intensity_val)).setSelection(1);
		((EditText) calc.findViewById(R.id.dialog_activity_point_calc_duration_val)).setText("30");
		calc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("3", text(entry, R.id.item_value));
	}

	@Test
	public void pastAndFutureDaysAskWhichDayAnEntryIsFor() {
		Main main = startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.point_log_pager);
		int today = pager.getCurrentItem();
		// One page after today is a future day. Choosing food there brings up a prompt before any
		// entry screen opens.
		pager.setCurrentItem(today + 1);
		endScroll(main);
		shadowOf(main).clickMenuItem(R.id.menu_main_enter_food);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A future day", shadowOf(prompt).getTitle());
		// The positive button returns the pager to today and then starts the entry screen.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		endScroll(main);
		assertEquals(today, pager.getCurrentItem());
		assertEquals(ItemEntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		pager.setCurrentItem(today - 1);
		endScroll(main);
		shadowOf(main).clickMenuItem(R.id.menu_main_enter_food);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A past day", shadowOf(prompt).getTitle());
		// For a past day, the neutral button keeps that day. The entry is then stored for
		// yesterday and shows on yesterday's page.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		enter(entryFrom(main), "Soup", "4");
		assertEquals("Soup", text(pointList(main).getChildAt(0), R.id.point_log_entry_description));
		assertEquals(header(-1), text(currentPage(main), R.id.date_header));
	}

	@Test
	public void pointsOverTheAllowanceDrawOnActivityThenWeeklyPointsOrAsPreferred() {
		// Auto-calculation is turned off so that the fixed allowance of 20 applies.
		prefs().set(R.string.preference_key_autocalc_allowance, "false");
		prefs().set(R.string.preference_key_pointallowance, "20");
		Main main = startMain();
		enter(openEntry(main, R.id.menu_main_activity_points), "Walk", "3");
		// Food of 25 against an allowance of 20 is 5 over. That overage adds balancing rows with
		// negative points.
		enter(openEntry(main, R.id.menu_main_enter_food), "Pizza", "25");
		settle();
		// 5 over: the 3 activity points earned first, then 2 weekly points
		assertEquals(Arrays.asList("Walk 3 1", "Pizza 25 1", "Weekly points used -2 1", "Activity points used -3 1"), rows());
		assertEquals("3", text(main, R.id.used_activity_points));
		assertEquals("3", text(main, R.id.earned_activity_points));
		assertEquals("2", text(main, R.id.used_weekly_points));
		// The point image's tag holds 0.0 once the day is balanced.
		assertEquals(0.0, (Double) main.findViewById(R.id.PointImage).getTag(), 0);

		// weekly points first: the 6 over come from them alone
		prefs().set(R.string.preference_key_use_points_first, "1");
		enter(openEntry(main, R.id.menu_main_enter_food), "Tea", "1");
		settle();
		// After the preference changes, the earlier balancing rows are gone and only one weekly
		// row remains. So balancing rewrites the day's balancing rows rather than adding to them:
		// 25 + 1 - 20 = 6 over, all taken from weekly points.
		assertEquals(Arrays.asList("Walk 3 1", "Pizza 25 1", "Tea 1 1", "Weekly points used -6 1"), rows());
		assertEquals("0", text(main, R.id.used_activity_points));
		assertEquals("6", text(main, R.id.used_weekly_points));

		// no balancing while the last sync is unfinished
		WWDiary.getInjector().getInstance(IDatabaseUtil.class).setLastSyncUnfinished(true);
		enter(openEntry(main, R.id.menu_main_enter_food), "Cake", "2");
		settle();
		// Cake is stored, but the balancing rows stay as they were, still -6 weekly.
		assertEquals(Arrays.asList("Walk 3 1", "Pizza 25 1", "Tea 1 1", "Weekly points used -6 1", "Cake 2 1"), rows());
	}

	/**
	 * Counts every row a content URI returns. It is used here for the favorites and the weight
	 * log.
	 */
	private static int count(android.net.Uri uri) {
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
