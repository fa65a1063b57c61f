package com.zalvono.DSfile.photobackup;

/**
 * EventBus event from the photo backup upload to PBStatusFragment. Action 1 carries the upload
 * progress of the current file in percent.
 */
public class PBServiceEvent {
    public static final int ACTION_UPDATE_PROGRESS = 1;

    private final int mAction;
    private final int mProgress;

    private PBServiceEvent(int action, int progress) {
        mAction = action;
        mProgress = progress;
    }

    public static PBServiceEvent updateProgress(int progress) {
        return new PBServiceEvent(ACTION_UPDATE_PROGRESS, progress);
    }

    public int action() {
        return mAction;
    }

    public int getProgress() {
        return mProgress;
    }
}
