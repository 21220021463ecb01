/*
 * Lacks the SDK's token-loaded and token-updated states.
 */
package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState: the states a stand-in Session goes through.
 */
public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
