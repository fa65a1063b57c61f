/*
 * Keeps a filtered visible list beside the full item list inherited from ItemListAdapter, and
 * binds rows from it. syncShowingItems rebuilds that list and recounts markable items. It drops
 * hidable items and titles that do not contain the lowercase filter. It runs after construction,
 * filter changes, sorting and markable-mode changes. Every call that takes a position, such as
 * getView, getItem, setItemMarked and removeItem, indexes the visible list. Row binding sets menu
 * visibility and click handlers, then lets each item fill in the rest.
 */
package com.zalvono.DSfile.item;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.widget.ItemListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AdvancedItemListAdapter extends ItemListAdapter {
    /**
     * A subset of mItems in mItems order; it is stale until syncShowingItems runs after mItems
     * changes.
     */
    protected final List<AdvancedItem> mShowingItems = new ArrayList<>();
    /**
     * Stored lowercased in Locale.US; empty means no filtering.
     */
    private String mFilterString = "";
    private boolean mIsForPhotoBackup = false;

    public AdvancedItemListAdapter(Context context, List<? extends AdvancedItem> items, String filterString) {
        super(context, items, filterString);
        syncShowingItems();
    }

    public AdvancedItemListAdapter(Context context, List<? extends AdvancedItem> items, String filterString, boolean isForPhotoBackup) {
        super(context, items, filterString);
        syncShowingItems();
        // Set after the initial sync because syncShowingItems does not read it; it only affects
        // how FileItem rows are bound.
        this.mIsForPhotoBackup = isForPhotoBackup;
    }

    public AdvancedItemListAdapter(Context context, List<? extends AdvancedItem> items) {
        this(context, items, "");
    }

    public AdvancedItemListAdapter(Context context, List<? extends AdvancedItem> items, boolean isForPhotoBackup) {
        this(context, items, "");
        this.mIsForPhotoBackup = isForPhotoBackup;
    }

    public void setFilter(String filterString) {
        // Lowercasing first makes the comparison ignore case, so changing only letter case, such
        // as from "doc" to "DOC", causes no rebuild.
        final String lowerFilter = filterString.toLowerCase(Locale.US);
        if (mFilterString.compareTo(lowerFilter) != 0) {
            mFilterString = lowerFilter;
            syncShowingItems();
        }
    }

    public String getFilter() {
        return mFilterString;
    }

    public void sortList(AdvancedItemComparator comparator) {
        // Sorts the full list, then rebuilds so the visible list takes on the new order.
        Collections.sort(mItems, comparator);
        syncShowingItems();
    }

    public void syncShowingItems() {
        mShowingItems.clear();
        // Only the markable count is recomputed here; the marked count is left as it is.
        mMarkableItemSum = 0;
        boolean isInFilterMode = false;

        if (mFilterString.length() > 0) {
            isInFilterMode = true;
        }

        for (BaseItem i : mItems) {
            if (i instanceof AdvancedItem) {
                final AdvancedItem item = (AdvancedItem) i;

                if (item.isHidable()) {
                    continue;
                }

                // in filter mode only items whose title contains the filter string are shown
                if (isInFilterMode && !item.getTitle().toLowerCase(Locale.US).contains(mFilterString)) {
                    continue;
                }

                // Only visible items are counted, so a filter change also changes the markable
                // total. For example, filter "doc" against markable titles MyDocs.txt and
                // photo.jpg leaves a count of 1.
                if (item.isMarkable()) {
                    ++mMarkableItemSum;
                }

                mShowingItems.add(item);
            }
        }
    }

    /**
     * Scans the full list, not the visible one, so filtered-out items count. The first non-hidable
     * AdvancedItem returns true, and an empty list gives false.
     */
    public boolean hasNonHidableItem() {
        for (BaseItem i : mItems) {
            if (i instanceof AdvancedItem) {
                final AdvancedItem item = (AdvancedItem) i;
                if (!item.isHidable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like hasNonHidableItem, it checks every AdvancedItem in the full list, whatever the filter
     * or hidable state.
     */
    public boolean hasMarkableItem() {
        for (BaseItem i : mItems) {
            if (i instanceof AdvancedItem) {
                final AdvancedItem item = (AdvancedItem) i;
                if (item.isMarkable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<AdvancedItem> getShowingItems() {
        return mShowingItems;
    }

    @Override
    public void setMarkable(boolean isMarkable) {
        super.setMarkable(isMarkable);
        // Rebuilds so the visible list and markable count match the new mode.
        syncShowingItems();
    }

    @Override
    public void markAllItem(boolean isMarked) {
        // Only visible markable items change; items hidden by the filter keep their marks. The
        // counter is reset to the number just marked, or to 0 when unmarking; for example, 5
        // visible items of which 3 are markable give 3.
        int currentMarkedItemSum = 0;

        for (AdvancedItem item : mShowingItems) {
            if (item.isMarkable()) {
                item.setMarked(isMarked);
                if (isMarked) {
                    ++currentMarkedItemSum;
                }
            }
        }

        mMarkedItemSum = currentMarkedItemSum;
    }

    @Override
    public BaseItem[] getMarkedItems() {
        // The array holds exactly the visible marked items.
        final List<BaseItem> items = new ArrayList<>();

        for (BaseItem i : mShowingItems) {
            if (i.isMarked()) {
                items.add(i);
            }
        }

        return items.toArray(new BaseItem[0]);
    }

    @Override
    public void setItemMarked(int position, boolean isMark) {
        // Non-markable items are left as they are, but the adapter is still notified so the row
        // redraws.
        final AdvancedItem item = mShowingItems.get(position);

        if (item.isMarkable()) {
            item.setMarked(isMark);
            if (isMark) {
                ++mMarkedItemSum;
            } else {
                --mMarkedItemSum;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public BaseItem removeItem(int position) {
        // Removes by visible position, then drops the same object from the full list so both lists
        // agree. It also lowers whichever counters the item counted toward.
        final AdvancedItem item = mShowingItems.remove(position);
        mItems.remove(item);

        if (item.isMarkable()) {
            --mMarkableItemSum;
            if (item.isMarked()) {
                --mMarkedItemSum;
            }
        }

        return item;
    }

    @Override
    public void clear() {
        super.clear();
        mShowingItems.clear();
    }

    @Override
    public int getCount() {
        return mShowingItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mShowingItems.get(position);
    }

    @Override
    public int getPositionById(String itemId) {
        for (int i = 0; i < mShowingItems.size(); ++i) {
            final AdvancedItem item = mShowingItems.get(i);
            // Searches only visible items, so an item hidden by the filter or the hidable flag
            // returns -1 just like an absent one.
            if (itemId.compareTo(item.getID()) == 0) {
                return i;
            }
        }

        return -1;
    }

    //set usb folder to show menu
    public void setItemUSB() {
        // Only ResourceItems are flagged; getView then shows their menu even while the general
        // menu button is off.
        for (BaseItem item : mItems) {
            if (item instanceof ResourceItem) {
                 ResourceItem r_item= ((ResourceItem)item);
                 if (Utils.isUsbFolder(r_item.getTitle())) {
                     r_item.setIsUSBfolder(true);
                 }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are bound from the visible list, matching getCount.
        final BaseItem item = mShowingItems.get(position);
        final BaseItem.ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.resource_list_item, parent, false);
            holder = new BaseItem.ViewHolder();

            holder.layout = (LinearLayout) convertView;
            holder.title = convertView.findViewById(R.id.ItemTitle);
            holder.master = convertView.findViewById(R.id.ItemTipMaster);
            holder.slave = convertView.findViewById(R.id.ItemTipSlave);
            holder.iconArea = convertView.findViewById(R.id.ItemIconArea);
            holder.iconState = convertView.findViewById(R.id.ItemStateImage);
            holder.icon = convertView.findViewById(R.id.ItemTitleImage);
            holder.image = convertView.findViewById(R.id.ItemImage);
            holder.menu = convertView.findViewById(R.id.ItemMenu);
            holder.padding = convertView.findViewById(R.id.ItemPadding);
            holder.mode = BaseItem.LayoutMode.NOTSURED_MODE;
            holder.bundle = new Bundle();
            convertView.setTag(holder);
        } else {
            holder = (BaseItem.ViewHolder) convertView.getTag();
        }

        // operation button
        if (mIsMenuButtonVisible) {
            // Folders show the menu only when share download is allowed. Whenever the menu is
            // hidden the padding view is shown instead, so one of the two always takes the slot.
            if (item instanceof CollectionItem) {
                if (((CollectionItem) item).allowShareDownload()) {
                    holder.menu.setVisibility(View.VISIBLE);
                    holder.padding.setVisibility(View.GONE);
                } else {
                    holder.menu.setVisibility(View.GONE);
                    holder.padding.setVisibility(View.VISIBLE);
                }
            } else {
                holder.menu.setVisibility(View.VISIBLE);
                holder.padding.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind because a recycled view would otherwise
            // report the previous item.
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuOnClickListener != null) {
                        mMenuOnClickListener.onMenuClick(item);
                    }
                }
            });

        } else if ((item instanceof ResourceItem) && ((ResourceItem) item).isUSBfolder()) {
            holder.menu.setVisibility(View.VISIBLE);
            holder.padding.setVisibility(View.GONE);

            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuOnClickListener != null) {
                        mMenuOnClickListener.onMenuClick(item);
                    }
                }
            });
        } else {
            holder.menu.setVisibility(View.GONE);
            holder.padding.setVisibility(View.VISIBLE);
        }

        // selection check box in multiple mode
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setItemMarked(position, !item.isMarked());

                if (mMenuOnClickListener != null) {
                    mMenuOnClickListener.onCheckBoxClick(item, position);
                }

            }
        });

        // File items get the photo-backup flag through their own applyView overload; all other
        // items use the base one.
        if (item instanceof FileItem) {
            ((FileItem) item).applyView(context, position, holder, mMarkable, mIsForPhotoBackup);
        } else {
            item.applyView(context, position, holder, mMarkable);
        }

        return convertView;
    }

}
