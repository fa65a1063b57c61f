/*
 * Holds one active lock reported by a server: its scope and type as nested elements, and its
 * depth, owner, timeout, lock token and lock root as text. enterChild either creates a LockScope
 * or LockType or fires the flag of one text field. setValue appends text to whichever field is
 * fired, and leaveChild cools that flag. When no flag is up, leaveChild returns the parent. At
 * most one field is fired at a time, because each enter fires just one and each leave cools it.
 */
package com.zalvono.lib.webdav.model;

public final class ActiveLock extends BaseElement {

	// Element
	private LockScope mLockScope = null;
	private LockType mLockType = null;
	// Var
	private StringElement mDepth = new StringElement();
	private StringElement mLockRoot = new StringElement();
	private StringElement mOwner = new StringElement();
	private StringElement mTimeout = new StringElement();
	private StringElement mLockToken = new StringElement();

	public ActiveLock(BaseElement parent) {
		super(parent, "activelock");
		// These are the names isChildName accepts; enterChild below tests the same seven names
		// itself.
		String[] nameList = { "lockscope", "locktype", "depth", "owner",
				"timeout", "locktoken", "lockroot" };
		setChildNameList(nameList);
	}

	private void setLockScope(LockScope lScope) {
		this.mLockScope = lScope;
	}

	private void setLockType(LockType lType) {
		this.mLockType = lType;
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		// Stays null for the five text children, so only lockscope and locktype return a new
		// element; a second lockscope or locktype replaces the first.
		BaseElement el = null;
		if (childName.equals("lockscope")) {
			LockScope lockScope = new LockScope(this);
			el = lockScope;
			setLockScope(lockScope);
		} else if (childName.equals("locktype")) {
			LockType lockType = new LockType(this);
			el = lockType;
			setLockType(lockType);
		} else if (childName.equals("depth")) {
			mDepth.fire();
		} else if (childName.equals("owner")) {
			mOwner.fire();
		} else if (childName.equals("timeout")) {
			mTimeout.fire();
		} else if (childName.equals("locktoken")) {
			mLockToken.fire();
		} else if (childName.equals("lockroot")) {
			mLockRoot.fire();
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return el;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		BaseElement el = null;
		// A fired field means the closing tag belongs to that text child; otherwise the close is
		// this element's own and the parent is returned.
		if (this.mDepth.onFire()) {
			this.mDepth.cold();
		} else if (this.mLockRoot.onFire()) {
			this.mLockRoot.cold();
		} else if (this.mOwner.onFire()) {
			this.mOwner.cold();
		} else if (this.mTimeout.onFire()) {
			this.mTimeout.cold();
		} else if (this.mLockToken.onFire()) {
			this.mLockToken.cold();
		} else {
			el = super.leaveChild(childName);
		}// end if
		return el;
	}

	@Override
	public void setValue(String value) {
		if (this.mDepth.onFire()) {
			this.mDepth.setValue(value);
		} else if (this.mLockRoot.onFire()) {
			this.mLockRoot.setValue(value);
		} else if (this.mOwner.onFire()) {
			this.mOwner.setValue(value);
		} else if (this.mTimeout.onFire()) {
			this.mTimeout.setValue(value);
		} else if (this.mLockToken.onFire()) {
			this.mLockToken.setValue(value);
		}// end if
	}

	public LockScope getLockScope() {
		return mLockScope;
	}

	public LockType getLockType() {
		return mLockType;
	}

	public String getDepth() {
		return mDepth.getValue();
	}

	public String getLockRoot() {
		return mLockRoot.getValue();
	}

	public String getOwner() {
		return mOwner.getValue();
	}

	public String getTimeout() {
		return mTimeout.getValue();
	}

	public String getLockToken() {
		return mLockToken.getValue();
	}

}
