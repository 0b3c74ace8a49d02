/*
 * Tests the food calculator screen started as an activity. It checks which nutrient fields the
 * screen shows under the built-in formula and under a custom formula set in the preferences, the
 * points it returns, and its clear button. start fills the intent with nutrients, and ok presses
 * OK and returns the result bundle that every result check reads.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.weldatra.wwdiary.prefservice.IPreferenceService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FoodCalculatorTest extends AppTestCase {

	/** Starts the calculator as the entry screen's calculator button does, with boxed nutrients. */
	private Activity start(Float cal, Float fat, Float carbs, Float fiber, Float protein) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoodCalculatorActivity.class);
		intent.putExtra("cal", cal);
		intent.putExtra("carbs", carbs);
		intent.putExtra("fat", fat);
		// Casting null to Float makes Java pick the Serializable overload of putExtra instead of
		// unboxing to float, so a missing nutrient travels as a null extra; satfat and sugar are
		// always sent that way.
		intent.putExtra("satfat", (Float) null);
		intent.putExtra("sugar", (Float) null);
		intent.putExtra("fiber", fiber);
		intent.putExtra("protein", protein);
		return Robolectric.buildActivity(FoodCalculatorActivity.class, intent).setup().get();
	}

	@Test
	public void startedWithoutExtrasItShowsBlankFields() {
		Activity activity = Robolectric.buildActivity(FoodCalculatorActivity.class).setup().get();
		assertEquals("", ((EditText) activity.findViewById(R.id.food_calculator_fat_value)).getText().toString());
		assertNotNull(activity.findViewById(R.id.reset_button));
	}

	/**
	 * Checks that the screen finishes with RESULT_OK before taking the bundle stored under
	 * EXTRA_CALCULATOR_RESULTS.
	 */
	private Bundle ok(Activity activity) {
		activity.findViewById(R.id.item_ok).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getBundleExtra(FoodCalculatorFragment.EXTRA_CALCULATOR_RESULTS);
	}

	@Test
	public void defaultFormulaGivesPointsFromTheFourNutrients() {
		Activity activity = start(250f, 10f, 30f, 5f, 8f);
		// calories are not asked for with the built-in formula
		assertNull(activity.findViewById(R.id.food_calculator_calories_value));
		assertEquals("10", ((EditText) activity.findViewById(R.id.food_calculator_fat_value)).getText().toString());
		((EditText) activity.findViewById(R.id.food_calculator_protein_value)).setText("9");

		// With protein changed to 9, the sum is 144 + 570 + 450 − 70 = 1094, and 1094 / 175 is
		// about 6.25, so the points come back as "6". Calories were never asked for, so the bundle
		// has no "cal".
		Bundle result = ok(activity);
		// roundish((9 * 16 + 30 * 19 + 10 * 45 - 5 * 14) / 175) = roundish(6.25)
		assertEquals("6", result.getString("pps"));
		assertEquals(9f, result.getFloat("protein"), 0);
		assertFalse(result.containsKey("cal"));
	}

	@Test
	public void customFormulaAsksOnlyForItsNutrientsAndABlankFieldGivesNoPoints() {
		IPreferenceService prefs = WWDiary.getInjector().getInstance(IPreferenceService.class);
		prefs.set(R.string.preference_key_use_point_calc_formula, "true");
		prefs.set(R.string.preference_key_custom_pointcalc_use_calories, "true");
		prefs.set(R.string.preference_key_custom_pointcalc_use_sugar, "true");
		// The formula uses calories and sugar, the two switched on just above, so only their
		// fields are shown and fat and carbs are left out.
		prefs.set(R.string.preference_key_point_calc_formula, "round(calories / 50 + sugar / 10)");

		Activity activity = start(200f, 10f, null, null, null);
		assertNull(activity.findViewById(R.id.food_calculator_fat_value));
		assertNull(activity.findViewById(R.id.food_calculator_carbs_value));
		EditText sugar = (EditText) activity.findViewById(R.id.food_calculator_sugar_value);
		sugar.setText("12");
		// round(200 / 50 + 12 / 10) = round(5.2), which gives "5".
		assertEquals("5", ok(activity).getString("pps"));

		// With sugar left blank the formula cannot be worked out, so no points are returned,
		// though the calories given are still passed back.
		activity = start(200f, null, null, null, null);
		Bundle result = ok(activity);
		assertNull(result.getString("pps"));
		assertEquals(200f, result.getFloat("cal"), 0);

		// a formula nutrient no longer asked for is unknown, not the sugar of the food before
		prefs.set(R.string.preference_key_custom_pointcalc_use_sugar, "false");
		assertNull(ok(start(200f, null, null, null, null)).getString("pps"));
		// The toast is read after the third OK, so it is that screen's formula error.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.point_calc_formula_error)));
	}

	@Test
	public void clearAsksThenEmptiesTheFields() {
		Activity activity = start(null, 10f, 30f, null, null);
		// Clearing asks first. Only the dialog's positive button empties the fields, and idling
		// the looper lets work posted by that click run before the checks.
		activity.findViewById(R.id.reset_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals("", ((EditText) activity.findViewById(R.id.food_calculator_fat_value)).getText().toString());
		assertEquals("", ((EditText) activity.findViewById(R.id.food_calculator_carbs_value)).getText().toString());
		assertFalse(activity.findViewById(R.id.reset_button).isEnabled());
		// After clearing, every value is blank, so OK returns an empty bundle.
		assertTrue(ok(activity).isEmpty());
	}
}
