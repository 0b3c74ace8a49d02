/*
 * Drives the weight log screen and the weigh-in screen under Robolectric against the app's content
 * provider and preference service, then checks the stored rows, preferences and shown text.
 * Helpers insert weigh-ins at 7:30 on given days, set the goal start preferences, open the log and
 * poll the main looper until its list shows the expected number of rows. Context menu items are
 * picked by index, and activities the log starts are read back as intents and built by hand, so
 * each test drives one screen at a time. The last test checks unit formatting and parsing without
 * any screen.
 */
package com.weldatra.wwdiary.weightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.DPACalculatorActivity;
import com.weldatra.wwdiary.LogWeightActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefs.Preferences;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.Util;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WeightLogTest extends AppTestCase {

	/**
	 * The application context; its content resolver reaches the weight log provider directly,
	 * without any screen.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Looks the preference service up through the app's injector on each call, so every helper and
	 * test reads and writes the same stored values.
	 */
	static IPreferenceService prefs() {
		return WWDiary.getInjector().getInstance(IPreferenceService.class);
	}

	/** 7:30 on the given day of January 2026. */
	static long day(int d) {
		// clear() zeroes seconds and milliseconds too, so day(d) gives the same instant on every
		// call; without it the current seconds would leak into stored dates and the equality
		// checks on dates would fail.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2026, Calendar.JANUARY, d, 7, 30);
		return c.getTimeInMillis();
	}

	/**
	 * Inserts one row in pounds at 7:30 on day d and returns the new row id parsed from the URI
	 * the provider answers.
	 */
	private long weigh(int d, double lbs) {
		ContentValues v = new ContentValues();
		v.put("date", day(d));
		v.put("weight", lbs);
		return ContentUris.parseId(ctx.getContentResolver().insert(WeightLogHandler.CONTENT_URI, v));
	}

	/**
	 * Sets the goal start as the log reads it: the date as a millisecond string and the weight as
	 * text, so later rows are measured against it.
	 */
	private static void goal(int d, String lbs) {
		prefs().set("weightlog.goalstartdate", Long.toString(day(d)));
		prefs().set("weightlog.goalstartweight", lbs);
	}

	/**
	 * Idles the main looper and sleeps 10 ms per round, up to 1000 rounds or about ten seconds,
	 * stopping as soon as the condition holds; a condition that never holds fails the assertion
	 * after the loop.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private ActivityController<WeightLogActivity> screen;
	private WeightLogActivity log;
	private ListView list;

	/**
	 * setup() runs create, start and resume, then this waits until the list has laid out the given
	 * number of rows; rows is 0 for an empty log.
	 */
	private void openLog(int rows) throws InterruptedException {
		screen = Robolectric.buildActivity(WeightLogActivity.class).setup();
		log = screen.get();
		list = log.findViewById(R.id.weight_log_list);
		waitFor(() -> list.getChildCount() == rows);
	}

	/** Long-presses a row and picks the context menu item at index. */
	private void contextMenu(int row, int index) {
		// Opens the menu on the row's view, which the shadow shows as an AlertDialog; in these
		// tests index 0 edits, 1 deletes, 2 marks the goal start and 3 shares.
		log.openContextMenu(list.getChildAt(row));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
	}

	private Intent nextStarted() {
		// Each call takes the next queued intent the log started, so two calls return two
		// different starts.
		return shadowOf(log).getNextStartedActivity();
	}

	private Cursor rows() {
		// Reads the provider directly, newest date first, so index 0 is the latest weigh-in.
		return ctx.getContentResolver().query(WeightLogHandler.CONTENT_URI, new String[] {"_id", "date", "weight"}, null, null, "date DESC");
	}

	private String text(int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void logShowsWeighInsNewestFirstWithProgressAfterGoalStart() throws Exception {
		weigh(1, 210);
		weigh(5, 200);
		weigh(8, 206);
		weigh(12, 190);
		goal(5, "200.0");
		openLog(4);
		// With the goal at day 5 and 200 lb, day 12's 190 lb shows -10, which is 5% of 200; day
		// 8's 206 lb shows +6, 3% of 200.
		assertEquals("Mon, Jan 12", text(0, R.id.weight_log_entry_date));
		assertEquals("190 lb", text(0, R.id.weight_log_entry_weight));
		assertEquals("-10(5%)", text(0, R.id.weight_log_entry_change));
		assertEquals("+6(3%)", text(1, R.id.weight_log_entry_change));
		assertEquals("200 lb", text(2, R.id.weight_log_entry_weight));
		// The goal start row itself and the older day 1 row carry no change view at all.
		assertNull(list.getChildAt(2).findViewById(R.id.weight_log_entry_change));
		assertEquals("210 lb", text(3, R.id.weight_log_entry_weight));
		assertNull(list.getChildAt(3).findViewById(R.id.weight_log_entry_change));

		// The options menu's preferences item starts the Preferences screen.
		shadowOf(log).clickMenuItem(R.id.menu_main_preferences);
		assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void weighInMenuStoresPoundsForTheChosenDay() throws Exception {
		// With kilograms as the unit, the 72.5 typed below is read as kilograms.
		prefs().set(ctx.getString(R.string.preference_key_default_weight_unit), "kg");
		openLog(0);
		shadowOf(log).clickMenuItem(R.id.menu_weight_weighin);
		// The weigh-in screen is built from the intent the menu item started, as the system would
		// build it.
		LogWeightActivity weighIn = Robolectric.buildActivity(LogWeightActivity.class, nextStarted()).setup().get();
		((DatePicker) weighIn.findViewById(R.id.weighin_date)).updateDate(2026, Calendar.JANUARY, 3);
		((EditText) weighIn.findViewById(R.id.weight_field)).setText("72.5");
		weighIn.findViewById(R.id.item_ok).performClick();

		assertTrue(weighIn.isFinishing());
		Cursor c = rows();
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		// 72.5 kg times 2.20462262 gives 159.835 lb, stored at midnight of the picked day, which
		// is day(3) less 7 h 30 min.
		assertEquals(day(3) - 7 * 3600000L - 30 * 60000L, c.getLong(1));
		assertEquals(159.835, c.getDouble(2), 0.001);
		// Polls until the weight preference is set, then checks it holds the same pounds as the
		// row.
		waitFor(() -> prefs().getAsFloat("dialog.pointallowance.calc.weight", -1f) > 0);
		assertEquals(159.835, prefs().getAsFloat("dialog.pointallowance.calc.weight", -1f), 0.001);
	}

	@Test
	public void weighInKeepsScreenOpenOnBlankOrBadWeight() {
		// Built with no intent, so it starts as a new weigh-in.
		LogWeightActivity weighIn = Robolectric.buildActivity(LogWeightActivity.class).setup().get();
		EditText field = weighIn.findViewById(R.id.weight_field);
		// An empty field shows the blank warning and unparsable text shows the error one; neither
		// finishes the screen nor stores a row.
		weighIn.findViewById(R.id.item_ok).performClick();
		assertEquals(ctx.getString(R.string.dpa_weight_blank), ShadowToast.getTextOfLatestToast());
		field.setText("72 zz");
		weighIn.findViewById(R.id.item_ok).performClick();
		assertEquals(ctx.getString(R.string.dpa_weight_error), ShadowToast.getTextOfLatestToast());
		assertFalse(weighIn.isFinishing());
		assertEquals(0, rows().getCount());
	}

	@Test
	public void editOfGoalStartRewritesRowAndGoal() throws Exception {
		weigh(1, 210);
		long id = weigh(5, 200);
		goal(5, "200.0");
		openLog(2);
		// Index 0 on row 0, the newest row at day 5, opens the editor with that row's weight
		// filled in.
		contextMenu(0, 0);
		LogWeightActivity edit = Robolectric.buildActivity(LogWeightActivity.class, nextStarted()).setup().get();
		EditText field = edit.findViewById(R.id.weight_field);
		assertEquals("200 lb", field.getText().toString());
		((DatePicker) edit.findViewById(R.id.weighin_date)).updateDate(2026, Calendar.JANUARY, 6);
		field.setText("196 lb");
		edit.findViewById(R.id.item_ok).performClick();

		Cursor c = rows();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The same row id is updated rather than a new row added; the moved date keeps the row's
		// 7:30 time, and since the row was the goal start, both goal preferences follow it, and a
		// weight typed with its unit is accepted.
		assertEquals(id, c.getLong(0));
		assertEquals(day(6), c.getLong(1));
		assertEquals(196, c.getDouble(2), 0.001);
		assertEquals(day(6), prefs().getAsLong("weightlog.goalstartdate", -1));
		assertEquals(196, prefs().getAsFloat("weightlog.goalstartweight", 0), 0.001);
	}

	@Test
	public void deleteOfGoalStartDropsGoalAndFallsBackToLastWeight() throws Exception {
		weigh(1, 210);
		weigh(5, 200);
		goal(5, "200.0");
		prefs().set("dialog.pointallowance.calc.weight", "200.0");
		openLog(2);
		// Deleting row 0, the goal start, clears both goal preferences and sets the weight
		// preference to the one row left, 210 lb.
		contextMenu(0, 1);

		Cursor c = rows();
		assertEquals(1, c.getCount());
		assertEquals(-1, prefs().getAsLong("weightlog.goalstartdate", -1));
		assertEquals(0, prefs().getAsFloat("weightlog.goalstartweight", 0), 0);
		waitFor(() -> prefs().getAsFloat("dialog.pointallowance.calc.weight", -1f) == 210f);
		waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void markAsGoalStartTurnsLaterRowsIntoProgress() throws Exception {
		weigh(1, 210);
		weigh(5, 200);
		openLog(2);
		// Without a goal start no row shows a change.
		assertNull(list.getChildAt(0).findViewById(R.id.weight_log_entry_change));
		// Marking row 1, day 1 at 210 lb, as goal start makes row 0 show 200 - 210 = -10, which is
		// 4.8% and shows as 5%.
		contextMenu(1, 2);

		assertEquals(day(1), prefs().getAsLong("weightlog.goalstartdate", -1));
		assertEquals(210, prefs().getAsFloat("weightlog.goalstartweight", 0), 0);
		waitFor(() -> list.getChildAt(0).findViewById(R.id.weight_log_entry_change) != null);
		assertEquals("-10(5%)", text(0, R.id.weight_log_entry_change));
	}

	@Test
	public void shareSendsBragTextThroughChooser() throws Exception {
		weigh(1, 210);
		weigh(5, 200);
		goal(1, "210.0");
		openLog(2);
		// Sharing row 0, 200 lb against the 210 lb goal start, sends a chooser wrapping plain text
		// with the 10 lb loss and 5%.
		contextMenu(0, 3);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(ctx.getString(R.string.prompt_brag_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals(ctx.getString(R.string.brag_string, "10 lb", "5%"), send.getStringExtra(Intent.EXTRA_TEXT));
		// The goal start row itself has no change, so its shared text holds only its weight.
		contextMenu(1, 3);
		send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ctx.getString(R.string.brag_string_nodelta, "210 lb"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void logShowsNewUnitOnReturnFromSettings() throws Exception {
		weigh(1, 200);
		openLog(1);
		// Stops the log, switches the unit to kilograms and brings it back, as on return from
		// another screen.
		screen.pause().stop();
		prefs().set(ctx.getString(R.string.preference_key_default_weight_unit), "kg");
		screen.restart().start().resume();
		// the rows stay until the reload brings them again
		assertEquals(1, list.getAdapter().getCount());
		// 200 lb divided by 2.20462262 is 90.72, shown as 90.7 kg.
		waitFor(() -> list.getChildCount() == 1 && text(0, R.id.weight_log_entry_weight).equals("90.7 kg"));
	}

	@Test
	public void weightsInEachUnitReadBackAsTheSamePounds() {
		// The same 200 lb in each unit: 200 / 2.20462262 is 90.7 kg, and 200 lb is 14 st (196 lb)
		// plus 4 lb.
		String[] units = {"kg", "lb", "st"};
		String[] shown = {"90.7 kg", "200 lb", "14 st 4 lb"};
		for (int i = 0; i < units.length; i++) {
			prefs().set(ctx.getString(R.string.preference_key_default_weight_unit), units[i]);
			assertEquals(shown[i], Util.getFormattedWeight(ctx, 200f));
			// evalWeight returns kilograms here, so converting back to pounds must land within
			// 0.05 lb of 200, allowing for the rounding of 90.7 kg.
			assertEquals(200, DPACalculatorActivity.evalWeight(ctx, shown[i]) * 2.20462262, 0.05);
		}
		// in stone, pounds typed without their unit are read as pounds
		assertEquals(200, DPACalculatorActivity.evalWeight(ctx, "14 st 4") * 2.20462262, 0.01);
	}
}
