/*
 * Copies a remote resource from the source path to mDst through the client's doCopy, after
 * rejecting a null source or destination.
 */
package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.WebdavException;

import org.apache.http.HttpStatus;

/**
 * The command to copy a file to the specified of the remote server.
 */
public class Copy extends CommandEx {

	public Copy(boolean blHttps, String src, String dst) {
		super(blHttps, CommandName.COPY, src, dst);
	}
	
	@Override
	public void exec(Webdav client) throws WebdavException {
		String src = this.getFilename();
		if (src == null || mDst == null)
			throw new WebdavException("Srouce or destination is invalid.");

		try {
			client.doCopy(this.isHttps(), src, mDst);
			// Recorded as 201 once doCopy returns without throwing; no code from the server is
			// read here.
			this.setResponseCode(HttpStatus.SC_CREATED);
		} catch (WebdavException e) {
			// Rethrown unchanged so the client's own message is not replaced by the generic one
			// below.
			throw e;
		} catch (Exception e) {
			throw new WebdavException("Srouce or destination is invalid.");
		}
	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
