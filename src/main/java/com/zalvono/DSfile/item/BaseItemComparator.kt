package com.zalvono.DSfile.item

open class BaseItemComparator : Comparator<BaseItem> {

    /*
     * Compares the items' labels, ignoring case. Subclasses may provide other orderings.
     */
    override fun compare(lhs: BaseItem, rhs: BaseItem): Int {
        // Labels that differ only in case compare as 0.
        return lhs.toString().compareTo(rhs.toString(), ignoreCase = true)
    }
}
