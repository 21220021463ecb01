/*
 * Keeps the favourite flag of sessions in preferences and splits a session list into days. Reads
 * and writes of the favourite go through the same key built from the session id, so the stored
 * value, not the session's field, is the one to read. getSortSession sorts a copy before grouping,
 * because the grouping only compares each session with the first session of the current day.
 */
package com.talnomex.conference.model;

import com.jalvito.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SessionFactory {

	/**
	 * The favourite state of a session is the "SESS_<id>" preference, 1 for a favourite and 0
	 * otherwise, the same one JSonParser writes, so it holds for every instance with that id.
	 */
	public static boolean isSessionFavourite(Session session) {
		return PreferencesUtil.getInt("SESS_" + session.getId()) == 1;
	}

	/**
	 * Stores the state in the "SESS_<id>" preference and in the session's own flag.
	 */
	public static void setSessionFavourite(Session session, boolean favourite) {
		PreferencesUtil.putInt("SESS_" + session.getId(), favourite ? 1 : 0);
		session.favourite = favourite;
	}

	/**
	 * Splits the sessions into one list per calendar day, days in order, each list sorted by start
	 * time; sessions starting at the same time keep their given order.
	 */
	public static List<List<Session>> getSortSession(List<Session> sessions) {
		// A copy, so the caller's list keeps its order; every session needs a non-null start date,
		// since the comparator calls compareTo on it.
		List<Session> sorted = new ArrayList<Session>(sessions);
		Collections.sort(sorted, new Comparator<Session>() {
			@Override
			public int compare(Session lhs, Session rhs) {
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});

		List<List<Session>> days = new ArrayList<List<Session>>();
		List<Session> day = null;
		// Calendar.getInstance uses the default time zone, so day breaks fall at local midnight.
		Calendar dayStart = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		for (Session s : sorted) {
			cal.setTime(s.getStartDate());
			// Sessions at 23:30 and at 00:10 the next morning land in two lists; the year test
			// keeps day 40 of two different years apart. An empty input gives an empty list.
			if (day == null || cal.get(Calendar.YEAR) != dayStart.get(Calendar.YEAR)
					|| cal.get(Calendar.DAY_OF_YEAR) != dayStart.get(Calendar.DAY_OF_YEAR)) {
				day = new ArrayList<Session>();
				days.add(day);
				dayStart.setTime(s.getStartDate());
			}
			day.add(s);
		}
		return days;
	}

}
