/*
 * Holds the events the app may open, filled through setters after the empty constructor.
 * eventsCount is set on its own and not derived from eventsList, so the two can disagree.
 * getEventsList returns the very list that was set.
 */
package com.talnomex.conference.model;

import java.util.List;

/**
 * The list of events the app can open.
 */
public class Config {

	int eventsCount;
	List<ConfigEvent> eventsList;

	public Config() {
		super();
	}

	public int getEventsCount() {
		return eventsCount;
	}
	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}
	public List<ConfigEvent> getEventsList() {
		return eventsList;
	}
	public void setEventsList(List<ConfigEvent> eventsList) {
		this.eventsList = eventsList;
	}

}
