/*
 * Reads a whole stream into memory, decodes it once for its size only, picks a power-of-two sample
 * size from that, and decodes it again at that size into the ImageView.
 */
package com.jalvito.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Puts a large image from a stream into an ImageView, decoded at a sample size that keeps each
 * side within MAX_SIDE pixels.
 */
public class TileBitmapDrawable {

	public static final int MAX_SIDE = 2048;

	public interface OnInitializeListener {
		void onEndInitialization();
	}

	/**
	 * Decodes the stream and closes it. The placeholder stays when the stream is null or does
	 * not decode. The listener, if any, is told when the image view is set.
	 */
	public static void attachTileBitmapDrawable(ImageView imageView, InputStream is, Drawable placeHolder,
			OnInitializeListener listener) {
		Bitmap bitmap = null;
		if (is != null) {
			try {
				// The bytes are kept because the image is decoded twice and the stream can be read
				// only once.
				byte[] data = readAll(is);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sample = 1;
				// Halves each side until both fit: 5000x3000 goes from sample 1 to 2 (2500 is
				// still too wide) to 4 (1250x750). If the bytes are no image, the bounds decode
				// leaves the sizes at -1, the loop never runs and the second decode returns null.
				while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(placeHolder);
		}
		if (listener != null) {
			listener.onEndInitialization();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1;) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}
}
