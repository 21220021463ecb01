/*
 * A lazily created single instance whose two fields, written through setters, stay 0 until the
 * setters run.
 */
package com.talnomex.conference;

/**
 * Holds the screen size in pixels, set once at start.
 */
public class DisplayMetricsInfoProvider {

	private static DisplayMetricsInfoProvider instance;

	private int screenWidth;
	private int screenHeight;

	public static DisplayMetricsInfoProvider getInstance() {
		if (instance == null)
			instance = new DisplayMetricsInfoProvider();
		return instance;
	}

	public void setScreenWidth(int width) {
		screenWidth = width;
	}

	public void setScreenHeight(int height) {
		screenHeight = height;
	}
}
