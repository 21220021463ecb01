/*
 * Holds one schedule entry as the schedule lists show it. Every field but www, isCategory and
 * categoryId is set by a constructor; www and isCategory change only through their setters, and
 * categoryId is set only by the longer constructor. A header row is a Session with isCategory set.
 * speakersIds is stored as the reference given, so later changes to that list show here.
 */
package com.talnomex.conference.model;

import java.util.Date;
import java.util.List;

/**
 * A session of the schedule, or a header row when isCategory is true. categoryId -1 means no
 * colour category. favourite is the flag it was built with; SessionFactory keeps the current one.
 */
public class Session {

	int id;
	/**
	 * Stays -1 when the eleven-argument constructor or the empty one is used.
	 */
	int categoryId = -1;
	String title;
	String subtitle;
	boolean favourite;
	Date startDate;
	Date endDate;
	String address;
	String info;
	/**
	 * The ids of the session's speakers, in the order of the list given.
	 */
	List<Integer> speakersIds;
	int questions;
	boolean inFeedback;
	String www;
	boolean isCategory;

	public Session() {
		super();
	}

	public Session(int id, String title, String subtitle, boolean favourite, Date startDate,
			Date endDate, String address, String info, List<Integer> speakersIds, int questions,
			boolean inFeedback) {
		super();
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.favourite = favourite;
		this.startDate = startDate;
		this.endDate = endDate;
		this.address = address;
		this.info = info;
		this.speakersIds = speakersIds;
		this.questions = questions;
		this.inFeedback = inFeedback;
	}

	public Session(int id, int categoryId, String title, String subtitle, boolean favourite,
			Date startDate, Date endDate, String address, String info, List<Integer> speakersIds,
			int questions, boolean inFeedback) {
		// Delegates to the shorter constructor so both fill the same fields; categoryId is set
		// afterwards and replaces the -1 the field starts with.
		this(id, title, subtitle, favourite, startDate, endDate, address, info, speakersIds,
				questions, inFeedback);
		this.categoryId = categoryId;
	}

	public int getId() {
		return id;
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
	public boolean isFavourite() {
		return favourite;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public String getAddress() {
		return address;
	}
	public String getInfo() {
		return info;
	}
	public List<Integer> getSpeakersIds() {
		return speakersIds;
	}
	public int getQuestions() {
		return questions;
	}
	public void setQuestions(int questions) {
		this.questions = questions;
	}
	public boolean isInFeedback() {
		return inFeedback;
	}
	public String getWww() {
		return www;
	}
	public void setWww(String www) {
		this.www = www;
	}
	public boolean isCategory() {
		return isCategory;
	}
	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}

}
