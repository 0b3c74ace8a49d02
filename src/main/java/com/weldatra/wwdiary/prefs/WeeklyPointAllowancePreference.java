/*
 * Shows a clickable preference that edits the weekly point allowance in a MyAlertDialog with a
 * single text field instead of an inline widget. Clicking builds and shows the dialog, then fills
 * the field with Util.getWeeklyPointAllowance. The positive button stores the field's text as-is
 * through persistString into the injected IPreferenceService under the preference key, and any
 * other button cancels the dialog. The remaining persist and read overrides route values through
 * that service, and persistence is forced on. Only a two-argument constructor exists, so this
 * preference can only be created with attributes, as from XML.
 */
package com.weldatra.wwdiary.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.WWDiary;
import com.weldatra.wwdiary.dialogs.MyAlertDialog;
import com.weldatra.wwdiary.prefservice.IPreferenceService;
import com.weldatra.wwdiary.util.Util;

import javax.inject.Inject;

public class WeeklyPointAllowancePreference extends Preference {
	
	/**
	 * Filled by injectMembers in the constructor before the click listener can use it.
	 */
	@Inject
	private IPreferenceService prefs;
	
	public WeeklyPointAllowancePreference(final Context context, final AttributeSet attrs){
		super(context, attrs);
		// Injection runs before the listener is set, so prefs is already filled by the time any
		// click can persist a value.
		WWDiary.getInjector().injectMembers(this);	
        
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final AlertDialog dialog = new MyAlertDialog(context,
                		R.layout.dialog_weeklypointallowance_edit, R.string.preference_title_weekly_point_allowance, null) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field text is stored without parsing or trimming; for example,
						// typing "28" stores the string "28".
						if(which == DialogInterface.BUTTON_POSITIVE){
							WeeklyPointAllowancePreference.this.persistString(((EditText)getDialog().findViewById(R.id.dailog_weeklypointallowance_edit_value)).getText().toString());
						} else {
							// Any other button, such as negative or neutral, only cancels the
							// dialog and leaves the stored value unchanged.
							getDialog().cancel();
						}	
					}
				}.create();
				// The field is looked up only after show(), because the dialog's content views are
				// not created before it is shown.
				dialog.show();
				((EditText)dialog.findViewById(R.id.dailog_weeklypointallowance_edit_value)).setText(Util.getWeeklyPointAllowance(context));
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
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
        // Ignores the argument, so persistence cannot be switched off.
        super.setPersistent(true);
    }
    
    @Override
    public boolean isPersistent() {
        // With shouldCommit and shouldPersist also returning true, each write goes through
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
