/*
 * Holds one entry of the sponsor lists, built empty and filled field by field through setters, so
 * every field reads 0, false or null until its setter runs. groupName and groupParam record the
 * group a sponsor belongs to; the class itself does no grouping.
 */
package com.talnomex.conference.model;

/**
 * A sponsor of a sponsor group, or a group header row when isCategory is true. isMain above 0
 * marks a main sponsor.
 */
public class Sponsor {

	int id;
	/**
	 * An int as given, with its own setter, unlike the contact fields it does not describe.
	 */
	int timestamp;
	String name;
	String description;
	String email;
	String phone;
	String url;
	/**
	 * An int rather than a boolean: 0 or below is an ordinary sponsor, which is what a fresh
	 * instance is.
	 */
	int isMain;
	String groupName;
	int groupParam;
	boolean isCategory;

	public Sponsor() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getIsMain() {
		return isMain;
	}
	public void setIsMain(int isMain) {
		this.isMain = isMain;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public int getGroupParam() {
		return groupParam;
	}
	public void setGroupParam(int groupParam) {
		this.groupParam = groupParam;
	}
	public boolean isCategory() {
		return isCategory;
	}
	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

}
