/*
 * A bean filled through setters after the empty constructor; rate reads 0 until set.
 */
package com.talnomex.conference.model;

/**
 * The rate given to a session; id is the session's id.
 */
public class Rate {

	int id;
	int rate;

	public Rate() {
		super();
	}

	public int getId() {
		return id;
	}
	public int getRate() {
		return rate;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setRate(int rate) {
		this.rate = rate;
	}

}
