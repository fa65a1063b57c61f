/*
 * Gives subclasses three orderings of AdvancedItem: by name through AdvancedItem.compareTo, by
 * modification date, and by byte size. Ties on date or size fall back to the name ordering.
 */
package com.zalvono.DSfile.item

open class AdvancedItemComparator : BaseItemComparator() {

    protected fun compareName(lhs: AdvancedItem, rhs: AdvancedItem) : Int {
        return lhs.compareTo(rhs)
    }

    protected fun compareTime(lhs: AdvancedItem, rhs: AdvancedItem) : Int {
        val timeResult = lhs.lastModifiedDate.compareTo(rhs.lastModifiedDate)
        if (timeResult == 0) {
            return compareName(lhs, rhs)
        } else {
            return timeResult
        }
    }

    protected fun compareSize(lhs: AdvancedItem, rhs: AdvancedItem) : Int {
        val result: Int

        // Only the sign of the Long difference is used, so 5 vs 3 gives 1.
        val sizeResult = lhs.contentLength - rhs.contentLength
        if (sizeResult == 0L) {
            result = compareName(lhs, rhs)
        } else if (0L > sizeResult) {
            result = -1
        } else {
            result = 1
        }
        return result
    }

}
