/*
 * Collects one LockEntry per lockentry child in arrival order and rejects any other child name.
 */
package com.zalvono.lib.webdav.model;

import java.util.ArrayList;
import java.util.List;

public class SupportedLock extends BaseElement {

	private ArrayList<LockEntry> mLockEntryList = null;

	public SupportedLock(BaseElement parent) {
		super(parent, "supportedlock");
		String[] nameList = { "lockentry" };
		setChildNameList(nameList);
	}

	private void addLockEntry(LockEntry element) {
		if (this.mLockEntryList == null) {
			this.mLockEntryList = new ArrayList<LockEntry>();
		} // if end

		this.mLockEntryList.add(element);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		// Returns the new entry, whose own enterChild accepts lockscope and locktype.
		if (childName.equals("lockentry")) {
			LockEntry el = new LockEntry(this);
			addLockEntry(el);
			return el;
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
	}

	/**
	 * Null until the first lockentry child is entered, since addLockEntry creates the list lazily.
	 */
	public List<LockEntry> getLockEntryList() {
		return this.mLockEntryList;
	}
}
