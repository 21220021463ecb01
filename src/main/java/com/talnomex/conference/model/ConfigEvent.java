/*
 * Holds one event's settings, filled through setters after the empty constructor. Every getter
 * returns exactly the value or list that was set, and each list stays null until it is set.
 */
package com.talnomex.conference.model;

import java.util.Date;
import java.util.List;

/**
 * One event of the config: its keys, look, menu, pages and places groups.
 */
public class ConfigEvent {

	int id;
	/**
	 * Has a setter but no getter, so only code in this package can read it.
	 */
	int version;
	String token;
	String apiVersion;
	String title;
	int eventType;
	int color;
	boolean usePin;
	String menuTitle;
	int iconTimestamp;
	/**
	 * Uses the same element type as placesGroups; the two lists are kept apart by the setter used,
	 * not by each element's type value.
	 */
	List<MenuElement> menuElements;
	List<MenuElement> placesGroups;
	List<Page> pages;
	String facebookUrl;
	String starpinUrl;
	String twitterUrl;
	String twitterTag;
	/**
	 * Holds whatever list the setter was given, with no check for duplicate ids or order.
	 */
	List<ColorCategory> categories;
	/**
	 * The Date reference is kept as given, so a caller changing that Date later also changes this
	 * event's start date.
	 */
	Date startDate;
	String place;

	public ConfigEvent() {
		super();
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getApiVersion() {
		return apiVersion;
	}
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getEventType() {
		return eventType;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public boolean isUsePin() {
		return usePin;
	}
	public void setUsePin(boolean usePin) {
		this.usePin = usePin;
	}
	public String getMenuTitle() {
		return menuTitle;
	}
	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}
	public int getIconTimestamp() {
		return iconTimestamp;
	}
	public void setIconTimestamp(int iconTimestamp) {
		this.iconTimestamp = iconTimestamp;
	}
	public List<MenuElement> getMenuElements() {
		return menuElements;
	}
	public void setMenuElements(List<MenuElement> menuElements) {
		this.menuElements = menuElements;
	}
	public List<MenuElement> getPlacesGroups() {
		return placesGroups;
	}
	public void setPlacesGroups(List<MenuElement> placesGroups) {
		this.placesGroups = placesGroups;
	}
	public List<Page> getPages() {
		return pages;
	}
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}
	public String getFacebookUrl() {
		return facebookUrl;
	}
	public void setFacebookUrl(String facebookUrl) {
		this.facebookUrl = facebookUrl;
	}
	public String getStarpinUrl() {
		return starpinUrl;
	}
	public void setStarpinUrl(String starpinUrl) {
		this.starpinUrl = starpinUrl;
	}
	public String getTwitterUrl() {
		return twitterUrl;
	}
	public void setTwitterUrl(String twitterUrl) {
		this.twitterUrl = twitterUrl;
	}
	public String getTwitterTag() {
		return twitterTag;
	}
	public void setTwitterTag(String twitterTag) {
		this.twitterTag = twitterTag;
	}
	public List<ColorCategory> getCategories() {
		return categories;
	}
	public void setCategories(List<ColorCategory> categories) {
		this.categories = categories;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}

}
