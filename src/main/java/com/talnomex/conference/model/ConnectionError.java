/*
 * Holds an error's code and message, filled by setters. Its fields are package-private so that
 * Err, in the same package, can set them directly in its constructor.
 */
package com.talnomex.conference.model;

/**
 * The error object of a failed response: its code and message. Err is the same error under the
 * name the error check returns.
 */
public class ConnectionError {

	int code;
	String message;

	public ConnectionError() {
		super();
	}

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

}
