/*
 * Builds a multistatus node. Each response child is collected as a Response node in document
 * order, along with optional responsedescription text.
 */
package com.zalvono.DSfile.webdav.model;

import java.util.ArrayList;
import java.util.List;

public final class Multistatus extends BaseElement {

    /**
     * Created up front, so getResponseList never returns null, unlike the lazily created lists in
     * Response.
     */
    private ArrayList<Response> mResponseList = new ArrayList<Response>(1);
    private StringElement mResponseDescript = new StringElement();

    public Multistatus(BaseElement parent) {
        super(parent, "multistatus");

        // Set Child name list for this class.
        setChildNameList(new String[]{"response", "responsedescription"});
    }

    private void addResponse(Response response) {
        mResponseList.add(response);
    }

    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("response")) {
            Response response = new Response(this);
            addResponse(response);
            return response;
        } else if (name.equals("responsedescription")) {
            mResponseDescript.fire();
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /**
     * Cools the description holder if it is fired, then always returns the BaseElement result, the
     * parent, whether or not the description was open.
     */
    @Override
    public BaseElement leaveChild(String name) {
        if (mResponseDescript.onFire()) {
            mResponseDescript.cold();
        }
        return super.leaveChild(name);
    }

    @Override
    public void setValue(String value) {
        if (mResponseDescript.onFire()) {
            mResponseDescript.setValue(value);
        }
    }

    public List<Response> getResponseList() {
        return mResponseList;
    }

    public String getRespDesc() {
        return mResponseDescript.toString();
    }

    /**
     * Returns null rather than throwing when no response was seen.
     */
    public Response getFirstResponse() {
        if (mResponseList.size() > 0) {
            return mResponseList.get(0);
        } else {
            return null;
        }
    }
}
