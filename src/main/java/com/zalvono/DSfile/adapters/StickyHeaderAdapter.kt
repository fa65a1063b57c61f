package com.zalvono.DSfile.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * T is the holder type for header views, separate from the item holders.
 */
interface StickyHeaderAdapter<T: RecyclerView.ViewHolder> {
    /**
     * Returns the header id for the item at the given position.
     * @param position the item position
     * @return header id
     */
    fun getHeaderId(position: Int): Int

    /**
     * Creates a new header ViewHolder.
     * @param parent the header's view parent
     * @return a view holder for the created view
     */
    fun onCreateHeaderViewHolder(parent: ViewGroup): T

    /**
     * Updates the header view to reflect the header data for the given position
     * @param viewholder the header view holder
     * @param position the header's item position
     */
    fun onBindHeaderViewHolder(viewholder: T, position: Int)

    /**
     * Tells whether the item at this position is itself a header row.
     */
    fun isHeaderItem(position: Int): Boolean
}
