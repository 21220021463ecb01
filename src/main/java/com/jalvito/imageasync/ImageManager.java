/*
 * Loads images from three levels in turn, each keyed by hashId (the URL's hashCode followed by the
 * timestamp). The first level is an in-memory LruCache. The second is a file of that name in the
 * SD-card content directory. The third is a background ImageTask on the thread pool, which
 * downloads the image, saves it and fills the cache. While a task runs, the ImageView holds an
 * AsyncDrawable that wraps the placeholder and weakly references the task. cancelPotentialWork and
 * ImageTask.onPostExecute use that drawable to tell which request currently owns the view. The
 * getImage overloads differ only in rounding, listener calls and null handling for the view.
 */
package com.jalvito.imageasync;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.conference.App;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageManager {

    /**
     * The budget is counted in bytes because sizeOf returns each bitmap's byte size.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private static ImageManager imageManager = null;
    private HashMap<ImageView, ImageTask> tasks = new HashMap<ImageView, ImageTask>();
    /**
     * This is set when the single instance is built, and its Resources back every AsyncDrawable
     * created here.
     */
    private static Context ctx;

    // Implements Singleton Design pattern
    private ImageManager() {
        initLruCache();
    }

    private void initLruCache() {
        ctx = App.getContext();
        // For example, a memory class of 64 MB gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes for
        // the cache.
        final int memClass = ((ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 400 *
                // 100 = 40,000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both passed the first check from each building one.
     */
    public static ImageManager getInstance() {
        if (imageManager == null) {
            synchronized (ImageManager.class) {
                if (imageManager == null) {
                    imageManager = new ImageManager();
                }
            }
        }
        return imageManager;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is kept, so the first bitmap stored for a key stays until evicted.
        // Null keys or bitmaps are skipped because LruCache rejects them.
        if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void getImage(ImageView iv, String url, int timestamp,
                         Bitmap placeholder) {
        getImage(iv, url, timestamp, placeholder, null);
    }

    public void getImage(ImageView iv, String url, int timestamp,
            Bitmap placeholder, OnImageLoadedListener listener) {
        LogUtil.logI(url);

        // For example, a URL hash of 12345 and a timestamp of 7 give "123457", and a negative hash
        // keeps its minus sign. ImageTask builds the same string for its cache key and file name.
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);
        
        if (getBitmapFromMemCache(hashId) == null) {
            // A false result means the view already runs a task for this URL, compared ignoring
            // case and not by timestamp. In that case nothing is done and the listener is not
            // called.
            if (cancelPotentialWork(url, iv)) {
                // check if image in SD card is exists, if it exists then it's
                // obvious
                // it will be obtained from SD card, else - after obtaining from
                // server
                String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
                File file = new File(path);
                if (file.exists()) {
                    long length = file.length();
                    // Files of 0 or 1 byte, and files that will not decode, count as absent and
                    // are fetched again.
                    Bitmap bmp = length > 1 ? BitmapFactory.decodeFile(file.toString()) : null;
                    // When the file decodes, the image is shown, cached and reported with
                    // placeholderUsed false, and no task starts.
                    if (bmp != null) {
                        if (iv != null) {
                            iv.setImageBitmap(bmp);
                        }
                        addBitmapToMemoryCache(hashId, bmp);
                        
                        if (listener != null) {
                            listener.onImageLoaded(false);
                        }
                        return;
                    }
                }

                // The placeholder drawable is installed before the task starts, so the view
                // already points at this task when onPostExecute checks ownership. The listener
                // hears true now and may hear false later when ImageTask applies the image.
                ImageTask task = new ImageTask(url, iv, timestamp, listener);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        ctx.getResources(), placeholder, task);
                if (iv != null) {
                    iv.setImageDrawable(asyncDrawable);
                }
                
                if (listener != null) {
                    listener.onImageLoaded(true);
                }

                // THREAD_POOL_EXECUTOR lets several images load in parallel rather than one after
                // another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (iv != null) {
                iv.setImageBitmap(getBitmapFromMemCache(hashId));
            }
            if (listener != null) {
                listener.onImageLoaded(false);
            }
        }
    }
    
    /**
     * Rounding is applied at display time. The cache and the file keep the unrounded bitmap, so a
     * cache hit rounds it again.
     */
    public void getImage(ImageView iv, String url, int timestamp,
            Bitmap placeholder, boolean isRounded, OnImageLoadedListener listener) {
        LogUtil.logI(url);
        
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

        if (getBitmapFromMemCache(hashId) == null) {
            if (cancelPotentialWork(url, iv)) {
                // check if image in SD card is exists, if it exists then it's
                // obvious
                // it will be obtained from SD card, else - after obtaining from
                // server
                String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
                File file = new File(path);
                if (file.exists()) {
                    long length = file.length();
                    Bitmap bmp = length > 1 ? BitmapFactory.decodeFile(file.toString()) : null;
                    if (bmp != null) {
                        
                        addBitmapToMemoryCache(hashId, bmp);
                        if (iv != null && isRounded) {
                            iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap(bmp));
                        } else if (iv != null) {
                            iv.setImageBitmap(bmp);
                        }
                        if (listener != null) {
                            listener.onImageLoaded(false);
                        }
                        return;
                    }
                }
                
                ImageTask task = new ImageTask(url, iv, timestamp, isRounded, listener);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        ctx.getResources(), placeholder, task);
                if (iv != null) {
                    iv.setImageDrawable(asyncDrawable);
                }
                
                if (listener != null) {
                    listener.onImageLoaded(true);
                }

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (iv != null && isRounded) {
                iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap(getBitmapFromMemCache(hashId)));
            } else if (iv != null) {
                iv.setImageBitmap(getBitmapFromMemCache(hashId));
            }
            if (listener != null) {
                listener.onImageLoaded(false);
            }
        }
    }

    /**
     * Prefetches without a view by filling the memory cache from the file, or by starting a
     * download. With no view, cancelPotentialWork is skipped, and the task's onPostExecute finds
     * no owning view, so only its doInBackground caching has an effect.
     */
    public void executeDownloadingBitmap(String url, int timestamp) {
        LogUtil.logI(url);
        
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

        if (getBitmapFromMemCache(hashId) == null) {
            // check if image in SD card is exists, if it exists then it's obvious
            // it will be obtained from SD card, else - after obtaining from server
            String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
            File file = new File(path);
            if (file.exists()) {
                long length = file.length();
                Bitmap bmp = length > 1 ? BitmapFactory.decodeFile(file.toString()) : null;
                if (bmp != null) {
                    addBitmapToMemoryCache(hashId, bmp);
                    return;
                }
            }
            
            ImageTask task = new ImageTask(url, null, timestamp, new OnImageLoadedListener() {
                
                @Override
                public void onImageLoaded(boolean placeholderUsed) {
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @SuppressLint("NewApi")
    public void getImage(ImageView iv, String url, int timestamp,
            Bitmap placeholder, boolean isRounded) {
        LogUtil.logI(url);
        
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

        if (getBitmapFromMemCache(hashId) == null) {
            if (cancelPotentialWork(url, iv)) {
                // check if image in SD card is exists, if it exists then it's
                // obvious
                // it will be obtained from SD card, else - after obtaining from
                // server
                String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
                File file = new File(path);
                if (file.exists()) {
                    long length = file.length();
                    Bitmap bmp = length > 1 ? BitmapFactory.decodeFile(file.toString()) : null;
                    if (bmp != null) {
                        addBitmapToMemoryCache(hashId, bmp);
                        if (isRounded) {
                            iv.setImageBitmap(ImageUtil.getRoundedSquareBitmap(bmp));
                        } else {
                            iv.setImageBitmap(bmp);
                        }
                        return;
                    }
                }
                ImageTask task = new ImageTask(url, iv, timestamp, isRounded);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        ctx.getResources(), placeholder, task);
                iv.setImageDrawable(asyncDrawable);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (isRounded) {
                iv.setImageBitmap(ImageUtil
                        .getRoundedSquareBitmap(getBitmapFromMemCache(hashId)));
            } else {
                iv.setImageBitmap(getBitmapFromMemCache(hashId));
            }
        }
    }

    @SuppressLint("NewApi")
    public void getImage(ImageView iv, String url, int timestamp,
            Bitmap placeholder, boolean isRounded, float roundSize) {
        LogUtil.logI(url);
        
        String hashId = String.valueOf(url.hashCode()) + String.valueOf(timestamp);

        if (getBitmapFromMemCache(hashId) == null) {
            if (cancelPotentialWork(url, iv)) {
                // check if image in SD card is exists, if it exists then it's
                // obvious
                // it will be obtained from SD card, else - after obtaining from
                // server
                String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
                File file = new File(path);
                if (file.exists()) {
                    long length = file.length();
                    // Files of 0 or 1 byte skip this block and fall through to the download below.
                    if (length > 1) {
                        Bitmap bmp = BitmapFactory.decodeFile(file.toString());

                        // A file that exists but will not decode starts a download at once, and
                        // that download overwrites the file.
                        if (bmp == null) {
                            ImageTask task = new ImageTask(url, iv, timestamp, isRounded);
                            final AsyncDrawable asyncDrawable = new AsyncDrawable(
                                    ctx.getResources(), placeholder, task);
                            iv.setImageDrawable(asyncDrawable);

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            return;
                        } else {
                            addBitmapToMemoryCache(hashId, bmp);
                            if (isRounded) {
                                iv.setImageBitmap(ImageUtil.getRoundedBitmap(bmp, roundSize));
                            } else {
                                iv.setImageBitmap(bmp);
                            }

                            return;
                        }
                    }
                }
                ImageTask task = new ImageTask(url, iv, timestamp, isRounded);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        ctx.getResources(), placeholder, task);
                iv.setImageDrawable(asyncDrawable);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            if (isRounded) {
                iv.setImageBitmap(ImageUtil
                        .getRoundedBitmap(getBitmapFromMemCache(hashId)));
            } else {
                iv.setImageBitmap(getBitmapFromMemCache(hashId));
            }
        }
    }

    /**
     * This only empties the map; running tasks are not cancelled.
     */
    public void clearMap() {
        this.getTasks().clear();
    }

    /**
     * Returns true when the caller should start new work. That happens when the view is null, has
     * no live task, or has a task for a different URL, which is cancelled with interruption.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        boolean result = true;

        final ImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.url;
            if (bitmapData.equalsIgnoreCase(data)) {
                // The same work is already in progress.
                result = false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }

        return result;
    }

    /**
     * Returns null when the view shows an ordinary bitmap or when the weakly held task has already
     * been collected.
     */
    public static ImageTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    public HashMap<ImageView, ImageTask> getTasks() {
        // The lock is held only while the reference is read. Anything the caller then does with
        // the map happens outside it.
        synchronized (tasks) {
            return tasks;
        }
    }

    public void setTasks(HashMap<ImageView, ImageTask> tasks) {
        this.tasks = tasks;
    }
    
    /**
     * Reads the file only and leaves the memory cache untouched. It returns null for a missing
     * file, a file of 0 or 1 byte, or one that will not decode.
     */
    public Bitmap getSavedBitmap(String hashId) {
        String path = SDCardUtil.getContentDir(App.getContext()) + hashId;
        File file = new File(path);
        if (file.exists()) {
            long length = file.length();
            if (length > 1) {
                return BitmapFactory.decodeFile(file.toString());
            }
        }
        return null;
    }

    /**
     * Shows the placeholder and weakly links the view to its task, so the drawable does not keep a
     * finished or abandoned task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                ImageTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<ImageTask>(
                    bitmapWorkerTask);
        }

        public ImageTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
    
    public interface OnImageLoadedListener {
        /**
         * placeholderUsed is true when the placeholder was installed and a download is pending,
         * and false when a real image was set.
         */
        public void onImageLoaded(boolean placeholderUsed);
    }
}
