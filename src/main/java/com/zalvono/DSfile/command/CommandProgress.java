/*
 * Adds a task id to an asynchronous command; it stays null until a subclass's exec stores the id
 * returned by the server call.
 */
package com.zalvono.DSfile.command;

public abstract class CommandProgress extends CommandEx {
	private String mTaskId;

	public CommandProgress(CommandName name, String src, String dst) {
		super(name, src, dst);
	}

	protected void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	public String getTaskId() {
		return mTaskId;
	}

}
