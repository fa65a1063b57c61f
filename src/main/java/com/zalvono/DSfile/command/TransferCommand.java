/*
 * Tracks one queued file transfer on top of Command: source, destination, expected and sent byte
 * counts, a response code, an id, and canceled, finished and completed flags. Subclasses do the
 * work in exec and stopTransferring, and set these fields as they run. reload clears the per-run
 * state so the same command can run again. compareTo orders commands so that those mid-transfer
 * come first.
 */
package com.zalvono.DSfile.command;

import androidx.annotation.NonNull;

import com.zalvono.DSfile.util.FileUtil;

public abstract class TransferCommand extends Command implements Comparable<TransferCommand> {
    public static final long INCREMENT_SIZE = 1000000;
    public static final int INCREMENT_COUNT = 25;
    /**
     * Response code meaning no result yet; every command starts with it and reload restores it.
     */
    public static final int STATUS_PROCESS = 0;

    protected long   mContentLength = 0;
    protected long   mSentLength = 0;
    protected boolean mCanceled = false;
    protected boolean mFinished = false;
    protected boolean mCompleted = false;
    protected int mResponseCode = STATUS_PROCESS;
    protected long mId = 0;
    protected String mDst = null;

    public TransferCommand(Command.CommandName name, String src, String dst) {
        super(Command.CommandType.TRANSFER, name, src);

        // Reads the content length from the source path; the other constructor takes it from the
        // caller, as UploadDir does with 0.
        mContentLength = FileUtil.getContentLengthFromPath(src);
        mDst = dst;
    }

    public TransferCommand(Command.CommandName name, String src, String dst, long contentLength) {
        super(Command.CommandType.TRANSFER, name, src);

        mContentLength = contentLength;
        mDst = dst;
    }

    public abstract void stopTransferring();

    public long getContentLength() {
        return mContentLength;
    }

    public long getSentLength() {
        return mSentLength;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted() {
        mCompleted = true;
    }

    public void setFinished() {
        mFinished = true;
    }

    public void setCanceled() {
        mCanceled = true;
    }

    /**
     * Keeps the id, source, destination and content length; only the run state goes back to its
     * starting values.
     */
    public void reload() {
        mCanceled = false;
        mFinished = false;
        mCompleted = false;
        mResponseCode = STATUS_PROCESS;
        mSentLength = 0;
    }

    public String getSrc() {
        return getFilePath();
    }

    public String getDst() {
        return mDst;
    }

    public void setSentLength(long length) {
        mSentLength = length;
    }

    @Override
    public void setResponseCode(int code) {
        mResponseCode = code;
    }

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean isTransferring() {
        // True only once some bytes are sent but not all: with content 500, sent 200 gives true,
        // while sent 0 or sent 500 gives false.
        return 0 < getSentLength() && getContentLength() != getSentLength();
    }

    @Override
    public int compareTo(@NonNull TransferCommand another) {
        // Commands mid-transfer sort first; ties sort by ascending response code, so 0 (still in
        // process) comes before 200, since 0 - 200 is negative.
        if (this.isTransferring() != another.isTransferring())
            return this.isTransferring() ? -1 : 1;
        else
            return this.getResponseCode() - another.getResponseCode();
    }
}
