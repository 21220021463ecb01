/*
 * Holds one entry of the grouped schedule: a slot header, or the sessions of a slot. getSessions
 * returns the stored list itself, so whatever adds to that list changes this group. isCategory
 * starts false, so a group built with the empty constructor is a session group until
 * setCategory(true).
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A group of the schedule: a time slot header when isCategory is true, else the sessions of one
 * slot that share a colour category. The session list is the one given, or a new empty one.
 */
public class SessionCategory {

	int categoryId;
	String title;
	String subtitle;
	Date startDate;
	Date endDate;
	boolean isCategory;
	/**
	 * Starts as a new empty list so a group built with the empty constructor can take sessions at
	 * once.
	 */
	List<Session> sessions = new ArrayList<Session>();

	public SessionCategory() {
		super();
	}

	public SessionCategory(int categoryId, String title, String subtitle, Date startDate,
			Date endDate, boolean isCategory, List<Session> sessions) {
		super();
		this.categoryId = categoryId;
		this.title = title;
		this.subtitle = subtitle;
		this.startDate = startDate;
		this.endDate = endDate;
		this.isCategory = isCategory;
		// Replaces the starting empty list with the reference given, null included.
		this.sessions = sessions;
	}

	public int getCategoryId() {
		return categoryId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public boolean isCategory() {
		return isCategory;
	}
	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}
	public List<Session> getSessions() {
		return sessions;
	}

}
