package com.weldatra.wwdiary.accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.weldatra.wwdiary.AppTestCase;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.providers.BaseProvider;
import com.weldatra.wwdiary.sync.SyncService;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.DatabaseOpenHelper;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import stubs.StubServer;

/**
 * The stubs, started once on a free port with the app pointed at them, and the parts of Android's
 * account and sync managers that Robolectric does not play.
 */
public final class ServerTestSupport {
	public static final String TYPE = AuthenticationService.ACCOUNT_TYPE;
	public static final String AUTHORITY = "com.weldatra.wwdiary.provider";
	public static final StubServer STUBS;
	static {
		try {
			STUBS = StubServer.start(0);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty(Constants.SERVER_PROPERTY, STUBS.url());
	}

	public static Account addAccount(Context context, String user, String password) {
		Account account = new Account(user, TYPE);
		AccountManager.get(context).addAccountExplicitly(account, password, null);
		return account;
	}

	/** AccountManager.getAuthToken's part: asks the authenticator and caches its token. */
	public static String fetchToken(Context context, Account account) throws Exception {
		String token = new Authenticator(context).getAuthToken(null, account, TYPE, null)
				.getString(AccountManager.KEY_AUTHTOKEN);
		AccountManager.get(context).setAuthToken(account, TYPE, token);
		return token;
	}

	/** SyncManager's part: binds SyncService and starts a sync through its binder, as the system. */
	public static SyncResult sync(Context context, Account account) throws Exception {
		fetchToken(context, account);
		return runSync(context, account);
	}

	/** SyncManager's part with the token AccountManager holds now. */
	public static SyncResult runSync(Context context, Account account) throws Exception {
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
		final SyncResult[] result = new SyncResult[1];
		final CountDownLatch done = new CountDownLatch(1);
		ShadowBinder.setCallingUid(1000);
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult r) {
				result[0] = r;
				done.countDown();
			}
		}, AUTHORITY, account, new Bundle());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The widget refresh a sync schedules runs on the widgets' own thread: let it end before
		// the test goes on (it reads the database and the injector that switchDevice replaces).
		AppTestCase.awaitWidgetThread(context);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/** One device's app data: its database file and default preferences. */
	public static final class Device {
		private byte[] database;
		private Map<String, ?> prefs = new HashMap<>();
	}

	/**
	 * Puts the running app's data aside into from and starts the app afresh, as a new process,
	 * on to's data (a fresh database for a new Device).
	 */
	public static void switchDevice(Context context, Device from, Device to) throws Exception {
		WWDiary.getInjector().getInstance(IDatabaseUtil.class).getDbHelper().close();
		File file = context.getDatabasePath(DatabaseOpenHelper.DBNAME);
		from.database = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		context.deleteDatabase(DatabaseOpenHelper.DBNAME);
		if (to.database != null) {
			Files.write(file.toPath(), to.database);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		from.prefs = new HashMap<>(prefs.getAll());
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : from.prefs.keySet()) {
			editor.remove(key);
		}
		for (Map.Entry<String, ?> e : to.prefs.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Boolean) {
				editor.putBoolean(e.getKey(), (Boolean) v);
			} else if (v instanceof Integer) {
				editor.putInt(e.getKey(), (Integer) v);
			} else {
				editor.putString(e.getKey(), (String) v);
			}
		}
		editor.commit();
		for (Class<?> owner : new Class<?>[] { WWDiary.class, SyncService.class }) {
			Field field = owner.getDeclaredField(owner == WWDiary.class ? "injector" : "SYNC_ADAPTER");
			field.setAccessible(true);
			field.set(null, null);
		}
		WWDiary.getInjector(context);
		Robolectric.setupContentProvider(BaseProvider.class, AUTHORITY);
	}

	/** Runs the main looper until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
