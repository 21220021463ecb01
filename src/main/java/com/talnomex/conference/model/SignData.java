/*
 * Filled through setters after the empty constructor; id reads 0 and token null until set.
 */
package com.talnomex.conference.model;

/**
 * The user id and token a sign-in returns.
 */
public class SignData {

	int id;
	String token;

	public SignData() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

}
