/*
 * Login screen for the forum account, opened from the intents Authenticator builds. onCreate reads
 * the token type, confirm flag and prefilled name from the intent and remembers the first existing
 * forum account. handleLogin runs AuthCallable on the shared HTTP executor while a progress dialog
 * shows. A second task waits on that Future and posts the outcome to the main thread through
 * handler. On a cookie the screen either confirms credentials or stores the account and returns
 * the token, and onCancel cancels a pending sign-in.
 */
package com.weldatra.wwdiary.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.dialogs.ProgressDialogFragment;
import com.weldatra.wwdiary.util.Util;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticatorActivity extends AccountAuthenticatorActivity implements DialogInterface.OnCancelListener {

	private static String CLAZZ = AuthenticatorActivity.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	public static final String PARAM_USERNAME = "username";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
    public static final String PARAM_PASSWORD = "password";
    
    private AccountManager manager;  
    private String _authTokenType;  
    
    /**
     * Pending sign-in; onCancel uses it to interrupt the request.
     */
    private Future<Bundle> authenticating;
    private Boolean isConfirmCreds = false;
    
    private TextView message;
    private EditText _userEdit,_passEdit;
    private String user,pass;
    private Account account;
    
    private final Handler handler = new Handler();
    
    @Override  
    public void onCreate(Bundle icicle) {  
      super.onCreate(icicle);  
      requestWindowFeature(Window.FEATURE_LEFT_ICON);  
      setContentView(R.layout.login);
      setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);    

      AccountManager accountManager = (AccountManager)getSystemService(ACCOUNT_SERVICE);
      Account[] accounts = accountManager.getAccountsByType( "com.weldatra.wwdiary.forum" );
      if( accounts != null && accounts.length > 0 ){
    	  // Only the first forum account is kept; finishLogin then updates its password instead of
    	  // adding a new account.
    	  account = accounts[0];
      }
      
      getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,android.R.drawable.ic_dialog_alert);

      manager = AccountManager.get(getApplicationContext());  
      
      final Intent intent = getIntent();  
      _authTokenType = intent.getStringExtra( AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE );  
      // True when the authenticator asked only to confirm credentials; it chooses
      // finishConfirmCredentials over finishLogin.
      isConfirmCreds = intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);
      
      message = (TextView)this.findViewById(R.id.message);  
      message.setText(this.getText(R.string.label_login));
      
      _userEdit = (EditText)findViewById(R.id.username_edit);  
      user = intent.getStringExtra(PARAM_USERNAME);  
      _userEdit.setText(user);
      _passEdit = (EditText)findViewById(R.id.password_edit);
      
        
    }
    
    public void handleLogin(View view) {  
        user = _userEdit.getText().toString();  
        pass = _passEdit.getText().toString();  
        
        // Empty fields show a hint from getMessage and start no request.
        if( TextUtils.isEmpty(user) || TextUtils.isEmpty(pass) ) { 
            message.setText( this.getMessage() );  
        } else {  
    		DialogFragment progress = ProgressDialogFragment.newInstance(getString(R.string.authenticating_message));
    		// The tag "progress" is how both result paths find and dismiss this dialog later.
    		progress.show(getSupportFragmentManager(), "progress");
    		
    		this.authenticating = Util.HTTP_REQUEST_EXECUTOR.submit(new AuthCallable( user, pass ));
            Util.HTTP_REQUEST_EXECUTOR.execute( new Runnable() {
				
				@Override
				public void run() {
					try {
						// Blocks this executor thread, not the main thread, until the sign-in
						// Future completes.
						final Bundle result = AuthenticatorActivity.this.authenticating.get();
	            		AuthenticatorActivity.this.handler.post( new Runnable() {
							
							@Override
							public void run() {
								try {
									DialogFragment df = (DialogFragment)AuthenticatorActivity.this.getSupportFragmentManager().findFragmentByTag("progress");
									if( df != null ) {
										df.dismiss();
									}
		            	            String cookie = result.getString( "cookie" );
		            	            // A null cookie only closes the dialog, leaving the form open
		            	            // for another try.
		            	            if( cookie != null ){
		            	                if ( AuthenticatorActivity.this.isConfirmCreds ) {  
		                                    AuthenticatorActivity.this.finishConfirmCredentials( true );  
		                                } else {  
		                                   AuthenticatorActivity.this.finishLogin( cookie );  
		                                } 
		            	            }
								} catch( Throwable t ){
									LOG.log(Level.WARNING, t.getMessage(), t);
								}
							}
						});
					} catch( Throwable t ){
						// Cancellation from onCancel or a failed sign-in ends here: the progress
						// dialog closes and the screen says the sign-in failed.
						LOG.log(Level.WARNING, t.getMessage(), t);
						AuthenticatorActivity.this.handler.post( new Runnable() {

							@Override
							public void run() {
								DialogFragment df = (DialogFragment)AuthenticatorActivity.this.getSupportFragmentManager().findFragmentByTag("progress");
								if( df != null ) {
									// This form is used because the activity may already have
									// saved its state by the time the post runs, and plain dismiss
									// would then throw.
									df.dismissAllowingStateLoss();
								}
								message.setText( AuthenticatorActivity.this.getText( R.string.auth_fail ) );
							}
						});
					}
				}
			});
        }  
    }
    
    private void finishConfirmCredentials(boolean result) { 
    	// The account is keyed by the typed name, and its password is set to the typed password
    	// before the result returns.
    	final Account account = new Account( user, "com.weldatra.wwdiary.forum" );
        manager.setPassword( account, pass );  
        final Intent intent = new Intent();  
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);  
        // The extras go both to the account manager's response and to the activity result, so
        // either caller sees KEY_BOOLEAN_RESULT.
        setAccountAuthenticatorResult( intent.getExtras() );  
        setResult( RESULT_OK, intent );  
        this.finish();  
    }
    
    private void finishLogin(String authToken) { 
    	if( this.account == null ){
    		Account account = new Account( user, "com.weldatra.wwdiary.forum" );
    		// A new account gets automatic sync on the provider authority and a periodic sync at
    		// the stored frequency in seconds before it is added with the typed password. With no
    		// preference set, 1800 means every 30 minutes.
    		ContentResolver.setIsSyncable(account, "com.weldatra.wwdiary.provider", 1);
    		ContentResolver.setSyncAutomatically(account, "com.weldatra.wwdiary.provider", true);
    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    		String freq = sp.getString(this.getString(R.string.preference_key_sync_freq), "1800");
    		ContentResolver.addPeriodicSync(account, "com.weldatra.wwdiary.provider", new Bundle(), Long.parseLong(freq));
    		manager.addAccountExplicitly( account, pass, null );
    	} else {  
            // With an account already present, the typed password replaces the password of the
            // account found in onCreate.
            manager.setPassword( this.account, pass );  
        }
    	final Intent intent = new Intent();
    	intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, user);  
    	intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.weldatra.wwdiary.forum");  
    	// The cookie is returned as the token only when the caller asked for the forum token type.
    	if( _authTokenType != null ) {
    		if( _authTokenType.equals( "com.weldatra.wwdiary.forum" )){  
    			intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);  
            }
    	}
        this.setAccountAuthenticatorResult(intent.getExtras());  
        this.setResult( RESULT_OK, intent );  
        this.finish();  
    }

    /**
     * Checked in this order, so with both fields empty the account hint wins; null comes back when
     * neither is empty.
     */
    private CharSequence getMessage() {  
        if ( TextUtils.isEmpty( user ) ) {
          return this.getText( R.string.empty_account );  
        }
        if ( TextUtils.isEmpty( pass ) ) {
            return this.getText( R.string.empty_password );  
        }
        return null;  
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) interrupts the sign-in thread, which AuthCallable checks while scanning
		// headers, and makes the waiting get() throw.
		if( this.authenticating != null && !this.authenticating.isDone() ) {
			this.authenticating.cancel(true);
		}
	}
}
