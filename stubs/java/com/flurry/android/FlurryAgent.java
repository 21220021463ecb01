package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent: nothing is recorded or sent.
 */
public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String eventId) {
	}
}
