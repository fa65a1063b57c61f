package com.zalvono.DSfile.webdav.model;

import java.util.ArrayList;
import java.util.List;

public class LockDiscovery extends BaseElement {
    private ArrayList<ActiveLock> mActiveLockList = null;

    public LockDiscovery(BaseElement parent) {
        // Registers under the name "lockdiscovery". That is the name error messages will show for
        // this node.
        super(parent, "lockdiscovery");

        // Set Child name list for this class.
        setChildNameList(new String[]{"activelock"});
    }

    /**
     * The list is created lazily on the first activelock.
     */
    private void addActiveLock(ActiveLock activeLock) {
        if (mActiveLockList == null) {
            mActiveLockList = new ArrayList<ActiveLock>(1);
        }
        mActiveLockList.add(activeLock);
    }

    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("activelock")) {
            ActiveLock activeLock = new ActiveLock(this);
            addActiveLock(activeLock);
            return activeLock;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /**
     * Returns null, not an empty list, when no activelock was seen.
     */
    public List<ActiveLock> getLockEntryList() {
        return mActiveLockList;
    }
}
