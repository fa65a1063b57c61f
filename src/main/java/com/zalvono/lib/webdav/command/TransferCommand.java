/*
 * Base for commands that move data between local and remote paths. It adds a destination, a
 * content length, progress in bytes sent, and canceled, finished and completed flags that transfer
 * code and callers set and poll. Subclasses also supply stopTransferring.
 */
package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;

public abstract class TransferCommand extends Command {

	protected static final int INCREMENT_COUNT = 25;
	protected static final long INCREMENT_SIZE = 1000 * 1000;

	public static final int STATUS_PROCESS = 0;
	protected String mDst = null;

	protected long mSentLength = 0;
	protected long mContentLength = 0;

	protected boolean mCanceled = false;
	protected boolean mFinished = false;
	protected boolean mCompleted = false;
	/**
	 * Set by the constructor; ListDir passes true for itself and for each Get it creates.
	 */
	protected boolean mKeepSource = false;
	protected int mResponseCode = 0;

	public TransferCommand(boolean blHttps, CommandName name, String src, String dest, long contentLength, boolean keepSource) {
		super(CommandType.TRANSFER, name, src, blHttps);
		mKeepSource = keepSource;
		mDst = dest;
		mContentLength = contentLength;
	}

	public abstract void stopTransferring();

	public boolean isKeepSource() {
		return mKeepSource;
	}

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

	public String getSrc() {
		return getFilename();
	}

	public String getDst() {
		return mDst;
	}

	public void setSentLength(long sent) {
		mSentLength = sent;
	}

	/**
	 * These overrides keep the code in this class's own mResponseCode, so for transfers the value
	 * is read only through getResponseCode.
	 */
	public void setResponseCode(int code) {
		mResponseCode = code;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

}
