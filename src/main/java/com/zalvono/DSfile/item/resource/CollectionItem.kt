/*
 * A folder-like resource item that renders itself into a list or grid view holder. applyView fills
 * the shared folder content, then the list-only master tip and WORM label, the selection marker,
 * the icon, the error-state icon, the title, and the item type in the holder's bundle. The copy
 * constructor also carries over the mount and WORM flags.
 */
package com.zalvono.DSfile.item.resource

import android.content.Context
import android.view.View
import com.zalvono.DSfile.R
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.FrescoUtil

/**
 *
 * CollectionItem contains a group of [ResourceItem], so it's like Folder in file system.
 * Use this class for moving to next folder.
 *
 */
open class CollectionItem : ResourceItem {

    /**
     * For SYNO_SHARE, means mounted or not
     */
    var isMounted: Boolean = false
    /**
     * Controls whether the WORM label is shown, and only in list view; getFromVo in
     * ResourceItemFactory sets it from the share's WORM flag.
     */
    var isWormShare : Boolean = false
    override fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean) {
        applyFolderContent(holder)
        if (holder.isListView) {
            val status = status
            // The master tip appears only when both tipMaster and status are non-empty. A null
            // status hides master and slave, while a shown master leaves the slave's visibility as
            // it was.
            if (tipMaster.isNotEmpty() && status?.isNotEmpty() == true) {
                holder.master.text = tipMaster
                holder.master.visibility = View.VISIBLE
            } else {
                holder.master.visibility = View.GONE
                holder.slave.visibility = View.GONE
            }
            holder.wormLabelText.visibility = if (isWormShare)View.VISIBLE else View.GONE
        }

        setMarker(holder, markable)

        val iconId = iconId
        if (iconId > 0) {
            holder.icon.visibility = View.VISIBLE
            FrescoUtil(holder.icon)
                    .source(iconId)
                    .draw()
        } else {
            holder.icon.visibility = View.GONE
        }

        val status = status
        // Only the exact status "broken" shows the error state icon; null or any other status
        // hides it.
        if ("broken" == status) {
            holder.iconState.visibility = View.VISIBLE
            holder.iconState.setImageResource(R.drawable.status_error)
        } else {
            holder.iconState.visibility = View.GONE
        }

        holder.title.text = title
        // Stores the enum name, for example "COLLECTION_MODE", so code reading the holder can tell
        // folders from files.
        holder.bundle.putString("ItemType", itemType.name)
    }

    /**
     * The name becomes both id and href; every folder starts with the folder icon, which the
     * factory may later swap for the recycle-bin icon.
     */
    constructor(name: String) : super(AdvancedItem.ItemType.COLLECTION_MODE, name) {
        iconId = R.drawable.icon_folder
    }

    constructor(another: CollectionItem) : super(another) {
        this.isMounted = another.isMounted
        this.isWormShare = another.isWormShare
    }

    companion object {
        private const val serialVersionUID: Long = -8973071531048957665L
    }
}
