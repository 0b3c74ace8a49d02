/*
 * Holds process-wide state as the Application: the Guice injector, a shared HTTP connection
 * manager and parameters, the Paint used to draw points, and the point-log font and size. onCreate
 * builds the injector and, on Android O and later, creates the sync notification channel. It then
 * attaches a rotating log file, sets up HTTP schemes and timeouts, loads and watches the font
 * preferences, styles PAINT and copies back a pending database backup. getHttpClient depends on
 * the connection manager built in onCreate. onSharedPreferenceChanged keeps FONT and FONT_SIZE in
 * step with preferences.
 */
package com.weldatra.wwdiary;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.weldatra.wwdiary.prefs.FontSizePreference;
import com.weldatra.wwdiary.util.DateUtil;
import com.weldatra.wwdiary.util.InflatingEntity;
import com.weldatra.wwdiary.util.SafeAccountSyncReference;
import com.weldatra.wwdiary.util.TlsSniSocketFactory;
import com.weldatra.wwdiary.util.Util;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class WWDiary extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static String CLAZZ = WWDiary.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);

	/**
	 * Set once when the class is loaded; nothing in this class refreshes it.
	 */
	public static Calendar CALENDAR = new DateUtil(null).today();

	private static ThreadSafeClientConnManager CONNECTION_MANAGER;
	private static HttpParams PARAMS;
	/**
	 * Created lazily by getInjector(Context); getInjector() returns null until that has run.
	 */
	private static Injector injector;

	/**
	 * Shared across threads; Main locks on it while drawing. Typeface, centre alignment and fill
	 * style are set in onCreate.
	 */
	public static final Paint PAINT = new Paint();

	private static Typeface FONT = null;
	private static int FONT_SIZE;

	public static Injector getInjector() {
		return injector;
	}

	/**
	 * Builds the injector on the first call with the application context and a new Handler. That
	 * Handler binds to the calling thread's Looper, so the first call must come from a thread with
	 * one; onCreate makes it on the main thread.
	 */
	public static Injector getInjector(Context ctx) {
		if (injector == null) {
			injector = Guice.createInjector(new WWDiaryModule(ctx
					.getApplicationContext(), new Handler()));
		}
		return injector;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Creates the injector before anything else needs it and injects this object's own @Inject
		// members.
		getInjector(this).injectMembers(this);

		// Notification channels exist only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			String id = "sync";
			CharSequence name = "Sync issues"; // The user-visible name of the
												// channel.
			String description = "Sync issues"; // The user-visible description
												// of the channel.
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(id, name,
					importance);
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			notificationManager.createNotificationChannel(mChannel);
		}

		try {
			// Up to 50 KiB (51200 bytes) per file, rotating over two files in internal storage. It
			// is attached to the root logger, so records from loggers that pass to their parents
			// end up there too.
			FileHandler fh = new FileHandler(new File(this.getFilesDir(),
					"wwdiary.log").getAbsolutePath(), 50 * 1024, 2);
			fh.setFormatter(new SimpleFormatter());
			LogManager.getLogManager().getLogger("").addHandler(fh);
		} catch (IOException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		// A failure to set the sync frequency is ignored so startup continues.
		try {
			SafeAccountSyncReference.setSyncFrequency(this);
		} catch (Throwable t) {
			// intentionally empty
		}

		try {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			PARAMS = new BasicHttpParams();
			// 5 s to connect, then 30 s without data on an open socket before timing out.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(PARAMS,
					timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(PARAMS, timeoutSocket);
			// If this block throws, CONNECTION_MANAGER and PARAMS stay null.
			CONNECTION_MANAGER = new ThreadSafeClientConnManager(PARAMS,
					registry);
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, t.getMessage(), t);
		}

		String font_pref_key = this
				.getString(R.string.preference_key_pointlog_font);

		SharedPreferences defSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		defSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		// Called once by hand so FONT is loaded at startup, because the listener only fires on
		// later changes.
		this.onSharedPreferenceChanged(defSharedPrefs, font_pref_key);
		WWDiary.FONT_SIZE = defSharedPrefs.getInt(this
				.getString(R.string.preference_key_font_size_pointlog), FontSizePreference.default_value);

		// Digital-style font used to draw the points display
		WWDiary.PAINT.setTypeface(Typeface.createFromAsset(this.getAssets(),
				"Digiface Regular.ttf"));

		// Center text horizontally and fill the glyphs
		WWDiary.PAINT.setTextAlign(Paint.Align.CENTER);
		WWDiary.PAINT.setStyle(Paint.Style.FILL);

		// Move a database backup made while the SD card was unavailable back
		// onto the card
		File sdBk = this.getDatabasePath("sdcard-not-mounted-backup.db");
		// The backup is copied only when external storage is mounted and writable. The local file
		// is deleted only after the copy succeeds, so a failed copy leaves it for the next start.
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		boolean writable = Environment.getExternalStorageDirectory().canWrite();
		if (sdBk.exists() && mediaMounted && writable) {
			try {
				Util.copyFile(sdBk, new File(Util.getSDCardPath(this),
						"sdcard-not-mounted-backup.db"));
				sdBk.delete();
			} catch (IOException e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * The font setting is a string index into the font-name array, and out-of-range values fall
	 * back to 1. Index 1 keeps Typeface.DEFAULT. "3" loads fonts[3] + ".ttf" from assets and keeps
	 * the default if that load throws.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(this.getString(R.string.preference_key_pointlog_font))) {
			String[] fonts = this.getResources().getStringArray(
					R.array.preference_pointlog_font_names);

			int font = Integer.parseInt(sharedPreferences.getString(key, "0"));
			FONT = Typeface.DEFAULT;
			if (font < 0 || font >= fonts.length) {
				font = 1;
			}
			if (font != 1) {
				try {
					FONT = Typeface.createFromAsset(this.getAssets(), fonts[font]
							+ ".ttf");
				} catch (Throwable t) {
					// ok, default font
				}
			}
		} else if (key.equals(this
				.getString(R.string.preference_key_font_size_pointlog))) {
			FONT_SIZE = sharedPreferences.getInt(key, FontSizePreference.default_value);
		}
	}

	public static HttpClient getHttpClient() {
		return WWDiary.getHttpClient(CONNECTION_MANAGER, PARAMS);
	}

	/**
	 * Builds a client on the static CONNECTION_MANAGER and PARAMS and registers
	 * TlsSniSocketFactory for https on that manager's scheme registry. Requests ask for gzip, and
	 * gzip-encoded response entities are wrapped in InflatingEntity. It returns null if
	 * construction throws.
	 */
	public static DefaultHttpClient getHttpClient(ClientConnectionManager manager,
			HttpParams params) {
		DefaultHttpClient client = null;

		try {
			client = new DefaultHttpClient(CONNECTION_MANAGER, PARAMS);
			SchemeRegistry schemeRegistry = client.getConnectionManager()
					.getSchemeRegistry();
			schemeRegistry.register(new Scheme("https", new TlsSniSocketFactory(), 443));

			client.addRequestInterceptor(new HttpRequestInterceptor() {

				public void process(HttpRequest request, HttpContext context)
						throws HttpException, IOException {
					// Add header to accept gzip content
					request.setHeader("Accept-Encoding", "gzip");
				}
			});

			client.addResponseInterceptor(new HttpResponseInterceptor() {
				public void process(HttpResponse response, HttpContext context)
						throws HttpException, IOException {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						Header contentEncoding = entity.getContentEncoding();
						// contains also matches values such as "x-gzip"; other encodings pass
						// through unchanged.
						if (contentEncoding != null
								&& contentEncoding.getValue().contains("gzip")) {
							response.setEntity(new InflatingEntity(entity));
						}
					}
				}
			});

		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		return client;
	}

	public static void detailLog(String msg){

	}

	/**
	 * null until onCreate handles the font preference; after that it is an asset font or
	 * Typeface.DEFAULT.
	 */
	public static Typeface getFont() {
		return FONT;
	}

	/**
	 * 0 until onCreate reads the stored size or its default.
	 */
	public static int getFontSize() {
		return FONT_SIZE;
	}
}
