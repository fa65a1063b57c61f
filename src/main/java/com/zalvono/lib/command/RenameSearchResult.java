/*
 * Renames an entry that came from a search. exec checks that the source (the base command's
 * filename) and the destination are set. It then passes both, with the search task id, to the
 * web-API connection manager's rename.
 */
package com.zalvono.lib.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebIOException;

import java.io.IOException;

public class RenameSearchResult extends Rename {
	private String		mSearchTaskId;
	
	public RenameSearchResult(String src, String dst, String searchTaskId) {
		super(src, dst);
		mSearchTaskId = searchTaskId;
	}

	@Override
	public void exec(AbsConnectionManager connectionManager) throws IOException {
		String src = getFilename();
		if (null == src ||
			null == mDst) {
			throw new WebIOException("Srouce or destination is invalid.");
		}

		try {
			WebApiConnectionManager webConMgr = (WebApiConnectionManager) connectionManager;
			webConMgr.rename(src, mDst, mSearchTaskId);
		} catch (WebIOException e) {
			throw e;
		} catch (Exception e) {
			throw new WebIOException("Srouce or destination is invalid.");
		}
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}
}
