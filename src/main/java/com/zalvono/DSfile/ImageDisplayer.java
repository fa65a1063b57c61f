/*
 * Shows thumbnails in ImageViews, taking a bitmap from the memory or file cache when there is one
 * and otherwise decoding it in a background AsyncTask. While a load runs, the view shows a white
 * placeholder drawable that weakly points at its task. A later request for the same view can then
 * find that task and cancel it if the path differs, or leave it running if the path matches. When
 * a task finishes, it applies its result only if it is still the view's current task. A good
 * bitmap is cached under the thumb name; otherwise the path is recorded as failed and the default
 * drawable is shown. Failed paths are kept in a static set shared by all instances and guarded by
 * the class lock.
 */
package com.zalvono.DSfile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.zalvono.DSfile.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ImageDisplayer {

    /**
     * Maps an item path to the local file the task decodes; it is called on the background thread
     * from doInBackground.
     */
    public interface ImagePathGetter {
        public String getLocalImagePath(String aItemPath);
    }
    
    /**
     * Paths whose decode gave no bitmap. The set is created lazily under the class lock and
     * dropped by clearCacheAndFiles, so a failed path is retried only after that reset.
     */
    private static Set<String> sFailLoadThumbPaths;

    /**
     * Even on a cache hit, any pending task for another path is cancelled first, so a slower load
     * cannot later overwrite the cached image on this view.
     */
    public void display(String aItemPath, ImageView imageView, Drawable aDefalutDrawable,
            ImagePathGetter aImagePathGetter) {
        Bitmap bitmap = null;
        bitmap = getBitmapFromCache(aItemPath);
        if (bitmap == null || bitmap.isRecycled()){
            forceDisplay(aItemPath, imageView, aDefalutDrawable, aImagePathGetter);
        } else {
            cancelPotentialTask(aItemPath, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    private boolean isFailPath(String aItemPath) {
        synchronized (ImageDisplayer.class) {
            if (sFailLoadThumbPaths == null) {
                sFailLoadThumbPaths = new HashSet<String>();
            }
            return sFailLoadThumbPaths.contains(aItemPath);
        }
    }

    private void addFailPath(String aItemPath) {
        synchronized (ImageDisplayer.class) {
            if (sFailLoadThumbPaths == null) {
                sFailLoadThumbPaths = new HashSet<String>();
            }
            sFailLoadThumbPaths.add(aItemPath);
        }
    }

    /**
     * A null path just clears the view. Otherwise a new task starts only when cancelPotentialTask
     * returns true; if the same path is already loading, the view keeps its placeholder and
     * nothing new starts.
     */
    private void forceDisplay(String aItemPath, ImageView imageView, Drawable aDefalutDrawable,
            ImagePathGetter aImagePathGetter) {
        if (aItemPath == null) {
            imageView.setImageDrawable(null);
        } else if (cancelPotentialTask(aItemPath, imageView)) {
            BitmapDisplayTask task = new BitmapDisplayTask(imageView, aDefalutDrawable, aImagePathGetter);
            DisplayedDrawable displayedDrawable = new DisplayedDrawable(task);
            imageView.setImageDrawable(displayedDrawable);
            
            // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
            // executor is used to let several thumbnails load in parallel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                try{
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { aItemPath });
                }catch(Exception e){
                    
                }
            } else {
                task.execute(new String[] { aItemPath });
            }
            
        }

    }

    /**
     * Returns false only when the view's current task is already loading aItemPath. A task for
     * another path, or one that has not yet set mPath in doInBackground, is cancelled and true is
     * returned; true is also returned when the view has no task.
     */
    private static boolean cancelPotentialTask(String aItemPath, ImageView imageView) {
        BitmapDisplayTask bitmapDisplayerTask = getBitmapDisplayerTask(imageView);
        if (null != bitmapDisplayerTask) {
            String bitmapUrl = bitmapDisplayerTask.mPath;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(aItemPath))) {
                bitmapDisplayerTask.cancel(true);
            } else {
                // The same path is already being loaded.
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null when the view is null, shows some other drawable, or its weakly held task has
     * been collected.
     */
    private static BitmapDisplayTask getBitmapDisplayerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DisplayedDrawable) {
                DisplayedDrawable displayedDrawable = (DisplayedDrawable) drawable;
                return displayedDrawable.getBitmapDisplayerTask();
            }
        }
        return null;
    }

    private void addBitmapToCache(String aItemPath, Bitmap aBitmap) {
        if(aBitmap != null){
            ImageCache memCache = ImageCache.getInstance();
            synchronized (memCache) {
                memCache.addBitmap(aItemPath, aBitmap);
            }
        }
    }

    /**
     * Looks in memory first under the thumb name, then falls back to the temp file of that name. A
     * hit from the file is copied into memory so the next lookup is served from there. Returns
     * null when neither holds a usable bitmap.
     */
    public Bitmap getBitmapFromCache(String aItemPath) {
        String thumbName = Common.getThumbName(aItemPath);
        ImageCache memCache = ImageCache.getInstance();
        Bitmap bitmap = memCache.getBitmap(thumbName);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = ImageFileCacheManager.getBitmap(thumbName);
            if (bitmap != null) {
                memCache.addBitmap(thumbName, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Resetting the fail set lets earlier failed paths be tried again once the caches and files
     * are gone.
     */
    public static void clearCacheAndFiles() {
        synchronized (ImageDisplayer.class) {
            sFailLoadThumbPaths = null;
        }
        clearCache();
        ImageFileCacheManager.clearAllImageFile();
    }

    public static void clearCache() {
        ImageCache memCache = ImageCache.getInstance();
        memCache.cleanCache();
    }

    /**
     * Placeholder shown while loading; the weak reference keeps the drawable from holding the task
     * alive.
     */
    private static class DisplayedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDisplayTask> bitmapDisplayerTaskReference;

        public DisplayedDrawable(BitmapDisplayTask bitmapDisplayerTask) {
            super(Color.WHITE);
            bitmapDisplayerTaskReference = new WeakReference<BitmapDisplayTask>(bitmapDisplayerTask);
        }

        public BitmapDisplayTask getBitmapDisplayerTask() {
            return bitmapDisplayerTaskReference.get();
        }
    }

    private class BitmapDisplayTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> mImageViewReference;
        private String mPath;
        private Drawable mDefaultDrawable;
        private ImagePathGetter mImagePathGetter;

        public BitmapDisplayTask(ImageView aImageView, Drawable aDefaultDrawable,
                ImagePathGetter aImagePathGetter) {
            mImageViewReference = new WeakReference<ImageView>(aImageView);
            mDefaultDrawable = aDefaultDrawable;
            mImagePathGetter = aImagePathGetter;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // mPath is set only here, on the background thread, so it is null until the task has
            // started.
            mPath = params[0];
            Bitmap bitmap = null;
            // A path that failed before is not decoded again; the null result makes onPostExecute
            // show the default drawable.
            if (!isFailPath(mPath)) {
                String filePath = mImagePathGetter.getLocalImagePath(mPath);
                bitmap = Utils.decodeFile(filePath, ImageFileCacheManager.THUMB_WIDTH,
                        ImageFileCacheManager.THUMB_HEIGHT);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            if (imageView != null) {
                BitmapDisplayTask bitmapDisplayerTask = getBitmapDisplayerTask(imageView);
                // Views are often reused for another item. If a newer task has replaced this one,
                // this result is dropped so it cannot overwrite the newer request. Cancelled tasks
                // never reach onPostExecute.
                if (this == bitmapDisplayerTask) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        imageView.setImageBitmap(bitmap);
                        // Stored under the thumb name, the same key getBitmapFromCache looks up.
                        addBitmapToCache(Common.getThumbName(mPath), bitmap);
                    } else {
                        addFailPath(mPath);
                        imageView.setImageDrawable(mDefaultDrawable);
                    }
                }
            }
        }
    }
}
