package com.zalvono.DSfile.models

import android.content.Context
import android.os.AsyncTask
import com.google.gson.JsonIOException
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.BackgroundTaskService
import com.zalvono.DSfile.FileStationWebApiException
import com.zalvono.DSfile.WebApiErrorCode
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.command.Pin
import com.zalvono.DSfile.item.local.PinFileItem
import com.zalvono.DSfile.item.local.PinItemComparator
import com.zalvono.DSfile.item.resource.ResourceItem
import com.zalvono.DSfile.provider.DSFileDatabaseUtils
import com.zalvono.DSfile.util.FileUtil
import com.zalvono.DSfile.util.PreferenceHelper
import com.zalvono.DSfile.util.Utils
import com.zalvono.sylib.util.FileUtils
import com.zalvono.sylibx.synofile.SynoFile
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.util.Collections
import java.util.Date
import java.util.HashSet

/**
 * Model for keeping and handling pinned files.
 */
class PinFileModel {

    var doTransfer = false


    interface PinFileModelListener {
        fun onPinFileChanged()
    }

    /**
     * Static variables
     */
    companion object {
        /**
         * This local code stands for ConnectException and JsonIOException. onPostExecute maps it
         * to NOT_CONNECTED.
         */
        private const val ERROR_CODE_CONNECT_EXCEPTION = 10001

        private var mInstance: PinFileModel? = null
        @JvmStatic
        val instance: PinFileModel
            get() {
                // The instance is created on first access and reused afterwards.
                val m = mInstance ?: PinFileModel()
                mInstance = m

                return m
            }

        private class LoadFilesTask(val mContext: Context,
                                    val bCheckFiles: Boolean,
                                    model: PinFileModel) : AsyncTask<Void, Void, Boolean>() {

            /**
             * The weak reference keeps a pending task from holding the model alive. If the model
             * is gone, the task returns false without loading anything.
             */
            private val modelReference: WeakReference<PinFileModel> = WeakReference(model)

            override fun doInBackground(vararg p0: Void?): Boolean {
                val model = modelReference.get() ?: return false

                // The database is read only when the list is empty. An empty list after loading
                // returns false and skips the file check.
                if (model.mList.size <= 0) {
                    model.loadPinFiles(mContext)
                }

                if (model.mList.size == 0) {
                    return false
                }

                if (bCheckFiles) {
                    model.checkPinFiles(mContext)
                }

                return true
            }

            override fun onPostExecute(result: Boolean) {
                modelReference.get()?.sendPinFileChanged()
            }
        }

        /**
         * Get the files information from server.
         */
        private class SyncItemInfoTask(
                private val mPinFileItem: PinFileItem,
                model: PinFileModel,
                val mCompleteCallback: (success: Boolean) -> Unit) : AsyncTask<Void, Void, ResourceItem?>() {

            private val modelReference: WeakReference<PinFileModel> = WeakReference(model)
            private var mErrorCode = 0

            override fun doInBackground(vararg p0: Void?): ResourceItem? {
                return try {
                    AbsConnectionManager.getInstance().getItemInfo(mPinFileItem.serverPath)
                } catch (e: FileStationWebApiException) {
                    mErrorCode = e.errorCode
                    null
                } catch (e: ConnectException) {
                    mErrorCode = ERROR_CODE_CONNECT_EXCEPTION
                    null
                } catch (e: JsonIOException) {
                    mErrorCode = ERROR_CODE_CONNECT_EXCEPTION
                    null
                }
            }

            override fun onPostExecute(rItem: ResourceItem?) {
                // This runs on the main thread. If the model was collected, pinStatus is left
                // unchanged and no listener is notified.
                val model: PinFileModel = modelReference.get() ?: return

                // Error codes are checked before rItem. A null rItem without a recognised error
                // code is treated as SOURCE_LOST.
                if (mErrorCode == WebApiErrorCode.WEBFMERR_INSUFFICIENT_PRIVILEGE.statusCode) {
                    mPinFileItem.pinStatus = PinFileItem.PinStatus.NO_PERMISSION
                } else if (mErrorCode == WebApiErrorCode.WEBFMERR_NOT_FOUND.statusCode) {
                    mPinFileItem.pinStatus = PinFileItem.PinStatus.SOURCE_LOST
                } else if (mErrorCode == ERROR_CODE_CONNECT_EXCEPTION) {
                    mPinFileItem.pinStatus = PinFileItem.PinStatus.NOT_CONNECTED
                } else if (rItem != null) {
                    handleItem(rItem)
                } else {
                    mPinFileItem.pinStatus = PinFileItem.PinStatus.SOURCE_LOST
                }

                model.sendPinFileChanged()
            }

            private fun handleItem(item: ResourceItem) {
                var success = false
                // Date.compareTo returns -1 only when the pinned copy is strictly older than the
                // server item. Equal dates count as ALREADY_SYNC, so no download is queued.
                if (mPinFileItem.lastModifiedDate.compareTo(item.lastModifiedDate) == -1) {
                    mPinFileItem.pinStatus = PinFileItem.PinStatus.NEED_SYNC

                    val folderPath: String = FileUtil.getPinFolder()
                    val hashStr: String = mPinFileItem.server + mPinFileItem.serverPath
                    // The folder is named by the Int hashCode of server + serverPath, for example
                    // the hash of "nas/a.txt" for server "nas" and path "/a.txt". The hash can be
                    // negative, so the name can start with '-'.
                    val hashPath: String = folderPath + File.separator + hashStr.hashCode()
                    val hashFolder: SynoFile = SynoFile(hashPath)
                    if (!hashFolder.exists()) {
                        hashFolder.mkdir()
                    }
                    // Any leftover file with the ".sydownload" suffix next to the local path is
                    // removed before the transfer is queued.
                    File(mPinFileItem.localPath + ".sydownload").delete()

                    val pinCommand = Pin(
                            mPinFileItem.serverPath,
                            mPinFileItem.localPath,
                            item.contentLength,
                            mPinFileItem.server,
                            item.lastModifiedDate.time)
                    // With no BackgroundTaskService instance, nothing is queued and the callback
                    // receives false. An IOException from exec also ends as false.
                    BackgroundTaskService.getInstance()?.let {
                        it.addCommand(pinCommand)
                        try {
                            it.exec()
                            success = true
                        } catch (ignore: IOException) {
                        }
                    }
                } else {
                    mPinFileItem.pinStatus = PinFileItem.PinStatus.ALREADY_SYNC
                }

                mCompleteCallback(success)
            }
        }
    }

