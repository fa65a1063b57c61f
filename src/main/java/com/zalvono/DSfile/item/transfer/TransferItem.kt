/*
 * Holds the state of one transfer or server task row (action type, source and destination,
 * response code, byte counts and progress), binds it into a list ViewHolder and orders rows so
 * that those partway through a transfer come first. TransferItemFactory fills these fields and
 * derives taskStatus and iconId from responseCode. setResponseCodeWithStatus is the way to change
 * the code so that status and icon stay in step.
 */
package com.zalvono.DSfile.item.transfer

import android.content.Context
import android.view.View
import com.zalvono.DSfile.R
import com.zalvono.DSfile.command.TransferCommand
import com.zalvono.DSfile.item.AdvancedItem
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.sylib.util.FileUtils

class TransferItem(name: String) : AdvancedItem(AdvancedItem.ItemType.TRANSFERRING_MODE, name), Comparable<TransferItem> {

    enum class ActionType {
        UNDEFINED,
        RENAME,
        MOVE,
        COPY,
        DOWNLOAD,
        PIN,
        UPLOAD,
        LIST,
        DELETE,
        COMPRESS,
        EXTRACT
    }

    enum class TaskStatus {
        PROCESSING,
        SUCCEED,
        FAILED,
    }

    var cmd: TransferCommand? = null
    var taskStatus: TaskStatus? = null
    var actionType = ActionType.UNDEFINED
    var dst: String = ""
    var src: String = ""
    var srcName: String = ""
    var responseCode = 0
    var pid: String = ""
    var sentLength = 0L
        set(sent) {
            if (0L != this.contentLength)
                this.progress = sent.toFloat() / this.contentLength.toFloat()
            field = sent
        }
    val isDstInRemote: Boolean
        get() = actionType == ActionType.UPLOAD
    var isHaveProgress = false
    var progress = 0f

    /**
     * True only when some bytes have been sent but not all of them; sentLength 0, or sentLength
     * equal to contentLength, gives false.
     */
    private val isTransferring: Boolean
        get() = (0 < sentLength && contentLength != sentLength)

    init {
        iconId = R.drawable.icon_folder
    }

    /**
     * Setting responseCode directly would leave taskStatus and iconId stale; this call makes the
     * factory derive both again from the new code.
     */
    fun setResponseCodeWithStatus(responseCode: Int){
        this.responseCode = responseCode
        TransferItemFactory.procIconAndStatusFromResponse(this)
    }

    fun reloadCmd() {
        cmd?.reload()
    }

    /**
     * Only failed DOWNLOAD, UPLOAD, LIST and PIN rows count as reloadable; other action types, and
     * rows that are processing or succeeded, return false.
     */
    fun canReload(): Boolean {
        return TaskStatus.FAILED == taskStatus &&
               (ActionType.DOWNLOAD == actionType || ActionType.UPLOAD == actionType || ActionType.LIST == actionType || ActionType.PIN == actionType)
    }

    override fun applyView(context: Context, holder: BaseItem.ViewHolder, markable: Boolean) {
        val res = this.iconId

        // Visibility is reset only when the holder was last bound in another mode; holder.mode is
        // stored at the end so that the next bind in the same mode skips this step.
        if (this.mode != holder.mode) {
            holder.master.visibility = View.VISIBLE
            holder.slave.visibility = View.GONE
            holder.image.visibility = View.VISIBLE
        }

        if (res > 0) {
            holder.icon.visibility = View.VISIBLE
            FrescoUtil(holder.icon).source(res).draw()
        } else {
            holder.icon.visibility = View.GONE
        }

        holder.title.text = title
        holder.master.text = tipMaster
        holder.master.also {
            if (tipMaster.isNotEmpty()) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        holder.mode = mode
    }

    fun getTransferringProgress(context: Context): String {
        val progressText = FileUtils.byteCountToDisplaySize(sentLength, AdvancedItem.MAX_CHARS) +
                " / " +
                FileUtils.byteCountToDisplaySize(contentLength, AdvancedItem.MAX_CHARS)

        return context.getString(R.string.file_transfer_process).replace("[__PROGRESS__]", progressText)
    }

    override fun compareTo(other: TransferItem): Int {
        // Rows partway through a transfer sort first; ties fall back to ascending response code,
        // so a waiting 0 comes before 200 and 200 comes before 404.
        if (isTransferring != other.isTransferring) {
            return if (isTransferring)
                -1
            else
                1
        }

        return responseCode - other.responseCode
    }
}
