package com.jalmefen.security.shiro;

/**
 * Keys of the values the pages keep in the Shiro session.
 */
public interface SECURITY_KEYS {

	/**
	 * Boolean: may the logged-in user see the page just requested (set by JSPAbstractTMOR.doGet).
	 */
	public static final String IS_USER_PERMITTED = "IS_USER_PERMITTED";
}
