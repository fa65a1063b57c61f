/*
 * Builds TransferItem rows from three sources: a live TransferCommand, a JSON action record and a
 * TaskListVo task. Each builder copies fields into a new item, then procContent writes the title
 * and subtitle text. Status comes either from the response code, through checkStatus, or is set
 * directly by the builder; the icon is always picked from the resulting status.
 * procIconAndStatusFromResponse is public so that TransferItem can derive both again when its code
 * changes.
 */
package com.zalvono.DSfile.item.transfer

import android.content.Context
import com.zalvono.DSfile.R
import com.zalvono.DSfile.command.Command
import com.zalvono.DSfile.command.Put
import com.zalvono.DSfile.command.TransferCommand
import com.zalvono.DSfile.command.UploadDir
import com.zalvono.DSfile.util.FileUtil
import com.zalvono.DSfile.vos.TaskListVo
import com.zalvono.DSfile.webdav.util.WebdavUtil
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object TransferItemFactory {
    const val serialVersionUID = 1289284655147296650L
    private const val ACTION = "action"
    private const val ACTION_ID = "id"
    private const val ACTION_PID = "pid"
    private const val SRC_URL = "source"
    private const val DEST_URL = "dest"
    private const val RESPONSE = "response"
    private const val SRC_STRING = "[__SRC__]"
    private const val DST_STRING = "[__DST__]"
    private const val STATUS_SUCCESS = 200
    private const val STATUS_SUCCESS_END = 300
    /**
     * The range stops before STATUS_SUCCESS_END, so a code of exactly 300 does not count as success.
     */
    private val STATUS_SUCCESS_RANGE = STATUS_SUCCESS until STATUS_SUCCESS_END
    /**
     * Command names missing from this map make getFromTransferCommand return null; PUT and
     * UPLOAD_DIR both map to UPLOAD.
     */
    private val CommandToTypeMap: HashMap<Command.CommandName, TransferItem.ActionType> by lazy {
        hashMapOf(
                Command.CommandName.GET to TransferItem.ActionType.DOWNLOAD,
                Command.CommandName.PIN to TransferItem.ActionType.PIN,
                Command.CommandName.PUT to TransferItem.ActionType.UPLOAD,
                Command.CommandName.LIST to TransferItem.ActionType.LIST,
                Command.CommandName.UPLOAD_DIR to TransferItem.ActionType.UPLOAD
        )
    }
    /**
     * Compress tasks always show half progress, whatever progress the task reports.
     */
    private const val PROGRESS_COMPRESS = 0.5F

    @JvmStatic
    fun getFromTransferCommand(c: Context, pos: Int, cmd: TransferCommand): TransferItem? {
        // The row's name is its list position, not a task id.
        val item = TransferItem(pos.toString())
        CommandToTypeMap[cmd.cmdName]?.also {
            item.actionType = it
            // The casts depend on the command name matching its subclass; a PUT that is not a Put
            // would throw ClassCastException.
            if (cmd.cmdName == Command.CommandName.PUT) {
                item.srcName = (cmd as Put).putFileName
            } else if (cmd.cmdName == Command.CommandName.UPLOAD_DIR) {
                item.srcName = (cmd as UploadDir).uploadDirName
            }
            item.cmd = cmd
            item.pid = ""
            item.src = cmd.src
            item.dst = cmd.dst
            item.responseCode = cmd.responseCode
            // contentLength is assigned before sentLength so the sentLength setter divides by the
            // right length; the next lines then compute progress again explicitly, with 0 when the
            // length is 0.
            item.contentLength = cmd.contentLength
            item.sentLength = cmd.sentLength
            // A finished command is marked, and procStatusFromResponse only checks the response
            // code of marked transfer items.
            item.isMarked = cmd.isFinished
            item.isHaveProgress = true
            item.progress = if(0L == item.contentLength) 0.0F else (item.sentLength.toFloat() / item.contentLength.toFloat())
            procContent(c, item)
            procIconAndStatusFromResponse(item)

            // For unfinished commands, this replaces the destination text from procContent: code 0
            // shows the waiting text, and any other code shows sent and total sizes such as "1 MB
            // / 4 MB".
            if (!item.isMarked) {
                item.tipMaster = when (item.responseCode) {
                    0 -> c.getString(R.string.file_transfer_waiting)
                    else -> {
                        item.getTransferringProgress(c)
                    }
                }
            }
        } ?: return null

        return item
    }

    @JvmStatic
    fun getFromJson(c: Context, jObj: JSONObject): TransferItem? {
        try {
            // A missing key or a value of the wrong type makes the JSON getters throw
            // JSONException, and the method then returns null.
            val item = TransferItem(jObj.getString(ACTION_ID))
            // The action name is upper-cased and trimmed so that a value like " copy" matches
            // ActionType.COPY.
            item.actionType = TransferItem.ActionType.valueOf(jObj.getString(ACTION).uppercase(Locale.ENGLISH).trim())
            item.pid = jObj.getString(ACTION_PID)
            item.src = jObj.getString(SRC_URL)
            item.dst = jObj.getString(DEST_URL)
            item.responseCode = jObj.getString(RESPONSE).toInt()
            // When the source directory equals the decoded destination directory, the record is
            // shown as a rename whatever action it reports; for example, /a/x.txt to /a/y.txt
            // shares /a.
            if (FileUtil.getDirPath(item.src) == WebdavUtil.decodeURL(FileUtil.getDirPath(item.dst))) {
                item.actionType = TransferItem.ActionType.RENAME
            }
            procContent(c, item)
            procIconAndStatusFromResponse(item)
            return item
        } catch (e: JSONException) {
            return null
        }
    }

    @JvmStatic
    fun getFromVo(c: Context, task: TaskListVo.Task): TransferItem {
        val item = TransferItem(task.id)
        item.actionType = task.taskType
        item.src = task.srcPath
        item.dst = task.destPath
        // Finished tasks get the error code or 200, and unfinished ones get 0. taskStatus is set
        // here directly, so only the icon step runs afterwards and checkStatus is skipped.
        if(task.isFinish){
            item.responseCode = if (task.hasError()) task.errorCode else STATUS_SUCCESS
            item.taskStatus = if(task.hasError()) TransferItem.TaskStatus.FAILED else TransferItem.TaskStatus.SUCCEED
        }else{
            item.responseCode = 0
            item.taskStatus = TransferItem.TaskStatus.PROCESSING
        }
        item.isHaveProgress = true
        item.progress = task.progress
        if(TransferItem.ActionType.COMPRESS == item.actionType){
            item.progress = PROGRESS_COMPRESS
        }
        procContent(c, item)
        procIconFromStatus(item)
        return item
    }

    fun procIconAndStatusFromResponse(tItem: TransferItem) {
        procStatusFromResponse(tItem)
        procIconFromStatus(tItem)
    }

    private fun procStatusFromResponse(tItem: TransferItem) {
        // For transfer types, an unmarked (unfinished) item is processing whatever its code. Every
        // other action type is judged from the code alone.
        when (tItem.actionType) {
            TransferItem.ActionType.LIST,
            TransferItem.ActionType.DOWNLOAD,
            TransferItem.ActionType.PIN,
            TransferItem.ActionType.UPLOAD ->
                if (tItem.isMarked) {
                    checkStatus(tItem)
                } else {
                    tItem.taskStatus = TransferItem.TaskStatus.PROCESSING
                }
            else ->
                checkStatus(tItem)
        }
    }

    /**
     * Only 0 means processing and only 200 through 299 means success. Every other code, including
     * negatives, is a failure.
     */
    private fun checkStatus(tItem: TransferItem) {
        when {
            tItem.responseCode == 0 -> {
                tItem.taskStatus = TransferItem.TaskStatus.PROCESSING
            }
            tItem.responseCode in STATUS_SUCCESS_RANGE -> {
                tItem.taskStatus = TransferItem.TaskStatus.SUCCEED
            }
            else -> {
                tItem.taskStatus = TransferItem.TaskStatus.FAILED
            }
        }
    }

    /**
     * Both FAILED and a null status get the error icon.
     */
    private fun procIconFromStatus(tItem: TransferItem) {
        when (tItem.taskStatus) {
            TransferItem.TaskStatus.PROCESSING -> tItem.iconId = R.drawable.status2_process
            TransferItem.TaskStatus.SUCCEED -> tItem.iconId = R.drawable.status2_done
            else -> tItem.iconId = R.drawable.status2_error
        }
    }

    /**
     * The title defaults to the raw source path, and the subtitle to empty text for UNDEFINED.
     * Most types fill a "from" template with the last name of the source and a "to" template with
     * the URL-decoded destination.
     */
    private fun procContent(c: Context, item: TransferItem) {
        val aryName = FileUtil.getLastName(item.src)
        var title = item.src
        val tipMaster = when (item.actionType) {
            TransferItem.ActionType.RENAME -> {
                title = c.getString(R.string.rename_detail_from).replace(SRC_STRING, aryName)
                c.getString(R.string.rename_detail_to).replace(DST_STRING, WebdavUtil.decodeURL(item.dst))
            }
            TransferItem.ActionType.MOVE -> {
                title = c.getString(R.string.move_detail_from).replace(SRC_STRING, aryName)
                c.getString(R.string.copy_detail_to).replace(DST_STRING, WebdavUtil.decodeURL(item.dst))
            }
            TransferItem.ActionType.COPY -> {
                title = c.getString(R.string.copy_detail_from).replace(SRC_STRING, aryName)
                c.getString(R.string.copy_detail_to).replace(DST_STRING, WebdavUtil.decodeURL(item.dst))
            }
            TransferItem.ActionType.DOWNLOAD -> {
                title = c.getString(R.string.download_detail_from).replace(SRC_STRING, aryName)
                c.getString(R.string.copy_detail_to).replace(DST_STRING, WebdavUtil.decodeURL(item.dst))
            }
            TransferItem.ActionType.LIST -> {
                title = c.getString(R.string.download_detail_from).replace(SRC_STRING, aryName)
                c.getString(R.string.copy_detail_to).replace(DST_STRING, WebdavUtil.decodeURL(item.dst))
            }
            TransferItem.ActionType.PIN -> {
                title = c.getString(R.string.download_detail_from).replace(SRC_STRING, aryName)
                // PIN ignores dst and always names the fixed /PinFiles folder.
                c.getString(R.string.copy_detail_to).replace(DST_STRING, "/PinFiles")
            }
            TransferItem.ActionType.UPLOAD -> {
                // Upload titles use the full local source path, not just its last name.
                title = c.getString(R.string.upload_detail_from).replace(SRC_STRING, item.src)
                c.getString(R.string.copy_detail_to).replace(DST_STRING, WebdavUtil.decodeURL(item.dst))
            }
            TransferItem.ActionType.DELETE -> {
                title = c.getString(R.string.delete) + " " + aryName
                // Delete has no destination, so the subtitle shows the source path instead.
                c.getString(R.string.from) + " " + item.src
            }
            TransferItem.ActionType.COMPRESS -> {
                title = c.getString(R.string.archive_compress) + " " + aryName
                // Compress and extract insert dst as it is, without URL decoding.
                c.getString(R.string.copy_detail_to).replace(DST_STRING, item.dst)
            }
            TransferItem.ActionType.EXTRACT -> {
                title = c.getString(R.string.archive_extract) + " " + aryName
                c.getString(R.string.copy_detail_to).replace(DST_STRING, item.dst)
            }
            else -> {
                ""
            }
        }
        item.title = title
        item.tipMaster = tipMaster
    }
}
