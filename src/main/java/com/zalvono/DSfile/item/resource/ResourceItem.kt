package com.zalvono.DSfile.item.resource

import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.AlphanumComparator
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.vos.WormVo

/**
 *
 * ResourceItem is used for transplant to various resource of web dav.
 *
 */
abstract class ResourceItem : AdvancedItem, Comparable<ResourceItem> {

    var href: String = ""
        protected set

    var group: String = ""

    var user: String = ""

    var status: String? = null

    var isUSBFolder: Boolean = false

    /**
     * For SYNO_SHARE, means download permission is allow ("download=allow") or not ("download=deny")
     */
    var allowShareDownload: Boolean = true

    var wormState : WormVo.Worm.State = WormVo.Worm.State.UNKNOWN

    val isCompressFile: Boolean
        get() = Utils.isCompressedFile(id)

    constructor(type: AdvancedItem.ItemType, id: String) : super(type, id) {
        // href starts out equal to the id; only subclasses can change it later.
        href = id
    }

    constructor(another: ResourceItem) : super(another) {
        href = another.href
        lastModifiedDate = another.lastModifiedDate
        group = another.group
        user = another.user
        contentLength = another.contentLength
        status = another.status
        allowShareDownload = another.allowShareDownload
        wormState = another.wormState
        isUSBFolder = another.isUSBFolder
    }

    /**
     * Collections sort before files; items of the same type compare titles alphanumerically, so
     * "file2" comes before "file10".
     */
    override fun compareTo(other: ResourceItem): Int {
        val thisMode = itemType
        val anotherMode = other.itemType
        if (thisMode == anotherMode) {
            return AlphanumComparator().compare(title, other.title)
        } else {
            return if (thisMode === AdvancedItem.ItemType.COLLECTION_MODE) -1 else 1
        }
    }

    /**
     * Set lastModified time in milliseconds.
     *
     * @param seconds Seconds from 1970.1.1
     */
    override fun setLastModified(seconds: Long) {
        // Callers pass seconds; for example, 1700000000 is stored as 1700000000000 ms. The product
        // is a Long.
        super.setLastModified(seconds * MILLISECOND_SCALE)
    }

    companion object {
        private const val serialVersionUID: Long = 1150868096596153692L

        // The time stamp is second based, change to millisecond based.
        private const val MILLISECOND_SCALE = 1000
    }
}
