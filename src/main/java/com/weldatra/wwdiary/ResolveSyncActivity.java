/*
 * Asks the user how to resolve a sync conflict and records the answer. onCreate reads the account,
 * authority and remote id from the launching intent's extras and wires the OK button. onClick
 * stores the chosen option in default shared preferences and sets the client id to the remote id.
 * It then turns automatic sync back on for that account and authority, and closes.
 */
package com.weldatra.wwdiary;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.weldatra.wwdiary.util.sql.IDatabaseUtil;

import javax.inject.Inject;

public class ResolveSyncActivity extends Activity implements
		View.OnClickListener {
	public final static int CLIENT_ID_MISMATCH = 1;

	/**
	 * Values stored under the sync-resolve preference key: replace_remote stores 1 and
	 * replace_local stores 2.
	 */
	public static final int CHOICE_REPLACE_REMOTE = 1, CHOICE_REPLACE_LOCAL = 2;

	private Account _account;
	private String _authority;
	private String _remoteId;
	private RadioGroup _choice;

	@Inject
	private IDatabaseUtil dbutil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.sync_error);

		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.icon);

		// Members are injected by hand here, and this must happen before onClick uses dbutil.
		WWDiary.getInjector().injectMembers(this);

		Bundle extras = getIntent().getExtras();

		_account = (Account) extras.getParcelable("account");
		_authority = extras.getString("authority");
		_remoteId = extras.getString("remoteId");

		this._choice = (RadioGroup) findViewById(R.id.sync_choice);

		this.findViewById(R.id.ok_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ok_button) {
			int checked = this._choice.getCheckedRadioButtonId();
			// -1 means no radio button is checked, so the user is prompted and the screen stays
			// open.
			if (checked == -1)
				Toast.makeText(this,
						this.getString(R.string.sync_resolve_nochoice),
						Toast.LENGTH_SHORT).show();
			else {
				SharedPreferences.Editor edit = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				if (checked == R.id.replace_remote) {
					edit.putInt(this
							.getString(R.string.preference_key_sync_resolve_choice),
							CHOICE_REPLACE_REMOTE);
				} else if (checked == R.id.replace_local) {
					edit.putInt(this
							.getString(R.string.preference_key_sync_resolve_choice),
							CHOICE_REPLACE_LOCAL);
				}
				edit.commit();

				dbutil.setClientId(this._remoteId);

				ContentResolver.setSyncAutomatically(_account, _authority, true);
				this.finish();
			}
		}
	}
}
