/*
 * Declares a single method that takes a file name and the file's bytes.
 */
package com.talnomex.offline;

public class CachedDataProvider {

	public void saveFileOnSd(String filename, byte[] file) {
	}

}
