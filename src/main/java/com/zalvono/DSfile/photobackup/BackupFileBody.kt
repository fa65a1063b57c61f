/*
 * Wraps a queued backup file's content URI as an octet-stream upload body. The constructor builds
 * a stream factory from the URI, reads the file length through an asset file descriptor, then
 * passes the factory, length and a progress callback to SyRequestBody. The callback turns byte
 * counts into whole percentages and forwards only rising values to the caller's listener.
 * getFileInputStream opens a new stream from the same factory.
 */
package com.zalvono.DSfile.photobackup

import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import com.zalvono.DSfile.InputStreamFactory
import com.zalvono.DSfile.SyRequestBody
import com.zalvono.DSfile.SyRequestBody.ProgressListener
import com.zalvono.syphotobackup.db.BackupQueueTable
import java.io.FileNotFoundException
import java.io.InputStream
import kotlin.math.floor
import okhttp3.MediaType.Companion.toMediaTypeOrNull

class BackupFileBody constructor(context: Context, backupTask: BackupQueueTable, progressListener:OnProgressChangeListener) {

    private val mInputStreamFactory : InputStreamFactory
    private val updateListener : ProgressListener
    var fileSize = 0L
    val fileBody : SyRequestBody

    init {
        mInputStreamFactory = InputStreamFactory(context, backupTask.uri.toString() )
        updateListener = object : ProgressListener {
            private var previousProgress = -1
            override fun update(bytesRead: Long, contentLength: Long) {
                // Integer arithmetic truncates before floor runs, so 2,550 of 10,000 bytes gives
                // 25.
                val progress : Int = floor((bytesRead* 100/ contentLength).toDouble()).toInt()
                // Starting at -1 lets 0 through, and repeated or lower percentages from later
                // updates are never forwarded.
                if(progress > previousProgress) {
                    progressListener.onProgressChange(progress)
                    previousProgress = progress
                }
            }
        }

        //Retrieve the file size
        getFileDescriptor( context, backupTask.uri ) ?.use {
            // If the descriptor cannot be opened, fileSize stays 0 and that length goes to the
            // request body.
            fileSize = it.length
        }

        fileBody = SyRequestBody.createSyRequestBody(
                "application/octet-stream".toMediaTypeOrNull(), mInputStreamFactory, fileSize, updateListener)
    }

    @Throws(FileNotFoundException::class)
    fun getFileInputStream() : InputStream {
        return mInputStreamFactory.createInputStream() ?: throw FileNotFoundException()
    }



    private fun getFileDescriptor(context: Context, uri: Uri): AssetFileDescriptor? {
        val contentResolver: ContentResolver = context.contentResolver
        return try {
            contentResolver.openAssetFileDescriptor(uri, "r")
        } catch (e: FileNotFoundException) {
            null
        }
    }

    fun interface OnProgressChangeListener {
        fun onProgressChange( progress : Int)
    }
}
