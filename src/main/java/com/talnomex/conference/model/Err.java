/*
 * Fills the inherited package-private fields directly, which works only while both classes share
 * this package.
 */
package com.talnomex.conference.model;

/**
 * A ConnectionError built at once from its code and message.
 */
public class Err extends ConnectionError {

	public Err(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

}
