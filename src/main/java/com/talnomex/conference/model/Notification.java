/*
 * Holds one push message, filled through setters after the empty constructor. Which of its fields
 * matter depends on type, and unset fields read as 0 or null.
 */
package com.talnomex.conference.model;

/**
 * A push message: type 1 is a private message, 2 a question or poll of a session, 3 a news item.
 */
public class Notification {

	/**
	 * No check ties type to the fields that are set, so a type 3 item can still carry a
	 * personName.
	 */
	int type;
	int personId;
	String personName;
	String messageBody;
	int imageTimestamp;
	/**
	 * sessionId and newsId have setters but no getters, so only code in this package can read
	 * them.
	 */
	int sessionId;
	/**
	 * Stored and returned as given; its values are not interpreted here.
	 */
	int questionType;
	int newsId;
	String body;

	public Notification() {
		super();
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getPersonId() {
		return personId;
	}
	public void setPersonId(int personId) {
		this.personId = personId;
	}
	public String getPersonName() {
		return personName;
	}
	public void setPersonName(String personName) {
		this.personName = personName;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public int getImageTimestamp() {
		return imageTimestamp;
	}
	public void setImageTimestamp(int imageTimestamp) {
		this.imageTimestamp = imageTimestamp;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	public int getQuestionType() {
		return questionType;
	}
	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}
	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

}
