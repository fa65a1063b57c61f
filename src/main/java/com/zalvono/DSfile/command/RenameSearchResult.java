/*
 * Renames an item picked from a search result by passing the search task id to the Web API rename
 * call, with the same null checks and error wrapping as a plain rename.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebIOException;

import java.io.IOException;

public class RenameSearchResult extends Rename {
	private String mSearchTaskId;

	public RenameSearchResult(String src, String dst, String searchTaskId) {
		super(src, dst);
		mSearchTaskId = searchTaskId;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String filePath = getFilePath();
		if ((filePath == null) || (mDst == null)) {
			throw new WebIOException("Srouce or destination is invalid.");
		}
		try {
			// The cast sits inside the try, so another manager type is reported as WebIOException
			// and not as ClassCastException.
			WebApiConnectionManager webapiConnect = (WebApiConnectionManager) connMgr;
			webapiConnect.rename(filePath, mDst, mSearchTaskId);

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
