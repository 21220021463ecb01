/*
 * Holds static references that the rest of the app reads and writes: the application context, set
 * in onCreate, and the conference data the parser stores. All fields are static, so they last as
 * long as the process and are empty again when it restarts.
 */
package com.talnomex.conference;

import android.app.Application;
import android.content.Context;

import com.talnomex.conference.model.EventInfo;
import com.talnomex.conference.model.Feedback;
import com.talnomex.conference.model.News;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Session;
import com.talnomex.conference.model.SlideDeck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application. It holds the application context, which static initialisers read, and the data
 * the parser publishes. The person list and map exist from the start; the rest is null until set.
 */
public class App extends Application {

	private static Context context;
	private static EventInfo eventInfo;
	private static List<Session> sessionList;
	private static List<Person> personList = new ArrayList<Person>();
	private static Map<Integer, Person> personMap = new HashMap<Integer, Person>();
	private static Feedback feedback;
	private static List<News> news;
	private static List<SlideDeck> slideDecksList;

	@Override
	public void onCreate() {
		context = getApplicationContext();
		super.onCreate();
	}

	public static Context getContext() {
		return context;
	}

	public static EventInfo getEventInfo() {
		return eventInfo;
	}

	public static void setEventInfo(EventInfo info) {
		eventInfo = info;
	}

	public static List<Session> getSessionList() {
		return sessionList;
	}

	public static void setSessionList(List<Session> list) {
		sessionList = list;
	}

	public static List<Person> getPersonList() {
		// Returns the list itself, not a copy, so callers that fill or clear it change what every
		// other caller sees; the same goes for the map.
		return personList;
	}

	public static Map<Integer, Person> getPersonMap() {
		return personMap;
	}

	public static Feedback getFeedback() {
		return feedback;
	}

	public static void setFeedback(Feedback fb) {
		feedback = fb;
	}

	/**
	 * Stored only; this class has no getter for news or slide decks.
	 */
	public static void setNews(List<News> list) {
		news = list;
	}

	public static void setSlideDecksList(List<SlideDeck> list) {
		slideDecksList = list;
	}
}
