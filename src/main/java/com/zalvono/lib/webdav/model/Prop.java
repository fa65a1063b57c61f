/*
 * Holds the property values of one prop element: resource type, supported locks and lock discovery
 * as nested elements, and creation date, last-modified, ETag, content type and content length as
 * text. Text children work by flag: enterChild fires one StringElement, setValue appends to
 * whichever is fired, and leaveChild cools it. When the last-modified element closes and all its
 * text has arrived, its text is also turned into a Date.
 */
package com.zalvono.lib.webdav.model;

import com.zalvono.lib.webdav.util.WebdavUtil;

import java.util.Date;

public final class Prop extends BaseElement {

	// Element
	private SupportedLock mSupportedLock = null;
	private ResourceType mResType = null;
	private LockDiscovery mLockDiscovery = null;
	// Var
	private StringElement mCreationDate = new StringElement();
	private StringElement mLastModified = new StringElement();
	private StringElement mETag = new StringElement();
	private StringElement mContentType = new StringElement();
	private StringElement mContentLength = new StringElement();
	/**
	 * Set only in leaveChild when getlastmodified closes, so it stays null before then or if no
	 * such child appears.
	 */
	private Date mLastModifiedDate = null;

	public Prop(BaseElement parent) {
		super(parent, "prop");
		String[] nameList = { "resourcetype", "creationdate",
				"getlastmodified", "getetag", "supportedlock", "lockdiscovery",
				"getcontenttype", "getcontentlength" };
		setChildNameList(nameList);
		// Default so a prop without getcontentlength reports "0". Because setValue appends, a
		// received length of 512 is stored as "0512".
		mContentLength.setValue("0");
	}

	private void addSupportedLock(SupportedLock slock) {
		this.mSupportedLock = slock;
	}

	private void setResourceType(ResourceType rtype) {
		this.mResType = rtype;
	}

	private void setLockDiscovery(LockDiscovery ldis) {
		this.mLockDiscovery = ldis;
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		BaseElement el = null;
		if (childName.equals("supportedlock")) {
			SupportedLock el_slock = new SupportedLock(this);
			el = el_slock;
			addSupportedLock(el_slock);
		} else if (childName.equals("lockdiscovery")) {
			LockDiscovery el_lockdiscovery = new LockDiscovery(this);
			el = el_lockdiscovery;
			setLockDiscovery(el_lockdiscovery);
		} else if (childName.equals("resourcetype")) {
			ResourceType el_restype = new ResourceType(this);
			el = el_restype;
			setResourceType(el_restype);
		} else if (childName.equals("creationdate")) {
			this.mCreationDate.fire();
		} else if (childName.equals("getlastmodified")) {
			this.mLastModified.fire();
		} else if (childName.equals("getetag")) {
			this.mETag.fire();
		} else if (childName.equals("getcontenttype")) {
			this.mContentType.fire();
		} else if (childName.equals("getcontentlength")) {
			this.mContentLength.fire();
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return el;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		BaseElement el = null;
		if (this.mCreationDate.onFire()) {
			this.mCreationDate.cold();
		} else if (this.mLastModified.onFire()) {
			this.mLastModified.cold();
			// Parsed here rather than in setValue, because text may arrive over several appending
			// setValue calls and is complete only at the close.
			this.mLastModifiedDate = WebdavUtil.parseDate(this.mLastModified
					.getValue());
		} else if (this.mETag.onFire()) {
			this.mETag.cold();
		} else if (this.mContentType.onFire()) {
			this.mContentType.cold();
		} else if (this.mContentLength.onFire()) {
			this.mContentLength.cold();
		} else {
			// No field is fired, so this close is the prop's own and the parent is returned.
			el = super.leaveChild(childName);
		}// end if
		return el;
	}

	@Override
	public void setValue(String value) {
		if (this.mCreationDate.onFire()) {
			this.mCreationDate.setValue(value);
		} else if (this.mLastModified.onFire()) {
			this.mLastModified.setValue(value);
		} else if (this.mETag.onFire()) {
			this.mETag.setValue(value);
		} else if (this.mContentType.onFire()) {
			this.mContentType.setValue(value);
		} else if (this.mContentLength.onFire()) {
			this.mContentLength.setValue(value);
		}// end if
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
		return this.mLastModifiedDate;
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

	public long getContentLengthAsLong() {
		// Long.valueOf reads the decimal string, so the default "0" gives 0 and "0512" gives 512;
		// text that is not a decimal number throws NumberFormatException.
		return Long.valueOf(mContentLength.getValue());
	}
}
