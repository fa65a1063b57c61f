/*
 * Records in isWritable whether a write child appeared inside locktype; any other child name
 * throws.
 */
package com.zalvono.DSfile.webdav.model;

public class LockType extends BaseElement {
    private boolean isWritable = false;

    public LockType(BaseElement parent) {
        super(parent, "locktype");

        // Set Child name list for this class.
        setChildNameList(new String[]{"write"});
    }

    /**
     * The single return after the if is reached only for "write", because every other name throws
     * first.
     */
    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("write")) {
            isWritable = true;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
        return null;
    }

    @Override
    public BaseElement leaveChild(String name) {
        if (name.equals("write")) {
            return null;
        }
        return super.leaveChild(name);
    }

    public boolean isWritable() {
        return isWritable;
    }
}
