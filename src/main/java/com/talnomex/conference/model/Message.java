/*
 * Holds one message, set entirely by the constructor. toMe alone tells its direction, since the
 * message carries no sender. id has no getter.
 */
package com.talnomex.conference.model;

import java.util.Date;

/**
 * A private message, sent to the user when toMe is true.
 */
public class Message {

	int id;
	Date time;
	boolean toMe;
	String message;

	public Message(int id, Date time, boolean toMe, String message) {
		super();
		this.id = id;
		this.time = time;
		this.toMe = toMe;
		this.message = message;
	}

	public Date getTime() {
		return time;
	}
	public boolean isToMe() {
		return toMe;
	}
	public String getMessage() {
		return message;
	}

}
