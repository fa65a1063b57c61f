package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;
import com.zalvono.lib.webdav.Webdav;
import com.zalvono.lib.webdav.WebdavException;

/**
 * The command to lock a file of the remote server.
 * Now, the function didn't be implemented fully, this is just a solid shell 
 */
public class Lock extends Command {

	public Lock(boolean blHttps, String dst) {
		super(CommandType.SYNCHRONIZE, CommandName.LOCK, dst, blHttps);
	}
	
	@Override
	public void exec(Webdav client) throws WebdavException {
		String dst = this.getFilename();
		// Only the null check is made. No request is sent, so any non-null path returns without
		// error.
		if (dst == null)
			throw new WebdavException("Srouce or destination is invalid.");

	}

	@Override
	public boolean isModifyContainer() {
		return false;
	}

}
