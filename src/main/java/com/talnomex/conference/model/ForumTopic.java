/*
 * Holds a topic summary set entirely by the constructor, with no setters. users and replies are
 * counts kept as given. secondsAgo is an age in seconds rather than a point in time, so it does
 * not advance on its own.
 */
package com.talnomex.conference.model;

/**
 * A forum topic with its author and counts of users and replies.
 */
public class ForumTopic {

	int id;
	long secondsAgo;
	int users;
	int replies;
	String title;
	Person author;

	public ForumTopic(int id, long secondsAgo, int users, int replies, String title, Person author) {
		super();
		this.id = id;
		this.secondsAgo = secondsAgo;
		this.users = users;
		this.replies = replies;
		this.title = title;
		this.author = author;
	}

	public int getId() {
		return id;
	}
	public long getSecondsAgo() {
		return secondsAgo;
	}
	public int getUsers() {
		return users;
	}
	public int getReplies() {
		return replies;
	}
	public String getTitle() {
		return title;
	}
	public Person getAuthor() {
		return author;
	}

}
