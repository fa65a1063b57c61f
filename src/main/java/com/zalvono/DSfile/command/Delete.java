/*
 * Deletes one path synchronously through the connection manager; a null path fails before any
 * request is made.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;

import java.io.IOException;

public class Delete extends Command {

	public Delete(String path) {
		super(CommandType.SYNCHRONIZE, CommandName.DELETE, path);
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String filePath = getFilePath();
		if (filePath == null) {
			throw new IOException("Destination is invalid");
		}
		connMgr.delete(filePath);
	}

	/**
	 * True because a delete removes an entry from its folder.
	 */
	public boolean isModifyContainer() {
		return true;
	}

}
