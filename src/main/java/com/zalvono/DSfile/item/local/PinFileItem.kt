/*
 * Models a file pinned from a server to local storage, with server, server path, local path, last
 * update and a sync status. newInstance builds the item and reads title and size from a SynoFile
 * on the local path. applyView draws the icon, content and marker, then shows the status as
 * coloured text in list view or as a state badge in grid view. Equality and hashing use only
 * server and server path, so pins of the same remote file collapse to one entry in sets and maps.
 */
package com.zalvono.DSfile.item.local

import android.content.Context
import android.graphics.Color
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.zalvono.DSfile.R
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.DSfile.util.Utils
import com.zalvono.sylibx.synofile.SynoFile
import kotlin.jvm.JvmStatic

/**
 * localPath is handed to FileItem as the name, so the type icon and path both come from the local
 * path.
 */
class PinFileItem constructor(localPath: String) : FileItem(localPath) {
    var server = ""

    var serverPath = ""

    var localPath = localPath

    var lastUpdate: Long = 0

    /**
     * New items start as NEED_SYNC until a caller assigns another status.
     */
    var pinStatus = PinStatus.NEED_SYNC

    /**
     * id values match the *_ID constants in the companion; titleId is what setStatus shows.
     */
    enum class PinStatus constructor(val id: Int, val titleId: Int, val contentId: Int) {
        NEED_SYNC(0, R.string.str_pinstatus_need_sync_title, R.string.str_pinstatus_need_sync_content),
        ALREADY_SYNC(1, R.string.str_pinstatus_already_sync_title, R.string.str_pinstatus_already_sync_content),
        NOT_CONNECTED(2, R.string.str_pinstatus_not_connected_title, R.string.str_pinstatus_not_connected_content),
        SOURCE_LOST(3, R.string.str_pinstatus_source_lost_title, R.string.str_pinstatus_source_lost_content),
        NO_PERMISSION(4, R.string.str_pinstatus_no_permission_title, R.string.str_pinstatus_no_permission_content),
        SYNC_FAILED(5, R.string.str_pinstatus_sync_failed_title, R.string.str_pinstatus_sync_failed_content)
    }

    fun needSync(): Boolean {
        return pinStatus == PinStatus.NEED_SYNC
    }

    /**
     * Check if file was successfully synced before
     * @return true this file can update from server source immediately, otherwise it must wait for synchronizing
     */
    fun canUpdate(): Boolean {
        // SYNC_FAILED counts as updatable alongside ALREADY_SYNC; every other status returns
        // false.
        return if (pinStatus == PinStatus.ALREADY_SYNC) {
            true
        } else if (pinStatus == PinStatus.SYNC_FAILED) {
            true

        } else
            false
    }

    override fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean) {
        drawIcon(context, holder)

        applyFileContent(holder)

        setMarker(holder, markable)

        if (holder.isListView) {
            // setStatus runs after applyFileContent, so its text and colour are the last written
            // to master.
            setStatus(holder)
        } else {
            setStatusGrid(holder)
        }

        holder.title.text = title
        // Lets pinned titles wrap onto a second line.
        holder.title.isSingleLine = false
        holder.title.maxLines = 2

        holder.bundle.putString("ItemType", itemType.name)
    }

    /**
     * Same picture-or-type-icon split as FileItem.applyView. It also hides iconState, which
     * setStatusGrid then shows again in grid view.
     */
    private fun drawIcon(context: Context, holder: BaseItem.ViewHolder) {
        if (iconId > 0) {
            holder.icon.visibility = View.VISIBLE
            holder.iconState.visibility = View.GONE

            val path = path
            val uri = uri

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
    }

    private fun setStatus(holder: BaseItem.ViewHolder) {
        // ALREADY_SYNC falls into else: master keeps whatever text it already has and is only
        // recoloured. SOURCE_LOST uses plain gray rather than a colour resource.
        when (pinStatus) {
            PinFileItem.PinStatus.NO_PERMISSION -> {
                holder.master.setText(pinStatus.titleId)
                holder.master.setTextColor(Utils.getColor(R.color.pinstatus_no_permission))

            }
            PinFileItem.PinStatus.NOT_CONNECTED -> {
                holder.master.setText(pinStatus.titleId)
                holder.master.setTextColor(Utils.getColor(R.color.pinstatus_not_connected))
            }
            PinFileItem.PinStatus.NEED_SYNC -> {
                holder.master.setText(pinStatus.titleId)
                holder.master.setTextColor(Utils.getColor(R.color.pinstatus_need_sync))
            }
            PinFileItem.PinStatus.SOURCE_LOST -> {
                holder.master.setText(pinStatus.titleId)
                holder.master.setTextColor(Color.GRAY)
            }
            PinFileItem.PinStatus.SYNC_FAILED -> {
                holder.master.setText(pinStatus.titleId)
                holder.master.setTextColor(Utils.getColor(R.color.pinstatus_sync_failed))
            }
            else -> holder.master.setTextColor(Utils.getColor(R.color.information_content))
        }
    }

    private fun setStatusGrid(holder: BaseItem.ViewHolder) {
        holder.iconState.visibility = View.VISIBLE
        // ALREADY_SYNC is the only status without a badge; else hides iconState again.
        when (pinStatus) {
            PinFileItem.PinStatus.NO_PERMISSION -> holder.iconState.setImageResource(R.drawable.status_lock)
            PinFileItem.PinStatus.NOT_CONNECTED -> holder.iconState.setImageResource(R.drawable.status_disconnect)
            PinFileItem.PinStatus.NEED_SYNC -> holder.iconState.setImageResource(R.drawable.status_process)
            PinFileItem.PinStatus.SOURCE_LOST -> holder.iconState.setImageResource(R.drawable.status_cancel)
            PinFileItem.PinStatus.SYNC_FAILED -> holder.iconState.setImageResource(R.drawable.status_error)
            else -> holder.iconState.visibility = View.GONE
        }
    }

    /**
     * Local path, status and title are ignored. For example, two header items for the same server,
     * both with an empty serverPath, are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is PinFileItem) {
            return false
        }

        return if (server == other.server && serverPath == other.serverPath) {
            true
        } else false

    }

    override fun hashCode(): Int {
        // Combines the same two fields equals checks, so equal items always hash alike.
        return 31 * server.hashCode() + serverPath.hashCode()
    }

    companion object {
        private const val ALREADY_SYNC_ID = 1
        private const val NOT_CONNECTED_ID = 2
        private const val NEED_SYNC_ID = 0
        private const val SOURCE_LOST_ID = 3
        private const val NO_PERMISSION_ID = 4
        private const val SYNC_FAILED_ID = 5

        /**
         * A header has an empty server path and local path and lastUpdate 0, yet still goes
         * through newInstance, so a SynoFile is built from the empty path.
         */
        fun newHeaderInstance(server: String): PinFileItem {
            return newInstance(server, "", "", 0L)
        }

        @JvmStatic
        fun newInstance(server: String, serverPath: String, localPath: String, lastUpdate: Long): PinFileItem {
            val item = PinFileItem(localPath)
            item.server = server
            item.serverPath = serverPath
            item.localPath = localPath
            item.lastUpdate = lastUpdate
            // The pin's last update is handed to setLastModified as well as kept in lastUpdate.
            item.setLastModified(lastUpdate)
            item.file = SynoFile(localPath)
            // Title and size are read from the local file once here; nothing in this class
            // refreshes them.
            item.title = item.file!!.name
            item.contentLength = item.file!!.length()
            return item
        }
    }

}
