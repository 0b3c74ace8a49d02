/*
 * A checked exception that adds nothing beyond a serialization identifier.
 */
package com.weldatra.wwdiary.accounts;

public class MissingAccountException 
	extends Exception 
{
	private static final long serialVersionUID = 5292281891845926053L;

}
