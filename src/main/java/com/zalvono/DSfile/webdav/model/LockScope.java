/*
 * Records which of the exclusive and shared child tags appeared inside lockscope. These children
 * have no node of their own, so entering one sets a flag and returns null. Both flags can end up
 * true if both tags appear, and each flag stays false unless its tag is seen.
 */
package com.zalvono.DSfile.webdav.model;

public class LockScope extends BaseElement {
    private boolean isExclusive = false;
    private boolean isShared = false;

    public LockScope(BaseElement parent) {
        // Registers under the name "lockscope", which appears in error messages.
        super(parent, "lockscope");

        setChildNameList(new String[]{"exclusive", "shared"});
    }

    @Override
    public BaseElement enterChild(String name) throws BaseElementException {
        if (name.equals("exclusive")) {
            isExclusive = true;
            return null;
        } else if (name.equals("shared")) {
            isShared = true;
            return null;
        } else {
            throw new BaseElementException(name + " is not a child of " + getName());
        }

    }

    /**
     * Closing exclusive or shared returns null instead of the parent. Any other name, such as
     * lockscope's own closing tag, returns the parent.
     */
    @Override
    public BaseElement leaveChild(String name) {
        if (name.equals("exclusive")) {
            return null;
        } else if (name.equals("shared")) {
            return null;
        }
        return super.leaveChild(name);
    }

    public boolean isExclusive() {
        return isExclusive;
    }

    public boolean isShared() {
        return isShared;
    }
}
