/*
 * Draws a bitmap into a new ARGB bitmap of the same size through a rounded-rectangle mask,
 * optionally after cutting out the centred square first.
 */
package com.jalvito.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Rounds the corners of bitmaps. Each method returns a new bitmap, or null for a null bitmap.
 */
public class ImageUtil {

	public static final float DEFAULT_RADIUS = 10.0F;

	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		return getRoundedBitmap(bitmap, DEFAULT_RADIUS);
	}

	public static Bitmap getRoundedBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null)
			return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle is painted first, as the mask; SRC_IN then keeps the bitmap's
		// pixels only where that mask is, so the corners stay transparent.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	public static Bitmap getRoundedSquareBitmap(Bitmap bitmap) {
		return getRoundedSquareBitmap(bitmap, DEFAULT_RADIUS);
	}

	/**
	 * Crops the centre square of the bitmap, then rounds its corners.
	 */
	public static Bitmap getRoundedSquareBitmap(Bitmap bitmap, float radius) {
		if (bitmap == null)
			return null;
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The offsets centre the square: for 300x200 the size is 200 and the cut starts at (50,
		// 0). Integer division drops an odd leftover pixel on the right or bottom.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		return getRoundedBitmap(square, radius);
	}
}
