/*
 * Moves items picked from a search result through the Web API move call with the search task id,
 * then clears the same cache entries as a plain move.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.util.data.OverWriteMode;

import java.io.IOException;
import java.util.ArrayList;

public class MoveSearchResult extends Move {
	private String mSearchTaskId;
	
	public MoveSearchResult(ArrayList<String> srcs, String dst, OverWriteMode overWriteMode, String searchTaskId) {
		super(srcs, dst, overWriteMode);
		mSearchTaskId = searchTaskId;
	}
	
	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		if ((getSrcs() == null) || (mDst == null)) {
			throw new WebIOException("Srouce or destination is invalid.");
		}

		try {
			// The cast sits inside the try, so a manager of another type becomes a WebIOException.
			WebApiConnectionManager webapiConnect = (WebApiConnectionManager) connMgr;
			webapiConnect.move(getSrcs(), mDst, mOverWriteMode, mSearchTaskId);
			clearRelatedCache();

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
