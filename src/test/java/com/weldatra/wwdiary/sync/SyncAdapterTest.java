/*
 * Runs the sync adapter end to end against the ServerTestSupport stubs, switching between
 * simulated devices that share one account. The long test first settles a client mismatch by
 * replacing the remote copy. A fresh device then takes the server's diary, and a deletion made
 * there reaches the first device. Last, a device with its own data takes the server's copy. Two
 * short tests cover an unsubscribed account, whose automatic sync is switched off without a
 * notification, and a refused auth token, which is cleared and counted as one IO exception while
 * automatic sync stays on.
 */
package com.weldatra.wwdiary.sync;

import static com.weldatra.wwdiary.accounts.ServerTestSupport.AUTHORITY;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.STUBS;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.TYPE;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.addAccount;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.runSync;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.switchDevice;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.ResolveSyncActivity;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.accounts.ServerTestSupport.Device;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.providers.BaseProvider;
import com.weldatra.wwdiary.util.sql.IRowTypeUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SyncAdapterTest extends AppTestCase {
	/**
	 * A fixed timestamp used as the date of inserted rows, so later queries can pick those rows
	 * out by exact date.
	 */
	private static final long DAY = 1_700_000_000_000L;
	private final Context app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	@Test
	public void secondDeviceGetsTheDiaryAndADeletionReachesTheFirst() throws Exception {
		// The account is subscribed on the sync stub before it is added; without this, the second
		// test shows that sync switches automatic sync off.
		STUBS.sync.subscribe("alice@example.com");
		Account account = addAccount(app, "alice@example.com", "alice-secret");
		// insert returns the new row's URI, and its id links the pointlog and favorites rows to
		// the Apple description.
		long apple = ContentUris.parseId(insert("descriptions", "type", 2, "desc", "Apple", "cal", 95));
		insert("pointlog", "desc", apple, "points", 2, "date", DAY);
		insert("weightlog", "date", DAY, "weight", 160.5);
		insert("favorites", "desc", apple);
		insert("prefs", "key", app.getString(R.string.preference_key_weekly_point_allowance), "value", "35");

		// The first sync with local data is expected to raise the mismatch notification, and
		// choosing replace_remote pushes this device's diary.
		resolveMismatch(account, R.id.replace_remote);
		sync(app, account);
		// After the sync, every pointlog row and the Apple description have a remote id, so the
		// two counts sum to 0.
		assertEquals(0, count("pointlog", "remoteid IS NULL") + count("descriptions", "desc = 'Apple' AND remoteid IS NULL"));

		// a new device with no diary of its own takes the server's at its first sync
		Device first = new Device(), second = new Device();
		switchDevice(app, first, second);
		// the screens have looked up the weekly points row
		IRowTypeUtil rowTypes = WWDiary.getInjector().getInstance(IRowTypeUtil.class);
		rowTypes.getWeeklyPointsRowID();
		sync(app, account);
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		// After the new device takes the server's diary, the weekly points row must still sit at
		// the id the earlier lookup returned, with its own description.
		assertEquals(1, count("descriptions", "_id = " + rowTypes.getWeeklyPointsRowID() + " AND desc = '"
				+ rowTypes.getWeeklyPointsRowDescription() + "'"));
		Cursor c = resolver.query(Uri.withAppendedPath(BaseProvider.CONTENT_URI, "itementries"),
				new String[] { "pointlog._id", "descriptions.desc", "points" }, "date = " + DAY, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Apple", c.getString(1));
		assertEquals(2, c.getInt(2));
		// The entry's local id is kept so it can be deleted by URI below.
		long entry = c.getLong(0);
		c.close();
		assertEquals(1, count("weightlog", "weight = 160.5"));
		assertEquals(1, count("favorites", "desc = (SELECT _id FROM descriptions WHERE desc = 'Apple')"));
		assertEquals("35", WWDiary.getInjector().getInstance(IPreferenceService.class)
				.getAsString(R.string.preference_key_weekly_point_allowance, null));

		// Deleting by id must remove exactly one row, and the next sync must leave the deletions
		// table empty.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(Uri.withAppendedPath(BaseProvider.CONTENT_URI, "pointlog"), entry), null, null));
		sync(app, account);
		assertEquals(0, count("deletions", "1"));
		switchDevice(app, second, first);
		// Back on the first device, the entry is still present until that device syncs.
		assertEquals(1, count("pointlog", "1"));
		sync(app, account);
		assertEquals(0, count("pointlog", "1"));
		// Only the deleted pointlog row goes; the weight row stays.
		assertEquals(1, count("weightlog", "1"));

		// a device with a diary of its own is asked, and can take the server's instead
		switchDevice(app, first, new Device());
		// A local weight of 170 gives the new device data of its own, so the mismatch screen
		// appears again; replace_local drops it in favour of the server's 160.5.
		insert("weightlog", "date", DAY + 1, "weight", 170);
		resolveMismatch(account, R.id.replace_local);
		sync(app, account);
		assertEquals(1, count("weightlog", "weight = 160.5"));
		assertEquals(0, count("weightlog", "weight = 170"));
	}

	@Test
	public void withoutSubscriptionAutomaticSyncIsSwitchedOff() throws Exception {
		Account account = addAccount(app, "bob@example.com", "bob-secret");
		// Automatic sync is turned on before the run, so the assertion shows the sync itself
		// turned it off; notification 1 must be absent.
		ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
		sync(app, account);
		assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void aTokenTheServerRefusesIsDroppedAndCountsAsASoftError() throws Exception {
		Account account = addAccount(app, "alice@example.com", "alice-secret");
		ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
		// The stubs refuse this token: the run reports one IO exception, peekAuthToken returns
		// null afterwards, and automatic sync stays on.
		AccountManager.get(app).setAuthToken(account, TYPE, "tforged");
		SyncResult result = runSync(app, account);
		assertEquals(1, result.stats.numIoExceptions);
		assertNull(AccountManager.get(app).peekAuthToken(account, TYPE));
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
	}

	/** Syncs into the client-id notification and takes the choice on the screen it opens. */
	private void resolveMismatch(Account account, int choice) throws Exception {
		// This sync is expected to turn automatic sync off and post notification 1, titled with
		// the sync error text.
		sync(app, account);
		assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals(app.getString(R.string.sync_error), shadowOf(n).getContentTitle());
		// The activity is started with the intent saved in the notification's PendingIntent, as a
		// tap on the notification would.
		ResolveSyncActivity screen = Robolectric.buildActivity(ResolveSyncActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		// Pressing OK before any choice is made must show the no-choice toast.
		screen.findViewById(R.id.ok_button).performClick();
		assertEquals(app.getString(R.string.sync_resolve_nochoice), ShadowToast.getTextOfLatestToast());
		screen.findViewById(choice).performClick();
		screen.findViewById(R.id.ok_button).performClick();
		assertTrue(screen.isFinishing());
		// After a choice is made and confirmed, the screen finishes and automatic sync is back on.
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Arguments alternate column name and value, and each value is stored as its toString text; an
	 * odd count would index past the end of the array.
	 */
	private Uri insert(String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1].toString());
		}
		return resolver.insert(Uri.withAppendedPath(BaseProvider.CONTENT_URI, table), values);
	}

	/**
	 * Queries the database directly with rawQuery, so it also reaches the deletions table. The
	 * where text is pasted into the SQL as is, so callers pass "1" to count every row.
	 */
	private int count(String table, String where) {
		Cursor c = WWDiary.getInjector().getInstance(com.weldatra.wwdiary.util.sql.IDatabaseUtil.class)
				.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
