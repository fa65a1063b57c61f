/*
 * Records whether the exclusive or shared marker appeared inside a lockscope; the markers create
 * no child elements and carry no text.
 */
package com.zalvono.lib.webdav.model;

public class LockScope extends BaseElement {

	private boolean isExclusive = false;
	private boolean isShared = false;

	public LockScope(BaseElement parent) {
		super(parent, "lockscope");
		String[] nameList = { "exclusive", "shared" };
		setChildNameList(nameList);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		// Always null, because a marker only sets a flag; both flags end up true if both markers
		// appear.
		BaseElement el = null;
		if (childName.equals("exclusive")) {
			this.isExclusive = true;
		} else if (childName.equals("shared")) {
			this.isShared = true;
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return el;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		// Closing a marker returns null; closing anything else, such as lockscope itself, returns
		// the parent.
		if (childName.equals("exclusive") || childName.equals("shared")) {
			return null;
		} else {
			return super.leaveChild(childName);
		} // if end
	}

	public boolean isExclusive() {
		return isExclusive;
	}

	public boolean isShared() {
		return isShared;
	}

}
