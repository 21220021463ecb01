/*
 * Receives the Bitmap of an image once it has been obtained, through its one method.
 */
package com.jalvito.imageasync;

import android.graphics.Bitmap;

public interface OnImageReceivedCallback {

	void onImageReceived(Bitmap bitmap);
}
