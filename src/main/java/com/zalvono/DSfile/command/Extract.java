/*
 * Starts a server-side extraction of an archive into a destination folder, stores the task id, and
 * removes the cached listing of that folder.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.lib.util.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Extract extends CommandProgress {

	private boolean mIsOverWrite;
	private String mLanguage;
	private String mPassword;

	public Extract(String src, String dst, boolean isOverWrite, String language, String password) {
		// The destination is put into folder form here, so getDst and the cache key used in exec
		// both use that form.
		super(CommandName.EXTRACT, src, Utilities.convertDirPath(dst));
		mIsOverWrite = isOverWrite;
		mLanguage = language;
		mPassword = password;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		WebApiConnectionManager webapiConnMgr = (WebApiConnectionManager) connMgr;
		String taskId = webapiConnMgr.startExtractTask(getSrc(), getDst(),
				mIsOverWrite, mLanguage, mPassword);
		setTaskId(taskId);
		// Reached only if startExtractTask returns without throwing.
		CacheManager.getInstance().removeCache(getDst());
		setResponseCode(HttpURLConnection.HTTP_OK);
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
