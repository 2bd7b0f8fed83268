/* Stand-in for Facebook's SessionState: the states that the Session stand-in goes through. */
package com.facebook;

/**
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
