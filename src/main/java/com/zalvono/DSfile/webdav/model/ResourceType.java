/*
 * Records whether a collection child appeared inside resourcetype. Any other child name throws, so
 * another type tag stops the walk with BaseElementException.
 */
package com.zalvono.DSfile.webdav.model;

public class ResourceType extends BaseElement {
    private boolean isCollection = false;

    public ResourceType(BaseElement parent) {
        super(parent, "resourcetype");

        setChildNameList(new String[]{"collection"});
    }

    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("collection")) {
            isCollection = true;
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }
    }

    /**
     * Closing collection returns null; any other name, such as resourcetype's own closing tag,
     * returns the parent.
     */
    @Override
    public BaseElement leaveChild(String name) {
        if (name.equals("collection")) {
            return null;
        }
        return super.leaveChild(name);
    }

    public boolean isCollection() {
        return isCollection;
    }
}
