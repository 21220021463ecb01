/*
 * A lazily created single instance collects files in a set, so adding the same path twice keeps
 * one entry.
 */
package com.jalvito.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the cache files the app has written.
 */
public class SDCardManager {

	private static SDCardManager instance;

	private Set<File> files = new HashSet<File>();

	public static SDCardManager getInstance() {
		if (instance == null)
			instance = new SDCardManager();
		return instance;
	}

	public void addFile(File file) {
		files.add(file);
	}
}
