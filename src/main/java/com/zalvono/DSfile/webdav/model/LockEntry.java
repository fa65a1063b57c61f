/*
 * Builds a lockentry node whose lockscope and locktype children each become their own node, kept
 * for the getters. No leaveChild override exists, so closing a tag returns the parent through
 * BaseElement.
 */
package com.zalvono.DSfile.webdav.model;

public class LockEntry extends BaseElement {
    private LockScope mLockScope = null;
    private LockType mLockType = null;

    public LockEntry(BaseElement parent) {
        super(parent, "lockentry");

        setChildNameList(new String[]{"lockscope", "locktype"});
    }

    private void setLockScope(LockScope lockscope) {
        mLockScope = lockscope;
    }

    private void setLockType(LockType locktype) {
        mLockType = locktype;
    }

    /**
     * A repeated tag replaces the earlier node. Each getter returns null if its tag never
     * appeared, and any other child name throws.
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
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    public LockScope getLockScope() {
        return mLockScope;
    }

    public LockType getLockType() {
        return mLockType;
    }

}
