/*
 * Holds one response of a multistatus reply: its hrefs, its propstat elements, an optional
 * description and an optional status line. enterChild returns each propstat child as a new
 * element, and the propstats are kept in order. href, responsedescription and status are text
 * fields that enterChild fires, setValue fills and leaveChild finishes.
 */
package com.zalvono.lib.webdav.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

public final class Response extends BaseElement {

	// Element
	private ArrayList<Propstat> mPropstatList = null;
	// Var
	private ArrayList<String> mHref = null;
	private StringElement mResponseDescript = new StringElement();
	/**
	 * Shared buffer for every href child; leaveChild copies it into mHref and then resets it.
	 */
	private StringElement mProcessHref = new StringElement();
	private StatusElement mStatus = new StatusElement();

	public Response(BaseElement parent) {
		super(parent, "response");
		String[] nameList = { "href", "propstat", "responsedescription",
				"status" };
		setChildNameList(nameList);
	}

	private void addHref(String href) {
		if (this.mHref == null) {
			this.mHref = new ArrayList<String>(1);
		} // if end

		this.mHref.add(href);
	}

	private void setPropstat(Propstat element) {
		if (mPropstatList == null) {
			mPropstatList = new ArrayList<Propstat>(1);
		} // if end

		mPropstatList.add(element);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		BaseElement el = null;
		if (childName.equals("href")) {
			this.mProcessHref.fire();
		} else if (childName.equals("propstat")) {
			el = new Propstat(this);
			setPropstat((Propstat) el);
		} else if (childName.equals("responsedescription")) {
			this.mResponseDescript.fire();
		} else if (childName.equals("status")) {
			this.mStatus.fire();
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return el;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		BaseElement el = null;
		if (this.mProcessHref.onFire()) {
			this.mProcessHref.cold();
			// The value must be copied before reset clears it, and the reset keeps the next href
			// from being appended to this one: "/a/" then "/b/" stay two entries, not "/a//b/".
			addHref(this.mProcessHref.getValue());
			this.mProcessHref.reset();
		} else if (this.mResponseDescript.onFire()) {
			this.mResponseDescript.cold();
		} else if (this.mStatus.onFire()) {
			this.mStatus.cold();
		} else {
			el = super.leaveChild(childName);
		}// end if
		return el;
	}

	@Override
	public void setValue(String value) {
		if (this.mProcessHref.onFire()) {
			this.mProcessHref.setValue(value);
		} else if (this.mResponseDescript.onFire()) {
			this.mResponseDescript.setValue(value);
		} else if (this.mStatus.onFire()) {
			this.mStatus.setValue(value);
		}// end if
	}

	public List<String> getHref() {
		return mHref;
	}

	public String getFirstHref() {
		// Returns null when no href was seen, as getFirstPropstat does when there is no propstat.
		return mHref != null && mHref.size() > 0 ? mHref.get(0) : null;
	}

	public List<Propstat> getPropstat() {
		return mPropstatList;
	}

	public Propstat getFirstPropstat() {
		return mPropstatList != null && mPropstatList.size() > 0 ? mPropstatList
				.get(0) : null;
	}

	public String getRespDesc() {
		return mResponseDescript.getValue();
	}

	public StatusLine getStatus() {
		return mStatus.getStatus();
	}
}
