/*
 * Holds one map place, created empty and filled through setters, and every getter returns exactly
 * what was set. Being Serializable, it can be stored or passed whole. All its fields are numbers
 * or strings, so that needs nothing more.
 */
package com.talnomex.conference.model;

import java.io.Serializable;

/**
 * A place on the event's map. lat and lon are kept as the backend's text; imgUrl is built for the
 * image size in px.
 */
public class Place implements Serializable {

	/**
	 * A fixed id keeps stored instances readable after the class changes.
	 */
	private static final long serialVersionUID = -2259843145513206378L;

	int id;
	/**
	 * Has a setter only, so no getter reads it back outside this package.
	 */
	int categoryId;
	String name;
	String description;
	String address;
	/**
	 * Stored as text rather than numbers, so code that places the marker has to parse lat and lon,
	 * and a malformed value fails only there.
	 */
	String lat;
	String lon;
	String email;
	String phone;
	String url;
	int timestamp;
	/**
	 * Gives the size the image address was built for; setSize does not rebuild imgUrl, so the two
	 * must be set together.
	 */
	int size;
	String imgUrl;

	public Place() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	public String getName() {
		return name;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLon() {
		return lon;
	}
	public void setLon(String lon) {
		this.lon = lon;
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
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

}
