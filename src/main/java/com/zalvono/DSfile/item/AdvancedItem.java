/*
 * Extends BaseItem with an immutable item type plus hidable and enterable flags. The shorter
 * constructors fill in missing title and tip texts with empty strings. The copy constructor copies
 * the base fields, then carries over all three added fields.
 */
package com.zalvono.DSfile.item;

import java.io.Serializable;

public class AdvancedItem extends BaseItem implements Serializable {
    private static final long serialVersionUID = -8938000509028608097L;

    public static final String ATT_ITEMTYPE = "itemtype";
    /**
     * When true, syncShowingItems in the list adapter leaves the item out of the visible list.
     */
    private boolean mHidable = false;
    private boolean isEnterable = false;

    public enum ItemType {
        NOTSURED_MODE, COLLECTION_MODE, FILE_MODE, TRANSFERRING_MODE, TWOROW_MODE
    }

    private final ItemType mItemType;

    public AdvancedItem(ItemType type, String id, String title, String tipMaster, String tipSlave) {
        // The base always gets TWOROW_MODE, whatever ItemType is passed in.
        super(LayoutMode.TWOROW_MODE, id, title, tipMaster, tipSlave);
        mItemType = type;
    }

    public AdvancedItem(AdvancedItem other) {
        super(other);
        this.mHidable = other.mHidable;
        this.isEnterable = other.isEnterable;
        this.mItemType = other.mItemType;
    }

    public AdvancedItem(ItemType type, String id) {
        this(type, id, "", "", "");
    }

    public AdvancedItem(ItemType type, String id, String title) {
        this(type, id, title, "", "");
    }

    public AdvancedItem(ItemType type, String id, String title, String tipMaster) {
        this(type, id, title, tipMaster, "");
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public boolean isFolder() {
        // Only COLLECTION_MODE counts as a folder.
        return (mItemType == ItemType.COLLECTION_MODE);
    }

    public void setHidable(boolean isHide) {
        mHidable = isHide;
    }

    public boolean isHidable() {
        return mHidable;
    }

    public void setEnterable(boolean enterable) {
        isEnterable = enterable;
    }

    public boolean isEnterable() {
        return isEnterable;
    }
}
