/*
 * Describes one WebDAV operation as an object: the constructor fixes its kind, name, target path
 * and scheme, a subclass's exec carries it out through a Webdav client, and exec records a
 * response code that the caller reads back afterwards. isModifyContainer lets callers tell
 * operations that change a folder's contents from those that do not.
 */
package com.zalvono.lib.webdav;

import com.zalvono.lib.webdav.command.CancelException;

public abstract class Command {
	public enum CommandType {SYNCHRONIZE, ASYNCHRONIZE, TRANSFER};
	public enum CommandName {NONE, COPY, DELETE, GET, HEAD, LOCK, MKDIR, MOVE, PUT, RENAME, UNLOCK, LIST};
	
	private CommandType mCmdType = CommandType.SYNCHRONIZE;
	private CommandName mCmdName = CommandName.NONE;
	private String mFilename;
	/**
	 * Stays 0 until a subclass's exec records a code.
	 */
	private int mResponseCode = 0;
	private boolean mUseHttps = false;
	
	public Command(CommandType type, CommandName name, String filename, boolean blHttps) {
		mCmdType = type;
		mCmdName = name;
		mFilename = filename;
		mUseHttps = blHttps;
	}
	
	public CommandType getCmdType() {
		return mCmdType;
	}
	
	public CommandName getCmdName() {
		return mCmdName;
	}
	
	public boolean isHttps() {
		return mUseHttps;
	}
	
	public String getFilename() {
		return mFilename;
	}
	
	public void setResponseCode(int code) {
		mResponseCode = code;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}
	
	public abstract void exec(Webdav client) throws WebdavException, CancelException;
	public abstract boolean isModifyContainer();
}
