// Stand-in for the platform's sign-in module: the two members that NodeRedService calls.
package com.galrivio.ap.components.loginmodule.settings.security;

/**
 * Tells who is signed in and which authorities a user holds.
 */
public interface IApLoginCustomUserDetailsService {

	/**
	 * @return the name of the user signed in for the current request
	 */
	public String getLoggedInUserName();

	/**
	 * @return whether the named user holds the authority
	 */
	public boolean userHasAuthority(String authority, String userName);
}
