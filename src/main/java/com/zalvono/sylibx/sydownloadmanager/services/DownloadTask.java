/*
 * Downloads one http or https resource into a temp file in the download folder and, on success,
 * renames it to the final name; when temp files are off, both names point at the same path.
 * Control runs onPreExecute (network check), then doInBackground, doNetworkAction, download and
 * copy on the worker thread, then onPostExecute reports to the listener. If the temp file already
 * exists and can be appended to, a Range request resumes from its length, and mPreviousFileSize is
 * added to this run's byte count for progress and completeness checks. Background failures are
 * stored in the exception field and delivered in onPostExecute. abort sets a volatile flag that
 * the copy loop checks before each read.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvono.sylib.util.NetworkUtils;
import com.zalvono.sylibx.sydownloadmanager.errors.DownloadIncompleteException;
import com.zalvono.sylibx.sydownloadmanager.errors.NoEnoughStorageException;
import com.zalvono.sylibx.sydownloadmanager.errors.PermissionDeniedException;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData;
import com.zalvono.sylibx.sydownloadmanager.net.OkHttpWebConnection;
import com.zalvono.sylibx.sydownloadmanager.net.WebConnection;
import com.zalvono.sylibx.sydownloadmanager.utils.StorageUtils;
import com.zalvono.sylibx.synofile.SynoFile;
import com.zalvono.sylibx.synofile.SynoFile.OpenMode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

/**
 * Progress values are pairs of (bytes on disk, total size). The result is the bytes copied, or
 * null when a failure was recorded.
 */
public class DownloadTask extends AsyncTask<Void, Long, Long> {

    public static final String TAG = DownloadTask.class.getSimpleName();

    private static final int BUFFER_SIZE = 8192;  // 8k
    /**
     * Progress is published only when more than this many milliseconds have passed since the last
     * publish.
     */
    private static final int MIN_TICK_MILLIS_SECS = 500;

    private final Context mContext;
    private final DownloadData mDownloadData;
    private final DownloadTaskListener mListener;
    private final SynoFile mFile;
    private final SynoFile mTempFile;
    /**
     * Probed once at construction; it decides both the Range header and the open mode of the
     * output stream.
     */
    private final boolean mCanAppend;

    private WebConnection mConn;

    private boolean mIsComplete = false;
    /**
     * Volatile because abort can run on the UI thread while copy reads the flag on the worker
     * thread.
     */
    private volatile boolean mIsAborted = false;
    private boolean mIsDownloading = false;

    /**
     * -1 when neither the caller nor the server gave a size.
     */
    private long mTotalSize;
    /**
     * Counts only bytes copied in this run; mPreviousFileSize holds the length resumed from the
     * temp file.
     */
    private long mDownloadSize;
    private long mPreviousFileSize;

    /**
     * Written in doInBackground and read in onPostExecute.
     */
    private Exception exception;

    public DownloadTask(Context context, final DownloadData downloadData, final DownloadTaskListener listener) {
        mContext = context;
        mDownloadData = downloadData;
        mListener = listener;

        mFile = new SynoFile(downloadData.getDownloadPath() + "/" + downloadData.getFileName());
        final String realTempName = downloadData.getFileName()
                + (downloadData.useTempFile() ? StorageUtils.TEMP_SUFFIX : "");
        mTempFile = new SynoFile(downloadData.getDownloadPath() + "/" + realTempName);
        // If the temp file is absent, the probe creates it and deletes it again.
        mCanAppend = isAppendable(mTempFile);
        // A known size skips the Content-Length lookup in download.
        if (downloadData.getTotalSize() > 0) {
            mTotalSize = downloadData.getTotalSize();
        }
    }

    public DownloadData getDownloadData() {
        return mDownloadData;
    }

