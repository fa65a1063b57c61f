/*
 * Top element of a multistatus reply: it keeps every response child in arrival order and gathers
 * the text of responsedescription. enterChild returns a response child as a new element.
 * responsedescription only fires a flag, so setValue appends text to it until the matching
 * leaveChild.
 */
package com.zalvono.lib.webdav.model;

import java.util.ArrayList;
import java.util.List;

public final class Multistatus extends BaseElement {

	// Element
	private ArrayList<Response> mResponseList = new ArrayList<Response>(1);
	// Var
	private StringElement mResponseDescript = new StringElement();

	public Multistatus(BaseElement parent) {
		super(parent, "multistatus");
		String[] nameList = { "response", "responsedescription" };
		setChildNameList(nameList);
	}

	private void addResponse(Response element) {
		this.mResponseList.add(element);
	}

	@Override
	public BaseElement enterChild(String childName)
			throws BaseElementException {
		BaseElement el = null;
		if (childName.equals("response")) {
			Response response = new Response(this);
			addResponse(response);
			el = response;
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
		if (this.mResponseDescript.onFire()) {
			this.mResponseDescript.cold();
		} // if end

		return super.leaveChild(childName);
	}

	@Override
	public void setValue(String value) {
		if (this.mResponseDescript.onFire()) {
			this.mResponseDescript.setValue(value);
		} // if end
	}

	public List<Response> getResponseList() {
		return mResponseList;
	}

	public String getRespDesc() {
		return mResponseDescript.toString();
	}

	public Response getFirstResponse() {
		// Returns null when no response child was seen.
		return mResponseList.size() > 0 ? mResponseList.get(0) : null;
	}
}
