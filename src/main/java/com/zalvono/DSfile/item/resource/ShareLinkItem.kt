/*
 * A share-link list item built from a ShareLink by shareLinkFactory. It stores the link's path in
 * tipMaster and its expiry string in tipSlave. isPermanent reads that expiry value back, and the
 * folder, recycle-bin or file-name icon is chosen from the link.
 */
package com.zalvono.DSfile.item.resource

import com.zalvono.DSfile.R
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.vos.ShareLink
import kotlin.jvm.JvmStatic

/**
 * Item that represents a share link
 */

class ShareLinkItem constructor(id: String)
    : BaseItem(BaseItem.LayoutMode.NOT_SURE_MODE, id) {

    var dateAvailable: String? = null


    var isHasPassword: Boolean = false


    var status: String? = null


    var url: String? = null

    var path: String
        get() = tipMaster
        set(path) {
            this.tipMaster = path
        }

    /**
     * Setting null stores an empty string, so isPermanent later treats it as permanent.
     */
    var dateExpired: String?
        get() = tipSlave
        set(date) {
            this.tipSlave = date ?: ""
        }

    /**
     * Null, "" or a value of zero or below, such as "0" or "-1", counts as permanent. Text that is
     * not an integer, such as "abc" or a number beyond Int range, returns false.
     */
    fun isPermanent(): Boolean {
        return try {
            val dateString = dateExpired
            dateString == null || dateString.isEmpty() || Integer.parseInt(dateString) <= 0
        } catch (pE: NumberFormatException) {
            false
        }
    }

    companion object {

        /**
         * Create item from share link.
         */
        @JvmStatic
        fun shareLinkFactory(link: ShareLink): ShareLinkItem {
            val item = ShareLinkItem(link.id)

            item.apply {
                dateAvailable = link.dateAvailable
                isHasPassword = link.isHasPassword
                title = link.name
                status = link.status
                url = link.url
                path = link.path
            }

            // A folder named exactly "#recycle" gets the recycle-bin icon, and other folders get
            // the folder icon. Files get an icon based on their name.
            if (link.isFolder) {
                if ("#recycle" == link.name) {
                    item.iconId = R.drawable.icon_recycle_bin
                } else {
                    item.iconId = R.drawable.icon_folder
                }
            } else {
                item.iconId =  Utils.getIconResIdByFileName(link.name)
            }

            item.dateExpired = link.dateExpired

            return item
        }
    }
}
