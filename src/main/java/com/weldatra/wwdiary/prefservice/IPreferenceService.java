package com.weldatra.wwdiary.prefservice;

/**
 * Service for getting/setting/modifying/removing preferences from WWDiary.
 * NOTE: Currently Only STRING keys are allowed for keys!
 */
public interface IPreferenceService {	
	/**
	 * Gets the preference as a string.  If the preference is not set,
	 * this returns defaultValue.
	 */
	String getAsString(int key, String defaultValue);
	/**
	 * Gets the preference as a string.  If the preference is not set,
	 * this returns defaultValue.
	 */
	String getAsString(String key, String defaultValue);
	
	/**
	 * Gets the preference as an integer.  If the preference is not set,
	 * this returns defaultValue.
	 */
	int getAsInteger(int key, int defaultValue);
	/**
	 * Gets the preference as an integer.  If the preference is not set,
	 * this returns defaultValue.
	 */
	int getAsInteger(String key, int defaultValue);
	
	/**
	 * Gets the preference as a long.  If the preference is not set,
	 * this returns defaultValue.
	 */
	long getAsLong(int key, long defaultValue);
	/**
	 * Gets the preference as a long.  If the preference is not set,
	 * this returns defaultValue.
	 */
	long getAsLong(String key, long defaultValue);

	/**
	 * Gets the preference as a float.  If the preference is not set,
	 * this returns defaultValue.
	 */
	float getAsFloat(int key, float defaultValue);
	/**
	 * Gets the preference as a float.  If the preference is not set,
	 * this returns defaultValue.
	 */
	float getAsFloat(String key, float defaultValue);
	
	/**
	 * Gets the preference as a boolean.  If the preference is not set,
	 * this returns defaultValue.
	 */
	boolean getAsBoolean(int key, boolean defaultValue);
	/**
	 * Gets the preference as a boolean.  If the preference is not set,
	 * this returns defaultValue.
	 */
	boolean getAsBoolean(String key, boolean defaultValue);

	/**
	 * Sets a string preference.
	 */
	void set(int key, String value);
	/**
	 * Sets a string preference.
	 */
	void set(String key, String value);
	
	/**
	 * Removes a key entirely from the preferences store.
	 */
	void remove(int key);
	/**
	 * Removes a key entirely from the preferences store.
	 */
	void remove(String key);
	
	/**
	 * Registers a listener for preference changes.
	 */
	void registerPreferenceChangedListener(PreferenceChangedListener listener);
	
	/**
	 * Allows de-registration for changes in the data.
	 */
	void removePreferenceChangedListener(PreferenceChangedListener listener);
	
	/**
	 * Simple interface for listening for changes in preferences.
	 */
	public interface PreferenceChangedListener {
		/**
		 * Instructs listeners when a preference changed.  Override this if you
		 * care about notifications about this preference changing. 
		 */
		void onPreferenceChanged(String key, IPreferenceService sp);
	}
}
