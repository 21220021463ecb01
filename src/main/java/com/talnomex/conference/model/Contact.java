/*
 * Holds one contact person, created empty and filled through setters. Each getter returns what was
 * last set, and before that it returns 0 or null, so an unset name or email reads as null.
 */
package com.talnomex.conference.model;

/**
 * A contact person of the event.
 */
public class Contact {

	int id;
	String name;
	String email;
	String phone;
	int timestamp;
	String description;

	public Contact() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

}
