package com.zalvono.DSfile.webdav.model;

import org.apache.http.StatusLine;

/**
 * One propstat: a prop node plus its status and description text. It registers under the name
 * "propstat".
 */
public final class Propstat extends BaseElement {
    private Prop mProp = null;

    private StatusElement mStatus = new StatusElement();
    private StringElement mResponseDescript = new StringElement();

    public Propstat(BaseElement parent) {
        super(parent, "propstat");

        // Set Child name list for this class.
        setChildNameList(new String[]{"prop", "status", "responsedescription"});
    }

    private void setProp(Prop prop) {
        mProp = prop;
    }

    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("prop")) {
            Prop prop = new Prop(this);
            setProp(prop);
            return prop;
        } else if (name.equals("status")) {
            mStatus.fire();
            return null;
        } else if (name.equals("responsedescription")) {
            mResponseDescript.fire();
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /*
     * leaving a child node clears the active flag of that child.
     */
    @Override
    public BaseElement leaveChild(String name) {
        // Only the first active field is cooled, so at most one may be on at a time.
        if (mStatus.onFire()) {
            mStatus.cold();
            return null;
        } else if (mResponseDescript.onFire()) {
            mResponseDescript.cold();
            return null;
        }
        return super.leaveChild(name);
    }

    /*
     * set exact value to child node.
     */
    @Override
    public void setValue(String value) {
        if (mStatus.onFire()) {
            mStatus.setValue(value);
        } else if (mResponseDescript.onFire()) {
            mResponseDescript.setValue(value);
        }
    }

    public Prop getProp() {
        return mProp;
    }

    public String getRespDesc() {
        return mResponseDescript.getValue();
    }

    /**
     * Returns the status line that StatusElement builds from the collected status text.
     */
    public StatusLine getStatus() {
        return mStatus.getStatus();
    }
}
