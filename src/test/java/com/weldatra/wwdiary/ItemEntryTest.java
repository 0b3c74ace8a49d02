/*
 * Tests the item entry screen for a food: what it refuses to save, and how the nutrition values
 * passed under "cvalues" decide whether the points are worked out and locked or typed by hand.
 * food builds the screen from those values. nutrition makes a "Bread" food carrying 9 points, with
 * any of the four nutrients left unknown.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ItemEntryTest extends DiaryTestCase {

	/**
	 * A null ContentValues is accepted and gives an empty entry, as the first test relies on.
	 */
	private static ItemEntryActivity food(ContentValues values) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemEntryActivity.class)
				.putExtra("type", "2").putExtra("cvalues", values);
		return Robolectric.buildActivity(ItemEntryActivity.class, intent).setup().get();
	}

	private static ContentValues nutrition(Float carbs, Float fat, Float fiber, Float protein) {
		ContentValues values = new ContentValues();
		values.put("desc", "Bread");
		values.put("pps", "9");
		values.put("carbs", carbs);
		values.put("fat", fat);
		values.put("fiber", fiber);
		values.put("protein", protein);
		return values;
	}

	@Test
	public void blankDescriptionOrUnreadablePointsAreRefused() {
		ItemEntryActivity entry = food(null);
		// A description of spaces alone counts as blank.
		enter(entry, "  ", "2");
		assertEquals("Please enter a description.", ShadowToast.getTextOfLatestToast());
		enter(entry, "Apple", "two");
		assertEquals("Please enter the points.", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
		// Neither refused entry reaches the log.
		assertEquals(Arrays.asList(), rows());
	}

	@Test
	public void nutritionValuesLockThePointsUnlessOneIsMissingOrAllAreZero() {
		// all four the standard formula counts: the points are worked out, times the servings
		ItemEntryActivity entry = food(nutrition(30f, 10f, 5f, 8f));
		assertFalse(entry.findViewById(R.id.item_value).isEnabled());
		assertEquals("The points are calculated from the nutrition values.", text(entry, R.id.CalcExplain));
		((android.widget.TextView) entry.findViewById(R.id.item_servings)).setText("2");
		// roundish((8 * 16 + 30 * 19 + 10 * 45 - 5 * 14) * 2 / 175)
		assertEquals("Total: 12 points", text(entry, R.id.totalValue));

		// protein unknown: the points are typed, and the carried-over ones cleared
		entry = food(nutrition(30f, 10f, 5f, null));
		assertTrue(entry.findViewById(R.id.item_value).isEnabled());
		assertEquals("", text(entry, R.id.item_value));
		assertEquals("Some nutrition values are missing: enter the points.", text(entry, R.id.CalcExplain));

		// all zero counts as none
		entry = food(nutrition(0f, 0f, 0f, 0f));
		assertTrue(entry.findViewById(R.id.item_value).isEnabled());
		// With all four nutrients at zero, the carried 9 points stay in an editable field and no
		// explanation is shown.
		assertEquals("9", text(entry, R.id.item_value));
		assertEquals(View.GONE, entry.findViewById(R.id.CalcExplain).getVisibility());
	}
}
