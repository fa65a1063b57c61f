/*
 * Copies items picked from a search result by passing the search task id to the Web API copy call,
 * and reuses the parent's cache clearing and its 201 response code.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.util.data.OverWriteMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class CopySearchResult extends Copy {
	
	private String mSearchTaskId;
	
	public CopySearchResult(ArrayList<String> srcs, String dst, OverWriteMode overWriteMode, String searchTaskId) {
		super(srcs, dst, overWriteMode);
		mSearchTaskId = searchTaskId;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws WebIOException {
		if ((getSrcs() == null) || (mDst == null)) {
			throw new WebIOException("Source or destination is invalid.");
		}

		try {
			// The cast sits inside the try, so a manager of another type surfaces as a
			// WebIOException and not as a ClassCastException.
			WebApiConnectionManager webapiConnect = (WebApiConnectionManager) connMgr;
			webapiConnect.copy(getSrcs(), mDst, mOverWriteMode, mSearchTaskId);
			// Clears the same entries as a plain copy: each copied folder under the destination,
			// then the destination.
			clearRelatedCache();
			setResponseCode(HttpURLConnection.HTTP_CREATED);

		} catch (WebIOException e) {
			throw e;

		} catch (Exception e) {
			throw new WebIOException("Srouce or destination is invalid.");
		}
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}
}
