/*
 * Base of the WebDAV XML node tree. Each node keeps its element name, the child names it accepts
 * and its parent. Subclasses decide in enterChild what a child tag becomes. By default leaveChild
 * returns the parent and setValue ignores text.
 */
package com.zalvono.DSfile.webdav.model;

public abstract class BaseElement {
    private String mElementName = null;
    /**
     * An empty array by default, so isChildName returns false until a subclass supplies its list.
     */
    private String[] mChildNameList = new String[0];

    private BaseElement mParent = null;

    /**
     * Leaves the name and parent null.
     */
    public BaseElement() {

    }

    public BaseElement(BaseElement parent, String name) {
        setName(name);
        mParent = parent;
    }

    public abstract BaseElement enterChild(String name) throws BaseElementException;

    public BaseElement leaveChild(String name) {
        return mParent;
    }

    public void setValue(String cdata) {
    }

    /**
     * Linear scan over the list; a null name throws NullPointerException once the list is
     * non-empty.
     */
    public final boolean isChildName(String name) {
        if (mChildNameList.length > 0) {
            for (String s : mChildNameList) {
                if (name.equals(s)) return true;
            }
        }

        return false;
    }

    public final String getName() {
        return mElementName;
    }

    protected final void setName(String elementName) {
        mElementName = elementName;
    }

    protected final void setChildNameList(String[] childNameList) {
        mChildNameList = childNameList;
    }
}
