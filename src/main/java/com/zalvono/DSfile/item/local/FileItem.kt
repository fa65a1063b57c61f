/*
 * Represents a plain file row. The icon id is picked from the file name at construction. applyView
 * fills the file content and sets the marker, then shows either a Glide-loaded picture preview or
 * the static type icon drawn through FrescoUtil.
 */
package com.zalvono.DSfile.item.local

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.DSfile.util.Utils

open class FileItem(name: String) : ResourceItem(AdvancedItem.ItemType.FILE_MODE, name) {

    override fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean) {
        applyFileContent(holder)

        setMarker(holder, markable)

        // An iconId of zero or below hides the icon entirely, picture or not.
        if (iconId > 0) {
            holder.icon.visibility = View.VISIBLE
            val uri = uri

            // Pictures load from the file's uri. Keying the signature on lastModifiedDate makes
            // Glide treat a changed file as a new cache entry, and iconId serves as both
            // placeholder and error image.
            if (Utils.isPicture(path)) {
                val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .signature(ObjectKey(lastModifiedDate.toString()))
                        .placeholder(iconId)
                        .error(iconId)
                        .dontAnimate()

                Glide.with(context)
                        .load(uri)
                        .apply(options)
                        .into(holder.icon)
            } else {
                val fresco = FrescoUtil(holder.icon)

                fresco.source(iconId).draw()
            }
        } else {
            holder.icon.visibility = View.GONE
        }
        holder.title.text = title

        holder.bundle.putString("ItemType", itemType.name)
    }

    /**
     * Runs after the ResourceItem constructor, which has already stored the same name as path.
     */
    init {
        iconId = Utils.getIconResIdByFileName(name)
    }

    companion object {
        private const val serialVersionUID = -3938217338391654053L
    }
}
