/*
 * Base for the file commands: each one carries its type, name, target path and a response code,
 * and a connection manager runs it through exec. Subclasses set the response code during exec, and
 * it stays 0 until they do.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;

import java.io.IOException;

public abstract class Command {
	public static enum CommandType {
		SYNCHRONIZE, ASYNCHRONIZE, TRANSFER
	}

	public static enum CommandName {
		NONE,
		COPY,
		DELETE,
		GET,
		PIN,
		HEAD,
		LOCK,
		MKDIR,
		MOVE,
		PUT,
		RENAME,
		UNLOCK,
		LIST,
		UPLOAD_DIR,
		COMPRESS,
		EXTRACT,
		ADD_FAVORITE
	}

	private CommandType mCmdType = CommandType.SYNCHRONIZE;
	private CommandName mCmdName = CommandName.NONE;
	private final String mFilePath;
	private int mResponseCode = 0;

	public Command(CommandType cmdType, CommandName cmdName, String filePath) {
		mCmdType = cmdType;
		mCmdName = cmdName;
		mFilePath = filePath;
	}

	public CommandType getCmdType() {
		return mCmdType;
	}

	public CommandName getCmdName() {
		return mCmdName;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setResponseCode(int responseCode) {
		mResponseCode = responseCode;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public abstract void exec(AbsConnectionManager connMgr) throws IOException;

	/**
	 * Tells whether running the command changes the contents of a folder.
	 */
	public abstract boolean isModifyContainer();

}
