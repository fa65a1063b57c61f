/*
 * Downloads a file exactly as Get does, but under the PIN name, and also keeps the server, server
 * path, local path and last update time given at creation. mServerPath and mLocalPath hold the
 * same values as getFilePath and getDst.
 */
package com.zalvono.DSfile.command;

public class Pin extends Get {
	private String mServer;
	private String mServerPath;
	private String mLocalPath;
	private long mLast_update;

	public Pin(String serverPath, String localPath, long contentLength, String server, long last_update) {
		super(CommandName.PIN, serverPath, localPath, contentLength);
		mServer = server;
		mServerPath = serverPath;
		mLocalPath = localPath;
		mLast_update = last_update;
	}

	public String getServer() {
		return mServer;
	}

	public String getServerPath() {
		return mServerPath;
	}

	public String getLocalPath() {
		return mLocalPath;
	}
	
	public long getLastUpdate() {
		return mLast_update;
	}

}
