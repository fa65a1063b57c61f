/*
 * Text holder with an on/off flag; elements use the flag to send setValue text to the child that
 * is currently open.
 */
package com.zalvono.lib.webdav.model;

public class StringElement {

	protected String mValue = "";
	private boolean isFired = false;

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		// Appends, so split text is joined; only reset empties it.
		mValue = mValue + value;
	}

	public boolean onFire() {
		return isFired;
	}

	public void fire() {
		isFired = true;
	}

	public void cold() {
		isFired = false;
	}

	public void reset() {
		this.mValue = "";
	}

	@Override
	public String toString() {
		return getValue();
	}
}
