/*
 * Base of the element tree built from a multistatus XML body: each node holds its tag name, its
 * parent and the child names it accepts, and subclasses override enterChild, leaveChild and
 * setValue.
 */
package com.zalvono.lib.webdav.model;

public abstract class BaseElement {

	private String[] mChildNameList = new String[0];
	private String mElementName = null;
	private BaseElement mParent = null;

	public BaseElement() {
		super();
		mParent = null;
	}

	public BaseElement(BaseElement parent, String name) {
		super();
		setName(name);
		mParent = parent;
	}

	public abstract BaseElement enterChild(String childName)
			throws BaseElementException;

	/**
	 * Returns the parent, which is null for a node built with the no-argument constructor.
	 */
	public BaseElement leaveChild(String childName) {
		return mParent;
	}

	public void setValue(String value) {
	}

	public final boolean isChildName(String childName) {
		if (mChildNameList.length > 0) {
			for (String name : mChildNameList) {
				if (childName.equals(name)) {
					return true;
				}
			} // foreach end
		} // if end

		return false;
	}

	public final String getName() {
		return mElementName;
	}

	protected final void setName(String name) {
		this.mElementName = name;
	}

	protected final void setChildNameList(String[] nameList) {
		this.mChildNameList = nameList;
	}

}
