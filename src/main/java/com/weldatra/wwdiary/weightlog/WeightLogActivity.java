/*
 * Shows the weight log screen by inflating its layout and setting its title, and sends an error
 * report instead of crashing if either step throws.
 */
package com.weldatra.wwdiary.weightlog;

import android.os.Bundle;

import com.weldatra.wwdiary.BaseWWDiaryActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.Util;

public class WeightLogActivity extends BaseWWDiaryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.weight_log);
			setTitle(getString(R.string.activity_title_weightlog));
		}
		catch(Throwable t) {
			Util.sendErrorReport(this, t);
		}
	}
}
