/*
 * Fetches one image, either from an HTTP URL into a per-URL cache file or straight from a local
 * path, and decodes it into a down-sampled Bitmap for a listener. The work runs on a private
 * HandlerThread through DownloadHandler. CommandHandler, bound to the constructing thread's
 * Looper, drives the progress dialog and the callbacks. loadImage() posts either CMD_START
 * (download, then CMD_FINISH) or CMD_FINISH directly. CMD_FINISH decodes the file and hands off to
 * release(), which quits the worker Looper, reports the bitmap, frees the client and dismisses the
 * dialog. Because the worker Looper is quit there, an instance serves a single load.
 */
package com.zalvono.DSfile.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalvono.DSfile.R;
import com.zalvono.lib.net.ConnectionClient;
import com.zalvono.lib.net.NetImageItem;
import com.zalvono.lib.net.NotifierHttpGetEntity;
import com.zalvono.lib.net.TransferCancelException;
import com.zalvono.lib.util.Utilities;

import java.io.File;
import java.io.IOException;

public class ImageManager{
    private static String IMAGE_CACHE_ROOT = "image_cache";

    /**
     * Upper bound, in bytes, on the progress-report step; startDownload() takes a twenty-fifth of
     * the size but never more than this.
     */
    private static final long INCREMENT_SIZE = 1 * 1000 * 1000;
    private static final int INCREMENT_COUNT = 25;

    /**
     * Target bounds for getSampleScale(); loadImage() also uses the height as the base by which it
     * shrinks the dialog's progress range.
     */
    private static final int IMAGE_DEFAULT_WIDTH = 1024;
    private static final int IMAGE_DEFAULT_HEIGHT = 1024;

    /**
     * Message codes shared by both handlers; CMD_FINISH means decode on the worker handler and
     * clean up on the command handler.
     */
    private static final int CMD_START = 0;
    private static final int CMD_UPDATE = 1;
    private static final int CMD_FINISH = 2;
    private static final int CMD_CANCEL = 3;

    private NetImageItem mImageItem = null;
    private Bitmap mBitmap = null;
    private String mCachePath = null;
    private Context mContext = null;

    /**
     * Built last in the constructor with the no-argument Handler constructor, so it runs on the
     * constructing thread, which must have a Looper.
     */
    private CommandHandler mCmdHandler = null;

    private DownloadHandler mHandler = null;
    private OnImageLoad mOnImageLoad = null;

    private ConnectionClient mClient = null;

    private Looper mLooper = null;

    /**
     * Set once a bitmap exists, whether decoded or placeholder; release() reports to the listener
     * only then, so the cancel path never calls finish().
     */
    private boolean mLoadedBitmap = false;
    private boolean mDownloaded = false;

    private ProgressDialog mProgressDialog = null;
    /**
     * Written on the worker thread and read by the dialog's cancel button on the other thread,
     * hence volatile.
     */
    private volatile NotifierHttpGetEntity mNotifierGet = null;
    /**
     * Divisor that turns byte progress into the dialog's reduced range; loadImage() sets it before
     * the download starts.
     */
    private long mScaler = 1;

    /*
     * Starts the download thread and resolves the local file for the image item
     */
    public ImageManager(Context context, NetImageItem item, OnImageLoad listener) {
        mImageItem = item;
        mContext = context;
        mOnImageLoad = listener;

        HandlerThread thread = new HandlerThread("imageManager", 5);
        thread.start();

        // getLooper() waits until the started thread has prepared its Looper, so the worker
        // handler can bind to it right away.
        mLooper = thread.getLooper();
        mHandler = new DownloadHandler(mLooper);
        if (Utilities.isHttpURL(item.getPath())) {
            mCachePath = getCachePath(item.getPath());
            // Without a cache directory nothing can be fetched, so loadBitmap() shows the
            // placeholder.
            File file = (mCachePath != null) ? new File(mCachePath) : null;

            if (file == null) {
                mDownloaded = true;
            } else if (mImageItem.isCleanCache()) {
                file.delete();
            } else {
                mDownloaded = file.exists();
            }
        } else {
            // Non-HTTP paths are read in place and treated as already present.
            mCachePath = item.getPath();
            mDownloaded = true;
        }
        mCmdHandler = new CommandHandler();
    }

