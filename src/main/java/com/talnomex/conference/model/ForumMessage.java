/*
 * Holds one forum message, set entirely by the constructor. secondsAgo is an age in seconds rather
 * than a point in time. id is stored but has no getter.
 */
package com.talnomex.conference.model;

/**
 * A message posted in a forum topic.
 */
public class ForumMessage {

	int id;
	long secondsAgo;
	Person author;
	String message;

	public ForumMessage(int id, long secondsAgo, Person author, String message) {
		super();
		this.id = id;
		this.secondsAgo = secondsAgo;
		this.author = author;
		this.message = message;
	}

	public long getSecondsAgo() {
		return secondsAgo;
	}
	public Person getAuthor() {
		return author;
	}
	public String getMessage() {
		return message;
	}

}
