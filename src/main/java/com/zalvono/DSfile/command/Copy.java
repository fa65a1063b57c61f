/*
 * Copies a list of source paths into one destination folder through the connection manager,
 * records the task id it returns, then removes the cached listings that the copy makes stale.
 * Failures reach the caller only as WebIOException.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.lib.util.Utilities;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class Copy extends CommandProgress {
	private ArrayList<String> mSrcs;
	protected OverWriteMode mOverWriteMode = OverWriteMode.OVERWRITE;

	public Copy(ArrayList<String> srcs, String dst, OverWriteMode overWriteMode) {
		// The base source is null; the sources live in mSrcs.
		super(CommandName.COPY, null, dst);
		mSrcs = srcs;
		mOverWriteMode = overWriteMode;
	}

	public ArrayList<String> getSrcs() {
		return mSrcs;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws WebIOException {
		if ((mSrcs == null) || (mDst == null)) {
			throw new WebIOException("Srouce or destination is invalid.");
		}

		try {
			String taskId = connMgr.copy(mSrcs, mDst, mOverWriteMode);
			setTaskId(taskId);
			// Runs only after copy returns, so a failed copy leaves the cache untouched.
			clearRelatedCache();
			setResponseCode(HttpURLConnection.HTTP_CREATED);

		} catch (WebIOException e) {
			throw e;

		} catch (Exception e) {
			// Any other error, runtime ones included, becomes a generic WebIOException.
			throw new WebIOException("Srouce or destination is invalid.");
		}
	}

	/**
	 * Removes the entry for each copied folder's new path under the destination, then the
	 * destination folder itself; sources that are not folders only affect the destination entry.
	 */
	protected void clearRelatedCache() {
		CacheManager cacheMgr = CacheManager.getInstance();
		String dstDir = Utilities.convertDirPath(getDst());
		for (String src : getSrcs()) {
			if (Utilities.isFolder(src)) {
				cacheMgr.removeCache(dstDir + Utilities.getLastName(src));
			}
		}
		cacheMgr.removeCache(dstDir);
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
