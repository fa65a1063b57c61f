/*
 * Records whether a write marker appeared inside locktype; any other child name throws
 * BaseElementException.
 */
package com.zalvono.lib.webdav.model;

public class LockType extends BaseElement {

	private boolean isWritable = false;

	public LockType(BaseElement parent) {
		super(parent, "locktype");
		String[] nameList = { "write" };
		setChildNameList(nameList);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		if (childName.equals("write")) {
			this.isWritable = true;
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return null;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		// Closing write returns null; any other close, normally locktype itself, returns the
		// parent.
		if (childName.equals("write")) {
			return null;
		} else {
			return super.leaveChild(childName);
		} // if end
	}

	public boolean isWritable() {
		return isWritable;
	}
}
