/*
 * Builds one response of a multistatus, collecting href texts, propstat nodes, an optional
 * description and a status. A single mProcessHref holder is reused for every href: when each href
 * closes, its value is appended to mHref and the holder is reset, so several hrefs end up in the
 * list in document order. The lists are created lazily, so getHref and getPropStat return null
 * when none were seen, while the first-item getters check for this.
 */
package com.zalvono.DSfile.webdav.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.StatusLine;

public final class Response extends BaseElement {
    private ArrayList<Propstat> mPropStatList = null;
    /**
     * Stays null until the first href tag closes.
     */
    private ArrayList<String> mHref = null;

    private StringElement mResponseDescript = new StringElement();
    private StringElement mProcessHref = new StringElement();
    private StatusElement mStatus = new StatusElement();

    public Response(BaseElement parent) {
        super(parent, "response");

        // Set Child name list for this class.
        setChildNameList(new String[]{"href", "propstat", "responsedescription", "status"});
    }

    private void addHref(String href) {
        if (mHref == null) {
            mHref = new ArrayList<String>(1);
        }
        mHref.add(href);
    }

    private void setPropStat(Propstat propstat) {
        if (mPropStatList == null) {
            mPropStatList = new ArrayList<Propstat>(1);
        }
        mPropStatList.add(propstat);
    }

    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("href")) {
            mProcessHref.fire();
            return null;
        } else if (name.equals("propstat")) {
            Propstat propstat = new Propstat(this);
            setPropStat(propstat);
            return propstat;
        } else if (name.equals("responsedescription")) {
            mResponseDescript.fire();
            return null;
        } else if (name.equals("status")) {
            mStatus.fire();
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /**
     * The tag name is ignored; the first fired holder, in the order href, description, status, is
     * cooled and null is returned.
     */
    @Override
    public BaseElement leaveChild(String name) {
        if (mProcessHref.onFire()) {
            mProcessHref.cold();
            // The value is copied into the list before reset clears the holder, so the next href
            // starts empty and does not inherit the previous text.
            addHref(mProcessHref.getValue());
            mProcessHref.reset();
            return null;
        } else if (mResponseDescript.onFire()) {
            mResponseDescript.cold();
            return null;
        } else if (mStatus.onFire()) {
            mStatus.cold();
            return null;
        }
        return super.leaveChild(name);
    }

    @Override
    public void setValue(String value) {
        if (mProcessHref.onFire()) {
            mProcessHref.setValue(value);
        } else if (mResponseDescript.onFire()) {
            mResponseDescript.setValue(value);
        } else if (mStatus.onFire()) {
            mStatus.setValue(value);
        }
    }

    public List<String> getHref() {
        return mHref;
    }

    /**
     * With hrefs "/a" and "/b" this returns "/a"; with none it returns null.
     */
    public String getFirstHref() {
        if (mHref != null && mHref.size() > 0) {
            return mHref.get(0);
        } else {
            return null;
        }
    }

    public List<Propstat> getPropStat() {
        return mPropStatList;
    }

    /**
     * Returns null when no propstat appeared, rather than throwing.
     */
    public Propstat getFirstPropStat() {
        if (mPropStatList != null && mPropStatList.size() > 0) {
            return mPropStatList.get(0);
        } else {
            return null;
        }
    }

    public String getRespDesc() {
        return mResponseDescript.getValue();
    }

    public StatusLine getStatus() {
        return mStatus.getStatus();
    }
}
