/*
 * Builds one activelock node of a WebDAV lock response from XML callbacks. enterChild is called
 * for each child tag, setValue for its text and leaveChild when a tag closes. lockscope and
 * locktype become child node objects that are returned to the caller, while depth, owner, timeout,
 * locktoken and lockroot are plain text kept in StringElement holders. A holder is fired while its
 * tag is open, and setValue writes into whichever holder is currently fired. The getters read the
 * collected values once the walk is done.
 */
package com.zalvono.DSfile.webdav.model;

public final class ActiveLock extends BaseElement {
    private LockScope mLockScope = null;
    private LockType mLockType = null;
    /**
     * The holders are created up front, so the string getters never hit a null holder even when a
     * tag was absent.
     */
    private StringElement mDepth = new StringElement();
    private StringElement mLockRoot = new StringElement();
    private StringElement mOwner = new StringElement();
    private StringElement mTimeout = new StringElement();
    private StringElement mLockToken = new StringElement();

    public ActiveLock(BaseElement parent) {
        super(parent, "activelock");

        // Set Child name list for this class.
        setChildNameList(new String[]{"lockscope", "locktype", "depth", "owner", "timeout", "locktoken", "lockroot"});
    }

    private void setLockScope(LockScope lockscope) {
        mLockScope = lockscope;
    }

    private void setLockType(LockType locktype) {
        mLockType = locktype;
    }

    /**
     * A repeated lockscope or locktype tag creates a new node that replaces the earlier one. Text
     * children only fire their holder and return null. An unknown name throws, and the message
     * names this node "activelock".
     */
    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("lockscope")) {
            LockScope lockscope = new LockScope(this);
            setLockScope(lockscope);
            return lockscope;
        } else if (name.equals("locktype")) {
            LockType locktype = new LockType(this);
            setLockType(locktype);
            return locktype;
        } else if (name.equals("depth")) {
            mDepth.fire();
            return null;
        } else if (name.equals("owner")) {
            mOwner.fire();
            return null;
        } else if (name.equals("timeout")) {
            mTimeout.fire();
            return null;
        } else if (name.equals("locktoken")) {
            mLockToken.fire();
            return null;
        } else if (name.equals("lockroot")) {
            mLockRoot.fire();
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /**
     * The tag name is ignored: the first fired holder, checked in the order depth, lockroot,
     * owner, timeout, locktoken, is cooled and null is returned. Only when no holder is fired does
     * the call fall through to BaseElement and return the parent.
     */
    @Override
    public BaseElement leaveChild(String name) {
        if (mDepth.onFire()) {
            mDepth.cold();
            return null;
        } else if (mLockRoot.onFire()) {
            mLockRoot.cold();
            return null;
        } else if (mOwner.onFire()) {
            mOwner.cold();
            return null;
        } else if (mTimeout.onFire()) {
            mTimeout.cold();
            return null;
        } else if (mLockToken.onFire()) {
            mLockToken.cold();
            return null;
        }
        return super.leaveChild(name);
    }

    /**
     * Text that arrives while no holder is fired is dropped.
     */
    @Override
    public void setValue(String value) {
        if (mDepth.onFire()) {
            mDepth.setValue(value);
        } else if (mLockRoot.onFire()) {
            mLockRoot.setValue(value);
        } else if (mOwner.onFire()) {
            mOwner.setValue(value);
        } else if (mTimeout.onFire()) {
            mTimeout.setValue(value);
        } else if (mLockToken.onFire()) {
            mLockToken.setValue(value);
        }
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
