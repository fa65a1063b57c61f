/*
 * A RecyclerView adapter implements this to key, create and bind headers by position and to tell
 * header positions apart.
 */
package com.zalvono.DSfile.item;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder>  {

    int getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewholder, int position);

    boolean isHeaderItem(int position);
}
