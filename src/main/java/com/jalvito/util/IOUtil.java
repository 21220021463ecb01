package com.jalvito.util;

import java.io.File;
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
}
