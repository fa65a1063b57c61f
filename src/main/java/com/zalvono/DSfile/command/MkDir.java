/*
 * Creates a folder named mNewDirName under the given path synchronously; a null path fails before
 * any request is made.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;

import java.io.IOException;

public class MkDir extends Command {

	private String mNewDirName;

	public MkDir(String path, String dirName) {
		super(CommandType.SYNCHRONIZE, CommandName.MKDIR, path);
		mNewDirName = dirName;
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String filePath = getFilePath();
		if (filePath == null) {
			throw new IOException("Destination is invalid");
		}
		connMgr.makeDir(filePath, mNewDirName);
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}

}
