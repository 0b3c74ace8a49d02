/*
 * Acts as a text-entry preference whose value is stored through the injected IPreferenceService
 * under the preference key instead of the default shared preferences. Numbers and booleans are
 * turned into strings and go through persistString; reads ask the service's typed getters, passing
 * the caller's default. Persistence is forced on by overriding setPersistent, isPersistent,
 * shouldPersist and shouldCommit. Injection happens in the constructors, so the service must be
 * available before the preference is inflated.
 */
package com.weldatra.wwdiary.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.prefservice.IPreferenceService;

import javax.inject.Inject;

public class SyncableEditTextPreference extends EditTextPreference {
	
	/**
	 * Set by injectMembers in the constructors and null before that.
	 */
	@Inject
	private IPreferenceService prefs;
	
	public SyncableEditTextPreference(final Context context){
		// Passes null attributes so that injection is done once, by the two-argument constructor.
		this(context, null);
	}
	
	public SyncableEditTextPreference(final Context context, final AttributeSet attrs){
		super(context, attrs);
		WWDiary.getInjector().injectMembers(this);
	}
	
	public SyncableEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		WWDiary.getInjector().injectMembers(this);
	}	

	@Override
    protected boolean persistString(String value) {
		// Returns true without checking how the service handled the write.
		prefs.set(getKey(), value);
        return true;
    }

    @Override
    protected boolean persistBoolean(boolean value) {
        return persistString(Boolean.toString(value));
    }

    @Override
    protected boolean persistInt(int value) {
        // For example, 5 is stored as the string "5" and can be read back through getAsInteger.
        return persistString(Integer.toString(value));
    }

    @Override
    protected boolean persistLong(long value) {
        return persistString(Long.toString(value));
    }

    @Override
    protected boolean persistFloat(float value) {
        return persistString(Float.toString(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return prefs.getAsString(getKey(), defaultReturnValue);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        return prefs.getAsInteger(getKey(), defaultReturnValue);
    }

    @Override
    protected long getPersistedLong(long defaultReturnValue) {
        return prefs.getAsLong(getKey(), defaultReturnValue);
    }

    @Override
    protected float getPersistedFloat(float defaultReturnValue) {
        return prefs.getAsFloat(getKey(), defaultReturnValue);
    }
    
    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return prefs.getAsBoolean(getKey(), defaultReturnValue);
    }
    
    @Override
    public void setPersistent(boolean persistent) {
        // Ignores the argument, so the preference always persists.
        super.setPersistent(true);
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    	String value;
        // A value already in the service wins either way; only the fallback changes, being the
        // current text when restoring or the XML default string otherwise.
        if (restorePersistedValue) {
            value = getPersistedString(getText());
        } else {
            value = getPersistedString((String) defaultValue);
        }
        setText(value);
    }
    
    @Override
    public boolean isPersistent() {
        // With shouldCommit and shouldPersist returning true as well, each edit goes through
        // persistString.
        return true;
    }

    @Override
    public boolean shouldCommit() {
        return true;
    }
    
    @Override
    protected boolean shouldPersist() {
        return true;
    }
}