    /**
     * Variables
     */
    private val mList: MutableList<PinFileItem> = ArrayList()
    private val listenerSet = HashSet<PinFileModelListener>()


    /**
     * Getter and setter
     */
    val list: List<PinFileItem>
        get() {
            synchronized(mList) {
                return mList
            }
        }


    /**
     * Public methods
     */

    /**
     * Add listener for data changed.
     *
     * @param listener  The listener that listen the event.
     */
    fun addListener(listener: PinFileModelListener) {
        synchronized(listenerSet) {
            listenerSet.add(listener)
        }
    }

    /**
     * Remove the listener.
     *
     * @param listener  Listener that want to remove.
     */
    fun removeListener(listener: PinFileModelListener) {
        synchronized(listenerSet) {
            listenerSet.remove(listener)
        }
    }

    fun listenerCount(): Int {
        return listenerSet.size
    }

    /**
     * Sort items by setting values.
     */
    fun sort() {
        if (mList.size > 0) {
            // The sort type and order are read from preferences on every call, so a changed
            // setting applies on the next sort.
            val sortType = PreferenceHelper.pinSortType
            val sortOrder = PreferenceHelper.pinSortOrder

            Collections.sort(mList, PinItemComparator(sortType, sortOrder))
        }
    }

    /**
     * Load Pin file from database.
     *
     * @param context Context
     */
    fun loadPinFiles(context: Context) {
        synchronized(mList) {
            // The list is cleared before reading. A database exception is swallowed and leaves the
            // list empty.
            mList.clear()

            try {
                val list = DSFileDatabaseUtils.getPinFileList(context)
                mList.addAll(list)
            } catch (e: Exception) {
            }

            sort()
        }
    }

    /**
     * Add or replace pin.
     *
     * @param item  File item that want to pin.
     */
    fun addPinFile(item: PinFileItem) {
        synchronized(mList) {
            // A matching entry is updated in place, so references to it held elsewhere stay valid.
            // Otherwise the new item is appended, and then the list is re-sorted and listeners are
            // notified.
            val pinItem = itemInList(item)
            if (pinItem != null) {
                pinItem.lastUpdate = item.lastUpdate
                pinItem.pinStatus = item.pinStatus
                pinItem.setLastModified(item.lastUpdate)
                // The length comes from the file at the new item's localPath. A missing file gives
                // 0.
                pinItem.contentLength = File(item.localPath).length()
            } else {
                mList.add(item)
            }

            sort()
            sendPinFileChanged()
        }
    }

