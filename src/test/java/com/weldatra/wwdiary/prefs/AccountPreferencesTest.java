/*
 * Checks two account settings with Robolectric. First, picking a sync frequency from the account
 * screen both stores the value in default SharedPreferences and reschedules the account's periodic
 * sync. Second, the action that SafeAccountSyncReference wires onto a preference opens the system
 * add-account screen while no account exists, and the sync settings screen once one has been
 * added. Accounts come from ServerTestSupport, so an account added partway through a test changes
 * what its later steps see.
 */
package com.weldatra.wwdiary.prefs;

import static com.weldatra.wwdiary.accounts.ServerTestSupport.AUTHORITY;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.addAccount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.SafeAccountSyncReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountPreferencesTest extends AppTestCase {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void choosingASyncFrequencyReschedulesTheAccountsSync() {
		Account account = addAccount(app, "alice@example.com", "alice-secret");
		AccountPreferences screen = Robolectric.buildActivity(AccountPreferences.class).setup().get();
		// Tapping row 0 with no views opens the frequency list dialog, which the next line fetches
		// as the latest alert dialog.
		screen.getPreferenceScreen().onItemClick(null, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		// the list's own dismiss does not reach Robolectric's dialog; closing it delivers the choice
		dialog.dismiss();
		// Idling the main looper runs the posted work that stores the choice and reschedules the
		// sync before either assertion reads it.
		shadowOf(app.getMainLooper()).idle();
		assertEquals("3600", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.preference_key_sync_freq), null));
		// The stored string and the periodic sync period must agree, which shows the chosen entry
		// reached both SharedPreferences and ContentResolver.
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
	}

	@Test
	public void accountItemAddsAnAccountOrOpensSyncSettings() {
		Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
		Preference item = new Preference(settings);
		// The action is set while no account exists, so the click is expected to start the
		// add-account intent limited to the app's sync authority.
		SafeAccountSyncReference.setAccountAction(settings, item);
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		Intent add = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, add.getAction());
		assertArrayEquals(new String[] { AUTHORITY }, add.getStringArrayExtra(Settings.EXTRA_AUTHORITIES));

		addAccount(app, "alice@example.com", "alice-secret");
		// The action is set again after the account is added, and the new listener is expected to
		// open sync settings instead.
		SafeAccountSyncReference.setAccountAction(settings, item);
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}
}
