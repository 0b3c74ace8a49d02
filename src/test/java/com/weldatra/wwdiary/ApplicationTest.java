/*
 * Robolectric checks that the manifest's Application class starts up with its injector and font,
 * that generated R ids reach the right resources, and how DPACalculatorActivity.evalWeight reads
 * weight strings with units.
 */
package com.weldatra.wwdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

public class ApplicationTest extends AppTestCase {

	@Test
	public void manifestApplicationStartsWithInjectorAndFont() {
		Context context = RuntimeEnvironment.getApplication();
		// The application object Robolectric creates is WWDiary itself, not a subclass.
		assertSame(WWDiary.class, context.getClass());
		assertNotNull(WWDiary.getInjector());
		// preference "0" names the first font of the list, an asset, not the system font
		assertNotNull(WWDiary.getFont());
		assertNotSame(Typeface.DEFAULT, WWDiary.getFont());
		assertEquals(22, WWDiary.getFontSize());
	}

	@Test
	public void rJavaIdsResolveToTheirResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("app_name", res.getResourceEntryName(R.string.app_name));
		assertEquals("weekstart", res.getString(R.string.preference_key_weekstart));
		// Index 2 of the weight-unit values is "st", the value AllowanceTest sets to turn on stone
		// mode.
		assertEquals("st", res.getStringArray(R.array.preference_values_default_weight_unit)[2]);
		assertEquals("icon", res.getResourceEntryName(R.drawable.icon));
		assertEquals("authenticator", res.getResourceEntryName(R.xml.authenticator));
		assertEquals("AppTheme", res.getResourceEntryName(R.style.AppTheme));
	}

	@Test
	public void weightIsReadInKilogramsWithUnits() {
		Context context = RuntimeEnvironment.getApplication();
		// 10 st 4 lb is 144 lb, and 144 times 0.45359237 gives 65.31730128 kg.
		assertEquals(65.31730128, DPACalculatorActivity.evalWeight(context, "10 st 4 lb"), 1e-6);
		assertEquals(72.5, DPACalculatorActivity.evalWeight(context, "72.5 kg"), 1e-9);
		// An unknown unit and an empty string both give -1 rather than an exception.
		assertEquals(-1.0, DPACalculatorActivity.evalWeight(context, "72 zz"), 0);
		assertEquals(-1.0, DPACalculatorActivity.evalWeight(context, ""), 0);
	}
}
