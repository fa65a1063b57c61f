/*
 * Base for local items that carry a path and an optional SynoFile. compareTo puts collections
 * first, orders items of the same type by alphanumeric title, and otherwise follows the
 * declaration order of ItemType.
 */
package com.zalvono.DSfile.item.local

import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.AlphanumComparator
import com.zalvono.sylibx.synofile.SynoFile

abstract class ResourceItem(type: AdvancedItem.ItemType, path: String) : AdvancedItem(type, path), Comparable<ResourceItem> {

    var path = ""

    var file: SynoFile? = null

    init {
        this.path = path
    }

    /**
     * Null while no file is attached.
     */
    val uri: String?
        get() = file?.getUri()?.toString()


    override fun compareTo(other: ResourceItem): Int {
        return if (itemType === other.itemType) {
            AlphanumComparator().compare(title, other.title)
        } else if (ItemType.COLLECTION_MODE === itemType) {
            -1
        } else if (ItemType.COLLECTION_MODE === other.itemType) {
            1
        } else itemType.compareTo(other.itemType)
    }


    companion object {
        private const val serialVersionUID = 1150868096596153692L
    }
}
