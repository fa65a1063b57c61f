/*
 * Deletes a path chosen from a search result by passing the search task id to the Web API delete
 * overload, with the same null check as the parent.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;

import java.io.IOException;

public class DeleteSearchResult extends DeleteAsync {
	private String mSearchTaskId;

	public DeleteSearchResult(String fullPath, String searchTaskId) {
		super(fullPath);
		mSearchTaskId = searchTaskId;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String dst = getDst();
		if (dst == null) {
			throw new IOException("Destination is invalid");
		}
		// The cast is outside any try, so another manager type throws ClassCastException to the
		// caller.
		WebApiConnectionManager webapiConnect = (WebApiConnectionManager) connMgr;
		webapiConnect.delete(dst, mSearchTaskId);
	}
	
	@Override
	public boolean isModifyContainer() {
		return true;
	}
}