    public long getDownloadSize() {
        // Bytes on disk: the resumed prefix plus this run's bytes.
        return mDownloadSize + mPreviousFileSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    /**
     * The flag stops the copy loop at its next chunk, and onPostExecute then returns early, so
     * neither onComplete nor onException comes from it.
     */
    public void abort() {
        mIsAborted = true;
        cancel(true);
        onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mIsComplete = false;
        mIsAborted = false;
        // With no network, the listener gets onException and onFinal here; abort then cancels the
        // task, so doInBackground returns null at once.
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            if (mListener != null) {
                mListener.onException(mDownloadData, this, new NetworkErrorException("Internet unavailable"));
                mListener.onFinal();
            }
            abort();
        } else {
            if (mListener != null) {
                mListener.onPreExecute(mDownloadData);
            }
        }
    }

    @Override
    protected Long doInBackground(Void... params) {
        if (isCancelled()) return null;

        try {
            return doNetworkAction();
        } catch (Exception e) {
            // A 401 response replaces whatever exception was thrown with
            // PermissionDeniedException. respCode stays -1 when there is no connection or reading
            // the code fails.
            int respCode = -1;
            try {
                if (mConn != null) {
                    respCode = mConn.getRespCode();
                }
            } catch (IOException ignored) {
            }

            if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                exception = new PermissionDeniedException("401: Unauthorized");
            } else {
                exception = e;
            }

            return null;
        }
    }

    private WebConnection getWebConnection() {
        return new OkHttpWebConnection(mContext, mDownloadData.getUserInputAddress());
    }

    private Long doNetworkAction() throws Exception {
        URL url = new URL(mDownloadData.getUrl());
        String protocol = url.getProtocol();
        // Only http and https are downloaded; other schemes throw so that the failure is
        // recorded.
        if (protocol.equalsIgnoreCase("ftp") || protocol.equalsIgnoreCase("ftps")) {
            throw new IOException("Unsupported protocol: " + protocol);
        } else if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
            return download(url);
        } else {
            throw new IOException("Unsupported protocol: " + protocol);
        }
    }

    private long download(URL url) throws NetworkErrorException, IOException, CertificateException {
        mConn = getWebConnection();

        if (mConn == null) {
            return -1;
        }

        long l = 0;
        try {
            mConn.openConnection(url, "GET"); // may throws NetworkErrorException
            if (mDownloadData instanceof WebDavDownloadData) {
                mConn.setRequestProperty("If-None-Match", ((WebDavDownloadData) mDownloadData).getHeaderETag());
                mConn.setRequestProperty("Authorization", ((WebDavDownloadData) mDownloadData).getHeaderAuth());
            }

            // Resume example: a 4000-byte temp file sends "Range: bytes=4000-" and sets
            // mPreviousFileSize to 4000. If append is not possible, the file is emptied and the
            // download restarts.
            if (mTempFile.exists()) {
                if (mCanAppend) {
                    mConn.addRequestProperty("Range", "bytes=" + mTempFile.length() + "-");
                    mPreviousFileSize = mTempFile.length();
                } else {
                    mTempFile.delete();
                    mTempFile.createNewFile();
                }
            } else {
                mTempFile.createNewFile();
            }

            mIsDownloading = true;

            mConn.connect();
            mConn.verifyCertificate();

            if (mTotalSize <= 0) {
                long contentLength = mConn.getContentLength();
                // Example: 4000 resumed bytes plus a Content-Length of 6000 gives 10000. Without a
                // Content-Length the total stays unknown (-1).
                mTotalSize = contentLength < 0 ? -1 : mPreviousFileSize + contentLength;
            }

            // Early exits when the final file or the temp file already has the full size.
            // onPostExecute still renames a temp file that remains.
            if (mFile.exists() && mTotalSize == mFile.length()) {
                if (mDownloadData.useTempFile()) mTempFile.delete();
                mConn.disconnect();
                return mFile.length();
            } else if (mTempFile.exists() && mTotalSize == mTempFile.length()) {
                mConn.disconnect();
                return mPreviousFileSize;
            }

            // Compares the bytes still needed with free space. With an unknown total of -1 the
            // difference is negative, so the check passes.
            if ((mTotalSize - mTempFile.length()) > StorageUtils.getAvailableStorage(mDownloadData.getDownloadPath())) {
                mConn.disconnect();
                throw new NoEnoughStorageException("SD card no memory");
            }

            InputStream input = mConn.getInputStream();
            OutputStream output = mTempFile.getOutputStream(
                    mCanAppend ? OpenMode.Append : OpenMode.WriteOnly);

            // Blocks until end of stream or abort. The return value counts only this run's bytes.
            l = copy(input, output);

            // Once the copy ends, an unknown total becomes the actual size.
            if (mTotalSize <= 0) {
                mTotalSize = mPreviousFileSize + l;
            }

            // Example: 4000 resumed plus 5000 copied, against 10000 expected, throws. An aborted
            // run is not treated as incomplete.
            if (l + mPreviousFileSize != mTotalSize && mTotalSize != -1 && !mIsAborted) {
                throw new DownloadIncompleteException("Download incomplete: " + l + " != " + mTotalSize);
            }
        } finally {
            // Runs on every path, including the early returns and the throws above.
            mConn.disconnect();
        }

        return l;
    }

    /**
     * Both streams are closed by the try-with-resources whatever happens, and a null stream
     * returns -1. The loop ends on end of stream (-1) or when the abort flag is set.
     */
    public long copy(InputStream input, OutputStream output) throws IOException, NetworkErrorException {
        try (InputStream inputStream = input; OutputStream outputStream = output) {
            if (input == null || output == null) return -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            BufferedInputStream bufferedInputStream = new BufferedInputStream(input, BUFFER_SIZE);
            long totalBytesCopied = 0;
            long previousTimeStamp = 0;

            int bytesCopied;
            while (!mIsAborted) {
                bytesCopied = bufferedInputStream.read(buffer, 0, BUFFER_SIZE);

                if (bytesCopied == -1) break;

                output.write(buffer, 0, bytesCopied);
                totalBytesCopied += bytesCopied;
                mDownloadSize = totalBytesCopied;

                mDownloadData.setDownloadSize(totalBytesCopied);

                long currentTimeStamp = System.currentTimeMillis();
                // previousTimeStamp starts at 0, so the first chunk always publishes.
                if (currentTimeStamp - previousTimeStamp > MIN_TICK_MILLIS_SECS) {
                    previousTimeStamp = currentTimeStamp;
                    publishProgress(mDownloadSize + mPreviousFileSize, mTotalSize); // calls onProgressUpdate
                }
            }

            return totalBytesCopied;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        long progress = values[0];
        long total = values[1];
        if (mListener != null) {
            mListener.onUpdateProgress(mDownloadData, progress, total);
        }
    }

    @Override
    protected void onPostExecute(Long size) {
        super.onPostExecute(size);
        mIsComplete = true;
        // mIsComplete is set before this check, so cancelled and aborted tasks also report
        // complete.
        if (isCancelled() || isAborted()) return;
        if (exception != null) {
            if (mListener != null) {
                mListener.onException(mDownloadData, this, exception);
            }
        } else {
            if (mTempFile.exists()) mTempFile.renameTo(mFile, mDownloadData.conflictAction);
            if (mListener != null) {
                mListener.onComplete(mDownloadData, this);
            }
        }

        // onFinal is called after either onException or onComplete.
        if (mListener != null) {
            mListener.onFinal();
        }
    }

    /**
     * Tests appendability by opening the file in append mode and then asking whether it can be
     * written. It returns false if the file cannot be created or opened. A file created only for
     * the test is removed afterwards.
     */
    private boolean isAppendable(SynoFile file) {
        boolean wasExist = file.exists();
        if (!wasExist) {
            boolean created = false;
            try {
                created = file.createNewFile();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }

            if (!created) return false;
        }

        boolean result = false;

        try (OutputStream featureTestStream = file.getOutputStream(OpenMode.Append)) {
            if (featureTestStream == null) return false;
            result = file.canWrite();
        } catch (Exception e) {
            return false;
        } finally {
            if (!wasExist) {
                // Remove the probe file created above
                file.delete();
            }
        }

        return result;
    }
}
