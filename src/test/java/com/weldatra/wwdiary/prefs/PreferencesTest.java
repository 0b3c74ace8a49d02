/*
 * Drives the app's preference screens under Robolectric and checks that each setting lands where
 * its reader looks: the preference service's prefs table, default SharedPreferences, WWDiary's
 * font state, or another started activity. Private helpers start a screen, find a preference by
 * its string resource key, tap its row, pick a list entry or press a dialog's positive button, and
 * idle the main looper so posted work finishes before the assertions. setUp marks external storage
 * as mounted and makes async tasks run inline, so the backup, restore and database report tests
 * can check files and results as soon as a click returns. Each test that needs storage permission
 * grants it itself, and one test grants it partway through to show the auto-backup list turning
 * on.
 */
package com.weldatra.wwdiary.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.accounts.ServerTestSupport;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.providers.PrefsHandler;
import com.weldatra.wwdiary.providers.WeightLogHandler;
import com.weldatra.wwdiary.util.DatabaseOpenHelper;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PreferencesTest extends AppTestCase {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The backup and restore tests write and read files under Util.getSDCardPath, so storage
		// is reported as mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// backups and restores run their background work at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Fetched from WWDiary's injector on every call instead of being held in a field.
	 */
	private IPreferenceService prefs() {
		return WWDiary.getInjector().getInstance(IPreferenceService.class);
	}

	/**
	 * Grants the storage write permission on the application shadow; the file tests call it first,
	 * and one test calls it midway to exercise the permission result path.
	 */
	private void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/**
	 * Preferences are keyed by string resources, so the resource id is resolved to its string
	 * before the lookup.
	 */
	private static Preference find(PreferenceActivity screen, int key) {
		return screen.findPreference(screen.getString(key));
	}

	/** Taps the preference's row in the screen's list. */
	private static void click(PreferenceActivity screen, int key) {
		// The root adapter lists the screen's rows in display order. The loop compares each item
		// by identity with the found preference and clicks the row at that position, so a
		// preference that is not in the list leads to no click.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == find(screen, key)) {
				// The position is passed as both position and id, with no view, and that is enough
				// for the preference screen to dispatch the click.
				screen.getListView().performItemClick(null, i, i);
			}
		}
		// Idling runs what the click posted, such as starting an activity or showing a dialog,
		// before the caller inspects the result.
		ShadowLooper.idleMainLooper();
	}

	/** Picks an entry of a list preference's dialog. */
	private static void choose(PreferenceActivity screen, ListPreference list, int index) {
		// performClick with the preference screen opens the list's AlertDialog, which getDialog
		// then returns for the item click.
		list.performClick(screen.getPreferenceScreen());
		shadowOf((AlertDialog) list.getDialog()).clickOnItem(index);
		// the list posts its dismiss to the dialog's view, which is not attached here
		list.getDialog().dismiss();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses the positive button of the most recent dialog, which is the confirmation shown
	 * before a restore or the database report, then idles so the confirmed work runs.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsLeadToTheOtherScreensAndStoreWhereTheirReadersLook() {
		Preferences main = start(Preferences.class);
		assertEquals(context.getString(R.string.menu_title_preferences), main.getTitle());
		// The keys and target classes are parallel arrays: the key at index i must start the
		// activity at index i, checked by the class name of the next started intent.
		int[] links = {R.string.preference_key_pointallowance_screen, R.string.preference_key_custom_pointcalc_screen,
				R.string.preference_key_sync};
		Class<?>[] targets = {PreferencesPointAllowance.class, PreferencesPointCalculator.class, AccountPreferences.class};
		for (int i = 0; i < links.length; i++) {
			click(main, links[i]);
			// getNextStartedActivity consumes the intent, so each pass sees only the activity
			// started by its own click.
			assertEquals(targets[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// the sync account item is wired to the system's account screens
		click(main, R.string.preference_key_sync_account);
		assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT, shadowOf(main).getNextStartedActivity().getAction());

		// read through the service: stored in the prefs table, and shown from it
		prefs().set(R.string.preference_key_custom_pointcalc_use_fat, "true");
		PreferencesPointCalculator calc = start(PreferencesPointCalculator.class);
		// The calculator screen is started after the service holds "true", so the checkbox must
		// show as checked.
		assertTrue(((CheckBoxPreference) find(calc, R.string.preference_key_custom_pointcalc_use_fat)).isChecked());
		click(calc, R.string.preference_key_use_point_calc_formula);
		// Clicking the unchecked row toggles it on, and the new value must be readable through the
		// service's boolean getter.
		assertTrue(prefs().getAsBoolean(R.string.preference_key_use_point_calc_formula, false));
		// read straight from SharedPreferences
		click(calc, R.string.preference_key_hack_decimal);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.preference_key_hack_decimal), false));

		PreferencesPointAllowance allowance = start(PreferencesPointAllowance.class);
		// The click sets the old auto-calc setting through the service, and the allowance
		// auto-calc checkbox is then expected to be checked as well.
		click(allowance, R.string.preference_key_autocalc_old);
		assertTrue(prefs().getAsBoolean(R.string.preference_key_autocalc_old, false));
		assertTrue(((CheckBoxPreference) find(allowance, R.string.preference_key_autocalc_allowance)).isChecked());
	}

	@Test
	public void fontAndFontSizeReachThePointLog() {
		Preferences main = start(Preferences.class);
		ListPreference font = (ListPreference) find(main, R.string.preference_key_pointlog_font);
		// Entry 1 of the font list is expected to set WWDiary's font to the platform default
		// typeface.
		choose(main, font, 1);
		assertSame(Typeface.DEFAULT, WWDiary.getFont());

		DialogPreference size = (DialogPreference) find(main, R.string.preference_key_font_size_pointlog);
		size.performClick(main.getPreferenceScreen());
		// The size dialog holds a SeekBar and a preview TextView. Setting the progress to 30 is
		// expected to resize the preview to 30 pixels, within half a pixel, before anything is
		// saved.
		AlertDialog dialog = (AlertDialog) size.getDialog();
		((SeekBar) dialog.findViewById(R.id.size)).setProgress(30);
		assertEquals(30f, ((TextView) dialog.findViewById(R.id.message)).getTextSize(), 0.5f);
		// Only the positive button commits, so the stored size becomes 30.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(30, WWDiary.getFontSize());

		// a cancelled change is not kept
		size.performClick(main.getPreferenceScreen());
		dialog = (AlertDialog) size.getDialog();
		((SeekBar) dialog.findViewById(R.id.size)).setProgress(40);
		// The negative button discards the progress of 40, so the size stays at 30.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(30, WWDiary.getFontSize());
	}

	@Test
	public void aSettingSetToNullReadsAsNotSetAgain() throws Exception {
		// Setting null after a value clears it on the service's read path, so the default "none"
		// comes back.
		prefs().set(R.string.preference_key_pointallowance, "24");
		prefs().set(R.string.preference_key_pointallowance, null);
		assertEquals("none", prefs().getAsString(R.string.preference_key_pointallowance, "none"));
		// the table's row keeps the key with no value
		ServerTestSupport.await(() -> {
			Cursor row = context.getContentResolver().query(PrefsHandler.CONTENT_URI, new String[] {"_id"},
					"key = ? AND value IS NULL", new String[] {context.getString(R.string.preference_key_pointallowance)}, null);
			boolean stored = row.getCount() == 1;
			row.close();
			return stored;
		});
		// Read again once the null row is stored, to show the stored null still reads as unset.
		assertEquals("none", prefs().getAsString(R.string.preference_key_pointallowance, "none"));
	}

	/**
	 * Inserts one weight log row through the provider with the given date and a fixed weight, so
	 * tests can count rows before and after a restore.
	 */
	private void addWeight(long date) {
		ContentValues row = new ContentValues();
		row.put("date", date);
		row.put("weight", 150f);
		context.getContentResolver().insert(WeightLogHandler.CONTENT_URI, row);
	}

	/**
	 * Counts all weight log rows and closes the cursor before returning.
	 */
	private int weights() {
		Cursor c = context.getContentResolver().query(WeightLogHandler.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * A successful restore finishes the main screen with RESULT_OK and a result intent whose
	 * boolean extra, keyed by the restore preference key, is true.
	 */
	private static void assertRestored(Preferences screen) {
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(
				screen.getString(R.string.preference_key_dbrestore), false));
	}

	@Test
	public void backupThenRestoreBringsTheDiaryBack() {
		grantStorage();
		addWeight(1000L);
		Preferences screen = start(Preferences.class);
		// Because async tasks run inline, the backup file already exists when the click returns.
		click(screen, R.string.preference_key_dbbackup);
		assertTrue(new File(Util.getSDCardPath(context), "com.weldatra.wwdiary.database").exists());

		// Every weight row is deleted after the backup, so the single row seen later can only have
		// come from the restored file.
		context.getContentResolver().delete(WeightLogHandler.CONTENT_URI, null, null);
		assertEquals(0, weights());
		click(screen, R.string.preference_key_dbrestore);
		confirm();
		assertEquals(1, weights());
		assertRestored(screen);
	}

	@Test
	public void anOldBackupWithoutWeightLogOrFavoritesIsUpgradedAndRestored() {
		grantStorage();
		File folder = Util.getSDCardPath(context);
		folder.mkdirs();
		// The old backup is built by hand under the same file name the backup step writes, with
		// only descriptions and pointlog tables.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(folder, "com.weldatra.wwdiary.database"), null);
		old.execSQL("CREATE TABLE descriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, desc TEXT)");
		old.execSQL("CREATE TABLE pointlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, desc INTEGER, points INTEGER)");
		ContentValues row = new ContentValues();
		row.put("desc", "Apple");
		// The same ContentValues is reused: this put replaces the text "Apple" with the id from
		// the descriptions insert (1 in the empty table), so the pointlog row's desc points at
		// Apple.
		row.put("desc", old.insert("descriptions", null, row));
		row.put("date", 3000L);
		row.put("points", 2);
		old.insert("pointlog", null, row);
		// The file is stamped with an older schema version, and the restore is then expected to
		// succeed and return the old rows through the item entries query.
		old.setVersion(30);
		old.close();

		Preferences screen = start(Preferences.class);
		click(screen, R.string.preference_key_dbrestore);
		confirm();
		assertRestored(screen);
		// The item entries URI joins pointlog to descriptions, so "Apple 2" shows both tables came
		// back with their link intact.
		Cursor c = context.getContentResolver().query(ItemEntriesHandler.CONTENT_URI, new String[] {"descriptions.desc", "points"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Apple 2", c.getString(0) + " " + c.getInt(1));
		c.close();
	}

	@Test
	public void preUpgradeBackupIsListedOnceStorageIsGrantedAndRestores() throws Exception {
		addWeight(2000L);
		// copyTables writes the current tables, including the one weight row, to a file in the
		// storage folder named like a pre-upgrade backup.
		DatabaseOpenHelper.copyTables(context, WWDiary.getInjector().getInstance(IDatabaseUtil.class).getDatabase(),
				new File(Util.getSDCardPath(context), "before-upgrade.48.to.49"), null);
		// The weight row is deleted after the copy, so the one row counted later must come from
		// that file.
		context.getContentResolver().delete(WeightLogHandler.CONTENT_URI, null, null);

		Preferences screen = start(Preferences.class);
		ListPreference list = (ListPreference) find(screen, R.string.preference_key_dbrestore_autobackup);
		// Without storage permission, the auto-backup list starts out disabled.
		assertFalse(list.isEnabled());
		grantStorage();
		// The permission result is delivered by hand; grantStorage runs first so the permission is
		// really held when the screen handles it.
		screen.onRequestPermissionsResult(4, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(list.isEnabled());
		// The backup's file name is what the list shows as its entry.
		assertEquals("before-upgrade.48.to.49", list.getEntries()[0]);

		choose(screen, list, 0);
		confirm();
		assertEquals(1, weights());
		assertRestored(screen);
	}

	@Test
	public void databaseReportMailCarriesACopy() {
		grantStorage();
		Preferences screen = start(Preferences.class);
		click(screen, R.string.preference_key_reporting_database);
		confirm();
		// The report mail is wrapped in a chooser intent, and the inner send intent carries the
		// copy as EXTRA_STREAM.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(file);
		// The attachment must be a file named database.debug.db that already exists, since the
		// copying task ran inline.
		assertTrue(new File(file.getPath()).getName().equals("database.debug.db") && new File(file.getPath()).exists());
	}
}
