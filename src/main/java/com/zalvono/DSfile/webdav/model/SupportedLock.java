/*
 * Element node for a supportedlock block that accepts only "lockentry" children, building each as
 * a LockEntry parented to this node and keeping them in order.
 */
package com.zalvono.DSfile.webdav.model;

import java.util.ArrayList;
import java.util.List;

public class SupportedLock extends BaseElement {

    /**
     * Stays null until the first lockentry arrives, so getLockEntryList returns null, not an empty
     * list, when the block had none.
     */
    private ArrayList<LockEntry> mLockEntryList = null;

    public SupportedLock(BaseElement parent) {
        super(parent, "supportedlock");
        setChildNameList(new String[] {
            "lockentry"
        });
    }

    private void addLockEntry(LockEntry lockEntry) {
        if (mLockEntryList == null) {
            mLockEntryList = new ArrayList<LockEntry>();
        }

        mLockEntryList.add(lockEntry);
    }

    @Override
    public BaseElement enterChild(String elementName) throws BaseElementException {
        if (elementName.equals("lockentry")) {
            LockEntry lockEntry = new LockEntry(this);
            addLockEntry(lockEntry);
            return lockEntry;
        } else {
            // Any other child name is rejected, which stops the caller from descending into it.
            throw new BaseElementException(elementName + " is not a child of " + getName());
        }

    }

    public List<LockEntry> getLockEntryList() {
        return mLockEntryList;
    }
}
