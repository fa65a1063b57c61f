/*
 * Base for transfer commands, holding the source, destination, expected content length, bytes
 * sent, last response code and the canceled, finished and completed flags, all set from outside
 * through the setters. Commands that are mid-transfer sort before the rest, and the others sort by
 * ascending response code.
 */
package com.zalvono.lib.command;

import android.app.Activity;

import com.zalvono.lib.util.SynoContentResolver;

import java.io.IOException;

public abstract class TransferCommand extends Command implements Comparable<TransferCommand> {
	public static final long	INCREMENT_SIZE	= 1000 * 1000; // 1MB
	public static final int		INCREMENT_COUNT	= 25;

	protected String	mDst			= null;
	protected long		mSentLength 	= 0;
	protected long 		mContentLength	= 0;
	
	protected boolean	mCanceled 		= false;
	protected boolean	mFinished 		= false;
	protected boolean	mCompleted		= false;

    public static final int STATUS_PROCESS		= 0;
    
	protected int		mResponseCode 	= 0;
	
	public TransferCommand(CommandName name, String src, String dst, Activity activity) {
		super(CommandType.TRANSFER, name, src);
		
		// Content length is looked up from the source through the content resolver; if that throws
		// IOException the length stays -1.
		long totalLength = -1;
		
		SynoContentResolver synoContentResolver = SynoContentResolver.getSynoContentResolver(null);
		try {
		    totalLength = synoContentResolver.getContentLength(src);
		} catch (IOException e) {
		    totalLength = -1;
		}
		
		mContentLength = totalLength;
		mDst = dst;
	}
	
	public TransferCommand(CommandName name, String src, String dst, long size) {
		super(CommandType.TRANSFER, name, src);
		
		mContentLength = size;
		mDst = dst;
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
	
	public abstract void stopTransferring();
	
	public void setSentLength(long sent) {
		mSentLength = sent;
	}
	
	@Override
	public void setResponseCode(int code) {
		mResponseCode = code;
	}
	
	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * True only when some bytes were sent and the count differs from the content length: 0 of 1000
	 * is false, 500 of 1000 true, 1000 of 1000 false; with a length of -1 any positive count
	 * counts.
	 */
	public boolean isTransferring() {
		if (0 < getSentLength() && getContentLength() != getSentLength()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int compareTo(TransferCommand another) {
		if (this.isTransferring() &&
			!another.isTransferring()) {
			return -1;
		} else if (!this.isTransferring() &&
			another.isTransferring()) {
			return 1;
		} else {
			// When both or neither are transferring, lower response codes come first, e.g. 200
			// against 404 gives -204.
			return (this.getResponseCode() - another.getResponseCode());
		}
	}
}
