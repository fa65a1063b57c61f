/*
 * Collects one ActiveLock per activelock child, in the order they arrive, and rejects any other
 * child name.
 */
package com.zalvono.lib.webdav.model;

import java.util.ArrayList;
import java.util.List;

public class LockDiscovery extends BaseElement {

	/**
	 * Created lazily by addActiveLock.
	 */
	private ArrayList<ActiveLock> mActiveLockList = null;

	public LockDiscovery(BaseElement parent) {
		super(parent, "lockdiscovery");
		String[] nameList = { "activelock" };
		setChildNameList(nameList);
	}

	private void addActiveLock(ActiveLock element) {
		if (this.mActiveLockList == null) {
			this.mActiveLockList = new ArrayList<ActiveLock>(1);
		} // if end

		this.mActiveLockList.add(element);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		if (childName.equals("activelock")) {
			ActiveLock el = new ActiveLock(this);
			addActiveLock(el);
			return el;
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
	}

	/**
	 * Returns the ActiveLock list, which is null until the first activelock child is entered.
	 */
	public List<ActiveLock> getLockEntryList() {
		return this.mActiveLockList;
	}
}
