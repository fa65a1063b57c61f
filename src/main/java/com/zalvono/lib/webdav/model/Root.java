/*
 * Starting node of the tree: it has no parent, accepts only multistatus children, and keeps each
 * one in arrival order.
 */
package com.zalvono.lib.webdav.model;

import java.util.ArrayList;

public final class Root extends BaseElement {

	private ArrayList<Multistatus> mMultistatusList = new ArrayList<Multistatus>();

	/**
	 * Uses the parentless constructor, so the inherited leaveChild returns null here.
	 */
	public Root() {
		super();
		setName("root");
		String[] nameList = { "multistatus" };
		setChildNameList(nameList);
	}

	private void addMultistatusList(Multistatus element) {
		mMultistatusList.add(element);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		if (childName.equals("multistatus")) {
			Multistatus el = new Multistatus(this);
			addMultistatusList(el);
			return el;
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
	}

	public ArrayList<Multistatus> getMultistatusList() {
		return this.mMultistatusList;
	}
}
