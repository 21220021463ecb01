/*
 * Finds and creates app-specific folders under the external storage root, and reads and writes
 * image files in one of them. Each directory getter builds /Android/data/<package name>/… from the
 * context's package name and creates any missing folders before returning. The three logo helpers
 * therefore resolve a bare file name against the serviceLogos folder without preparing it first.
 */
package com.jalvito.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class SDCardUtil {

	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or removed
	 * storage gives false.
	 */
	public static boolean isSDMounted() {

		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}

		return mounted;
	}

	/**
	 * Compares the text after the last hyphen with "gif", case-sensitively: "x-gif" gives true,
	 * while "x.gif" and "x-GIF" give false. With no hyphen, lastIndexOf is -1, so the whole string
	 * is compared.
	 */
	public static boolean checkGif(String url) {
		String type = url.substring(url.lastIndexOf("-") + 1);
		boolean isGIF = false;
		if ("gif".equals(type)) {
			isGIF = true;
		}
		return isGIF;
	}

	public static File getFilesDir(Context contex) {
		String appName = contex.getPackageName();
		File container = Environment.getExternalStorageDirectory();
		File file = new File(container.getAbsolutePath() + "/Android/data/" + appName + "/files/");
		if (file.exists() == false) {
			file.mkdirs();
		}
		return file;
	}

	public static File getContentDir(Context contex) {
			String appName = contex.getPackageName();
			File container = Environment.getExternalStorageDirectory();
			File file = new File(container.getAbsolutePath() + "/Android/data/" + appName + "/cache/content/");
			if (file.exists() == false) {
				file.mkdirs();
			}
			return file;
		}

	
	public static File getContentDirBigPhoto(Context contex) {
		String appName = contex.getPackageName();
		File container = Environment.getExternalStorageDirectory();
		File file = new File(container.getAbsolutePath() + "/Android/data/" + appName + "/cache/content/photo/");
		if (file.exists() == false) {
			file.mkdirs();
		}
		return file;
	}

	public static File getServiceLogoDir(Context contex) {
		String appName = contex.getPackageName();
		File container = Environment.getExternalStorageDirectory();
		File file = new File(container.getAbsolutePath() + "/Android/data/" + appName + "/cache/serviceLogos/");
		if (file.exists() == false) {
			file.mkdirs();
		}
		return file;
	}
	
	public static boolean containsFileInLogos(String fileName, Context context) throws IOException {
		File path = getServiceLogoDir(context);
		File file = new File(path, fileName);
		return file.exists();
	}

	/**
	 * Returns true whenever IOUtil.writeData returns without throwing, so a failure shows up only
	 * as an exception.
	 */
	public static boolean writeDataInLogos(String fileName, byte[] data, Context context) throws IOException {
		File path = getServiceLogoDir(context);
		File file = new File(path, fileName);
		IOUtil.writeData(file, data);
		return true;
	}
	
	/**
	 * Reads from the same serviceLogos folder and returns null for a missing file;
	 * BitmapFactory.decodeFile also yields null for a file it cannot decode, so callers must check
	 * for null either way.
	 */
	public static Bitmap readDataFromImagesAsBitmap(String fileName, Context context) throws IOException {
		File path = getServiceLogoDir(context);
		File file = new File(path, fileName);
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getPath());
		} else {
			return null;
		}

	}
}
