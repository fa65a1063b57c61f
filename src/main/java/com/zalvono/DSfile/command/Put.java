/*
 * Uploads a local file to a server folder under a given name with an overwrite mode, and can be
 * cancelled through a TransferCanceler created in exec. Failures are mapped to a response code and
 * rethrown, the destination's cache entry is removed on success, and the finished flag is set
 * however exec ends.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.TransferCanceler;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.util.data.OverWriteMode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Put extends TransferCommand {

	private String mPutFileName;
	TransferCanceler mTransferCanceler;
	private OverWriteMode mOverWriteMode = OverWriteMode.OVERWRITE;

	public Put(String path, String dst, String putFileName, long contentLength) {
		// Overwrites existing files by default.
		this(path, dst, putFileName, contentLength, OverWriteMode.OVERWRITE);
	}
	
	public Put(String path, String dst, String putFileName, long contentLength, OverWriteMode mode) {
		super(CommandName.PUT, path, dst, contentLength);
		mPutFileName = putFileName;
		mOverWriteMode = mode;
	}

	@Deprecated
	public Put(String path, String dst, String putFileName, OverWriteMode mode) {
		// Omits the content length.
		super(CommandName.PUT, path, dst);
		mPutFileName = putFileName;
		mOverWriteMode = mode;
	}

	public String getPutFileName() {
		return mPutFileName;
	}

	/**
	 * Does nothing until exec has created the canceler.
	 */
	public void stopTransferring() {
		if (mTransferCanceler != null) {
			mTransferCanceler.cancel();
		}
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws CancelException,
			IOException {
		String filePath = getFilePath();
		if ((filePath == null) || (mDst == null)) {
			throw new WebIOException("Source or destination is invalid.");
		}

		try {
			mTransferCanceler = new TransferCanceler();
			setResponseCode(STATUS_PROCESS);
			connMgr.upload(filePath, mDst, mPutFileName, mContentLength,
					mTransferCanceler, mOverWriteMode);
			// Reached only when upload returns, so a failed upload keeps the cache.
			CacheManager.getInstance().removeCache(mDst);

		} catch (CancelException e) {
			// Handled before the broader catches: a cancel reports 200 and still propagates.
			setResponseCode(HttpURLConnection.HTTP_OK);
			throw e;

		} catch (WebIOException e) {
			setResponseCode(e.getStatusCode());
			throw e;

		} catch (Exception e) {
			setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
			e.printStackTrace();
			throw new WebIOException("Destination is invalid");

		}finally{
			// Set on success and on every failure path.
			mFinished = true;
		}
	}

	public OverWriteMode getOverWriteMode() {
		return mOverWriteMode;
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
