/*
 * Holds a feedback question with a numeric answer, filled through setters after the empty
 * constructor; answer reads 0 until it is set.
 */
package com.talnomex.conference.model;

/**
 * A feedback question answered with a number.
 */
public class QuestionClosed {

	int id;
	String text;
	int answer;

	public QuestionClosed() {
		super();
	}

	public int getId() {
		return id;
	}
	public String getText() {
		return text;
	}
	public int getAnswer() {
		return answer;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setAnswer(int answer) {
		this.answer = answer;
	}

}
