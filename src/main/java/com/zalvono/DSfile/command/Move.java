/*
 * Moves a list of source paths into one destination folder, records the returned task id, and
 * clears the cached listings of the source folder, the moved folders and the destination. Any
 * failure reaches the caller as WebIOException.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.util.data.OverWriteMode;
import com.zalvono.lib.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;

public class Move extends CommandProgress {
	private ArrayList<String> mSrcs;
	protected OverWriteMode mOverWriteMode = OverWriteMode.OVERWRITE;

	public Move(ArrayList<String> srcs, String dst, OverWriteMode overWriteMode) {
		// The base source is null; the sources live in mSrcs.
		super(CommandName.MOVE, null, dst);
		mSrcs = srcs;
		mOverWriteMode = overWriteMode;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		if ((mSrcs == null) || (mDst == null)) {
			throw new WebIOException("Source or destination is invalid.");
		}

		try {
			String taskId = connMgr.move(mSrcs, mDst, mOverWriteMode);
			setTaskId(taskId);
			clearRelatedCache();

		} catch (WebIOException e) {
			throw e;

		} catch (Exception e) {
			// Wraps any other error, runtime ones included.
			throw new WebIOException("Srouce or destination is invalid.");
		}
	}

	public ArrayList<String> getSrcs() {
		return mSrcs;
	}

	/**
	 * The source folder is taken as the parent of the first source; with an empty list that step
	 * is skipped.
	 */
	protected void clearRelatedCache() {
		CacheManager cacheMgr = CacheManager.getInstance();
		String dstDir = Utilities.convertDirPath(getDst());
		if (getSrcs().size() > 0) {
			String srcDir = FileUtil.getParentFolderPath(getSrcs().get(0));
			cacheMgr.removeCache(srcDir);
		}
		for (String src : getSrcs()) {
			if (Utilities.isFolder(src)) {
				cacheMgr.removeCache(dstDir + Utilities.getLastName(src));
			}
		}
		cacheMgr.removeCache(dstDir);
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}

}
