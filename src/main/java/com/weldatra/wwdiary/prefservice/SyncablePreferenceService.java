package com.weldatra.wwdiary.prefservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.providers.ItemEntriesHandler;
import com.weldatra.wwdiary.providers.PrefsHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service for getting/setting/modifying/removing preferences from WWDiary.  These are stored in the
 * prefs table of the content provider and cached in memory.
 * NOTE: Currently Only STRING keys are allowed for keys!
 */
@Singleton
public class SyncablePreferenceService implements IPreferenceService {
	/**
	 * Logger name matches this class's fully qualified name.
	 */
	private static String CLAZZ = "com.weldatra.wwdiary.prefservice.SyncablePreferenceService";
	private static Logger LOG = Logger.getLogger(CLAZZ);
	/**
	 * One shared worker thread runs the table writes from set(), so set() returns before the
	 * insert happens, and the writes run in the order they were set.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();  
	
	private final Context context;
	private final SharedPreferences prefs;
	private final Set<PreferenceChangedListener> listeners;
	private final ContentObserver observer;
	/**
	 * In-memory copy of the prefs table, keyed by preference key. Getters read it before falling
	 * back to the shared preferences.
	 */
	private final ConcurrentHashMap<String, String> cache;
	/**
	 * The last table write set() has queued and not yet run, by key. A reload keeps these keys'
	 * cached values, which are newer than the table's.
	 */
	private final ConcurrentHashMap<String, Object> pending = new ConcurrentHashMap<String, Object>();
	
	private final String allowance;
	private final String system;
	private final String usedpa;
	
	@Inject
	public SyncablePreferenceService(final Context context, Handler handler) {
		LOG.info("Creating syncable prefs singleton.");
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.cache = new ConcurrentHashMap<String, String>();
		// Copied on write, so listeners may come and go while an executor thread notifies them.
		this.listeners = new CopyOnWriteArraySet<PreferenceChangedListener>();
		this.allowance = context.getString(R.string.preference_key_pointallowance);
		this.system = context.getString(R.string.preference_key_autocalc_old);
		this.usedpa = context.getString(R.string.preference_key_autocalc_allowance);
		
		// Runs on the given handler whenever PrefsHandler.CONTENT_URI is notified, and rebuilds
		// the cache from the whole table.
		this.observer = new ContentObserver(handler) {
			/**
			 * Reloads the cache from the prefs table and drops keys that are no longer there.
			 */
			@Override
			public void onChange(boolean selfChange) {
				// Starts with every cached key. Each key found in the table is struck off, so
				// whatever remains is no longer in the table and is dropped from the cache at the
				// end.
				Set<String> set = new HashSet<String>(cache.size());
				set.addAll(cache.keySet());
				
				Cursor c = context.getContentResolver().query(PrefsHandler.CONTENT_URI, new String[] {"key", "value"}, null, null, null);
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							String key;
							do {
								key = c.getString(0);
								set.remove(key);
								if (!pending.containsKey(key)) {
									cacheValue(key, c.getString(1));
								}
							} while (c.moveToNext());
						}
					} finally {
						if (c != null && !c.isClosed()) {
							c.close();
						}
					}
				}
				
				if (c != null && !c.isClosed()) {
					c.close();
				}
				
