/*
 * Moves a remote resource from the source path to mDst through the client's doMove, after
 * rejecting a null source or destination. Unlike Copy, it records no response code.
 */
package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.WebdavException;

/**
 * The command to move a file to the specified of the remote server.
 */
public class Move extends CommandEx {

	public Move(boolean blHttps, String src, String dst) {
		super(blHttps, CommandName.MOVE, src, dst);
	}
	@Override
	public void exec(Webdav client) throws WebdavException {
		String src = this.getFilename();
		if (src == null || mDst == null)
			throw new WebdavException("Srouce or destination is invalid.");

		try {
			client.doMove(this.isHttps(), src, mDst);
		} catch (WebdavException e) {
			// Rethrown unchanged so the client's message survives; any other exception becomes the
			// generic invalid-path error.
			throw e;
		} catch (Exception e) {
			throw new WebdavException("Srouce or destination is invalid.");
		}
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}

}
