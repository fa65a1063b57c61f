package com.zalvono.DSfile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.zalvono.lib.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ImageDownloader {
	
	/**
	 * A cache hit is shown at once; otherwise a download task is started, unless one for the same
	 * path is already running on this view.
	 */
	public void download(String path, ImageView iv, Drawable defaultDrawable) {
		Bitmap bitmap = getBitmapFromCache(path);
        if (bitmap != null && !bitmap.isRecycled()) {
        	// Stops a task still loading a different path into this view; a task for the same path
        	// is left running.
        	cancelPotentialDownload(path, iv);
            iv.setImageBitmap(bitmap);
        } else {
            forceDownload(path, iv, defaultDrawable);
        }
	}

	/**
	 * Shared by all instances and created on first use. Paths stay here until clearCacheAndFiles()
	 * resets the set, so they are not retried before then.
	 */
	private static Set<String> sFailLoadThumbPaths;
	private boolean isFailPath(String path){
		synchronized (ImageDownloader.class) {
			if(sFailLoadThumbPaths==null){
				sFailLoadThumbPaths = new HashSet<String>();
			}
			return sFailLoadThumbPaths.contains(path);
		}
	}
	
	private void addFailPath(String path){
		synchronized (ImageDownloader.class) {
			if(sFailLoadThumbPaths==null){
				sFailLoadThumbPaths = new HashSet<String>();
			}
			sFailLoadThumbPaths.add(path);
		}
	}
	
	private void forceDownload(String path, ImageView iv, Drawable defaultDrawable) {
		// State sanity: url is guaranteed to never be null in DownloadedDrawable and cache keys.
		if (path == null) {
			iv.setImageDrawable(null);
		} else {
			// False means this view is already loading the same path, so no second task is
			// started.
			if (cancelPotentialDownload(path, iv)) {
				BitmapDownloaderTask task = new BitmapDownloaderTask(iv, defaultDrawable);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
						task);
				// The placeholder marks this task as the view's owner. onPostExecute binds a
				// result only while it is still in place.
				iv.setImageDrawable(downloadedDrawable);
				// From API 11, execute() runs tasks one at a time, so the thread pool is used to
				// load thumbnails in parallel. If the task is rejected, the white placeholder
				// stays.
				if(Build.VERSION.SDK_INT>=11){
					try{
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
					}catch(Exception e) {
						
					}
				}else {
					task.execute(path);
				}
			}
		}
	}
	
	/**
	 * Returns true when a new download should start: either no task is bound, or the bound task
	 * was for another path and is now cancelled. mPath is set only once doInBackground runs, so a
	 * queued task is cancelled even for the same path.
	 */
	private static boolean cancelPotentialDownload(String path, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.mPath;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(path))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * Null for a null view, a view not showing a placeholder, or a task that has been
	 * garbage-collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}
	
	/**
	 * The actual AsyncTask that will asynchronously download the image. Will
	 * return null if error
	 */
	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String mPath;
		private final WeakReference<ImageView> mImageViewReference;
		private Drawable mDefaultDrawable;
		
		public BitmapDownloaderTask(ImageView imageView, Drawable defaultDrawable) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mDefaultDrawable = defaultDrawable;
		}

		/**
		 * Actual download method.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			mPath = params[0];
			Bitmap bitmap = null;
			// Known failures return null without a request, so the default drawable is shown.
			if(!isFailPath(mPath)){
				String filePath = downloadBitmap(mPath);
				bitmap = Utils.decodeFile(filePath, 120, 120);
			}
			return bitmap;
		}

		/**
		 * Once the image is downloaded, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never reaches here, so cancelling does not record a failure.
			if (mImageViewReference != null) {
				ImageView imageView = mImageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (this == bitmapDownloaderTask) {
					if ((bitmap == null) || (bitmap.isRecycled())) {
						addFailPath(mPath);
						imageView.setImageDrawable(mDefaultDrawable);
					} else {
						if(imageView!=null){
							imageView.setImageBitmap(bitmap);
						}
						// Uses the same thumb-name key that getBitmapFromCache looks up.
						addBitmapToCache(Common.getThumbName(mPath), bitmap);
					}
				}
			}
		}
	}
	/*
	 * Try to download the thumbnail for the given path. If the download fails,
	 * then return null.
	 */
	private String downloadBitmap(String path) {
		String filePath = null;
		try {
			// An IOException leaves the result null.
			filePath = AbsConnectionManager.getInstance().getThumb(path, Common.Thumbnail.THUMB_SMALL);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;
	}
	
	private void addBitmapToCache(String thumbName, Bitmap bitmap) {
		if (bitmap != null) {
			ImageCache cache = ImageCache.getInstance();
			synchronized (cache) {
				cache.addBitmap(thumbName, bitmap);
			}
		}
	}

	/**
	 * Small cache used to avoid to reload bitmap too often
	 * 
	 * @param path
	 */
	public Bitmap getBitmapFromCache(String path) {
		Bitmap bitmap = null;
		String thumbName = Common.getThumbName(path);
		ImageCache cache = ImageCache.getInstance();
		bitmap = cache.getBitmap(thumbName);
		if(bitmap == null || bitmap.isRecycled()){
			// We don't find the bitmap in first cache, try to find in files
			bitmap = ImageFileCacheManager.getBitmap(thumbName);
			if (bitmap != null) {
				// Put into cache again
				cache.addBitmap(thumbName, bitmap);
			}
		}
		return bitmap;
	}
	
	/*
	 * A fake Drawable that will be attached to the imageView while the download
	 * is in progress.
	 * 
	 * <p>Contains a reference to the actual download task, so that a download
	 * task can be stopped if a new binding is required, and makes sure that
	 * only the last started download process can bind its result, independently
	 * of the download finish order.</p>
	 */
	private static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			// The view shows white while loading. The weak reference keeps the drawable from
			// holding a finished task.
			super(Color.WHITE);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
	
	/**
	 * Remove all the image in memory cache and file cache
	 */
	public static void clearCacheAndFiles() {
		synchronized (ImageDownloader.class) {
			sFailLoadThumbPaths = null;
		}
		clearCache();
		ImageFileCacheManager.clearAllImageFile();	
	}
	
	public static void clearCache() {
		ImageCache cache = ImageCache.getInstance();
		cache.cleanCache();
	}
	
}
