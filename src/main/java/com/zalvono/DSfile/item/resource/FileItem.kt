/*
 * A file resource item that renders into a view holder. Its icon is picked from the file name at
 * construction. When that id is positive, a thumbnail or icon is loaded; otherwise the icon view
 * is hidden.
 */
package com.zalvono.DSfile.item.resource

import android.content.Context
import android.view.View
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.Utils

class FileItem : ResourceItem {
    override fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean) {
        // The standard rendering path always uses the non-photo-backup thumbnail mode.
        applyView(context, holder, markable, false)
    }

    fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean, isForPhotoBackup: Boolean) {
        applyFileContent(holder)
        setMarker(holder, markable)

        val iconId = iconId
        // An icon id of zero or less skips the thumbnail load entirely and hides the icon view.
        if (iconId > 0) {
            holder.icon.visibility = View.VISIBLE
            Utils.loadThumbnailOrIcon(context, this, holder.icon, isForPhotoBackup);
        } else {
            holder.icon.visibility = View.GONE
        }

        holder.title.text = title
        holder.bundle.putString("ItemType", itemType.name)
    }

    constructor(name: String) : super(AdvancedItem.ItemType.FILE_MODE, name) {
        iconId = Utils.getIconResIdByFileName(name)
    }

    constructor(another: FileItem) : super(another)

    companion object {
        private const val serialVersionUID: Long = -3938217338391654053L
    }
}