				set.removeAll(pending.keySet());
				cache.keySet().removeAll(set);
			}
		
		};
		
		(observer).onChange(false);
		// The cache is filled once by hand before registering, so getters see table values from
		// construction on. With notifyForDescendants set to false, only notifications on exactly
		// this URI trigger a reload.
		context.getContentResolver().registerContentObserver(PrefsHandler.CONTENT_URI, false, observer);
	}
	
	/**
	 * Gets the preference as a string.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public String getAsString(int key, String defaultValue) {
		return getAsString(context.getString(key), defaultValue);
	}

	/**
	 * Gets the preference as a string.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public String getAsString(String key, String defaultValue) {
		// A cached value wins. Otherwise the value is read from the shared preferences and, if it
		// differs, copied into the cache and table through set().
		String s = getCachedValue(key);
		if (s == null) {
			s = prefs.getString(key, defaultValue);
			// This is a reference comparison. When the key is absent, getString hands back
			// defaultValue itself and nothing is written.
			if (s != defaultValue) {
				set(key, s);
			}
		}
		
		return s;
	}

	/**
	 * Gets the preference as an integer.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public int getAsInteger(int key, int defaultValue) {
		return getAsInteger(context.getString(key), defaultValue);
	}

	/**
	 * Gets the preference as an integer.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public int getAsInteger(String key, int defaultValue) {
		String s = getCachedValue(key);
		int i;
		if (s != null) {
			// The cache holds text, so a cached value that is not a base-10 int throws
			// NumberFormatException here. For example, "12" gives 12.
			i = Integer.parseInt(s, 10);
		} else {
			i = prefs.getInt(key, defaultValue);
			// A stored value equal to the default is never copied over. It keeps being read from
			// the shared preferences on every call.
			if (i != defaultValue) {
				set(key, Integer.toString(i, 10));
			}
		}
		
		return i;
	}

	/**
	 * Gets the preference as a long.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public long getAsLong(int key, long defaultValue) {
		return getAsLong(context.getString(key), defaultValue);
	}

	/**
	 * Gets the preference as a long.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public long getAsLong(String key, long defaultValue) {
		String s = getCachedValue(key);
		long l;
		if (s != null) {
			l = Long.parseLong(s, 10);
		} else {
			l = prefs.getLong(key, defaultValue);
			if (l != defaultValue) {
				set(key, Long.toString(l, 10));
			}
		}
		
		return l;
	}

	/**
	 * Gets the preference as a float.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public float getAsFloat(int key, float defaultValue) {
		return getAsFloat(context.getString(key), defaultValue);
	}

	/**
	 * Gets the preference as a float.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public float getAsFloat(String key, float defaultValue) {
		String s = getCachedValue(key);
		float f;
		if (s != null) {
			f = Float.parseFloat(s);
		} else {
			f = prefs.getFloat(key, defaultValue);
			if (f != defaultValue) {
				set(key, Float.toString(f));
			}
		}
		
		return f;
	}

	/**
	 * Gets the preference as a boolean.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public boolean getAsBoolean(int key, boolean defaultValue) {
		return getAsBoolean(context.getString(key), defaultValue);
	}

	/**
	 * Gets the preference as a boolean.  If the preference is not set,
	 * this returns defaultValue.
	 */
	public boolean getAsBoolean(String key, boolean defaultValue) {
		String s = getCachedValue(key);
		boolean b;
		if (s != null) {
			// parseBoolean yields true only for "true" in any letter case. Any other cached text
			// reads as false.
			b = Boolean.parseBoolean(s);
		} else {
			b = prefs.getBoolean(key, defaultValue);
			if (b != defaultValue) {
				set(key, Boolean.toString(b));
			}
		}
		
		return b;
	}

	
	/**
	 * Sets a string preference.
	 */
	public void set(int key, String value) {
		set(context.getString(key), value);
	}
	
	
	/**
	 * Sets a string preference.
	 */
	public void set(final String key, final String value) {
		String curVal = getCachedValue(key);
		// Setting the value already cached is a no-op, including null over null: no table write
		// and no listener call.
		if ((curVal == null && value == null) || curVal != null && curVal.equals(value)) {
			LOG.info("Ignoring set to already set value. Key: " + key + " value: " + value);
			return;
		}
		
		LOG.info("Setting: " + key + " to: " + value);
		// The cache is updated before the background insert, so later reads return the new value
		// at once.
		cacheValue(key, value);
		
		final ContentValues values = new ContentValues();
		values.put("key", key);
		if (value == null) {
			values.putNull("value");
		} else {
			values.put("value", value);
		}
		
		
		final Object write = new Object();
		pending.put(key, write);
		EXECUTOR.submit(new Runnable() {
			public void run() {
				Uri.Builder builder = PrefsHandler.CONTENT_URI.buildUpon();
				builder.fragment("noupdate");
				context.getContentResolver().insert(builder.build(), values);
				pending.remove(key, write);
				// Listeners are called on an executor thread, not on the thread that called set().
				notifyChange(key);
				
				// Remove the key from the shared preferences now that we've
				// synced it in the table.
				if (prefs.contains(key)) {
					SharedPreferences.Editor e = prefs.edit();
					e.remove(key);
					e.commit();
				}
			}
		});
	}
	
	private void notifyChange(String key) {
		// A change to any of these four keys also notifies observers of
		// ItemEntriesHandler.CONTENT_URI.
		if (key.equals(allowance) || key.equals("dialog.pointallowance.calc.weight") || key.equals(system) || key.equals(usedpa)) {
			context.getContentResolver().notifyChange(ItemEntriesHandler.CONTENT_URI, null);
		}
		
		for (PreferenceChangedListener l : listeners) {
			l.onPreferenceChanged(key, this);
		}
	}
	
	/**
	 * Removes a key entirely from the preferences store.
	 */
	public void remove(String key) {
		// Unlike set(), this deletes on the calling thread and calls no listeners itself.
		this.removeCachedValue(key);
		context.getContentResolver().delete(PrefsHandler.CONTENT_URI, "key=?", new String[] {key});
	}

	/**
	 * Removes a key entirely from the preferences store.
	 */
	public void remove(int key) {
		remove(context.getString(key));
	}

	/**
	 * Caches a value locally.
	 */
	private void cacheValue(String key, String value) {
		// The map takes no nulls: a null value leaves the key uncached, which reads as not set.
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}
	
	/**
	 * Removes a cached value.
	 */
	private void removeCachedValue(String key) {
		cache.remove(key);
	}
	
	/**
	 * Gets a cached value or null if not available.
	 */
	private String getCachedValue(String key) {
		// Once a key is cached, any copy still in the shared preferences is deleted. A later cache
		// miss therefore cannot bring the old value back.
		if (cache.containsKey(key) && prefs.contains(key)) {
			SharedPreferences.Editor e = prefs.edit();
			e.remove(key);
			e.commit();
		}
		
		return cache.get(key);
	}
	
	public void registerPreferenceChangedListener(PreferenceChangedListener listener) {
		// Backed by a set, so registering the same listener twice keeps a single entry.
		this.listeners.add(listener);
	}
	
	public void removePreferenceChangedListener(PreferenceChangedListener listener) {
		this.listeners.remove(listener);
	}
}
