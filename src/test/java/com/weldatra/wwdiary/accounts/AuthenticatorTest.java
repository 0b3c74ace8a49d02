/*
 * Tests the account authenticator against the stub server. The sign-in screen it hands out adds an
 * account only for credentials the server accepts and sets that account up to sync. A sign-in
 * whose server cannot be reached is also checked. getAuthToken either signs in again with the
 * stored password or asks for a new sign-in. The ServerTestSupport imports point the app at the
 * stubs and supply the account type and authority.
 */
package com.weldatra.wwdiary.accounts;

import static com.weldatra.wwdiary.accounts.ServerTestSupport.AUTHORITY;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.STUBS;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.TYPE;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.addAccount;
import static com.weldatra.wwdiary.accounts.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.Constants;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AuthenticatorTest extends AppTestCase {
	private final Context app = RuntimeEnvironment.getApplication();
	private final AccountManager accounts = AccountManager.get(app);

	@Test
	public void signInAddsASyncingAccountOnlyForGoodCredentials() throws Exception {
		// addAccount adds nothing itself: its bundle carries the intent for the sign-in screen,
		// which is built from it.
		Intent intent = new Authenticator(app).addAccount(null, TYPE, TYPE, null, null).getParcelable(AccountManager.KEY_INTENT);
		AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		TextView message = login.findViewById(R.id.message);
		EditText user = login.findViewById(R.id.username_edit), password = login.findViewById(R.id.password_edit);
		// The empty user name is checked before the password. So the first click gives the account
		// message, and the second, with only the user set, gives the password message.
		login.findViewById(R.id.ok_button).performClick();
		assertEquals(app.getString(R.string.empty_account), message.getText().toString());
		user.setText("alice@example.com");
		login.findViewById(R.id.ok_button).performClick();
		assertEquals(app.getString(R.string.empty_password), message.getText().toString());

		password.setText("wrong");
		login.findViewById(R.id.ok_button).performClick();
		// The credentials are checked behind a progress fragment tagged "progress". Waiting until
		// that fragment is gone ends the attempt before the account count is read.
		shadowOf(app.getMainLooper()).idle();
		await(() -> login.getSupportFragmentManager().findFragmentByTag("progress") == null);
		assertEquals(0, accounts.getAccountsByType(TYPE).length);
		assertFalse(login.isFinishing());

		password.setText("alice-secret");
		login.findViewById(R.id.ok_button).performClick();
		await(login::isFinishing);
		Account account = accounts.getAccountsByType(TYPE)[0];
		assertEquals("alice@example.com", account.name);
		assertEquals("alice-secret", accounts.getPassword(account));
		// A good sign-in makes the account syncable for the provider's authority, with automatic
		// sync and a periodic sync of 1800 seconds.
		assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
		assertEquals(1800, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
		Intent result = shadowOf(login).getResultIntent();
		// The token passed back is one the stub issued for that user.
		assertEquals("alice@example.com", STUBS.signIn.user(result.getStringExtra(AccountManager.KEY_AUTHTOKEN)));
	}

	@Test
	public void aSignInThatCannotReachTheServerClosesTheProgressAndSaysSo() throws Exception {
		int closedPort;
		// Binding port 0 on the loopback address takes a free port. Closing the socket at the end
		// of the block leaves nothing listening there, so the app's requests to it fail to
		// connect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(Constants.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
		try {
			Intent intent = new Authenticator(app).addAccount(null, TYPE, TYPE, null, null).getParcelable(AccountManager.KEY_INTENT);
			AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
			((EditText) login.findViewById(R.id.username_edit)).setText("alice@example.com");
			((EditText) login.findViewById(R.id.password_edit)).setText("alice-secret");
			login.findViewById(R.id.ok_button).performClick();
			// Runs the pending fragment transaction so the progress fragment can be found right
			// after the click.
			login.getSupportFragmentManager().executePendingTransactions();
			assertNotNull(login.getSupportFragmentManager().findFragmentByTag("progress"));
			await(() -> login.getSupportFragmentManager().findFragmentByTag("progress") == null);
			assertEquals(app.getString(R.string.auth_fail), ((TextView) login.findViewById(R.id.message)).getText().toString());
			assertFalse(login.isFinishing());
		} finally {
			// Points the server address back at the stubs so later tests reach them.
			System.setProperty(Constants.SERVER_PROPERTY, STUBS.url());
		}
	}

	@Test
	public void authTokenSignsInAgainWithTheStoredPassword() throws Exception {
		Authenticator authenticator = new Authenticator(app);
		Account account = addAccount(app, "alice@example.com", "alice-secret");
		Bundle token = authenticator.getAuthToken(null, account, TYPE, null);
		assertEquals("alice@example.com", STUBS.signIn.user(token.getString(AccountManager.KEY_AUTHTOKEN)));
		assertEquals(TYPE, token.getString(AccountManager.KEY_ACCOUNT_TYPE));

		// Once the stored password no longer signs in, getAuthToken returns a sign-in intent with
		// the user name filled in instead of a token. The default of true in the read makes the
		// false a real value.
		accounts.setPassword(account, "changed");
		Intent login = authenticator.getAuthToken(null, account, TYPE, null).getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("alice@example.com", login.getStringExtra(AuthenticatorActivity.PARAM_USERNAME));
		assertFalse(login.getBooleanExtra(AuthenticatorActivity.PARAM_CONFIRM_CREDENTIALS, true));

		// Any token type other than TYPE is refused with an error message.
		assertEquals("invalid authTokenType", authenticator.getAuthToken(null, account, "other", null)
				.getString(AccountManager.KEY_ERROR_MESSAGE));
	}
}
