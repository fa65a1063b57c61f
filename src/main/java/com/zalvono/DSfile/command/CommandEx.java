/*
 * Adds a destination to a command and marks it ASYNCHRONIZE; the source is kept as the base file
 * path, so getSrc and getFilePath return the same value.
 */
package com.zalvono.DSfile.command;

public abstract class CommandEx extends Command {

	protected final String mDst;

	public CommandEx(CommandName name, String src, String dst) {
		super(CommandType.ASYNCHRONIZE, name, src);
		mDst = dst;
	}

	public String getSrc() {
		return getFilePath();
	}

	public String getDst() {
		return mDst;
	}

}
