/*
 * Wraps one upload's size and path and turns byte counts into percentage callbacks. The
 * constructor starts a FileObserver on the path; when the file's attributes change or it is
 * deleted, stop() cancels the attached call and stops watching. The progress listener reports a
 * percentage only when it rises above the last one reported.
 */
package com.zalvono.DSfile.photobackup;

import android.os.FileObserver;

import com.zalvono.DSfile.SyRequestBody;
import com.zalvono.DSfile.SynoLog;

import java.io.File;

import okhttp3.Call;

public class BackupFileBody {

    private String path;
    private long total;
    private FileObserver mObserver;
    private OnProgressChange mOnProgressChange = null;
    protected SyRequestBody.ProgressListener updateListener;
    protected Call call;

    public interface OnProgressChange {
        public void onProgressChange(int percentage);
    }

    public BackupFileBody(File file, String filename, long total_size, String path,
            OnProgressChange onProgressChange) {
        this.total = total_size;
        this.path = path;
        mOnProgressChange = onProgressChange;

        SynoLog.d("PBStreamBody", "new PBStreamBody");
        SynoLog.d("PBStreamBody", "filename = " + filename);
        SynoLog.d("PBStreamBody", "total_size = " + total_size);

        // For an ATTRIB or DELETE event, stop() runs on a new thread, not on the observer's event
        // thread.
        mObserver = new FileObserver(path, FileObserver.ATTRIB | FileObserver.DELETE) {

            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.ATTRIB || event == FileObserver.DELETE) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            stop();
                        }
                    }).start();
                }
            }
        };
        mObserver.startWatching();

        updateListener = new SyRequestBody.ProgressListener() {
            private int previousProgress = -1;

            @Override
            public void update(long bytesRead, long contentLength) {
                if (mOnProgressChange != null) {
                    // Integer division happens before floor, so 512 of 2048 bytes gives 25;
                    // contentLength must be above zero, since long division by zero throws
                    // ArithmeticException.
                    int progress = (int) Math.floor(bytesRead * 100 / contentLength);
                    // previousProgress starts at -1, so the first call reports even 0%, and
                    // repeated calls within the same percent are dropped.
                    if (progress > previousProgress) {
                        mOnProgressChange.onProgressChange(progress);
                        previousProgress = progress;
                    }
                }
            }
        };
    }

    public SyRequestBody.ProgressListener getUpdateListener() {
        return updateListener;
    }

    public String getPath() {
        return path;
    }

    public long getFileSize() {
        return total;
    }

    public void stop() {
        cancel();
        mObserver.stopWatching();
    }

    /**
     * Does nothing while call is null.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