    /**
     * Remove the target file.
     *
     * @param mContext  Context
     * @param item      Target item.
     */
    fun removePinFile(mContext: Context, item: PinFileItem) {
        // The local file goes first, then the database row, then the list entry. If no entry
        // matches, remove(null) leaves the list unchanged.
        deletePinFile(item)
        DSFileDatabaseUtils.deletePinFile(mContext, item.server, item.serverPath)
        synchronized(mList) {
            mList.remove(itemInList(item))
        }
    }

    /**
     * Delete target pin file in local machine.
     *
     * @param item  Target item.
     */
    private fun deletePinFile(item: PinFileItem) {
        val file = SynoFile(item.localPath)
        val hashFolder = file.parentSynoFile
        FileUtil.deleteFileRecursively(file)
        // The hash folder is deleted only once it holds no other files.
        if (hashFolder != null && hashFolder.listFiles().size == 0) {
            FileUtils.deleteFile(App.getContext(), hashFolder)
        }
    }

    /**
     * Check if there is both same server and path's item in pinned list.
     *
     * @param item  Target item.
     * @return PinFileItem      There is in pinned list.
     *      Null                No such item in pinned list.
     */
    private fun itemInList(item: PinFileItem): PinFileItem? {
        return mList.firstOrNull { it == item }
    }


    /**
     * Check if file needs to update.
     *
     * @param server        The address of the server.
     * @param serverPath    File server path.
     * @param date          The date of the file that will use to match.
     *
     * @return  True            No matched item is at least as new as the date.
     *          False           There are matched items.
     */
    fun needUpdate(server: String, serverPath: String, date: Date): Boolean {
        // This returns true when no entry for the same server and path is dated on or after date.
        // For example, an entry pinned at 10:00 checked against 11:00 needs an update.
        val items = synchronized(mList) { ArrayList(mList) }.filter {
            it.server == server &&
                    it.serverPath == serverPath &&
                    it.lastModifiedDate >= date
        }

        return items.isEmpty()
    }

    /**
     * Make data model back to default empty status.
     */
    fun clearModel() {
        synchronized(mList) {
            mList.clear()
        }
    }

    /**
     * Load all pinned files from pin table.
     *
     * @param context       Context
     * @param checkFiles    Need to check files or not.
     */
    fun startLoadFiles(context: Context, checkFiles: Boolean) {
        LoadFilesTask(context, checkFiles, this).execute()
    }

    /**
     * Check all pinned files status by comparing information on server and local machine.
     *
     * @param context Context
     */
    fun checkPinFiles(context: Context) {
        val connectionManager = AbsConnectionManager.getInstance()
        val items: List<PinFileItem> = synchronized(mList) { ArrayList(mList) }
        // Without a login or network, every item is marked NOT_CONNECTED and no server request is
        // made.
        if (!connectionManager.isLogin || !Utils.isConnected(context)) {
            for (item in items) {
                item.pinStatus = PinFileItem.PinStatus.NOT_CONNECTED
            }

            return
        }

        for (item in items) {
            // Items pinned from a server other than the connected one are marked NOT_CONNECTED.
            if (!Utils.isConnectedSameServer(item)) {
                item.pinStatus = PinFileItem.PinStatus.NOT_CONNECTED
            }
        }

        // Each filtered item starts its own SyncItemInfoTask, and each task notifies listeners
        // when it finishes.
        val fileNeedSync = items.filter { it.needSync() }
        for (item in fileNeedSync) {
            syncItem(item)
        }
    }

    /**
     * Sync information from server.
     *
     * @param item              Target pin item.
     * @param completeCallback  Complete callback. Called after check item info is complete.
     */
    @JvmOverloads
    fun syncItem(item: PinFileItem, completeCallback: (success: Boolean) -> Unit = {}) {
        SyncItemInfoTask(item, this, completeCallback).execute()
    }

    /**
     * Listeners
     */

    /**
     * Notify all listeners data model is changed.
     */
    fun sendPinFileChanged() {
        for (l in listenerSet) {
            l.onPinFileChanged()
        }
    }
}
