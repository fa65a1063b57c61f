/*
 * Records whether the resource is a collection; any child other than collection throws
 * BaseElementException, and collection itself adds no element or text.
 */
package com.zalvono.lib.webdav.model;

public class ResourceType extends BaseElement {

	private boolean isCollection = false;

	public ResourceType(BaseElement parent) {
		super(parent, "resourcetype");
		String[] nameList = { "collection" };
		setChildNameList(nameList);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		if (childName.equals("collection")) {
			this.isCollection = true;
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return null;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		// Closing collection returns null; other closes, normally resourcetype itself, return the
		// parent.
		if (childName.equals("collection")) {
			return null;
		} else {
			return super.leaveChild(childName);
		} // if end
	}

	public boolean isCollection() {
		return isCollection;
	}

}
