/*
 * Shows the app's main settings screen, inflated from its XML resource, and wires the backup,
 * restore and error-report entries to actions in Util. Each of those actions first checks the
 * external-storage write permission. If it is missing, a request is made with that action's
 * request code, and onRequestPermissionsResult re-runs the matching action only when it is
 * granted. Any restore, whether from the restore entry or from the list of "before" files, sets
 * RESULT_OK with a true flag under the restore preference key and then finishes the screen.
 */
package com.weldatra.wwdiary.prefs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.SafeAccountSyncReference;
import com.weldatra.wwdiary.util.Util;

import java.io.File;
import java.io.FilenameFilter;

public class Preferences extends PreferenceActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Request codes must stay distinct. ENABLE_RESTORE fills the autobackup list once the
	 * permission is granted.
	 */
	final int REQUEST_BACKUP = 1;
	final int REQUEST_RESTORE = 2;
	final int REQUEST_REPORT = 3;
	final int ENABLE_RESTORE = 4;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.menu_title_preferences);

        addPreferencesFromResource(R.xml.preferences);
        
        
        // The sync account entry is enabled and given its account action only when isAndroidSync
        // reports true; any Throwable from this block is caught and dropped, so the rest of the
        // setup still runs.
        try {
			if(SafeAccountSyncReference.isAndroidSync()) {
				findPreference(getString(R.string.preference_key_sync_account)).setEnabled(true);
				SafeAccountSyncReference.setAccountAction(this,findPreference(getString(R.string.preference_key_sync_account)));
			}		
		} catch (Throwable e) {
		}
		
	
        // Held so the anonymous listeners below can pass the activity to the permission calls.
        final Activity activity = this;
        
        Preference pref = findPreference(
                getString(R.string.preference_key_dbbackup));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// When permission is missing the click returns false and nothing is backed up now;
            	// the backup runs later from onRequestPermissionsResult with REQUEST_BACKUP, and
            	// only if the user grants it.
            	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            	    ActivityCompat.requestPermissions(activity,
            	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            	            REQUEST_BACKUP);
            	    return false;
            	 
            	}
            	createBackup();
                return true;
            }
        });

        pref = findPreference(
                getString(R.string.preference_key_dbrestore));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// Same pattern as backup: no restore until the REQUEST_RESTORE result comes back
            	// granted.
            	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            		ActivityCompat.requestPermissions(activity,
            	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            	            REQUEST_RESTORE);
            	    return false;
            	}
                restoreBackup();
                return true;
            }
        });  
        
        pref = findPreference(
                getString(R.string.preference_key_reporting_database));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	// The report is only built after the user confirms with OK; the click itself
            	// returns true whether or not the dialog is confirmed.
            	AlertDialog.Builder builder= new AlertDialog.Builder(Preferences.this)
                    .setTitle(R.string.preference_alert_confirm_reporting_database)
                    .setMessage(R.string.preference_alert_info_reporting_database)
                    .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Unmounted storage shows a toast and does not request the permission
                            // at all.
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                            	if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            		ActivityCompat.requestPermissions(activity,
                            	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            	            REQUEST_REPORT);
                            		
                            	} else {
                            		errorReport();
                            	}
                            } else {
                                Toast.makeText(Preferences.this,
                                        R.string.error_message_insert_sdcard,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                        // Cancel adds nothing beyond the dialog's own dismissal.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            	builder.create().show();
                return true;
            }
        });
        
        
        
        
        // The autobackup list is filled at creation only if permission is already held; otherwise
        // it stays as declared in XML until the ENABLE_RESTORE request is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(activity,
    	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	            ENABLE_RESTORE);
    		
    	} else {
    		enableChooseRestore();
    	}

    }

    
    private void createBackup(){
    	// No listener is given, so this screen does nothing further once the backup finishes.
    	Util.createBackup(this, null, "com.weldatra.wwdiary.database", true, null);
    }
    
    private void restoreBackup(){
    	// The runnable runs after a successful restore; the result extra tells the launching
    	// screen that the database was replaced.
    	Util.restoreBackup(this, "com.weldatra.wwdiary.database", new Runnable() {				
			public void run() {
				setResult(RESULT_OK, new Intent().putExtra(getString(R.string.preference_key_dbrestore), true));
				Preferences.this.finish();				
			}
		});
        
    }
    
    private void errorReport(){
    	// The debug copy is written under its own name, "database.debug.db", so it is kept apart
    	// from the backup made under the database name.
    	Util.createBackup(this, null, "database.debug.db", true, new Util.BackupListener() {
            @Override
            public void onBackupComplete(File data) {
            	// A VmPolicy built with no detections replaces any VM-wide StrictMode checks
            	// before the backup file is handed to sendErrorReport.
            	StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
                StrictMode.setVmPolicy(policy);
                // A fresh Throwable is passed, so the report carries the current call stack rather
                // than a caught error.
                Util.sendErrorReport(Preferences.this, new Throwable(), data);
            }
        });
    }
    
    private void enableChooseRestore(){		
			
		final ListPreference pref = (ListPreference) findPreference(getString(R.string.preference_key_dbrestore_autobackup));
		File files = Util.getSDCardPath(this);
		// Only names starting with "before" are listed; each name serves both as the visible entry
		// and as its stored value.
		String[] entries = files.list(new FilenameFilter() {
			
			public boolean accept(File dir, String name) {
				return name.startsWith("before");
			}
		});
		
		// File.list returns null when the path is not a readable directory, so both null and an
		// empty result disable the list.
		if(entries == null || entries.length == 0){
			pref.setEnabled(false);
		} else {
			pref.setEnabled(true);
			pref.setEntries(entries);
			pref.setEntryValues(entries);
				
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if(newValue instanceof String){
						// The selected file name is passed where restoreBackup otherwise gets the
						// database name, so the chosen "before" file is what gets restored.
						Util.restoreBackup(Preferences.this, (String) newValue, new Runnable() {				
							public void run() {
									setResult(RESULT_OK, new Intent().putExtra(getString(R.string.preference_key_dbrestore), true));
									Preferences.this.finish();
								}
							});
					}
					// Returning false stops the ListPreference from saving the selection; the
					// restore has already started if the value was a String.
					return false;
				}
			});
				
		}
		
	}


	/**
	 * Each request asks for one permission, so grantResults[0] is that permission's answer; a
	 * denial or an unknown request code does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// an interrupted request delivers an empty result array
		if (grantResults.length == 0) {
			return;
		}
		if (requestCode == REQUEST_BACKUP && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			createBackup();
		}
		if (requestCode == REQUEST_RESTORE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			restoreBackup();
		}
		if (requestCode == REQUEST_REPORT && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			errorReport();
		}
		if (requestCode == ENABLE_RESTORE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			enableChooseRestore();
		}
		
	}

}
