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

	public void setId(int id) {
		this.id = id;
	}
	public void setRate(int rate) {
		this.rate = rate;
	}

}
