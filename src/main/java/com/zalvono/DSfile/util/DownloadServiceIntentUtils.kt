/*
 * Asks the download foreground service to add, resume, delete, pause or retry downloads. Each
 * public call builds a Bundle with an "action" string and, where needed, a DownloadData parcel or
 * a download key. It then hands the Bundle to startDownloadForegroundService, which starts the
 * service and, if a ServiceConnection is given, binds to it. A task is keyed by getUniqueURL, so
 * resumeTask and deleteTask must get the same url, path and filename that addTask used.
 * setThreadPoolSize is the exception: it calls DownloadManager directly instead of going through
 * the service.
 */
package com.zalvono.DSfile.util

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData
import com.zalvono.sylibx.sydownloadmanager.services.DownloadForegroundService
import com.zalvono.sylibx.sydownloadmanager.services.DownloadManager
import com.zalvono.sylibx.synofile.SAFUtils

object DownloadServiceIntentUtils {
    private val LOG_TAG = DownloadServiceIntentUtils::class.java.simpleName
    /**
     * Separator between the source URL and the encoded file path inside a download key.
     */
    private const val UNIQUE_URL_PREF = "&filePath="

    @JvmStatic
    @JvmOverloads
    fun addTask(
        context: Context,
        filename: String,
        url: String,
        path: String,
        userInput: String,
        qcID: String,
        connection: ServiceConnection? = null,
    ) {
        // The file path becomes part of the key, so one URL saved to two places gives two separate
        // tasks.
        val uniqueURL = getUniqueURL(url, path, filename)
        val downloadData = DownloadData(filename, uniqueURL, path, userInput, qcID).apply {
            conflictAction = SAFUtils.ConflictAction.Overwrite
        }

        val bundle = Bundle().apply {
            putString("action", "add_task")
            putParcelable("downloadData", downloadData)
        }

        startDownloadForegroundService(context, bundle, connection)
    }

    fun addWebDavTask(
        context: Context,
        filename: String,
        url: String,
        path: String,
        eTag: String,
        auth: String,
        userInputAddress: String,
        quickConnectID: String,
        connection: ServiceConnection? = null,
    ) {
        val uniqueURL = getUniqueURL(url, path, filename)
        val webDavDownloadData = WebDavDownloadData(
            filename,
            uniqueURL,
            path,
            userInputAddress,
            quickConnectID
        ).apply {
            conflictAction = SAFUtils.ConflictAction.Overwrite
            // The ETag and auth values travel inside the parcel rather than as separate Bundle
            // extras.
            headerETag = eTag
            headerAuth = auth
        }

        val bundle = Bundle().apply {
            putString("action", "add_webdav_task")
            putParcelable("downloadData", webDavDownloadData)
        }

        startDownloadForegroundService(context, bundle, connection)
    }

    fun pauseAllTasks(context: Context, connection: ServiceConnection? = null) {
        val bundle = Bundle().apply {
            putString("action", "pause_all_tasks")
        }
        startDownloadForegroundService(context, bundle, connection)
    }

    @JvmStatic
    @JvmOverloads
    fun resumeTask(
        context: Context,
        url: String,
        path: String,
        filename: String,
        connection: ServiceConnection? = null,
    ) {

        val bundle = Bundle().apply {
            putString("action", "resume_task")
            // Only the rebuilt key is sent; it matches the task only if all three values equal
            // those given to addTask.
            putString("downloadUrl", getUniqueURL(url, path, filename))
        }
        startDownloadForegroundService(context, bundle, connection)
    }

    @JvmStatic
    @JvmOverloads
    fun deleteTask(
        context: Context,
        url: String,
        path: String,
        filename: String,
        connection: ServiceConnection? = null,
    ) {
        val bundle = Bundle().apply {
            putString("action", "delete_task")
            putString("downloadUrl", getUniqueURL(url, path, filename))
        }
        startDownloadForegroundService(context, bundle, connection)
    }

    @JvmStatic
    @JvmOverloads
    fun deleteAllTask(context: Context, connection: ServiceConnection? = null) {
        val bundle = Bundle().apply {
            putString("action", "delete_all_tasks")
        }
        startDownloadForegroundService(context, bundle, connection)
    }

    @JvmStatic
    fun setThreadPoolSize(context: Context, size: Int) {
        // Applies straight to the DownloadManager instance, with no Intent and no service start.
        DownloadManager.getInstanceWithoutInit(context).setThreadPoolSize(size)
    }

    @JvmStatic
    fun resumeTimeoutTasks(context: Context): Boolean {
        val bundle = Bundle().apply {
            putString("action", "resume_timeout_tasks")
        }
        // The result tells callers whether the service could be started; false means nothing was
        // sent.
        return startDownloadForegroundService(context, bundle, null)
    }

    @JvmStatic
    fun startDownloadForegroundService(
        context: Context,
        bundle: Bundle,
        connection: ServiceConnection?
    ): Boolean {
        val intent = Intent(context, DownloadForegroundService::class.java)
            .putExtras(bundle)
        try {
            // Android can refuse to start a foreground service, for example from the background,
            // by throwing IllegalStateException. Catching it logs the error, returns false and
            // skips the bind.
            context.startForegroundService(intent)
        } catch (e: IllegalStateException) {
            Log.e(LOG_TAG, e.stackTraceToString())
            return false
        }
        if (connection != null) {
            // Binds with the same Intent and its extras; BIND_AUTO_CREATE keeps the service alive
            // while bound, and the bind result is ignored.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        return true
    }

    // Appends the encoded target file to the URL so each download has its own key
    private fun getUniqueURL(url: String, path: String, filename: String): String =
        url + UNIQUE_URL_PREF + Uri.encode("$path.$filename")
}
