/*
 * Holds one news item, created empty and filled through setters. date stays text and is never
 * parsed here, so ordering items by time needs timestamp or parsing elsewhere.
 */
package com.talnomex.conference.model;

/**
 * A news item; date is kept as the text the backend sends.
 */
public class News {

	int id;
	String date;
	String content;
	int timestamp;
	String imgUrl;

	public News() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

}
