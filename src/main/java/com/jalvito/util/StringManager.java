/*
 * Maps a fixed set of text keys to string resources, choosing between two wordings by
 * Customization.getEVENT_TYPE(). Keys are matched ignoring case in one if-else chain. For each
 * key, event type 2 selects the alternative resource (artists, chats, people and the like) and any
 * other value selects the default one. An unknown key yields an empty string.
 */
package com.jalvito.util;

import android.app.Activity;
import android.content.Context;

import com.talnomex.webrtc2014.R;

public class StringManager {

	/**
	 * The cast makes overload resolution pick the Context version; without it this call would
	 * resolve to itself and recurse until the stack overflows.
	 */
	public static String getString(Activity c, String nameString) {
		return getString((Context) c, nameString);
	}

	/**
	 * nameString must not be null, because equalsIgnoreCase is called on it. Example: "Speakers"
	 * with event type 2 returns the text of R.string.artists, and with event type 1 it returns
	 * R.string.speakers. The first matching branch wins, so a key listed twice is answered by its
	 * earlier branch.
	 */
	public static String getString(Context c, String nameString) {
		if (nameString.equalsIgnoreCase("skills")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.skills_tag_festival);
			} else {
				return c.getString(R.string.skills);
			}
		} else if (nameString.equalsIgnoreCase("fill_out_your_profile")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.fill_out_your_profile2);
			} else {
				return c.getString(R.string.fill_out_your_profile1);
			}
		} else if (nameString.equalsIgnoreCase("messages_menu")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.chats);
			} else {
				return c.getString(R.string.messages_menu);
			}
		} else if (nameString.equalsIgnoreCase("forum_menu")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.forum);
			} else {
				return c.getString(R.string.forum);
			}
		} else if (nameString.equalsIgnoreCase("new_private_message")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.new_chat);
			} else {
				return c.getString(R.string.new_private_message);
			}
		} else if (nameString.equalsIgnoreCase("rate_panels_sessions")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.rate_artists);
			} else {
				return c.getString(R.string.rate_panels_sessions);
			}
		} else if (nameString.equalsIgnoreCase("chat_show")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.chat_show2);
			} else {
				return c.getString(R.string.chat_show1);
			}
		} else if (nameString.equalsIgnoreCase("panelists")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.artists);
			} else {
				return c.getString(R.string.panelists);
			}
		} else if (nameString.equalsIgnoreCase("thank_you_for_attending")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.thank_you_for_attending_2);
			} else {
				return c.getString(R.string.thank_you_for_attending_1);
			}
		} else if (nameString.equalsIgnoreCase("rate_panels_sessions")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.rate_artists);
			} else {
				return c.getString(R.string.rate_panels_sessions);
			}
		} else if (nameString.equalsIgnoreCase("speakers")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.artists);
			} else {
				return c.getString(R.string.speakers);
			}
		} else if (nameString.equalsIgnoreCase("attendees")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.people);
			} else {
				return c.getString(R.string.attendees);
			}
		} else if (nameString.equalsIgnoreCase("chat_disabled")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.chat_disabled2);
			} else {
				return c.getString(R.string.chat_disabled1);
			}
		} else if (nameString.equalsIgnoreCase("no_speakers")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.no_artists);
			} else {
				return c.getString(R.string.no_speakers);
			}
		}
		// Reached only when no key matched; callers get "" rather than null.
		return "";
	}

}
