/*
 * Set by the constructor apart from body, which setBody can replace later. order is stored without
 * a getter, so ordering pages has to happen in this package.
 */
package com.talnomex.conference.model;

/**
 * A page of the event at its position in order; body is its text or its address.
 */
public class Page {

	int id;
	int order;
	String name;
	String body;

	public Page(int id, int order, String name, String body) {
		super();
		this.id = id;
		this.order = order;
		this.name = name;
		this.body = body;
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

}
