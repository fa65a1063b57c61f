/*
 * Downloads one server file to a local path, with progress shown through the response code and
 * cancellation possible. exec creates a fresh TransferCanceler for stopTransferring to use, and
 * maps each kind of failure to a status code before it rethrows.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.TransferCanceler;
import com.zalvono.DSfile.WebIOException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;

public class Get extends TransferCommand {
	TransferCanceler mTransferCanceler;

	public Get(String path, String localPath, long contentLength) {
		super(CommandName.GET, path, localPath, contentLength);
	}
	
	/**
	 * Lets subclasses run the same download under another command name.
	 */
	public Get(CommandName name, String path, String localPath, long contentLength) {
		super(name, path, localPath, contentLength);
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
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String filePath = getFilePath();
		if ((filePath == null) || (mDst == null)) {
			throw new WebIOException("Srouce or destination is invalid.");
		}
		try {
			// Takes the smaller of mContentLength / INCREMENT_COUNT and INCREMENT_SIZE; integer
			// division gives 0 for any length below INCREMENT_COUNT, 0 included.
			long pingInterval = mContentLength / INCREMENT_COUNT;
			long MIN_INTERVAL = INCREMENT_SIZE;
			if (MIN_INTERVAL < pingInterval) {
				pingInterval = MIN_INTERVAL;
			}
			mTransferCanceler = new TransferCanceler();
			// Marks the transfer as in progress until a catch block overwrites the code.
			setResponseCode(STATUS_PROCESS);
			connMgr.downloadByService(filePath, mDst, pingInterval,
					mTransferCanceler);
		} catch (CancelException e) {
			// Caught first because CancelException is an IOException; a cancel is reported as 200,
			// not as a failure.
			setResponseCode(HttpURLConnection.HTTP_OK);
			throw e;

		} catch (WebIOException e) {
			setResponseCode(e.getStatusCode());
			throw e;
			
		} catch (SocketException e) {
			// Must come before the IOException catch, which would otherwise report a dropped
			// connection as full storage.
			setResponseCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
			throw new WebIOException("Connection timed out");

		} catch (IOException e) {
			// insufficient storage
			setResponseCode(507);
			throw new WebIOException("Destination has no more space");

		} catch (Exception e) {
			setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
			throw new WebIOException("Destination is invalid");

		}
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
