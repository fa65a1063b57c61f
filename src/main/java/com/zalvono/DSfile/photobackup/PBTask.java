/*
 * Holds one upload candidate: the media file path, the MediaStore source and row id it came from,
 * a display type, and the last upload result, which starts as SUCCESS. PBTaskManager queues these
 * objects. It relies on equals to skip duplicates in mergeJob and to find a task again in
 * rollBackToTask.
 */
package com.zalvono.DSfile.photobackup;

import com.zalvono.DSfile.photobackup.PBUtils.MediaStoreSource;

public class PBTask {
    /**
     * Row kinds, each with a fixed int from getValue. The first constructor leaves a task as
     * TASK_UNKNOWN until setType is called.
     */
    static enum TASK_TYPE {
        TASK_UPLOADING_HEADER(0),
        TASK_UPLOADING(1),
        TASK_RECENT_HEADER(2),
        TASK_RECENT(3),
        TASK_UNKNOWN(4);

        private final int value;

        private TASK_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String path;
    private TASK_TYPE type;
    private MediaStoreSource source;
    private int result = PBTaskManager.UploadResult.SUCCESS;
    private long dbId;

    public PBTask(String path, MediaStoreSource source, long dbId) {
        this.path = path;
        this.source = source;
        this.type = TASK_TYPE.TASK_UNKNOWN;
        this.dbId = dbId;
    }

    public PBTask(String path, MediaStoreSource source, TASK_TYPE type, long dbId) {
        this.path = path;
        this.source = source;
        this.type = type;
        this.dbId = dbId;
    }

    public TASK_TYPE getType() {
        return type;
    }

    public void setType(TASK_TYPE type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public MediaStoreSource getSource() {
        return this.source;
    }

    public void setSource(MediaStoreSource source) {
        this.source = source;
    }

    public int getUploadResult() {
        return result;
    }

    public void setUploadResult(int result) {
        this.result = result;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    /**
     * Tasks are equal when path, source constant and dbId all match. hashCode leaves dbId out but
     * stays consistent, because equal tasks share path and source.
     */
    @Override
    public boolean equals(Object obj) {
        PBTask task = (PBTask) obj;
        return task.getPath().equals(this.path) && task.getSource() == this.source && task.getDbId() == this.dbId;
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 31 + source.hashCode();
    }
}
