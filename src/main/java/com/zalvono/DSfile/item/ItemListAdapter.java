/*
 * Feeds a list of Items to an Android list widget, where each position is the list index and each
 * row is drawn by Item.applyView. A row is inflated from item_layout once, and its child views are
 * cached in a ViewHolder kept as the view's tag. Later positions reuse the row through that tag.
 * The methods that change items edit the caller's list in place and never call
 * notifyDataSetChanged, so a refresh has to be triggered from outside.
 */
package com.zalvono.DSfile.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.DSfile.R;

import java.util.List;

public class ItemListAdapter extends BaseAdapter {
    
    /**
     * The caller's list is held by reference, so edits made here and edits made by the caller are
     * seen by both. The wildcard type allows get, remove and clear but not add.
     */
    private List<? extends Item> mItems;
    private LayoutInflater mInflater;
    /**
     * Passed to applyView on every row; the other two flags are only stored and returned.
     */
    private boolean mMarkable;
    private String mID;
    private boolean mDisplayTitle;

    public ItemListAdapter(Context pContext, List<? extends Item> pItems) {
        this(pContext, pItems, "");
    }

    public ItemListAdapter(Context pContext, List<? extends Item> pItems, String pID) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(pContext);
        
        // Objects
        mItems = pItems;
        mMarkable = false;
        mDisplayTitle = true;
        mID = pID;
    }
    
    public String getID() {
        return mID;
    }
    
    public void setMarkable(boolean pMarkable) {
        mMarkable = pMarkable;
    }
    
    public void markAllItem(boolean pMarked) {
        for (Item pItem : mItems) {
            pItem.setMarked(pMarked);
        }
    }
    
    public void setItemMarked(int pIndex, boolean pMarked) {
        Item item = mItems.get(pIndex);
        item.setMarked(pMarked);
    }
    
    /**
     * Returns the removed element. An index outside 0..getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Object removeItem(int pIndex) {
        return mItems.remove(pIndex);
    }
    
    public void clear() {
        mItems.clear();
    }
    
    public boolean isMarkable() {
        return mMarkable;
    }
    
    public boolean isDisplayTitle() {
        return mDisplayTitle;
    }
    
    public void setDisplayTitle(boolean pDisplayTitle) {
        mDisplayTitle = pDisplayTitle;
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after a removal the rows below it take new ids.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item.ViewHolder holder;
        Item item = mItems.get(position);
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.item_layout, null);

            // Creates a ViewHolder and store references to the child views.
            holder = new Item.ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.ItemTitle);
            holder.master = (TextView) view.findViewById(R.id.ItemTipMaster);
            holder.slave = (TextView) view.findViewById(R.id.ItemTipSlave);
            holder.icon = (ImageView) view.findViewById(R.id.ItemTitleImage);
            holder.image = (ImageView) view.findViewById(R.id.ItemImage);
            // NOTSURED_MODE makes applyView skip its hiding branch the first time it draws this
            // new row.
            holder.type = Item.ItemType.NOTSURED_MODE;

            view.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            view = convertView;
            // Assumes a recycled view came from this adapter and carries a ViewHolder tag.
            holder = (Item.ViewHolder) view.getTag();
        }
        
        item.applyView(position, holder, mMarkable);
        

        return view;
    }
}
