/*
 * Shows the bundled release notes screen. onCreate builds the layout, puts the version name of the
 * WWDiary package into a text view and starts loadWebView. loadWebView reads an HTML asset on a
 * worker thread and hands the text back to the main thread through the shared handler. The options
 * menu opens the preferences screen for a result, and onActivityResult passes a database restore
 * signal on to whoever started this screen before closing it.
 */
package com.weldatra.wwdiary;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weldatra.wwdiary.prefs.Preferences;
import com.weldatra.wwdiary.util.Util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WhatsNewActivity extends BaseWWDiaryActivity {
	private static String CLAZZ = WhatsNewActivity.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	private static final int REQUESTCODE_PREFERENCES = 1;
	/**
	 * Created with the activity on the main thread, so runnables posted from the reader thread run
	 * where views may be touched.
	 */
	private Handler _handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsnew);
		setTitle( getTitle() + " - " + getString( R.string.dialog_whats_new_title ));
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any failure here, such as a missing package or view, only leaves the version text unset.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(WWDiary.class.getPackage().getName(), 0);
			TextView t = (TextView)findViewById(R.id.version);
			String version = String.format( getString( R.string.version_string ), pi.versionName );
			t.setText( version );
		} catch ( Throwable t ){
			//do nothing
		}
		this.loadWebView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		try {
			inflater.inflate(R.menu.whatsnew,menu);
		} catch ( Throwable t ){
			Util.sendErrorReport(this,t,menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			switch (item.getItemId()) {
				case R.id.menu_main_preferences:
					Intent i = new Intent(this, Preferences.class);
					startActivityForResult(i,REQUESTCODE_PREFERENCES );
				break;
			}
		} catch ( Throwable t ){
			Util.sendErrorReport(this,t);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			String PREFKEY_DBRESTORE = getString( R.string.preference_key_dbrestore );

			// Any result carrying the restore key, whatever its request code, is forwarded as
			// RESULT_OK with the key set to true and this screen closes, so the restore request
			// reaches the activity that opened this one.
			if( data != null && data.hasExtra( PREFKEY_DBRESTORE )) {
				Intent result = new Intent();
				result.putExtra(PREFKEY_DBRESTORE, true);
				setResult( RESULT_OK, result );
				finish();
			}
		} catch ( Throwable t ){
			Util.sendErrorReport(this,t,requestCode,resultCode);
		}
	}
	
	private void loadWebView() {
		Thread t = new Thread() {
			public void run() {
				final StringBuffer whatsnew = new StringBuffer();
				try (InputStreamReader input = new InputStreamReader(getAssets().open("whatsnew/whatsnew.html"))) {
					
					char buff[] = new char[1024];
					while (true) {
						// read returns -1 at end of stream; chunks of up to 1024 chars are
						// appended until then.
						int n = input.read(buff);
						if (n <= 0)
							break;
						whatsnew.append(buff, 0, n);
					}
				} catch (IOException e) {
					LOG.log(Level.SEVERE, e.getMessage(), e);
					// Any partially read text is discarded so the view shows only the fallback
					// page.
					whatsnew.setLength(0);
					whatsnew.append("<html>What's new is not available.  Please hit back button.</html>");
				}
				
				_handler.post( new Runnable() {
					@Override
					public void run() {
						WebView wv = (WebView) findViewById(R.id.webkit);
						// Using the asset folder as base URL lets relative links and images in the
						// page resolve inside whatsnew.
						wv.loadDataWithBaseURL("file:///android_asset/whatsnew/", whatsnew.toString(), "text/html", "UTF-8", null);						
					}
				});
			}

		};
		
		t.start();
	}
}
