/*
 * Holds one audience question as the client shows it: its id, how many seconds ago it was asked,
 * its text, the vote count, the user's own vote and who asked. Only id, votes and myVote have
 * setters, so a vote can be applied to the object in place while the rest stays as built.
 */
package com.talnomex.conference.model;

/**
 * A question asked in a session, with its votes; myVote is not 0 once the user voted.
 */
public class Question {

	int id;
	long secondsago;
	String message;
	int votes;
	int myVote;
	Person person;

	public Question() {
		super();
	}

	public Question(int id, long secondsago, String message, int votes, int myVote, Person person) {
		super();
		this.id = id;
		this.secondsago = secondsago;
		this.message = message;
		this.votes = votes;
		this.myVote = myVote;
		this.person = person;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getSecondsago() {
		return secondsago;
	}
	public String getMessage() {
		return message;
	}
	public int getVotes() {
		return votes;
	}
	public void setVotes(int votes) {
		this.votes = votes;
	}
	public int getMyVote() {
		return myVote;
	}
	public void setMyVote(int myVote) {
		this.myVote = myVote;
	}
	public Person getPerson() {
		return person;
	}

}
