/*
 * Holds the lock scope and lock type of one supported lock entry, creating each as a nested child
 * element. With no leaveChild override, every close seen here returns the parent.
 */
package com.zalvono.lib.webdav.model;

public class LockEntry extends BaseElement {

	private LockScope mLockScope = null;
	private LockType mLockType = null;

	public LockEntry(BaseElement parent) {
		super(parent, "lockentry");
		String[] nameList = { "lockscope", "locktype" };
		setChildNameList(nameList);
	}

	private void setLockScope(LockScope lScope) {
		this.mLockScope = lScope;
	}

	private void setLockType(LockType lType) {
		this.mLockType = lType;
	}

	/**
	 * Any other name throws; a repeated lockscope or locktype replaces the earlier object.
	 */
	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		BaseElement el = null;
		if (childName.equals("lockscope")) {
			LockScope lockScope = new LockScope(this);
			el = lockScope;
			setLockScope(lockScope);
		} else if (childName.equals("locktype")) {
			LockType lockType = new LockType(this);
			el = lockType;
			setLockType(lockType);
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return el;
	}

	public LockScope getLockScope() {
		return mLockScope;
	}

	public LockType getLockType() {
		return mLockType;
	}
}
