/*
 * Orders pinned items by a chosen sort type and direction. Pairs that are not both PinFileItem go
 * to AdvancedItemComparator. SOURCE groups by server, SIZE compares content length, and any other
 * type uses ResourceItem's natural order.
 */
package com.zalvono.DSfile.item.local

import com.zalvono.DSfile.item.AdvancedItemComparator
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.data.FileSortOrder
import com.zalvono.DSfile.util.data.PinFileSortType

class PinItemComparator(mFileSortType: PinFileSortType, mSortOrder: FileSortOrder) : AdvancedItemComparator() {
    private val mFileSortType: PinFileSortType = mFileSortType
    private val mSortOrder: FileSortOrder = mSortOrder


    override fun compare(lhs: BaseItem, rhs: BaseItem): Int {
        return if (lhs is PinFileItem && rhs is PinFileItem) {
            var subRst = compareItem(lhs, rhs)

            // Any order other than ASC negates the result. For example, sizes 10 and 20 give -1
            // ascending and 1 otherwise.
            if (mSortOrder != FileSortOrder.ASC) {
                subRst *= -1
            }

            subRst
        } else {
            super.compare(lhs, rhs)
        }
    }

    private fun compareItem(lhs: PinFileItem, rhs: PinFileItem): Int {
        val result: Int
        when {
            // Same server: ResourceItem order, with collections first and then alphanumeric
            // titles. Different servers: plain String order of the server names.
            mFileSortType === PinFileSortType.SOURCE -> result = if (lhs.server == rhs.server) {
                lhs.compareTo(rhs)
            } else {
                lhs.server.compareTo(rhs.server)
            }
            mFileSortType === PinFileSortType.SIZE -> result = lhs.contentLength.compareTo(rhs.contentLength)
            else -> result = lhs.compareTo(rhs)
        }

        return result
    }
}
