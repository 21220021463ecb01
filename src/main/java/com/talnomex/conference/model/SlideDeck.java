/*
 * Serializable holder for one slide deck: its id, the id of its session, a name, a URL and a
 * category flag, with plain getters and setters.
 */
package com.talnomex.conference.model;

import java.io.Serializable;

public class SlideDeck implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 7776125765490118831L;
		
	String name;
	int slideId;
	String url;
	int sessionId;
	boolean isCategory;
	
	public SlideDeck(int slideId, int sessionId, String name, String url, boolean isCategory) {
		super();
		this.slideId = slideId;
		this.sessionId = sessionId;
		this.name = name;
		this.url = url;
		this.isCategory = isCategory;
	}
	
	/**
	 * Leaves name and url null and isCategory false.
	 */
	public SlideDeck(int slideId, int sessionId) {
		this.slideId = slideId;
		this.sessionId = sessionId;
	}
	
	/**
	 * All ints start at 0, the strings at null and the flag at false until the setters run.
	 */
	public SlideDeck() {
		super();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getSlideId() {
		return slideId;
	}
	public void setSlideId(int slideId) {
		this.slideId = slideId;
	}
	public int getSessionId() {
		return sessionId;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isCategory() {
		return isCategory;
	}

	public void setCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}
	
}
