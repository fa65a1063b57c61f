/*
 * Sorts local resource items by time, size or name in either direction. It keeps collections apart
 * from files and hands pairs that are not both ResourceItem to AdvancedItemComparator.
 */
package com.zalvono.DSfile.item.local

import com.zalvono.DSfile.item.AdvancedItemComparator
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.data.FileSortOrder
import com.zalvono.DSfile.util.data.LocalFileSortType

class ResourceItemComparator(mFileSortType: LocalFileSortType, mSortOrder: FileSortOrder) : AdvancedItemComparator() {
    private val mFileSortType: LocalFileSortType = mFileSortType
    private val mSortOrder: FileSortOrder = mSortOrder

    override fun compare(lhs: BaseItem, rhs: BaseItem): Int {
        return if (lhs is ResourceItem && rhs is ResourceItem) {
            val subRst = compareItem(lhs, rhs)

            // The negation also flips the folder-first rule below, so in descending order
            // collections sort after files.
            if (mSortOrder != FileSortOrder.ASC) -subRst else subRst
        } else {
            super.compare(lhs, rhs)
        }
    }

    private fun compareItem(lhs: ResourceItem, rhs: ResourceItem): Int {
        var firstItem = lhs
        var secondItem = rhs

        val isLCollection = firstItem is CollectionItem
        val isRCollection = rhs is CollectionItem

        // A collection and a non-collection are ordered by kind alone, before any sort type is
        // consulted.
        if (isLCollection != isRCollection) {
            return if (isLCollection) -1 else 1
        }

        // Collections honour only TIME; SIZE falls through to name order, so two folders sorted by
        // size compare by name.
        if (isLCollection) {
            if (LocalFileSortType.TIME == mFileSortType) {
                return compareTime(firstItem, secondItem)
            }

        } else {
            if (LocalFileSortType.TIME == mFileSortType) {
                return compareTime(firstItem, secondItem)
            }

            if (LocalFileSortType.SIZE == mFileSortType) {
                return compareSize(firstItem, secondItem)
            }
        }

        return compareName(firstItem, secondItem)
    }
}
