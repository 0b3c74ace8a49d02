/*
 * Tests barcode lookup from the food entry screen against the stub server. It covers going to a
 * scanner app or offering one, filling the entry from a code already in the diary, and the online
 * search whose result screen lets the user pick a name and a nutrition report and passes them back
 * to the entry. It also checks the messages for failed searches, the scrape that a code nobody
 * reported starts, and charset reading under a Turkish locale. entry builds the screen and keeps
 * its controller, and scan plays the scanner's answer through that controller. search waits for
 * the result screen the search starts and builds it, keeping its request in searched so the
 * screen's answer can be delivered back to the entry.
 */
package com.weldatra.wwdiary.barcoderesult;

import static com.weldatra.wwdiary.accounts.ServerTestSupport.STUBS;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.TYPE;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.addAccount;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.await;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.fetchToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.ItemEntryActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.BaseProvider;
import com.weldatra.wwdiary.util.BarcodeScannerChooser;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.Util;

import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class BarcodeLookupTest extends AppTestCase {
	private static final String YOGURT = "012345678905", OATS = "036000291452";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept as a controller, not just the activity, so scan can take the screen through pause,
	 * stop, restart and resume.
	 */
	private ActivityController<ItemEntryActivity> entry;
	/** The result screen the last search started. */
	private IntentForResult searched;

	/** A food entry on a device with a camera, and with a scanner app unless told otherwise. */
	private ItemEntryActivity entry(boolean scanner) {
		// The scan button needs a camera. The ResolveInfo makes the package manager report an app
		// for the SCAN action, and that is the difference between the two cases tested.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		if (scanner) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.google.zxing.client.android";
			info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), info);
		}
		entry = Robolectric.buildActivity(ItemEntryActivity.class, new Intent(app, ItemEntryActivity.class).putExtra("type", "2")).setup();
		return entry.get();
	}

	/** Presses scan and plays the scanner app, which answers with the code and its format. */
	private void scan(String code, String format) {
		entry.get().findViewById(R.id.item_scan).performClick();
		IntentForResult request = shadowOf(entry.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		// The screen is paused and stopped before the result is delivered and restarted
		// afterwards, the order Android uses when another app has been in front.
		entry.pause().stop();
		shadowOf(entry.get()).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format));
		entry.restart().resume();
	}

	/** Scans an unknown code and opens the result screen the search starts, once it is done. */
	private FragmentActivity search(String code) throws InterruptedException {
		scan(code, "UPC_A");
		// Runs the pending transaction so the progress fragment shown for the search can be found
		// at once.
		entry.get().getSupportFragmentManager().executePendingTransactions();
		assertTrue(entry.get().getSupportFragmentManager().findFragmentByTag("progress") != null);
		searched = null;
		// Polls up to 1000 times, 10 ms apart, about ten seconds in all. Each pass idles the main
		// looper so the search's outcome can start the result screen.
		for (int i = 0; i < 1000 && (searched = shadowOf(entry.get()).getNextStartedActivityForResult()) == null; i++) {
			Thread.sleep(10);
			idle();
		}
		// By the time the result screen has started, the progress fragment must be gone.
		assertNull(entry.get().getSupportFragmentManager().findFragmentByTag("progress"));
		assertEquals(ItemEntryActivity.REQUEST_CODE_BARCODE_RESULT, searched.requestCode);
		return Robolectric.buildActivity(SelectBarcodeResultActivity.class, searched.intent).setup().get();
	}

	/** A signed-in account whose user test code has given a subscription. */
	private void signInSubscribed() throws Exception {
		// The stub records the subscription for the user, and fetchToken signs in and caches the
		// token in AccountManager, which the searches depend on.
		STUBS.sync.subscribe("alice@example.com");
		fetchToken(app, addAccount(app, "alice@example.com", "alice-secret"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** OK on the description step: the nutrition step's pager. */
	private static ViewPager nutrition(FragmentActivity result) {
		// OK on the first step moves to the nutrition step; idling lets that step be built before
		// the pager is looked up.
		result.findViewById(R.id.item_ok).performClick();
		idle();
		return (ViewPager) result.findViewById(R.id.nutrition);
	}

	private static int count(String table, String where) {
		// Counts a table's rows through the app's content provider with a count(*) projection; a
		// where clause of "1" counts all rows.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(BaseProvider.CONTENT_URI, table), new String[] { "count(*)" }, where, null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void scanGoesToTheScannerAppOrOffersOne() {
		entry(false).findViewById(R.id.item_scan).performClick();
		idle();
		// Without a scanner app, the click shows the chooser dialog fragment, and its positive
		// button starts the intent that offers the scanner app for install.
		assertTrue(entry.get().getSupportFragmentManager().findFragmentByTag("dialog") instanceof BarcodeScannerChooser);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_barcode_installapp_title), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(entry.get()).getNextStartedActivity().getDataString());

		entry(true).findViewById(R.id.item_scan).performClick();
		IntentForResult request = shadowOf(entry.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals(ItemEntryActivity.REQUEST_CODE_BARCODE, request.requestCode);
	}

	@Test
	public void aCodeInTheDiaryFillsTheEntry() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		ContentValues food = new ContentValues();
		food.put("type", "2");
		food.put("desc", "Apple Sauce");
		food.put("pps", 2);
		food.put("carbs", 25f);
		food.put("code", "5000112637922");
		food.put("codetype", "ean_13");
		ContentValues log = new ContentValues();
		log.put("desc", ContentUris.parseId(resolver.insert(Uri.withAppendedPath(BaseProvider.CONTENT_URI, "descriptions"), food)));
		log.put("points", 2);
		log.put("serv", 1);
		resolver.insert(Uri.withAppendedPath(BaseProvider.CONTENT_URI, "pointlog"), log);

		entry(true);
		scan("5000112637922", "EAN_13");
		// The scanned code matches the stored description, so the entry is filled straight from
		// the diary and no search progress is left.
		assertEquals("Apple Sauce", text(entry.get(), R.id.item));
		assertEquals("2", text(entry.get(), R.id.item_value));
		idle();
		assertNull(entry.get().getSupportFragmentManager().findFragmentByTag("progress"));
		entry.get().findViewById(R.id.item_ok).performClick();
		// Saving adds a second log row next to the one inserted above.
		await(() -> count("pointlog", "1") == 2);
	}

	@Test
	public void onlineSearchFillsTheEntryWithTheNameAndNutritionChosen() throws Exception {
		signInSubscribed();
		entry(true);
		FragmentActivity result = search(YOGURT);
		Spinner names = (Spinner) result.findViewById(R.id.found_desc);
		List<Object> shown = new ArrayList<>();
		for (int i = 0; i < names.getCount(); i++) {
			shown.add(names.getItemAtPosition(i));
		}
		// names ranked by the sum of their reports' num, equal sums by name
		assertEquals(List.of("Greek Yogurt Plain", "Plain Greek Yogurt", "Nonfat Yogurt", "Yogurt"), shown);
		assertEquals("Greek Yogurt Plain", text(result, R.id.edit_desc));
		names.setSelection(1);
		idle();
		assertEquals("Plain Greek Yogurt", text(result, R.id.edit_desc));

		ViewPager pager = nutrition(result);
		assertEquals("Plain Greek Yogurt", text(result, R.id.food_name));
		// a page per report but the one with an unknown fiber, and one to edit
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertEquals("Result 2 of 5", text(page(pager, 1), R.id.message));
		page(pager, 1).findViewById(R.id.edit_button).performClick();
		// The edit button jumps to the last page, the one for editing, where protein is then set
		// by hand.
		assertEquals(4, pager.getCurrentItem());
		((EditText) page(pager, 4).findViewById(R.id.food_calculator_protein_value)).setText("20");
		((View) pager.getParent()).findViewById(R.id.item_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
		// The result screen's answer is delivered to the entry by hand, under the request that
		// search kept.
		shadowOf(entry.get()).receiveResult(searched.intent, Activity.RESULT_OK, shadowOf(result).getResultIntent());
		// The points checked next come from 320 + 133 + 22.5 = 475.5, and 475.5 / 175 is about
		// 2.72, shown as 3.
		assertEquals("Plain Greek Yogurt", text(entry.get(), R.id.item));
		// roundish((20 * 16 + 7 * 19 + 0.5 * 45 - 0 * 14) / 175)
		assertEquals("3", text(entry.get(), R.id.item_value));
		entry.get().findViewById(R.id.item_ok).performClick();
		// The description is saved with the scanned code, its format stored in lower case as
		// upc_a, the typed protein, and the carbs and fat of the chosen report.
		await(() -> count("descriptions", "desc = 'Plain Greek Yogurt' AND code = '" + YOGURT + "' AND codetype = 'upc_a' AND protein = 20 AND carbs = 7 AND fat = 0.5") == 1);
	}

	/** The pager's page at a position, built once the pager has shown it or its neighbour. */
	private static View page(ViewPager pager, int position) {
		// A page counts as built when it is the child whose tag is the very object the adapter
		// gives for that position; a page the pager has not built is not among its children, and
		// the lookup fails.
		Object calculator = ((NutritionPagerAdapter) pager.getAdapter()).getFragmentAtPosition(position);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getTag() == calculator) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("page " + position + " not built");
	}

	@Test
	public void theFormulaPreferencesChooseTheValuesAskedFor() throws Exception {
		IPreferenceService prefs = WWDiary.getInjector().getInstance(IPreferenceService.class);
		prefs.set(R.string.preference_key_use_point_calc_formula, "true");
		prefs.set(R.string.preference_key_custom_pointcalc_use_calories, "true");
		signInSubscribed();
		entry(true);
		FragmentActivity result = search(YOGURT);
		// The raw results the search passed to the result screen are read back from its intent.
		JSONArray found = new JSONArray(searched.intent.getStringExtra(SelectBarcodeResultActivity.EXTRA_BARCODE_SEARCH_RESULTS));
		assertEquals("{\"desc\":\"Plain Greek Yogurt\",\"num\":6,\"cal\":90}", found.getJSONObject(1).toString());
		// no report lacks its calories: none is left out
		ViewPager pager = nutrition(result);
		// With calories asked for, none of the reports is left out, so the five reports plus the
		// edit page make six. The earlier test had five pages, because one report lacked the fiber
		// it needed.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals("90", text(page(pager, 1), R.id.food_calculator_calories_value));
	}

	@Test
	public void failedSearchesAndCodesNotFoundAreTold() throws Exception {
		entry(true);
		// Each failed search still opens the result screen, with a message in place of results.
		assertEquals(html(R.string.error_no_account), text(search(YOGURT), R.id.search_messsage));
		Account bob = addAccount(app, "bob@example.com", "bob-secret");
		String token = fetchToken(app, bob);
		assertEquals(html(R.string.error_no_subscription), text(search(YOGURT), R.id.search_messsage));
		// the service turns down a token that is no longer good, and no other comes
		AccountManager.get(app).invalidateAuthToken(TYPE, token);
		assertEquals(app.getString(R.string.error_barcode_network), text(search(YOGURT), R.id.search_messsage));

		AccountManager.get(app).removeAccountExplicitly(bob);
		signInSubscribed();
		FragmentActivity result = search("4006381333931");
		assertEquals(app.getString(R.string.message_no_results_found), text(result, R.id.search_messsage));
		assertFalse(result.findViewById(R.id.found_desc).isEnabled());
	}

	@Test
	public void aCodeNobodyReportedIsScrapedForTheNextSearch() throws Exception {
		signInSubscribed();
		entry(true);
		assertEquals(app.getString(R.string.message_no_results_found), text(search(OATS), R.id.search_messsage));
		// the search started the scrape: the product site's page reaches the food service
		ThreadPoolExecutor http = (ThreadPoolExecutor) Util.HTTP_REQUEST_EXECUTOR;
		// Waits until the shared HTTP executor has no running task and an empty queue, so the
		// scrape's work has ended before the next search.
		await(() -> http.getActiveCount() == 0 && http.getQueue().isEmpty());
		FragmentActivity result = search(OATS);
		assertEquals("Crunchy Oat Clusters", text(result, R.id.edit_desc));
		ViewPager pager = nutrition(result);
		// The scraped food now comes back as a result, with its carbs on the first nutrition page.
		assertEquals("44", text(page(pager, 0), R.id.food_calculator_carbs_value));
	}

	@Test
	public void aPagesCharsetIsReadInATurkishLocaleToo() {
		// the scrape reads its server when its class loads: the stubs' first
		System.setProperty(Constants.SERVER_PROPERTY, STUBS.url());
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			HttpResponse page = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
			page.addHeader("Content-Type", "text/html; charset=iso-8859-1");
			assertEquals(StandardCharsets.ISO_8859_1, new BarcodeScrapeCallable(OATS, "upc_a").getCharset(page));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Html.fromHtml strips the markup of the string resource, giving the plain text the message
	 * view shows.
	 */
	private String html(int id) {
		return Html.fromHtml(app.getString(id)).toString();
	}
}
