/*
 * Robolectric tests of the point-allowance settings. They drive the new DPA calculator screen, the
 * old table-based dialog and the manual and weekly edit dialogs through their views. Each test
 * then reads back what was stored through the injected IPreferenceService and the weight log
 * content provider. Worked sums in the comments tie each expected allowance to the values typed.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.weldatra.wwdiary.pointlog.IPointLogBalancer;
import com.weldatra.wwdiary.prefs.PreferencesPointAllowance;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.IDateUtil;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AllowanceTest extends AppTestCase {

	/**
	 * Fetched anew on each call, because AppTestCase drops the injector after each test and the
	 * next Application builds its own.
	 */
	private IPreferenceService prefs() {
		return WWDiary.getInjector().getInstance(IPreferenceService.class);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The weight-log row with the latest date. It asserts that such a row exists, so it fails when
	 * nothing was logged.
	 */
	private float newestWeight() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				WeightLogHandler.CONTENT_URI, new String[] {"weight"}, null, null, "date DESC");
		assertTrue(c.moveToFirst());
		float weight = c.getFloat(0);
		c.close();
		return weight;
	}

	@Test
	public void dpaCalculatorStoresAllowanceAndWeighIn() {
		// with the old method off, the allowance's calculator button opens the DPA calculator
		PreferenceActivity settings = allowanceScreen();
		// With the old-method preference unset, the calculator button starts an activity rather
		// than showing a dialog, so the test takes the started intent and builds that activity
		// from it.
		allowanceRow(settings).findViewById(R.id.preference_pointallowance_calc).performClick();
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(DPACalculatorActivity.class.getName(), started.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(DPACalculatorActivity.class, started).setup().get();
		type(activity, R.id.weight_field, "80 kg");
		type(activity, R.id.dpa_height, "5 ft 11 in");
		type(activity, R.id.dpa_age, "40");
		activity.findViewById(R.id.dpa_male).performClick();
		// The adjustment is added after rounding, as the sum in the next comment shows.
		type(activity, R.id.dpa_adjust, "-2");
		activity.findViewById(R.id.item_ok).performClick();

		// round((66 + 13.7 * 80 + 500 * 1.8034 - 6.8 * 40) / 70) - 2 = 26 - 2
		assertEquals("24", prefs().getAsString(R.string.preference_key_pointallowance, null));
		// The sex is saved under its own key, and the height is saved as the text typed, units
		// included.
		assertEquals("male", prefs().getAsString("dialog.pointallowance.calc.sex", null));
		assertEquals("5 ft 11 in", prefs().getAsString(R.string.preference_key_autocalc_new_height, null));
		// The weight log holds pounds: 80 kg times about 2.2046 gives 176.37.
		assertEquals(176.37f, newestWeight(), 0.01f);
		assertTrue(activity.isFinishing());
	}

	/** Clicks OK and checks the message it shows. */
	private static void okShows(Activity activity, int message) {
		activity.findViewById(R.id.item_ok).performClick();
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each press of OK reports only the first field that is blank or unreadable, in the order
	 * weight, height, age, sex. So the test fills one field at a time and checks the next message.
	 */
	@Test
	public void dpaCalculatorStopsAtTheFirstMissingOrBadValue() {
		Activity activity = Robolectric.buildActivity(DPACalculatorActivity.class).setup().get();
		okShows(activity, R.string.dpa_weight_blank);
		type(activity, R.id.weight_field, "160 lb");
		okShows(activity, R.string.dpa_height_blank);
		// a height needs its units
		type(activity, R.id.dpa_height, "180");
		okShows(activity, R.string.dpa_height_error);
		// and each number its own unit: "5 ft 10" is not 5 ft times 10
		type(activity, R.id.dpa_height, "5 ft 10");
		okShows(activity, R.string.dpa_height_error);
		// A single number with a metric unit is accepted, so the check moves on to the age.
		type(activity, R.id.dpa_height, "1.8 m");
		okShows(activity, R.string.dpa_age_blank);
		type(activity, R.id.dpa_age, "33");
		okShows(activity, R.string.dpa_sex_blank);
		// Since the sex is still missing, the screen stays open and no allowance is saved.
		assertFalse(activity.isFinishing());
		assertNull(prefs().getAsString(R.string.preference_key_pointallowance, null));
	}

	@Test
	public void weightInStoneModeIsReadBackAsShown() {
		Context context = RuntimeEnvironment.getApplication();
		// With the default unit set to stones, the stored weight of 200 is shown as 14 st 4 lb: 14
		// times 14 is 196, plus 4.
		prefs().set(R.string.preference_key_default_weight_unit, "st");
		prefs().set("dialog.pointallowance.calc.weight", "200");
		Activity activity = Robolectric.buildActivity(DPACalculatorActivity.class).setup().get();
		String shown = ((EditText) activity.findViewById(R.id.weight_field)).getText().toString();
		assertEquals("14 st 4 lb", shown);
		// Reading the shown text back gives 200 lb times 0.45359237, which is 90.718474 kg.
		assertEquals(90.718474, DPACalculatorActivity.evalWeight(context, shown), 1e-6);
		// a bare remainder is read in pounds
		assertEquals(90.718474, DPACalculatorActivity.evalWeight(context, "14 st 4"), 1e-6);
	}

	private PreferenceActivity allowanceScreen() {
		return Robolectric.buildActivity(PreferencesPointAllowance.class).setup().get();
	}

	/** The allowance preference's row, bound as its list shows it. */
	private View allowanceRow(PreferenceActivity activity) {
		// getView binds a new row for the preference, so its buttons can be clicked without the
		// list laying it out.
		return activity.findPreference(activity.getString(R.string.preference_key_pointallowance))
				.getView(null, activity.getListView());
	}

	@Test
	public void oldCalculatorDialogStoresTheTableAllowance() {
		// With the old method on, the same button opens a dialog instead of starting the DPA
		// screen.
		prefs().set(R.string.preference_key_autocalc_old, "true");
		allowanceRow(allowanceScreen()).findViewById(R.id.preference_pointallowance_calc).performClick();
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.weight_field)).setText("185 lb");
		dialog.findViewById(R.id.dialog_pointallowance_calc_sex_female).performClick();
		((Spinner) dialog.findViewById(R.id.dialog_pointallowance_calc_nursing)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.dialog_pointallowance_calc_age)).setSelection(1);
		((Spinner) dialog.findViewById(R.id.dialog_pointallowance_calc_height)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.dialog_pointallowance_calc_activity)).setSelection(3);
		dialog.findViewById(R.id.item_ok).performClick();

		// floor(185 / 10) + female 2 + age 3 + height 2 + activity 6 + nursing 10
		assertEquals("41", prefs().getAsString(R.string.preference_key_pointallowance, null));
		// The nursing choice is stored as the spinner's index, not as its points.
		assertEquals(2, prefs().getAsInteger("dialog.pointallowance.calc.nursing", -1));
		assertEquals("female", prefs().getAsString("dialog.pointallowance.calc.sex", null));
		// A successful OK also closes the dialog.
		assertFalse(dialog.isShowing());
	}

	/**
	 * Sets the sex and one index for all four table keys, logs a weight for today and asks the
	 * balancer for that day's allowance. This tests the calculation without any dialog.
	 */
	private Double oldAllowance(String sex, int index, float lbs) {
		prefs().set("dialog.pointallowance.calc.sex", sex);
		for (String key : new String[] {"nursing", "age", "height", "activity"}) {
			prefs().set("dialog.pointallowance.calc." + key, Integer.toString(index));
		}
		Calendar today = WWDiary.getInjector().getInstance(IDateUtil.class).today();
		ContentValues row = new ContentValues();
		row.put("date", today.getTimeInMillis());
		row.put("weight", lbs);
		RuntimeEnvironment.getApplication().getContentResolver().insert(WeightLogHandler.CONTENT_URI, row);
		return WWDiary.getInjector().getInstance(IPointLogBalancer.class).getAllowanceAutoCalcOld(today);
	}

	@Test
	public void oldMethodClampsToTheTableLimits() {
		// an index past a table's end takes its last entry: 30 + 2 + 0 + 2 + 6 + 10 = 50
		assertEquals(44.0, oldAllowance("female", 9, 300f), 0);
		// 5 + 8 + 4 + 0 + 0 + 0 = 17
		assertEquals(18.0, oldAllowance("male", 0, 50f), 0);
	}

	@Test
	public void manualAndWeeklyAllowanceAreStoredAsTyped() {
		PreferenceActivity activity = allowanceScreen();
		// The edit button opens a dialog with a text field. The value typed is saved as a string,
		// so "30.5" keeps its decimal.
		allowanceRow(activity).findViewById(R.id.preference_pointallowance_edit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dailog_pointallowance_edit_value)).setText("30.5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets work that the button posted to the main looper run before the preference is read.
		ShadowLooper.idleMainLooper();
		assertEquals("30.5", prefs().getAsString(R.string.preference_key_pointallowance, null));

		ListView list = activity.getListView();
		android.widget.ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		// The weekly preference has no button of its own, so the loop finds its position in the
		// screen's root adapter and clicks that list item.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(activity.getString(R.string.preference_key_weekly_point_allowance))) {
				list.performItemClick(null, i, i);
			}
		}
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText weekly = (EditText) dialog.findViewById(R.id.dailog_weeklypointallowance_edit_value);
		// Before any change, the weekly dialog shows the value it currently holds.
		assertEquals("49", weekly.getText().toString());
		weekly.setText("52");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("52", prefs().getAsString(R.string.preference_key_weekly_point_allowance, null));
	}
}
