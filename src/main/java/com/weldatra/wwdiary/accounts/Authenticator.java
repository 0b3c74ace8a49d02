/*
 * Answers the system account manager for forum accounts. Requests that need the user's input
 * return a Bundle whose KEY_INTENT opens AuthenticatorActivity. getAuthToken, and
 * confirmCredentials when given a password, sign in directly through AuthCallable on the calling
 * thread. generateIntent builds the shared login intent, carrying the account name, the caller's
 * response object and, when given, the token type.
 */
package com.weldatra.wwdiary.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weldatra.wwdiary.R;

import java.util.logging.Logger;

class Authenticator extends AbstractAccountAuthenticator
{
	private static String CLAZZ = Authenticator.class.getName();
	private static Logger LOG = Logger.getLogger(CLAZZ);
	private final Context _context;
		
	public Authenticator(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
        LOG.info( "Adding account type: " + accountType );
		final Intent intent = new Intent(_context, AuthenticatorActivity.class);
		intent.putExtra( AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType );
		// The response object travels with the intent so the login screen can report its result
		// back to the waiting caller.
		intent.putExtra( AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response );
		Bundle bundle = new Bundle();
		bundle.putParcelable( AccountManager.KEY_INTENT, intent );
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) 
		throws NetworkErrorException 
	{
        LOG.info("Confirming credentials: " + account.name );
        
        // With a password supplied the check runs synchronously; a returned cookie becomes the
        // token, and KEY_BOOLEAN_RESULT is true only when it is non-null. Any failure, including
        // cancellation, surfaces as NetworkErrorException.
        if( options != null && options.containsKey( AccountManager.KEY_PASSWORD ) ){
        	String username = account.name;
        	String password = options.getString( AccountManager.KEY_PASSWORD );
        	try {
        		AuthCallable auth = new AuthCallable(username, password );
        		Bundle result = auth.call();

				Bundle bundle = new Bundle();
				bundle.putString( AccountManager.KEY_AUTHTOKEN, result.getString( "cookie" ));
				bundle.putBoolean( AccountManager.KEY_BOOLEAN_RESULT, bundle.get( AccountManager.KEY_AUTHTOKEN ) != null );
				return bundle;
			} catch (Exception e) {
				throw new NetworkErrorException( e );
			}
        } else {
            final Intent intent = generateIntent( response, account, null );
            // Without a password the user is asked to sign in again, and the flag makes the login
            // screen report a boolean result instead of adding an account.
            intent.putExtra( AuthenticatorActivity.PARAM_CONFIRM_CREDENTIALS, true );
            final Bundle bundle = new Bundle();
            bundle.putParcelable( AccountManager.KEY_INTENT, intent );
            return bundle;
        }
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) 
	{
        // Property editing is not offered; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions) 
		throws NetworkErrorException 
	{
        LOG.info( "Getting auth token: " + account.name );
        // Only the forum token type is served; any other gets an error message bundle and no
        // token.
        if ( !authTokenType.equals(AuthenticationService.AUTHTOKEN_TYPE) ) {
            final Bundle result = new Bundle();
            result.putString( AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType" );
            return result;
        }

        final AccountManager am = AccountManager.get( _context );
        final String password = am.getPassword( account );
        Bundle result = new Bundle();
        
        // A stored password is checked against the server; on success the name, the type and the
        // fresh cookie as token are returned.
        if ( password != null ) {
            result.putString( AccountManager.KEY_PASSWORD, password );
            result = this.confirmCredentials( response, account, result );
        	
            if( result.getBoolean( AccountManager.KEY_BOOLEAN_RESULT ) ) {
                final Bundle bundle = new Bundle();
                bundle.putString( AccountManager.KEY_ACCOUNT_NAME, account.name );
                bundle.putString( AccountManager.KEY_ACCOUNT_TYPE, AuthenticationService.ACCOUNT_TYPE );
                bundle.putString( AccountManager.KEY_AUTHTOKEN, result.getString( AccountManager.KEY_AUTHTOKEN ));
                return bundle;
            }
        }
        
        // When no cookie comes back or no password is stored, the result gets a login intent so
        // the caller is sent to the login screen; a failed check's bundle still carries its false
        // KEY_BOOLEAN_RESULT alongside the intent.
        Intent i = (Intent) result.getParcelable( AccountManager.KEY_INTENT );
        if( i == null ){
        	i = generateIntent( response, account, authTokenType );
        	result.putParcelable( AccountManager.KEY_INTENT, i );
        }
        // Set false so the login screen finishes through finishLogin and returns a token rather
        // than only confirming.
        i.putExtra( AuthenticatorActivity.PARAM_CONFIRM_CREDENTIALS, false );
        return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
        if ( authTokenType.equals( AuthenticationService.AUTHTOKEN_TYPE ) )
            return _context.getString( R.string.account_label );
        else
            return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		final Bundle result = new Bundle();
		// No features are supported; every query answers false.
		result.putBoolean( AccountManager.KEY_BOOLEAN_RESULT, false );
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, 
            Account account, 
            String authTokenType,
            Bundle loginOptions) 
	{
		LOG.info( "Updating credentials: " + account.name );
        // The login screen opens in normal login mode with the account name prefilled.
        final Intent intent = generateIntent( response, account, authTokenType );
        intent.putExtra( AuthenticatorActivity.PARAM_CONFIRM_CREDENTIALS, false );
        final Bundle bundle = new Bundle();
        bundle.putParcelable( AccountManager.KEY_INTENT, intent );
        return bundle;
	}
	
	private Intent generateIntent( AccountAuthenticatorResponse response, Account account, 
                String authTokenType )
	{
		final Intent intent = new Intent( _context, AuthenticatorActivity.class );
        intent.putExtra( AuthenticatorActivity.PARAM_USERNAME, account.name );
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        if ( authTokenType != null )
            intent.putExtra( AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType );
        return intent;		
	}

}
