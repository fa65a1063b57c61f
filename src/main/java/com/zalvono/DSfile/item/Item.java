/*
 * Holds one list entry's data (an id, a title, two tip strings, a marked flag, an icon id and a
 * display type), draws itself into a reused list row, and round-trips through an Android Bundle.
 * applyView fills a ViewHolder's widgets and then records the type it drew in that holder, so the
 * next item drawn into the same row can decide which widgets to show. getBundle and fromBundle
 * share the ATT_ keys, so a bundle from one rebuilds an equal item through the other. The icon id
 * is not carried in the bundle.
 */
package com.zalvono.DSfile.item;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

public class Item implements Serializable {
    private static final long serialVersionUID = -8938000509028608097L;
    
    protected boolean mMarked;
    /**
     * Stays -1 until setIconId is called, and a bundle round trip resets it to -1.
     */
    protected int mIconId = -1;
    
    /**
     * These keys are read by fromBundle and written by getBundle, so both sides always agree on
     * the names.
     */
    public static final String ATT_ID = "id";
    public static final String ATT_TITLE = "title";
    public static final String ATT_TIP_MASTER = "tipmaster";
    public static final String ATT_TIP_SLAVE = "tipslave";
    public static final String ATT_MARKED = "marked";
    public static final String ATT_TYPE = "type";

    private String mID;
    protected String mTipMaster;
    protected String mTipSlave;
    protected String mTitle;
    private ItemType mType;
    
    /**
     * The adapters put NOTSURED_MODE on a freshly built holder to mean the row has shown nothing
     * yet. TWOROW_MODE is the only value for which applyView makes the slave tip, image and icon
     * visible.
     */
    public enum ItemType {
        NOTSURED_MODE,
        COLLECTION_MODE,
        FILE_MODE,
        TRANSFERRING_MODE,
        TWOROW_MODE
    }
    
    @Override
    public String toString() {
        return mTitle;
    }
        
    // Constructor
    public Item(ItemType type, String id, String title, String tipMaster, String tipSlave) {
        // Every item starts unmarked, whichever constructor is used.
        mID = id;
        mMarked = false;
        mType = type;
        mTitle = title;
        mTipMaster = tipMaster;
        mTipSlave = tipSlave;
    }
    
    public Item(ItemType type, String id) {
        // Missing strings become "" rather than null, so applyView sets empty text and hides the
        // master tip.
        this(type, id, "", "", "");
    }

    public Item(ItemType type, String id, String title) {
        this(type, id, title, "", "");
    }

    public Item(ItemType type, String id, String title, String tipMaster) {
        this(type, id, title, tipMaster, "");
    }
    
    public void setIconId(int pIconId) {
        mIconId = pIconId;
    }
    
    public int getIconId() {
        return mIconId;
    }
    
    public boolean isMarked() {
        return mMarked;
    }

    public ItemType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String pTitle) {
        mTitle = pTitle;
    }
    public String getID() {
        return mID;
    }
    public String getTipMaster() {
        return mTipMaster;
    }
    public void setMarked(boolean pMarked) {
        mMarked = pMarked;
    }
    public void setTipMaster(String pTipMaster) {
        mTipMaster = pTipMaster;
    }
    public String getTipSlave() {
        return mTipSlave;
    }
    public void setTipSlave(String pTipSlave) {
        mTipSlave = pTipSlave;
    }
    
    public static class ViewHolder{
        public ImageView image;
        public ImageView icon;
        public TextView title;
        public TextView slave;
        public TextView master;
        public ViewGroup layout;
        public ItemType type;
    }
    
    /**
     * Draws this item into a row that may have shown a different item before. Visibility is set
     * first, then the texts, then the holder's recorded type.
     */
    public void applyView (int c, ViewHolder pHolder, boolean markable) {
            
        if (ItemType.TWOROW_MODE == getType()) {
            // A row that last showed another item may have hidden them.
            pHolder.slave.setVisibility(View.VISIBLE);
            pHolder.image.setVisibility(View.VISIBLE);
            pHolder.icon.setVisibility(View.VISIBLE);
        } else if (ItemType.NOTSURED_MODE != pHolder.type &&
                ItemType.TWOROW_MODE != pHolder.type) {
            // Item is not 2-row mode, hide these.
            pHolder.slave.setVisibility(View.GONE);
            pHolder.image.setVisibility(View.GONE);
            pHolder.icon.setVisibility(View.GONE);
        }
            
        pHolder.title.setText(getTitle());
        pHolder.master.setText(getTipMaster());
        pHolder.slave.setText(getTipSlave());
            
        // Visibility follows the text just set above: a tip of "" has length 0 and is hidden,
        // while "3 files" has length 7 and is shown.
        if (pHolder.master.length() > 0) {
            pHolder.master.setVisibility(View.VISIBLE);
        } else {
            pHolder.master.setVisibility(View.GONE);
        }
            
        // Recording the type last means the checks at the top of the next call see what this row
        // currently shows.
        pHolder.type = getType();
    }
    
    public Bundle getBundle() {
        Bundle pBundle = new Bundle();
        pBundle.putString(ATT_ID, mID);
        pBundle.putString(ATT_TIP_MASTER, mTipMaster);
        pBundle.putString(ATT_TIP_SLAVE, mTipSlave);
        pBundle.putString(ATT_TITLE, mTitle);
        pBundle.putBoolean(ATT_MARKED, mMarked);
        // The enum's name is stored so that fromBundle can parse it back with valueOf. A bundle
        // without this key makes valueOf throw NullPointerException.
        pBundle.putString(ATT_TYPE, mType.name());
        return pBundle;
    }
    
    public static Item fromBundle(Bundle pBundle) {
        // The five-argument constructor always leaves the item unmarked, so the flag is restored
        // afterwards.
        Item pItem = new Item(ItemType.valueOf(pBundle.getString(ATT_TYPE)), 
                              pBundle.getString(ATT_ID), 
                              pBundle.getString(ATT_TITLE), 
                              pBundle.getString(ATT_TIP_MASTER), 
                              pBundle.getString(ATT_TIP_SLAVE));
        pItem.setMarked(pBundle.getBoolean(ATT_MARKED));
        return pItem;
    }
}
