/*
 * Holds a conversation summary whose four values all come through the constructor, with only
 * getters after it. status is stored but has no getter, so only code in this package can read it.
 */
package com.talnomex.conference.model;

import java.util.Date;

/**
 * The last message of a private conversation with another person.
 */
public class Conversation {

	Date when;
	int status;
	String message;
	Person with;

	public Conversation(Date when, int status, String message, Person with) {
		super();
		this.when = when;
		this.status = status;
		this.message = message;
		this.with = with;
	}

	public Date getWhen() {
		return when;
	}
	public String getMessage() {
		return message;
	}
	public Person getWith() {
		return with;
	}

}
