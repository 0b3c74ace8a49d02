/*
 * Settings screen that only inflates the point calculator preferences from their XML resource.
 */
package com.weldatra.wwdiary.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.weldatra.wwdiary.R;

public class PreferencesPointCalculator extends PreferenceActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.point_calculator_preferences);
	}

}
