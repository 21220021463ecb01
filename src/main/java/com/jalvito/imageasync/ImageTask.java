/*
 * Callers supply a URL, a view that is held weakly and may be null, display options, and an
 * optional callback or listener. doInBackground runs the file-or-network load off the main thread
 * and caches the result. onPostExecute then applies it on the main thread. The hashId built in
 * each constructor must match ImageManager's, since both use it as the cache key and the file
 * name. Cancellation is checked between steps, and a cancelled task delivers nothing.
 */
package com.jalvito.imageasync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;
import com.talnomex.webrtc2014.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads one image for a URL and timestamp pair. It reads the content-directory file if present and
 * it decodes, otherwise downloads and saves the image, then caches it in memory. The result is shown
 * only if the view still points at this task.
 */
public class ImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * The reference is weak so a pending task does not keep its view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    public String url;
    int timestamp;
    String hashId;
    /**
     * When true, the image came from an existing file, and onPostExecute skips the animation.
     */
    boolean isFromFile = false;
    ImageManager manager = ImageManager.getInstance();
    /**
     * The callback receives every non-null, uncancelled result, whether or not a view is still
     * attached.
     */
    OnImageReceivedCallback callback;
    /**
     * Only values above zero are passed to ImageUtil; -1 selects its default rounding.
     */
    float roundSize = -1;
    boolean isRounded = false;
    boolean isSquare = false;
    ImageManager.OnImageLoadedListener listener = null;

    public ImageTask(String url, ImageView imageView, int timestamp) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        isRounded = false;
    }
    
    public ImageTask(String url, ImageView imageView, int timestamp,
            ImageManager.OnImageLoadedListener listener) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        isRounded = false;
        this.listener = listener;
    }
    
    public ImageTask(String url, ImageView imageView, int timestamp,
            OnImageReceivedCallback callback) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.callback = callback;
        isRounded = false;
    }

    public ImageTask(String url, ImageView imageView, int timestamp,
            OnImageReceivedCallback callback, boolean isRounded) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.callback = callback;
        this.isRounded = isRounded;
    }
    
    public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.isRounded = isRounded;
    }
    
    public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded, 
            ImageManager.OnImageLoadedListener listener) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.listener = listener;
        this.isRounded = isRounded;
    }
    
    /**
     * This is the only constructor that sets isSquare or roundSize, so the others always take the
     * plain or default-rounded branches in onPostExecute.
     */
    public ImageTask(String url, ImageView imageView, int timestamp, boolean isRounded, boolean isSquare, float roundSize) {
        this.url = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        this.timestamp = timestamp;
        this.isRounded = isRounded;
        this.isSquare = isSquare;
        this.roundSize = roundSize;
    }

    /**
     * Makes up to five connections, with attemptNo running from 1 to 5. A response with no
     * positive content length, including -1 for an unknown length, counts as a failure and is
     * retried, as is an IOException. Attempt 6 returns null. A malformed URL returns null without
     * retrying.
     */
    public InputStream getInputStream(HttpURLConnection conn, int attemptNo) {
        try {
            if (attemptNo > 5) {
                return null;
            }

            URL uRL = new URL(url);
            // Each attempt opens a new connection; the conn value passed in is not read.
            conn = (HttpURLConnection) uRL.openConnection();
            if (conn.getContentLength() > 0) {
                return conn.getInputStream();
            } else {
                return getInputStream(conn, attemptNo + 1);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return getInputStream(conn, attemptNo + 1);
        }

        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        Bitmap result;

        // check if image in SD card is exists, if it exists then it's obvious
        // it will be obtained from SD card, else - after obtaining from server
        String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
        File file = new File(path);
        // A file that will not decode (empty, truncated or corrupt) is downloaded again and
        // written over.
        if (!file.exists() || (result = BitmapFactory.decodeFile(file.toString())) == null) {
            // Checking here avoids a network round trip for a task that was cancelled while the
            // file was being checked.
            if (isCancelled()) {
                return null;
            }

            HttpURLConnection conn = null;
            InputStream in = getInputStream(conn, 1);
            if (in == null) {
                return null;
            }

            // The stream is closed on every path, which releases the connection.
            try {
                if (isCancelled()) {
                    return null;
                }

                result = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (result == null) {
                LogUtil.logD("bitmap from " + url + " is null");
            } else {
                // The image is re-encoded as JPEG at quality 100 under the hashId path, whatever
                // the source format, so the next load can read it from the file.
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write returns null, so an image that downloaded and decoded is then
                    // neither cached nor shown.
                    return null;
                }
            }

        } else {
            if (isCancelled()) {
                return null;
            }

            isFromFile = true;
        }

        // A null result here means the download or its decoding failed.
        if (!isCancelled() && result == null) {
            LogUtil.logD(url);
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // This runs on the background thread. Any task that reaches this point has stored its
        // image, including a prefetch with no view.
        manager.addBitmapToMemoryCache(hashId, result);
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task applies nothing, even if it finished with a bitmap.
        if (isCancelled()) {
            bitmap = null;
        }

        if (bitmap != null && callback != null) {
            callback.onImageReceived(bitmap);
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final ImageTask bitmapWorkerTask = ImageManager
                    .getBitmapWorkerTask(imageView); 
            // The image is set only when the view's AsyncDrawable still points at this task. A
            // view rebound to another request, or already given a cached bitmap, keeps its newer
            // content.
            if (this == bitmapWorkerTask && imageView != null) {
                // With both flags set the image gets the rounded-square shape, with isRounded
                // alone plain rounding, and otherwise the bitmap as is. In each rounded case,
                // roundSize is passed only when it is positive.
                if (isRounded && isSquare) {
                    if (roundSize > 0) {
                        imageView.setImageBitmap(ImageUtil
                                .getRoundedSquareBitmap(bitmap, roundSize));
                    } else {
                        imageView.setImageBitmap(ImageUtil
                                .getRoundedSquareBitmap(bitmap));
                    }
                } else if (isRounded) {
                    if (roundSize > 0) {
                        imageView.setImageBitmap(ImageUtil
                                .getRoundedBitmap(bitmap, roundSize));
                    } else {
                        imageView.setImageBitmap(ImageUtil
                                .getRoundedBitmap(bitmap));
                    }
                } else {
                    imageView.setImageBitmap(bitmap);
                }

                if (!isFromFile) {
                    Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.notification);
                    imageView.startAnimation(anim);
                }
                
                // The listener hears false only when the image was actually applied to this view.
                if (listener != null) {
                    listener.onImageLoaded(false);
                }
            }
        }
    }

    public String getUrl() {
        return url;
    }

}
