/*
 * Pairs one Prop with the status line and optional description that apply to it. enterChild
 * returns a new Prop for a prop child. status and responsedescription are text fields: enterChild
 * fires them, setValue fills them and leaveChild cools them.
 */
package com.zalvono.lib.webdav.model;

import org.apache.http.StatusLine;

public final class Propstat extends BaseElement {

	// Element
	private Prop mProp = null;
	// Var
	private StatusElement mStatus = new StatusElement();
	private StringElement mResponseDescript = new StringElement();

	public Propstat(BaseElement parent) {
		super(parent, "response");
		String[] nameList = { "prop", "status", "responsedescription" };
		setChildNameList(nameList);
	}

	private void setProp(Prop prop) {
		this.mProp = prop;
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		BaseElement el = null;
		if (childName.equals("prop")) {
			el = new Prop(this);
			setProp((Prop) el);
		} else if (childName.equals("status")) {
			this.mStatus.fire();
		} else if (childName.equals("responsedescription")) {
			this.mResponseDescript.fire();
		} else {
			throw new BaseElementException(childName + " is not a child of "
					+ getName());
		}
		return el;
	}

	@Override
	public BaseElement leaveChild(String childName) {
		BaseElement el = null;
		if (this.mStatus.onFire()) {
			// Cooling the StatusElement also parses its gathered text into a StatusLine.
			this.mStatus.cold();
		} else if (this.mResponseDescript.onFire()) {
			this.mResponseDescript.cold();
		} else {
			// No field is fired, so the propstat itself is closing and the parent is returned.
			el = super.leaveChild(childName);
		}// end if
		return el;
	}

	@Override
	public void setValue(String value) {
		if (this.mStatus.onFire()) {
			this.mStatus.setValue(value);
		} else if (this.mResponseDescript.onFire()) {
			this.mResponseDescript.setValue(value);
		}// end if
	}

	public Prop getProp() {
		return mProp;
	}

	public String getRespDesc() {
		return mResponseDescript.getValue();
	}

	/**
	 * Null until a status child has closed.
	 */
	public StatusLine getStatus() {
		return mStatus.getStatus();
	}
}
