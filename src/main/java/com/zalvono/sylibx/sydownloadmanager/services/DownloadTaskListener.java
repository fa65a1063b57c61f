package com.zalvono.sylibx.sydownloadmanager.services;

import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;

/**
 * Told by a DownloadTask about its run, on the main thread. A run ends with onComplete or
 * onException, then onFinal; an aborted run reports neither.
 */
public interface DownloadTaskListener {

    /**
     * The task starts on its executor.
     */
    void onPreExecute(DownloadData downloadData);

    /**
     * At most about twice a second; downloadSize counts the bytes on disk, including those of an
     * earlier partial run. totalSize is -1 or 0 when the server gave no length.
     */
    void onUpdateProgress(DownloadData downloadData, long downloadSize, long totalSize);

    /**
     * The file is complete and has been moved from its temp name to its final name.
     */
    void onComplete(DownloadData downloadData, DownloadTask task);

    void onException(DownloadData downloadData, DownloadTask task, Exception e);

    /**
     * Called last, after onComplete or onException.
     */
    void onFinal();
}
