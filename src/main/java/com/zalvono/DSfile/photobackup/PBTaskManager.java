/*
 * Builds and serves the photo-backup upload queue. getUploadJobListForFolder scans MediaStore for
 * one backup folder and returns tasks for files not yet in the backup records, and mergeJob
 * appends the new ones. poll, peek and rollBackToTask move the indexOfNextTask cursor instead of
 * removing entries, so served tasks stay listed until the queue empties. previewRestoreSize runs
 * the same scan without a service to estimate pending images and videos.
 */
package com.zalvono.DSfile.photobackup;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.core.util.Pair;

import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.item.transfer.TransferItem;
import com.zalvono.DSfile.photobackup.PBUtils.MediaStoreSource;
import com.zalvono.DSfile.util.SynoLog;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class PBTaskManager {
    public class UploadResult {
        public static final int SUCCESS = 0;
        public static final int UNKNOWN = 1;
        public static final int FAILED_CONNECTION = 2;
        public static final int BAD_PATH = 3;
        public static final int NO_PERMISSION = 4;
        public static final int UPLOAD_EXCEED_QUOTA = 5;
        public static final int PHOTOBACKUP_DUPLICATE_MD5 = 6;
        public static final int PHOTOBACKUP_SUBPATH_NO_PERMISSION = 7;
        public static final int FILE_TOO_LARGE = 8;
        public static final int FILE_EXISTS = 9;
    }

    private class ResumePreviewCallable implements Callable<Integer> {

        private MediaStoreSource source;

        ResumePreviewCallable(MediaStoreSource source) {
            this.source = source;
        }

        @Override
        public Integer call() throws Exception {
            return previewSize(source);
        }
    }

    private static String LOG_TAG = PBTaskManager.class.getSimpleName();
    public static final int PREVIEW_MAX_COUNT = 50;
    private static final int MAX_RESTORE_CALCULATE_SECONDS = 30;
    private static PBTaskManager instance;
    /**
     * Entries before indexOfNextTask have been served and the rest are pending. Only clear empties
     * the list.
     */
    private final List<PBTask> jobQueue;
    private Context mContext;
    private int indexOfNextTask = 0;
    private boolean mIsUploading = false;

    private PBTaskManager(Context context) {
        mContext = context;
        jobQueue = new ArrayList<>();
        indexOfNextTask = 0;
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public synchronized static PBTaskManager getInstance(Context context) {
        if (instance == null) {
            SynoLog.d(LOG_TAG, "instance == null");
            instance = new PBTaskManager(context);
        }
        return instance;
    }

    /**
     * Returns the pending image count first and the video count second; both stay -1 unless both
     * scans finish. The two callables share one worker thread, so the video scan starts only after
     * the image scan. Each get waits up to 30 seconds from its own call.
     */
    public Pair<Integer, Integer> previewRestoreSize() {
        int externalRestoreSize = -1;
        int internalRestoreSize = -1;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> externalSize = executor.submit(new ResumePreviewCallable(MediaStoreSource.EXTERNAL_IMAGE));
        Future<Integer> internalSize = executor.submit(new ResumePreviewCallable(MediaStoreSource.EXTERNAL_VIDEO));

        try {
            int imageSize = externalSize.get(MAX_RESTORE_CALCULATE_SECONDS, TimeUnit.SECONDS);
            internalRestoreSize = internalSize.get(MAX_RESTORE_CALCULATE_SECONDS, TimeUnit.SECONDS);
            // Sizes are only reported when both could be computed
            externalRestoreSize = imageSize;
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
        } finally {
            executor.shutdown();
        }

        return new Pair<Integer, Integer>(externalRestoreSize, internalRestoreSize) {
        };
    }

    /**
     * Stops adding folders once the running total reaches 50, so the result can exceed that. For
     * example, folders yielding 30 and then 40 tasks return 70.
     */
    private int previewSize(MediaStoreSource source) {
        List<PBTask> taskList = new ArrayList<>();
        for (String path : PBConfig.getBackupFolderSetExternal()) {
            taskList.addAll(getUploadJobListForFolder(path, null, source));
            if (taskList.size() >= PREVIEW_MAX_COUNT) {
                return taskList.size();
            }
        }
        return taskList.size();
    }

    /**
     * Returns how many tasks were appended. contains uses PBTask.equals and also sees entries
     * already served, so a task handed out earlier is not queued again until clear runs.
     */
    public int mergeJob(List<PBTask> newList) {
        int newJobCount = 0;
        synchronized (jobQueue) {
            for (PBTask task : newList) {
                if (jobQueue.contains(task)) {
                    continue;
                }
                jobQueue.add(task);
                newJobCount++;
            }
        }
        return newJobCount;
    }

    /**
     * A null service means preview mode: at most PREVIEW_MAX_COUNT tasks and no progress events.
     */
    public List<PBTask> getUploadJobListForFolder(String syncPath, Service service, MediaStoreSource source) {
        int syncPathSlashCount = StringUtils.countMatches(syncPath, "/");
        boolean isPreview = service == null;
        List<PBTask> taskList = new ArrayList<>();

        // A row qualifies when any of its added, taken or modified times is at or past the highest
        // recorded for this source and folder. Files exactly at that boundary are therefore
        // rescanned and left to the MD5 check.
        String selection = " ( " +
                MediaStore.Files.FileColumns.DATE_ADDED + " >= " + BackupRecordsUtil.getInstance().queryMaxAddedTime(source, syncPath);
        selection += " OR ";
        selection += MediaStore.Files.FileColumns.DATE_TAKEN + " >= " + BackupRecordsUtil.getInstance().queryMaxTakenTime(source, syncPath);
        selection += " OR ";
        selection += MediaStore.Files.FileColumns.DATE_MODIFIED + " >= " + BackupRecordsUtil.getInstance().queryMaxModifiedTime(source, syncPath);
        selection += " ) ";
        selection += " AND ";
        selection += MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'";
        SynoLog.d(LOG_TAG, "where = " + selection);
        // Escapes backslash, percent and underscore for LIKE. For example, /sdcard/my_pics becomes
        // the argument /sdcard/my\_pics/%, so the underscore matches only itself.
        String likePath = syncPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String[] args = new String[]{likePath + "/%"};

        Cursor cursor = mContext.getContentResolver().query(
                source.getUri(),
                null,
                selection,
                args,
                MediaStore.Files.FileColumns.DATE_ADDED + " ASC");
        if (cursor == null) {
            return taskList;
        }

        try {
            if (!cursor.moveToFirst()) {
                return taskList;
            }

            do {
                if (isPreview && taskList.size() >= PREVIEW_MAX_COUNT) {
                    break;
                }
                String imgDataPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                // LIKE also matches subfolders, so the slash count keeps direct children only. For
                // /sdcard/DCIM (two slashes), /sdcard/DCIM/a.jpg has three and is kept, while
                // /sdcard/DCIM/sub/b.jpg has four and is skipped.
                if (StringUtils.countMatches(imgDataPath, "/") != syncPathSlashCount + 1) {
                    continue;
                }

                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                // check backup records whether file is uploaded
                String md5 = null;
                // Skips empty files (null MD5) and files whose MD5 is already recorded. If reading
                // throws, md5 stays null and the file goes on to be queued.
                try {
                    md5 = PBUtils.readFileMD5(new File(imgDataPath));
                    SynoLog.d(LOG_TAG, "Scanned entry: " + imgDataPath + ", " + md5);
                    if (md5 == null) {
                        continue;
                    }
                    if (BackupRecordsUtil.getInstance().queryMD5Exist(md5)) {
                        continue;
                    }
                } catch (IOException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                // If the file was downloaded by the app itself, skip it
                boolean selfDownloaded = false;
                // Compares the path, ignoring case, with each transfer destination. A match with a
                // known MD5 is recorded with its MediaStore times so later scans skip it, and it
                // is not queued; a match with an unknown MD5 is queued.
                BackgroundTaskService backgroundTaskService = BackgroundTaskService.getInstance();
                if (backgroundTaskService != null) {
                    backgroundTaskService.sendLoadTransferMessage();
                    for (TransferItem item : backgroundTaskService.getTransferList()) {
                        if (imgDataPath.equalsIgnoreCase(item.getDst())) {
                            selfDownloaded = true;
                            break;
                        }
                    }
                }

                if (selfDownloaded) {
                    SynoLog.i(LOG_TAG, "Skip self-downloaded file:" + imgDataPath);
                    // loadATMtime pads its result to three entries, so indexes 0 to 2 exist, and
                    // missing times parse as -1.
                    List<String> atMtime = PBUtils.loadATMtime(mContext, imgDataPath, source);
                    long addTime = Long.parseLong(atMtime.get(0));
                    long takeTime = Long.parseLong(atMtime.get(1));
                    long modifyTime = Long.parseLong(atMtime.get(2));
                    // Add self-downloaded file to local record
                    if (md5 != null) {
                        BackupRecordsUtil.getInstance().addEntry(imgDataPath, addTime, takeTime, modifyTime, md5, PBUtils.MediaStoreSourceToInt(source), false);
                        continue;
                    }
                }

                PBTask task = new PBTask(imgDataPath, source, id);
                taskList.add(task);

                if (!isPreview) {
                    EventBus.getDefault().post(PBServiceEvent.upadateJobProgress(cursor.getPosition(), cursor.getCount()));
                }
            } while (cursor.moveToNext());

        } finally {
            cursor.close();
        }
        return taskList;
    }

    /**
     * Returns the task at the cursor and advances the cursor. When nothing is pending, it rechecks
     * the size under the lock, clears the uploading flag, empties the list (which resets the
     * cursor to 0) and returns null.
     */
    public PBTask poll() {
        if (getQueueSize() <= 0) {
            synchronized (jobQueue) {
                if (getQueueSize() <= 0) {
                    mIsUploading = false;
                    clear();
                    return null;
                }
            }
        }

        mIsUploading = true;
        PBTask result = jobQueue.get(indexOfNextTask);
        indexOfNextTask++;

        return result;
    }

    public PBTask peek() {
        if (getQueueSize() <= 0) {
            synchronized (jobQueue) {
                if (getQueueSize() <= 0) {
                    return null;
                }
            }
        }
        return jobQueue.get(indexOfNextTask);
    }

    /**
     * Searches downward from the cursor, clamped to the last entry, so the given task is served
     * again. With [A, B, C] and cursor 2, rollBackToTask(B) passes C and stops at 1, so the next
     * poll returns B. Without a match the cursor ends at 0 and everything is served again.
     */
    public void rollBackToTask(PBTask task) {
        mIsUploading = false;
        if (indexOfNextTask == 0) {
            return;
        }

        if (indexOfNextTask >= jobQueue.size()) {
            indexOfNextTask--;
        }
        for (; indexOfNextTask > 0; indexOfNextTask--) {
            if (jobQueue.get(indexOfNextTask).equals(task)) {
                break;
            }
        }
    }

    public void clear() {
        indexOfNextTask = 0;
        jobQueue.clear();
    }

    public int getQueueSize() {
        return jobQueue.size() - indexOfNextTask;
    }

    /**
     * Advances the cursor past one more entry through poll and discards it. With nothing pending,
     * this empties the queue.
     */
    public void hasDoneUpload() {
        poll();
    }


}
