/*
 * Starts a server-side compression task for a list of paths and stores the returned task id so the
 * task can be followed later. Level, mode, format and password are passed through unchanged.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class Compress extends CommandProgress {

	private List<String> mSrcList;
	private String mLevel;
	private String mMode;
	private String mFormat;
	private String mPassword;

	public Compress(List<String> list, String src, String dst, String level,
			String mode, String format, String password) {
		// The single src goes to the base class, but exec compresses mSrcList.
		super(CommandName.COMPRESS, src, dst);
		mSrcList = list;
		mLevel = level;
		mMode = mode;
		mFormat = format;
		mPassword = password;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		// Needs a WebApiConnectionManager; any other type throws ClassCastException out of exec.
		WebApiConnectionManager webapiConnMgr = (WebApiConnectionManager) connMgr;
		String taskId = webapiConnMgr.startCompressTask(mSrcList, getDst(),
				mLevel, mMode, mFormat, mPassword);
		setTaskId(taskId);
		setResponseCode(HttpURLConnection.HTTP_OK);
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
