/*
 * Renames a remote file or folder by moving it to the new path mDst with the client's doMove, the
 * same call Move uses. A null source or destination is rejected first.
 */
package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.WebdavException;

/**
 * The command to rename a folder or file of the remote server.
 */
public class Rename extends CommandEx {
	
	public Rename(boolean blHttps, String src, String dst) {
		super(blHttps, CommandName.RENAME, src, dst);
	}
	@Override
	public void exec(Webdav client) throws WebdavException {
		String src = this.getFilename();
		if (src == null || mDst == null)
			throw new WebdavException("Srouce or destination is invalid.");

		try {
			client.doMove(this.isHttps(), src, mDst);
		} catch (WebdavException e) {
			throw e;
		} catch (Exception e) {
			throw new WebdavException("Srouce or destination is invalid.");
		}
	}
	
	@Override
	public boolean isModifyContainer() {
		// True because the renamed entry changes the listing of the folder that holds it.
		return true;
	}
}
