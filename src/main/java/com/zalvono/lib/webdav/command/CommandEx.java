package com.zalvono.lib.webdav.command;

import com.zalvono.lib.webdav.Command;

/**
 * The parent class of Copy, Move and Rename commands.
 */
public abstract class CommandEx extends Command {

	protected String mDst = null;
	
	/**
	 * Always asynchronous. The source is stored as the filename, so getSrc and getFilename agree.
	 */
	public CommandEx(boolean blHttps, CommandName name, String src, String dst) {
		super(CommandType.ASYNCHRONIZE, name, src, blHttps);
		mDst = dst;
	}

	public String getSrc() {
		return getFilename();
	}

	public String getDst() {
		return mDst;
	}
}