    public void loadImage() {
        if (mDownloaded) {
            mHandler.sendEmptyMessage(CMD_FINISH);
        } else {
            // Shrinks the size until it fits the dialog maximum; each pass divides by 1024 and
            // multiplies mScaler by 1024. For 50,000,000 bytes this gives 48828 after one pass and
            // 47 after two, with mScaler 1,048,576, so the dialog shows bytes / 1,048,576.
            long total = mImageItem.getSize();
            while (total > IMAGE_DEFAULT_HEIGHT * 10) {
                mScaler *= IMAGE_DEFAULT_HEIGHT;
                total /= IMAGE_DEFAULT_HEIGHT;
            }
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getText(R.string.processing));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax((int)(total));
            mProgressDialog.setProgress(0);
            // Back press cannot close it; the only way out is the cancel button, which stops the
            // transfer instead of just closing the dialog.
            mProgressDialog.setCancelable(false);

            mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.cancel), new android.content.DialogInterface.OnClickListener(){
                public void onClick(DialogInterface arg0, int arg1) {
                    // Stops the transfer; the download thread then drops the partial file so a
                    // later load cannot treat it as complete.
                    if (mNotifierGet != null)
                        mNotifierGet.stop();
                }
            });
            mProgressDialog.show();
            mHandler.sendEmptyMessage(CMD_START);
        }
    }

    /**
     * Runs on the worker thread and performs a blocking GET into mCachePath. A cancel deletes the
     * partial file and ends through CMD_CANCEL without decoding. An I/O failure deletes the file
     * and still posts CMD_FINISH, where mDownloaded is false and the placeholder is shown.
     */
    private void startDownload() {
        mClient = new ConnectionClient(mImageItem.getSchemeRegistry());
        try {
            long total = mImageItem.getSize();
            if (0 >= total)
                total = 1;
            // Progress step is a twenty-fifth of the size, capped at INCREMENT_SIZE; 50,000,000
            // bytes gives 2,000,000, which is cut to 1,000,000.
            long increment = total / INCREMENT_COUNT;
            if (INCREMENT_SIZE < increment) {
                increment = INCREMENT_SIZE;
            }

            mClient.setOnProgressUpdate(new ConnectionClient.OnProgressUpdate() {
                public void update(long progress, String title) {
                    // Called during the transfer; the count goes to the command handler because
                    // the dialog belongs to the thread that built that handler.
                    if (mCmdHandler != null) {
                        Message msg = mCmdHandler.obtainMessage(CMD_UPDATE);
                        msg.arg1 = (int)(progress / mScaler);
                        mCmdHandler.sendMessage(msg);
                    }
                }
            });

            mNotifierGet = new NotifierHttpGetEntity(mImageItem.getPath(), increment);
            mClient.doGet(mImageItem.getPath(), mCachePath, mNotifierGet, mContext);
            // Reached only when doGet returns without throwing.
            mDownloaded = true;
        } catch (TransferCancelException ex) {
            File file = new File(mCachePath);
            if (file.exists())
                file.delete();
            mCmdHandler.sendEmptyMessage(CMD_CANCEL);

            return;
        } catch (IOException ex) {
            File file = new File(mCachePath);
            if (file.exists()) {
                file.delete();
            }
        }

        mHandler.sendEmptyMessage(CMD_FINISH);
    }

    /**
     * Returns a power-of-two inSampleSize. A bounds-only decode reads the size without pixels,
     * then the dimensions are halved until both fall below the request. For 4000x3000 against
     * 1024x1024, 2000x1500 is still too large, giving 2, and 1000x750 stops the loop. Requests of
     * 1 or less return 1, and zero or negative bounds also stop at once with 1.
     */
    private int getSampleScale(String filePath, int reqwidth, int reqHeight) {
        int scale = 1;
        if (1 >= reqwidth || 1 >= reqHeight) {
            return scale;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;

        while (true) {
            width /= 2;
            height /= 2;
            if (width < reqwidth && height < reqHeight) {
                break;
            }
            scale *= 2;
        }

        return scale;
    }

    /**
     * Runs on the worker thread and decodes only once per instance, replacing any earlier bitmap.
     * A file that was not downloaded, an out-of-memory error or another decode failure falls back
     * to the bundled placeholder.
     */
    private void loadBitmap() {
        if (mLoadedBitmap == false) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = getSampleScale(mCachePath, IMAGE_DEFAULT_WIDTH, IMAGE_DEFAULT_HEIGHT);

            try {
                if (mDownloaded) {
                    // Sample size 1 means no down-sampling, so the plain decode is used.
                    if (1 == options.inSampleSize) {
                        mBitmap = BitmapFactory.decodeFile(mCachePath);
                    } else {
                        mBitmap = BitmapFactory.decodeFile(mCachePath, options);
                    }
                }
            } catch (OutOfMemoryError e) {

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (mBitmap == null)
                mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bgicon_nodata);

            mLoadedBitmap = true;
        }
        // Sent on every call, so the command handler always reaches release().
        mCmdHandler.sendEmptyMessage(CMD_FINISH);
    }

    /**
     * Runs on the command handler's thread and ends the instance; once the Looper quits, messages
     * sent to mHandler are no longer handled.
     */
    private void release() {
        if (mLooper != null) {
            mLooper.quit();
        }

        if (mLoadedBitmap) {
            if (mOnImageLoad != null) {
                mOnImageLoad.finish(mBitmap);
            }
        }

        if (mClient != null) {
            try {
                mClient.release();
            } catch (Exception ex) {
            }
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Recycles the bitmap handed to the listener, so the caller must stop drawing it before
     * calling this.
     */
    public void finish() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Remote items keep returning their URL; the cache path is used only when the item has no
     * path.
     */
    public String getFilePath() {
        if (mImageItem.getPath() == null)
            return mCachePath;
        else
            return mImageItem.getPath();
    }

    /*
     * Get the local cache file path for the url
     */
    private String getCachePath(String url) {
        // The MD5 hash of the URL is appended to the cache directory path, giving one file per
        // URL; null when no cache directory is available.
        String savePath = Utilities.getCachePath(mContext, IMAGE_CACHE_ROOT);
        if (savePath != null)
            return savePath + Utilities.getMd5Hash(url);

        return null;
    }

    /**
     * finish() receives the decoded or placeholder bitmap; cancel() is called only when the user
     * stops a download, and cleanup follows it.
     */
    public interface OnImageLoad {
        public void finish(Bitmap bm);
        public void cancel();
    }

    /**
     * Bound to the worker Looper: CMD_START downloads and CMD_FINISH decodes.
     */
    private class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_START:
                    startDownload();
                    break;
                case CMD_FINISH:
                    loadBitmap();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles what the worker posts: updates move the dialog, while finish and cancel both end in
     * release().
     */
    private class CommandHandler extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case CMD_UPDATE:
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(msg.arg1);
                    }
                    break;
                case CMD_FINISH:
                    release();
                    break;
                case CMD_CANCEL:
                    if (mOnImageLoad != null)
                        mOnImageLoad.cancel();
                    release();
                    break;
                default:
                    break;
            }
        }
    }
}
