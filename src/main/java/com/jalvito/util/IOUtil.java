/*
 * Writes a whole byte array to a file and reads a whole file back into one, closing the stream
 * even when the write or read throws.
 */
package com.jalvito.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtil {

	public static void writeData(File file, byte[] data) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	public static byte[] readData(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies 1024 bytes at a time until read returns -1; an empty file gives an empty
			// array.
			for (int readNum; (readNum = fis.read(buf)) != -1;) {
				bos.write(buf, 0, readNum);
			}
			return bos.toByteArray();
		} finally {
			fis.close();
		}
	}
}
