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
		enter(entry, "  ", "2");
		assertEquals("Please enter a description.", ShadowToast.getTextOfLatestToast());
		enter(entry, "Apple", "two");
		assertEquals("Please enter the points.", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
		assertEquals(Arrays.asList(), rows());
	}

}
