/*
 * Deletes one path as an asynchronous task and stores the task id that the connection manager
 * returns.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;

import java.io.IOException;

public class DeleteAsync extends CommandProgress {

	public DeleteAsync(String fullPath) {
		// The path goes in as the destination with an empty source, so exec reads it through
		// getDst.
		super(CommandName.DELETE, "", fullPath);
	}

	@Override
	public void exec(AbsConnectionManager connMgr) throws IOException {
		String dst = getDst();
		if (dst == null) {
			throw new IOException("Destination is invalid");
		}
		String taskId = connMgr.delete(dst);
		setTaskId(taskId);
	}

	@Override
	public boolean isModifyContainer() {
		return true;
	}

}
