/*
 * Collects the properties of one resource from a prop node. resourcetype, supportedlock and
 * lockdiscovery each become a child node of their own. Creation date, last-modified, etag, content
 * type and content length are text held in StringElement holders, fired while their tag is open.
 * When getlastmodified closes, its text is parsed into a Date through WebdavUtil.parseDate, so
 * getLastModifiedDate needs no later parsing.
 */
package com.zalvono.DSfile.webdav.model;

import com.zalvono.DSfile.webdav.util.WebdavUtil;

import java.util.Date;

public final class Prop extends BaseElement {
    /**
     * These stay null until the matching tag appears, so callers must check for null.
     */
    private SupportedLock mSupportedLock = null;
    private ResourceType mResType = null;
    private LockDiscovery mLockDiscovery = null;
    private StringElement mCreationDate = new StringElement();
    private StringElement mLastModified = new StringElement();
    private StringElement mETag = new StringElement();
    private StringElement mContentType = new StringElement();
    private StringElement mContentLength = new StringElement();
    /**
     * Set only when getlastmodified closes, to whatever parseDate returns; it stays null if the
     * tag is absent.
     */
    private Date mLastModifiedDate = null;


    public Prop(BaseElement parent) {
        // Registers under the name "prop", which error messages will show.
        super(parent, "prop");

        // Set Child name list for this class.
        setChildNameList(new String[]{"resourcetype", "creationdate", "getlastmodified", "getetag", "supportedlock",
                "lockdiscovery", "getcontenttype", "getcontentlength"});
        // default content length when the element is absent
        mContentLength.setValue("0");
    }

    private void addSupportedLock(SupportedLock supportedLock) {
        mSupportedLock = supportedLock;
    }

    private void setResourceType(ResourceType res) {
        mResType = res;
    }

    private void setLockDiscovery(LockDiscovery dis) {
        mLockDiscovery = dis;
    }

    /**
     * Node-valued children are created, stored and returned. Text children only fire their holder
     * and return null. Any name outside the eight listed ones throws with "prop" in the message.
     */
    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("supportedlock")) {
            SupportedLock supportedLock = new SupportedLock(this);
            addSupportedLock(supportedLock);
            return supportedLock;
        } else if (name.equals("lockdiscovery")) {
            LockDiscovery lockDiscovery = new LockDiscovery(this);
            setLockDiscovery(lockDiscovery);
            return lockDiscovery;
        } else if (name.equals("resourcetype")) {
            ResourceType resourceType = new ResourceType(this);
            setResourceType(resourceType);
            return resourceType;
        } else if (name.equals("creationdate")) {
            mCreationDate.fire();
            return null;
        } else if (name.equals("getlastmodified")) {
            mLastModified.fire();
            return null;
        } else if (name.equals("getetag")) {
            mETag.fire();
            return null;
        } else if (name.equals("getcontenttype")) {
            mContentType.fire();
            return null;
        } else if (name.equals("getcontentlength")) {
            mContentLength.fire();
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /**
     * Only the first fired holder, in the order tested, is cooled. The tag name itself is not
     * checked; when nothing is fired the parent is returned.
     */
    @Override
    public BaseElement leaveChild(String name) {
        if (mCreationDate.onFire()) {
            mCreationDate.cold();
            return null;
        } else if (mLastModified.onFire()) {
            // Parsing happens at the close, after the text has been stored by setValue.
            mLastModified.cold();
            // Parse the date string into a Date.
            mLastModifiedDate = WebdavUtil.parseDate(mLastModified.getValue());
            return null;
        } else if (mETag.onFire()) {
            mETag.cold();
            return null;
        } else if (mContentType.onFire()) {
            mContentType.cold();
            return null;
        } else if (mContentLength.onFire()) {
            mContentLength.cold();
            return null;
        }
        return super.leaveChild(name);
    }

    /**
     * Text that arrives while no holder is fired, for example whitespace between child tags, is
     * dropped.
     */
    @Override
    public void setValue(String value) {
        if (mCreationDate.onFire()) {
            mCreationDate.setValue(value);
        } else if (mLastModified.onFire()) {
            mLastModified.setValue(value);
        } else if (mETag.onFire()) {
            mETag.setValue(value);
        } else if (mContentType.onFire()) {
            mContentType.setValue(value);
        } else if (mContentLength.onFire()) {
            mContentLength.setValue(value);
        }
    }

    public SupportedLock getSupportedLock() {
        return mSupportedLock;
    }

    public ResourceType getResourceType() {
        return mResType;
    }

    public LockDiscovery getLockDiscovery() {
        return mLockDiscovery;
    }

    public String getCreatedDate() {
        return mCreationDate.getValue();
    }

    public String getLastModified() {
        return mLastModified.getValue();
    }

    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public String getETag() {
        return mETag.getValue();
    }

    public String getContentType() {
        return mContentType.getValue();
    }

    public String getContentLength() {
        return mContentLength.getValue();
    }

    /**
     * Long.valueOf throws NumberFormatException on non-numeric text; with the "0" default an
     * absent tag gives 0, and "1048576" gives 1048576L.
     */
    public long getContentLengthAsLong() {
        return Long.valueOf(mContentLength.getValue());
    }

}
