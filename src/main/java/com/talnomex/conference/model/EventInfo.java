/*
 * Holds the event's information screen data, created empty and filled through setters.
 */
package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's about text, places, contacts and sponsors. The list getters return the lists that
 * were set, so they can be filled afterwards. Nothing sets speakers, so that list stays empty.
 */
public class EventInfo {

	String title;
	String details;
	/**
	 * placesInfo and contactInfo have setters only, so only code in this package can read them.
	 */
	String placesInfo;
	List<Place> places;
	String contactInfo;
	List<Contact> contacts;
	/**
	 * Keeps the list of sponsor lists just as the setter got it, without flattening it.
	 */
	List<List<Sponsor>> leadSponsors;
	/**
	 * Starts as an empty list, so getSpeakers never returns null, unlike the other lists here,
	 * which stay null until set.
	 */
	List<Person> speakers = new ArrayList<Person>();

	public EventInfo() {
		super();
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public void setPlacesInfo(String placesInfo) {
		this.placesInfo = placesInfo;
	}
	public List<Place> getPlaces() {
		return places;
	}
	public void setPlaces(List<Place> places) {
		this.places = places;
	}
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}
	public List<Contact> getContacts() {
		return contacts;
	}
	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}
	public List<List<Sponsor>> getLeadSponsors() {
		return leadSponsors;
	}
	public void setLeadSponsors(List<List<Sponsor>> leadSponsors) {
		this.leadSponsors = leadSponsors;
	}
	public List<Person> getSpeakers() {
		return speakers;
	}

}
