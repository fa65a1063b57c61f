/*
 * Base list adapter for BaseItem rows that tracks marking. It counts how many items can be marked
 * and how many are marked, and keeps both counters in step as items are marked, removed, cleared
 * or replaced. Subclasses supply the row views and use the menu listener, visibility flags and
 * busy flag. None of these methods calls notifyDataSetChanged(), so callers refresh the list
 * themselves.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.zalvono.DSfile.item.BaseItem;

import java.util.List;

public abstract class ItemListAdapter extends BaseAdapter {

    protected LayoutInflater mInflater;
    protected boolean mIsMenuButtonVisible = false;
    protected MenuClickListener mMenuOnClickListener;
    protected List<? extends BaseItem> mItems;
    protected Context context;

    /**
     * Counts kept by the methods below: marked items among the markable ones, and markable items;
     * getMarkedItems() sizes its array from the first.
     */
    protected int mMarkedItemSum = 0;
    protected int mMarkableItemSum = 0;

    protected boolean mMarkable;
    private boolean mDisplayTitle;
    private String mID;
    protected boolean isBusy;

    public interface MenuClickListener {
        void onMenuClick(final BaseItem item);
        void onCheckBoxClick(final BaseItem item, int position);
    }

    public ItemListAdapter(Context context, List<? extends BaseItem> items, String id) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mMarkable = false;
        mDisplayTitle = true;
        mID = id;
        this.context = context;

        // Counted here, and again by setItemList() when the list is swapped.
        for (BaseItem item : items) {
            if (item.getCanMark()) {
                mMarkableItemSum++;
            }
        }
    }

    public ItemListAdapter(Context context, List<? extends BaseItem> items) {
        this(context, items, "");
    }

    public String getID() {
        return mID;
    }

    public void setMarkable(boolean markable) {
        mMarkable = markable;
    }

    /**
     * Only markable items change; the marked count becomes the markable count or zero.
     */
    public void markAllItem(boolean isMarked) {
        int markedCount = 0;
        for (BaseItem item : mItems) {
            if (item.getCanMark()) {
                item.setMarked(isMarked);
                if (isMarked) {
                    markedCount++;
                }
            }
        }
        mMarkedItemSum = markedCount;
    }

    /**
     * The count moves by one per call according to isMarked, without reading the item's earlier
     * state; items that cannot be marked are left alone.
     */
    public void setItemMarked(int position ,boolean isMarked) {
        BaseItem item = mItems.get(position);
        if (item.getCanMark()) {
            item.setMarked(isMarked);
            if (isMarked) {
                mMarkedItemSum++;
            } else {
                mMarkedItemSum--;
            }
        }
    }

    public int getMarkableItemCount() {
        return mMarkableItemSum;
    }

    public int getMarkedItemCount() {
        return mMarkedItemSum;
    }

    public BaseItem[] getMarkedItems() {
        // The array length comes from mMarkedItemSum, so it depends on that count matching the
        // items whose isMarked() is true.
        BaseItem[] items = new  BaseItem[mMarkedItemSum];

        int index = 0;
        for (BaseItem item : mItems) {
            if (item.isMarked()) {
                items[index] = item;
                index++;
            }
        }
        return items;
    }

    public List<? extends BaseItem> getItems() {
        return mItems;
    }

    public void setMenuButtonVisibility(boolean isVisible) {
        mIsMenuButtonVisible = isVisible;
    }

    public void setMenuOnClickClickListener(MenuClickListener listener) {
        mMenuOnClickListener = listener;
    }

    /**
     * An empty list returns null; otherwise the removed item's flags adjust both counters.
     */
    public BaseItem removeItem(int index) {
        if (mItems.size() == 0) {
            return null;
        }

        BaseItem item = mItems.remove(index);

        if (item.getCanMark()) {
            mMarkableItemSum--;
            if (item.isMarked()) {
                mMarkedItemSum--;
            }
        }

        return item;
    }

    public void clear() {
        mItems.clear();
        mMarkableItemSum = 0;
        mMarkedItemSum = 0;
    }

    public boolean isMarkable() {
        return mMarkable;
    }

    public boolean isDisplayTitle() {
        return mDisplayTitle;
    }

    public void setDisplayTitle(boolean display) {
        mDisplayTitle = display;
    }

    public void setIsBusy(boolean bool) {
        this.isBusy = bool;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Recounts both totals from scratch, including items that arrive already marked.
     */
    public void setItemList(List<? extends BaseItem> items) {
        mItems = items;
        mMarkableItemSum = 0;
        mMarkedItemSum = 0;
        for (BaseItem item : items) {
            if (item.getCanMark()) {
                mMarkableItemSum++;
                if (item.isMarked()) {
                    mMarkedItemSum++;
                }
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Returns the first item whose id equals the given one, or -1; id must not be null.
     */
    public int getPositionById(String id) {
        int i = 0;
        int pos = -1;
        while(i < mItems.size()) {
            String tmp = mItems.get(i).getId();
            if (id.compareTo(tmp) == 0) {
                pos = i;
                break;
            }
            i++;
        }
        return pos;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }
}
