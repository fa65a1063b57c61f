/*
 * Works like ItemListAdapter but keeps a second, filtered list: while the adapter is markable,
 * resource items whose isHidable() is true are left out. syncShowingItems rebuilds that list at
 * construction and on every setMarkable call. getView, getItem, setItemMarked and removeItem all
 * use positions in the filtered list, not in the full one. removeItem and clear update both lists
 * so they stay aligned.
 */
package com.zalvono.DSfile.item.local;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.Item;

import java.util.ArrayList;
import java.util.List;

public class ResourceItemListAdapter extends BaseAdapter {

    private List<ResourceItem> mItems;
    /**
     * A derived view of mItems. Changes made to mItems from outside this class show up only after
     * the next setMarkable call.
     */
    private List<ResourceItem> mShowingItems = new ArrayList<ResourceItem>();
    private LayoutInflater mInflater;
    private boolean mMarkable;
    private String mID;
    private boolean mDisplayTitle;

    public ResourceItemListAdapter(Context pContext, List<ResourceItem> pItems) {
        this(pContext, pItems, "");
    }

    public ResourceItemListAdapter(Context pContext, List<ResourceItem> pItems, String pID) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(pContext);

        // Objects
        mItems = pItems;
        mMarkable = false;
        mDisplayTitle = true;
        mID = pID;
        syncShowingItems();
    }

    /**
     * For items A (hidable), B and C (hidable): when markable, the showing list is [B]; when not
     * markable, it is [A, B, C] in the original order.
     */
    private void syncShowingItems() {
        mShowingItems.clear();
        for (ResourceItem item : mItems) {
            if (mMarkable && item.isHidable()) {
                continue;
            }
            mShowingItems.add(item);
        }
    }

    /**
     * Scans the full list whatever the filter. It returns true as soon as one item is not hidable,
     * and an empty list gives false.
     */
    public boolean hasNonHidableItem() {
        for (ResourceItem pItem : mItems) {
            if (!pItem.isHidable()) {
                return true;
            }
        }
        return false;
    }

    public String getID() {
        return mID;
    }

    public void setMarkable(boolean pMarkable) {
        mMarkable = pMarkable;
        syncShowingItems();
    }

    /**
     * Only rows now showing are changed, and of those only the ones whose isMarkable is true.
     * Filtered-out items keep their flag.
     */
    public void markAllItem(boolean pMarked) {
        for (ResourceItem item : mShowingItems) {
            if (item.isMarkable()) {
                item.setMarked(pMarked);
            }
        }
    }

    /**
     * The index counts within the showing list. With [B] showing, index 0 is B, even though B sits
     * at index 1 of mItems.
     */
    public void setItemMarked(int pIndex, boolean pMarked) {
        ResourceItem item = mShowingItems.get(pIndex);
        item.setMarked(pMarked);
    }

    public Object removeItem(int pIndex) {
        // The item is removed by position here, then by equals from the full list, where the first
        // equal element goes.
        ResourceItem item = mShowingItems.remove(pIndex);
        mItems.remove(item);
        return item;
    }

    public void clear() {
        // Both lists are cleared together so getCount and the full list cannot disagree.
        mItems.clear();
        mShowingItems.clear();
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
        return mShowingItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes whenever setMarkable changes
        // the filter.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mShowingItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item.ViewHolder holder;
        ResourceItem item = mShowingItems.get(position);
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
            // As in ItemListAdapter, a new row starts as NOTSURED_MODE so the first applyView call
            // on it hides nothing.
            holder.type = Item.ItemType.NOTSURED_MODE;

            view.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            view = convertView;
            holder = (Item.ViewHolder) view.getTag();
        }

        item.applyView(position, holder, mMarkable);

        return view;
    }

}
