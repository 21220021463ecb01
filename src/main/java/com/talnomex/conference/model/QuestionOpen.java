/*
 * Holds a feedback question with a text answer, filled through setters after the empty
 * constructor; answer stays null until set, unlike an empty answer.
 */
package com.talnomex.conference.model;

/**
 * A feedback question answered with text.
 */
public class QuestionOpen {

	int id;
	String text;
	String answer;

	public QuestionOpen() {
		super();
	}

	public int getId() {
		return id;
	}
	public String getText() {
		return text;
	}
	public String getAnswer() {
		return answer;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}

}
