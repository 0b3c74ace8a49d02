/*
 * Screen that hosts the favorites list. On creation it sets the layout and title, then starts a
 * background thread that deletes orphan rows through the injected database helper. It closes
 * itself when a child screen it started returns any result other than cancelled.
 */
package com.weldatra.wwdiary.favorites;

import android.content.Intent;
import android.os.Bundle;

import com.weldatra.wwdiary.BaseWWDiaryActivity;
import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.Util;
import com.weldatra.wwdiary.util.sql.IDatabaseUtil;

import javax.inject.Inject;

public class FavoritesActivity extends BaseWWDiaryActivity {
	@Inject private IDatabaseUtil dbutil;	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.favorites);
			setTitle(getString(R.string.activity_title_favorites));
			
			// The cleanup runs on its own thread so the database work stays off the UI thread. It
			// is not waited for, so the list can load before it finishes.
			new Thread() {
				@Override
				public void run() {
					dbutil.deleteOrphans();
				}
			}.start();
		} catch (Throwable t) {
			Util.sendErrorReport(this, t);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The super call passes the result on to fragments first. RESULT_OK or any custom code
		// then closes this screen, so it returns straight to its caller after an entry is made.
		if (resultCode != RESULT_CANCELED) {
			finish();
		}
	}
}
