/*
 * Connects the app's accounts of one account type to Android's sync framework. One part schedules
 * periodic sync at a frequency read from the preferences. The other points a preference at the
 * system sync settings, or at the add-account screen when no account exists yet.
 */
package com.weldatra.wwdiary.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.weldatra.wwdiary.R;

public class SafeAccountSyncReference {
	static public void setSyncFrequency(Context context) {
		// The frequency is stored as a string in seconds and defaults to 1800 (30 minutes); a
		// non-numeric value makes parseLong throw NumberFormatException.
		setSyncFrequency(context, Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).
				getString(context.getString(R.string.preference_key_sync_freq), "1800")));
	}	
	
	static public void setSyncFrequency(Context context, long frequency) {
		Account[] accounts = getAccounts(context);
		// Every matching account gets the same period with empty extras, and nothing is scheduled
		// when there are no accounts.
		for(Account a : accounts) {
			ContentResolver.addPeriodicSync(a, "com.weldatra.wwdiary.provider",
					new Bundle(), frequency);
		}
	}
	
	private static Account[] getAccounts(Context context) {
		AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = manager.getAccountsByType("com.weldatra.wwdiary.forum");
		return accounts;
	}
	
	static public void setAccountAction(final Context context, Preference preference) {
		Account[] accounts = getAccounts(context);
		
		// The target screen is chosen when the listener is set, not at click time, so the choice
		// holds until this method runs again.
		final Intent intent = new Intent(accounts != null && accounts.length > 0 ?
				Settings.ACTION_SYNC_SETTINGS : Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[] {"com.weldatra.wwdiary.provider"});

		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				context.startActivity(intent);
				return true;
			}
		});	
	}
	
	static public boolean isAndroidSync() {
		return true;
	}
}
