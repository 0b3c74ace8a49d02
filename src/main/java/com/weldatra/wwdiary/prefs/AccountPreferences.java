/*
 * Shows the account settings from their XML resource. When the sync frequency preference changes,
 * the new value is parsed as a long and passed to SafeAccountSyncReference.setSyncFrequency.
 * Returning true lets the preference store the value as well.
 */
package com.weldatra.wwdiary.prefs;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.SafeAccountSyncReference;

public class AccountPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.account_prefs);

        Preference syncFreqPref = findPreference(getString(R.string.preference_key_sync_freq));
        syncFreqPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference syncFreqPref, Object newVal) {
                        // The value must be a numeric string; any other string throws
                        // NumberFormatException.
                        long freq = Long.parseLong((String) newVal);
                        SafeAccountSyncReference.setSyncFrequency(AccountPreferences.this,freq);
                        return true;
                    }
                });
    }
}
