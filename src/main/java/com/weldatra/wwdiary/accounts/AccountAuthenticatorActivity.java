package com.weldatra.wwdiary.accounts;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity that hands its result to the AccountAuthenticatorResponse it was started
 * with: the result set by setAccountAuthenticatorResult, or a cancel when none was set.
 */
public class AccountAuthenticatorActivity extends FragmentActivity {
	private AccountAuthenticatorResponse response;
	private Bundle result;

	public final void setAccountAuthenticatorResult(Bundle result) {
		this.result = result;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) {
			response.onRequestContinued();
		}
	}

	@Override
	public void finish() {
		if (response != null) {
			if (result != null) {
				response.onResult(result);
			} else {
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			response = null;
		}
		super.finish();
	}
}
