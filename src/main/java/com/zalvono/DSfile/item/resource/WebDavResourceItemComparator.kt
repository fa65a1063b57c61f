/*
 * Sorts resource items with folders kept apart from files. Folders order by time for TIME and by
 * name otherwise. Files order by time, size or name. A non-ascending order negates every result.
 */
package com.zalvono.DSfile.item.resource

import com.zalvono.DSfile.item.AdvancedItemComparator
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.data.FileSortOrder
import com.zalvono.DSfile.util.data.LocalFileSortType

class WebDavResourceItemComparator(private val mFileSortType: LocalFileSortType = LocalFileSortType.NAME,
                                   private val mSortOrder: FileSortOrder = FileSortOrder.ASC) : AdvancedItemComparator() {


    override fun compare(lhs: BaseItem, rhs: BaseItem): Int {

        // If either side is not a ResourceItem, the base comparator's ordering is used and the
        // sort order is not applied.
        if (lhs !is ResourceItem || rhs !is ResourceItem) {
            return super.compare(lhs, rhs)
        }

        val result = compareItem(lhs, rhs)

        // The negation covers the folder-versus-file result too, so in descending order files come
        // before folders.
        return if (mSortOrder != FileSortOrder.ASC) -result else result
    }

    private fun compareItem(lhs: ResourceItem, rhs: ResourceItem): Int {

        val compareResult: Int

        val lhsIsFolder = lhs is CollectionItem
        val rhsIsFolder = rhs is CollectionItem



        // A folder against a file always gives -1 for the folder before any ordering, so folders
        // lead in ascending order.
        if (lhsIsFolder != rhsIsFolder) {

            compareResult = if (lhsIsFolder) -1 else 1

        } else if (lhsIsFolder) {

            // SIZE is never applied to folders; they fall back to name comparison.
            if (LocalFileSortType.TIME == mFileSortType) {
                compareResult = compareTime(lhs, rhs)
            } else {
                //always sort folder by name even if mFileSortType == LocalFileSortType.SIZE
                compareResult = compareName(lhs, rhs)
            }

        } else {

            if (LocalFileSortType.TIME == mFileSortType) {
                compareResult = compareTime(lhs, rhs)
            } else if (LocalFileSortType.SIZE == mFileSortType) {
                compareResult = compareSize(lhs, rhs)
            } else {
                compareResult = compareName(lhs, rhs)
            }
        }

        return compareResult
    }
}
