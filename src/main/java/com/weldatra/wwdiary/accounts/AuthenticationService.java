/*
 * Bound service that creates one Authenticator on creation and returns its binder to the account
 * framework on every bind.
 */
package com.weldatra.wwdiary.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService  
	extends Service 
{
	private Authenticator _auth;
	/**
	 * Account type and token type share the same string.
	 */
	public static final String ACCOUNT_TYPE =
	"com.weldatra.wwdiary.forum";
    public static final String AUTHTOKEN_TYPE =
    		"com.weldatra.wwdiary.forum";
    
    @Override
    public void onCreate() {
        _auth = new Authenticator(this);
    }
    @Override
    public IBinder onBind(Intent intent) {
    	return _auth.getIBinder();
    }
}
