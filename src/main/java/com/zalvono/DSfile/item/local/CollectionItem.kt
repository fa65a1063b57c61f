/*
 * Binds a folder-style item to a list or grid row. It fills the folder content and hides the two
 * secondary text lines in list view. It then sets the marker, and either draws the folder icon
 * through FrescoUtil or hides the icon area and pads the title instead.
 */
package com.zalvono.DSfile.item.local

import android.content.Context
import android.view.View
import com.zalvono.DSfile.R
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.FrescoUtil

open class CollectionItem : ResourceItem {
    /**
     * Every instance starts with the folder drawable, so applyView takes the icon branch unless
     * iconId is later set to zero or below.
     */
    constructor(name: String, type: AdvancedItem.ItemType = AdvancedItem.ItemType.COLLECTION_MODE) : super(type, name) {
        iconId = R.drawable.icon_folder
    }

    override fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean) {
        applyFolderContent(holder)

        if (holder.isListView) {
            holder.master.visibility = View.GONE

            holder.slave.visibility = View.GONE
        }

        setMarker(holder, markable, true)

        // With no icon, the title gets a start padding of 12, passed to setPaddingRelative, which
        // takes pixels.
        if (iconId > 0) {
            if (holder.isListView) {
                holder.iconArea.visibility = View.VISIBLE
            }
            holder.icon.visibility = View.VISIBLE

            val fresco = FrescoUtil(holder.icon)

            fresco.source(iconId).draw()
        } else {
            // hide the whole area
            if (holder.isListView) {
                holder.iconArea.visibility = View.GONE
            }
            // set start padding
            holder.title.setPaddingRelative(PADDING_START, 0, 0, 0)
        }

        holder.title.text = title

        // The type is stored under the key ItemType as its enum name, for example COLLECTION_MODE
        // with the default constructor.
        holder.bundle.putString("ItemType", itemType.name)
    }

    companion object {
        private const val PADDING_START = 12
        private const val serialVersionUID = -2465340068992849686L
    }
}
