/*
 * Holds element text that grows with every setValue call, which appends rather than replaces,
 * until reset empties it; fire and cold set and clear a separate flag.
 */
package com.zalvono.DSfile.webdav.model;

public class StringElement {

    protected String mValue = "";

    private boolean isFired = false;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue += value;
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
        mValue = "";
    }

    public String toString() {
        return getValue();
    }
}
